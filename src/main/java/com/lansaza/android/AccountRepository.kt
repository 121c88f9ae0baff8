/*
 * Runs a device-login flow against the account API and turns the result into a VPN tunnel
 * configuration. start() stores a pending grant in the vault. poll() is called repeatedly until
 * the grant is approved, then stores the session and removes the grant. verify(), profile() and
 * logout() then act on that session. The stored session, the pending grant and the per-session
 * device records live in the vault under the companion's accountLock, which every repository
 * instance shares. Activating registrations are also serialized by one companion mutex, and the
 * two callbacks report when a device binding is ready and when a session is cleared.
 */
package com.lansaza.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

/**
 * The callbacks are always invoked while accountLock is held, so they must not block on another
 * thread that needs that lock. profileTimeoutMillis bounds a whole fetchProfile call, including
 * its retries and pending waits.
 */
class AccountRepository(
  internal val vault: AccountVault,
  private val api: AccountTransport,
  private val profileTimeoutMillis: Long = 45_000,
  private val onDeviceReady: (AppSession, String) -> Unit = { _, _ -> },
  private val onSessionCleared: (AppSession) -> Unit = {},
  private val journal: AndroidJournal? = null,
) {
  // Members here are shared by every AccountRepository, so locking works across instances and not
  // just within one.
  companion object {
    private const val SESSION = "session"
    private const val PENDING = "pending"
    private const val CLIENT_ID = AccountRules.CLIENT
    private const val SCOPE = AccountRules.SCOPE

    // Only one device registration may run at a time across all repositories.
    private val profileRegistration = Mutex()

    // Guards the stored session, pending grant and device records across all repositories.
    internal val accountLock = Any()

    fun forApp(context: Context, reportId: String? = null, journal: AndroidJournal? = null) =
        AccountRepository(
            vault = AccountStore(context),
            api = AccountApi(Diagnostics.forApp(context), reportId),
            onDeviceReady = { session, id -> Diagnostics.forApp(context).supportDevice(session, id) },
            onSessionCleared = { session -> Diagnostics.forApp(context).supportClear(session) },
            journal = journal,
        )

    /**
     * Throws IllegalStateException from check, or a JSON exception, unless every server field
     * passes validation. It then writes an INI-style interface/peer text and hands it to
     * Config.parse.
     */
    internal fun configuration(body: JSONObject, expectedDeviceId: String, privateKey: String): Config {
      val server = body.getJSONObject("server")
      val endpoint = server.getString("endpoint").split(":")
      // The profile must still be valid and must expire within the next 120 seconds, so only a
      // short-lived profile is accepted.
      val validUntil = Instant.parse(body.getString("valid_until"))
      val now = Instant.now()
      val addresses = body.getString("address")
      val dnsServers = server.getJSONArray("dns")
      val parameters = server.getJSONObject("parameters")
      // The MTU test compares getDouble with getInt to reject fractions: 1280.5 truncates to 1280
      // and 1280.0 != 1280.5. The endpoint must split on ':' into exactly two parts, so a port
      // such as 99999 passes the regex but fails the 1..65535 range.
      check(body.optString("state") == "ready" &&
          body.optString("device_id") == expectedDeviceId &&
          AccountRules.privateIp(addresses) && AccountRules.key(privateKey) &&
          validUntil > now && validUntil <= now.plusSeconds(120) &&
          Regex("[A-Za-z0-9_-]{1,64}").matches(server.getString("id")) &&
          GameRegion.fromApi(server.getString("region")) != null &&
          endpoint.size == 2 && AccountRules.publicIp(endpoint[0]) &&
          Regex("[0-9]{1,5}").matches(endpoint[1]) &&
          endpoint[1].toInt() in 1..65535 &&
          AccountRules.key(server.getString("server_public_key")) &&
          AccountRules.key(server.getString("header_protection_key")) &&
          server.getDouble("mtu") == server.getInt("mtu").toDouble() &&
          server.getInt("mtu") in 576..1_500 &&
          dnsServers.length() in 1..2 &&
          (0 until dnsServers.length()).all { i ->
            dnsServers.getString(i).let(AccountRules::profileDnsIp)
          } && listOf("Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4")
          .all(parameters::has) &&
          parameters.keys().asSequence().all { name ->
            val value = parameters.get(name)
            // Each parameter must be a JSON string, so a numeric value fails even if it would pass
            // the rule. This applies to extra keys as well as the eleven required ones.
            value is String && AccountRules.parameter(name, value)
          } &&
          parameters.getString("Jmin").toLong() <=
              parameters.getString("Jmax").toLong())
      val dns = (0 until dnsServers.length())
          .map { dnsServers.getString(it) }
      // Every parameter key, including any beyond the required eleven, is copied as a line into
      // the [Interface] section.
      val extras = parameters.keys().asSequence()
          .map { it to parameters.get(it).toString() }.toList()
      // Address gets a /32 suffix, so the address field is used as a single host address.
      val text = StringBuilder()
          .append("[Interface]\nPrivateKey = $privateKey\nAddress = $addresses/32\n")
          .append("DNS = ${dns.joinToString(", ")}\nMTU = ${server.getInt("mtu")}\n")
          .append("HeaderProtectionKey = ${server.getString("header_protection_key")}\n")
      extras.forEach { (k, v) -> text.append("$k = $v\n") }
      text.append("[Peer]\nPublicKey = ${server.getString("server_public_key")}\n")
          .append("AllowedIPs = 0.0.0.0/0\nEndpoint = ${server.getString("endpoint")}\n")
          .append("PersistentKeepalive = 25\n")
      return Config.parse(ByteArrayInputStream(text.toString().toByteArray(Charsets.UTF_8)))
    }
  }

  // A malformed stored record makes this throw rather than return null. An expired record is
  // removed through clearSession, which also deletes its device record, and then null is returned.
  fun session(): AppSession? {
    val encoded = vault.read(SESSION) ?: return null
    val json = JSONObject(encoded)
    val token = json.getString("token")
    val accountId = json.getString("accountId")
    val expires = Instant.parse(json.getString("expiresAt"))
    check(AccountRules.token(token) && Regex("[A-Za-z0-9_-]{1,128}").matches(accountId))
    if (expires <= Instant.now()) {
      clearSession(AppSession(token, accountId, expires))
      return null
    }
    return AppSession(token, accountId, expires)
  }

  // Removes the session only if the stored token still equals this one, using a
  // compare-and-replace against the value just read. A newer session written by a concurrent poll
  // is therefore left alone. The device record is cleared and the callback fired only when that
  // replace succeeds. The finally block fires the callback even if clearing the device record
  // throws.
  internal fun clearSession(session: AppSession) {
    synchronized(accountLock) {
      val current = vault.read(SESSION) ?: return
      // The monitor is reentrant, so callers already holding accountLock, such as cancel() and
      // session(), can call this.
      if (JSONObject(current).optString("token") == session.token &&
          vault.replace(SESSION, current, null)) {
        try {
          vault.clear(deviceName(session))
        } finally {
          runCatching { onSessionCleared(session) }
        }
      }
    }
  }

  // An expired grant is deleted only when it is not cancelled. An expired cancelled grant is still
  // returned, so poll() can report the cancellation.
  fun pending(): LoginGrant? {
    val encoded = vault.read(PENDING) ?: return null
    val json = JSONObject(encoded)
    val poll = json.getString("poll")
    val verification = json.getString("verification")
    val expires = Instant.parse(json.getString("expiresAt"))
    check(Regex("[0-9a-f]{64}").matches(poll) &&
        AppEndpoint.validApprovalUrl(verification))
    if (expires <= Instant.now() && !json.optBoolean("cancelled")) {
      vault.replace(PENDING, encoded, null)
      return null
    }
    return LoginGrant(
        poll,
        verification,
        expires,
        json.optBoolean("cancelled")
    )
  }

  // Only HTTP 200 proceeds, and 429 gets its own message. The token and interval are validated but
  // not stored. If storing the grant fails, the grant is cancelled on the server under
  // NonCancellable and the original error is rethrown.
  suspend fun start(): LoginGrant {
    val response = api.post(
        "auth/start",
        JSONObject()
            .put("clientId", CLIENT_ID)
            .put("scope", SCOPE),
        null
    )
    val message = when (response.status) {
      200 -> null
      429 -> "Слишком много попыток входа. Попробуй позже."
      else -> "Не удалось начать вход. Попробуй еще раз."
    }
    if (message != null) throw AccountFailure(message, response.status)
    val body = response.body
    val expires = Instant.parse(body.getString("expiresAt"))
    val token = body.getString("token")
    val poll = body.getString("poll")
    val verification = body.getString("verificationUrl")
    check(AccountRules.grant(token, poll, verification, expires, body.getInt("interval")))
    val grant = LoginGrant(poll, verification, expires)
    try {
      synchronized(accountLock) { vault.write(PENDING, grant.json().toString()) }
      return grant
    } catch (error: Exception) {
      withContext(NonCancellable) { runCatching { cancel(grant) } }
      throw error
    }
  }

  // With no stored grant, writes this grant already flagged as cancelled, so a later poll() for it
  // fails at once. A stored grant with a different poll value is left untouched.
  fun markCancelled(grant: LoginGrant) = synchronized(accountLock) {
    val current = vault.read(PENDING)
    if (current == null) {
      vault.write(PENDING, grant.json().put("cancelled", true).toString())
    } else if (JSONObject(current).optString("poll") == grant.poll) {
      vault.replace(
          PENDING,
          current,
          JSONObject(current).put("cancelled", true).toString()
      )
    }
  }

  // Deletes the record only when its poll value matches the grant's, so it cannot remove a newer
  // grant.
  private fun clearPending(grant: LoginGrant) = synchronized(accountLock) {
    vault.read(PENDING)?.let {
      if (JSONObject(it).optString("poll") == grant.poll) {
        vault.replace(PENDING, it, null)
      }
    }
  }

  // The cancelled flag is not written here; markCancelled adds it.
  private fun LoginGrant.json() = JSONObject()
      .put("poll", poll)
      .put("verification", verification)
      .put("expiresAt", expires.toString())

  // The grant is marked locally before the network call, so it stays cancelled even if the request
  // throws. A 404 counts as success.
  suspend fun cancel(grant: LoginGrant) {
    markCancelled(grant)
    val response = api.post("auth/cancel", JSONObject().put("poll", grant.poll), null)
    if (response.status !in setOf(200, 404)) {
      throw AccountFailure("Не удалось отменить вход.", response.status)
    }
    // Also removes a session that was created from this grant through its grantPoll, which undoes
    // a login that poll() had already stored.
    synchronized(accountLock) {
      clearPending(grant)
      val encoded = vault.read(SESSION)
      if (encoded != null && JSONObject(encoded).optString("grantPoll") == grant.poll) {
        val json = JSONObject(encoded)
        clearSession(
            AppSession(
                json.getString("token"),
                json.getString("accountId"),
                Instant.parse(json.getString("expiresAt"))
            )
        )
      }
    }
  }

  // Returns null to ask the caller to poll again on 429, on any 5xx, or on the states opened,
  // slow_down and waiting. Denied or expired grants, and cancelled ones, throw with code
  // "expired". Any other state fails the approval check inside the try.
  suspend fun poll(grant: LoginGrant): Pair<AppSession, VerifiedAccount>? {
    val stored = pending()
    // && binds tighter than ||, so this throws when the grant object says cancelled or when the
    // matching stored grant does.
    if (grant.cancelled || stored?.poll == grant.poll && stored.cancelled) {
      throw AccountFailure("Вход отменен.", code = "expired")
    }
    if (grant.expires <= Instant.now()) {
      throw AccountFailure(
          "Время входа истекло. Начни заново.",
          code = "expired"
      )
    }
    val response = api.post("auth/poll", JSONObject().put("poll", grant.poll), null)
    if (response.status == 429 || response.status >= 500) return null
    if (response.status != 200) throw AccountFailure("Не удалось завершить вход. Попробуй еще раз.", response.status)
    val body = response.body
    when (body.optString("state")) {
      "opened", "slow_down", "waiting" -> return null
      "denied", "expired" -> {
        clearPending(grant)
        throw AccountFailure(
            if (body.optString("state") == "denied") "Вход не подтвержден." else "Время входа истекло. Начни заново.",
            code = "expired"
        )
      }
    }
    val accessToken = body.optString("accessToken")
    // Any failure in validating or storing the approval cancels the grant and rethrows. cancel()
    // also removes a session already written with this grantPoll.
    try {
      check(body.optString("state") == "approved" &&
          body.optString("tokenType") == "Bearer" &&
          body.optString("scope") == SCOPE &&
          AccountRules.token(accessToken))
      val account = body.getJSONObject("account")
      val accountId = account.getString("id")
      check(Regex("[A-Za-z0-9_-]{1,128}").matches(accountId))
      val expires = Instant.parse(body.getString("expiresAt"))
      check(expires > Instant.now())
      val verified = this.account(account)
      // Under the lock, the stored grant must be absent or be this same uncancelled grant. A
      // cancel or a new start since the request was sent makes the check fail.
      synchronized(accountLock) {
        val latest = pending()
        check(latest == null || latest.poll == grant.poll && !latest.cancelled)
        // The previous session is read only to notify the callback when a different token replaces
        // it. runCatching keeps a corrupt stored session from blocking the new login.
        val old = runCatching { session() }.getOrNull()
        vault.write(
            SESSION,
            JSONObject()
                .put("token", accessToken)
                .put("accountId", accountId)
                .put("expiresAt", expires.toString())
                .put("grantPoll", grant.poll)
                .toString()
        )
        if (old != null && old.token != accessToken) {
          runCatching { onSessionCleared(old) }
        }
        clearPending(grant)
      }
      return AppSession(accessToken, accountId, expires) to verified
    } catch (error: Exception) {
      withContext(NonCancellable) { runCatching { cancel(grant) } }
      throw error
    }
  }

  // A transient IOException is retried once after 750 ms. Read failures are not retried, because
  // the request may already have reached the server.
  suspend fun verify(session: AppSession): VerifiedAccount {
    val response = try {
      api.post("auth/account", JSONObject(), session.token)
    } catch (error: IOException) {
      if (error is AccountHttpResponseReadFailure ||
          !AccountHttpFailure.classify(error).transient) throw error
      delay(750)
      api.post("auth/account", JSONObject(), session.token)
    }
    // A 401 means the token is no longer accepted, so the local session is removed.
    if (response.status == 401) {
      clearSession(session)
      throw AccountFailure("Вход устарел. Войди заново.", 401)
    }
    if (response.status != 200) {
      throw AccountFailure(
          "Не удалось проверить аккаунт. Проверь интернет.",
          response.status
      )
    }
    val account = response.body.getJSONObject("account")
    // A response for a different account id also clears the session and is reported as status 401.
    if (account.optString("id") != session.accountId) {
      clearSession(session)
      throw AccountFailure("Аккаунт изменился. Войди заново.", 401)
    }
    return this.account(account)
  }

  // A blank email becomes a placeholder, and the email must be at most 256 characters with no
  // control characters. Subscription state is read only when service is "awg". For example,
  // "active" with a past expiresAt gives INACTIVE, and "active" with an unparsable date gives
  // UNKNOWN.
  private fun account(body: JSONObject): VerifiedAccount {
    val email = body.optString("email").ifBlank { "Аккаунт" }
    check(email.length <= 256 && email.none(Char::isISOControl))
    val subscription = body.optJSONObject("subscription")
    if (subscription == null || subscription.optString("service") != "awg") {
      return VerifiedAccount(email, Subscription.UNKNOWN, null)
    }
    val expires = runCatching { Instant.parse(subscription.optString("expiresAt")) }.getOrNull()
    val status = when {
      subscription.optString("state") == "inactive" -> Subscription.INACTIVE
      subscription.optString("state") == "active" && expires != null ->
          if (expires > Instant.now()) Subscription.ACTIVE else Subscription.INACTIVE
      else -> Subscription.UNKNOWN
    }
    return VerifiedAccount(email, status, expires)
  }

  // A 401 is treated as already revoked. The local session is cleared only after the server
  // answers 200 or 401, so a network failure leaves it stored.
  suspend fun logout(session: AppSession) {
    val response = api.post("auth/revoke", JSONObject(), session.token)
    if (response.status !in setOf(200, 401)) {
      throw AccountFailure("Не удалось выйти. Проверь интернет и попробуй еще раз.", response.status)
    }
    clearSession(session)
  }

  // Vault key of the device record, derived from a SHA-256 hash of the session token.
  internal fun deviceName(session: AppSession): String =
      "device_" + MessageDigest.getInstance("SHA-256")
          .digest(session.token.toByteArray(Charsets.UTF_8))
          .joinToString("") { "%02x".format(it) }

  // Re-announces the stored device id only while the saved session is still the stored one, and
  // only if the id passes AccountRules.device.
  fun restoreSupportBinding(saved: AppSession) {
    synchronized(accountLock) {
      if (session()?.token != saved.token) return
      vault.read(deviceName(saved))?.let {
        JSONObject(it).getString("id").takeIf(AccountRules::device)?.let { device -> onDeviceReady(saved, device) }
      }
    }
  }

  // Returns the device record for this session, creating and storing a fresh UUID and key pair
  // when none exists. A stored record must have a public key that matches the one derived from its
  // private key.
  internal fun device(session: AppSession): JSONObject {
    val name = deviceName(session)
    vault.read(name)?.let {
      val json = JSONObject(it)
      check(AccountRules.device(json.getString("id")) && AccountRules.key(json.getString("privateKey")))
      check(KeyPair(Key.fromBase64(json.getString("privateKey")))
          .publicKey.toBase64() == json.getString("publicKey"))
      return json
    }
    val pair = KeyPair()
    return JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("privateKey", pair.privateKey.toBase64())
        .put("publicKey", pair.publicKey.toBase64())
        .also { vault.write(name, it.toString()) }
  }

  // Plain profile fetches run concurrently. Activations hold the shared mutex, so at most one
  // register sequence runs at a time across repositories.
  internal suspend fun profile(
    session: AppSession,
    activate: Boolean = false,
    region: GameRegion = GameRegion.EUROPE,
    attempt: String? = null,
  ): Config =
      if (!activate) fetchProfile(session, null)
      else profileRegistration.withLock { fetchProfile(session, region, attempt) }

  // Starts with vpn/register when an activation region is given, otherwise vpn/profile, and loops
  // until a config is returned or an error is thrown. A timeout yields null from
  // withTimeoutOrNull, which the elvis branch turns into an AccountFailure.
  private suspend fun fetchProfile(
    session: AppSession,
    activationRegion: GameRegion?,
    attemptId: String? = null,
  ): Config = withTimeoutOrNull(profileTimeoutMillis) {
    journal?.event(attemptId, "profile", "device_identity", "begin")
    val device = try {
      // Device lookup runs on the IO dispatcher because it reads, and may write, the vault.
      withContext(Dispatchers.IO) { fetchDevice(session, activationRegion) }
    } catch (error: Exception) {
      journal?.event(attemptId, "profile", "device_identity",
          if (AndroidJournal.exceptionReason(error) == "cancelled") "cancelled" else "error",
          reason = AndroidJournal.exceptionReason(error))
      throw error
    }
    journal?.event(attemptId, "profile", "device_identity", "ok")
    var path = if (activationRegion != null) "vpn/register" else "vpn/profile"
    // IOExceptions and 500/502/504 replies share one counter. The first retry waits 1000 ms and
    // the second 2000 ms; a third failure gives up. The counter is not reset when the path
    // changes.
    var transientAttempts = 0
    while (true) {
      // The loop repeats through continue, so cancellation is checked on every pass.
      currentCoroutineContext().ensureActive()
      val step = path.substringAfter('/')
      val request = JSONObject().put("deviceId", device.getString("id"))
      if (attemptId != null) request.put("attemptId", attemptId)
      // Only registration sends the public key, region, sequence number and app build.
      if (path == "vpn/register") {
        request.put("publicKey", device.getString("publicKey"))
            .put("region", checkNotNull(activationRegion).apiValue)
            .put("registrationSeq", device.getLong("registrationSequence"))
            .put("appBuild", BuildConfig.VERSION_CODE)
      }
      journal?.event(attemptId, "profile", step, "begin")
      val response = try {
        api.post(path, request, session.token)
      } catch (error: IOException) {
        journal?.event(attemptId, "profile", step, "error",
            reason = AndroidJournal.exceptionReason(error))
        if (++transientAttempts > 2) throw error
        delay(1_000L * transientAttempts)
        continue
      } catch (error: Exception) {
        journal?.event(attemptId, "profile", step,
            if (AndroidJournal.exceptionReason(error) == "cancelled") "cancelled" else "error",
            reason = AndroidJournal.exceptionReason(error))
        throw error
      }
      journal?.event(attemptId, "profile", step,
          when (response.status) { 200 -> "ok"; 202 -> "pending"; else -> "error" },
          code = response.status.toLong(), reason = AndroidJournal.accountReason(response.body.optString("code")))
      // After two retries a 5xx falls through to the error mapping below. A 503 is never retried
      // here.
      if (response.status in setOf(500, 502, 504) && ++transientAttempts <= 2) {
        delay(1_000L * transientAttempts); continue
      }
      // Registration accepted but not finished yet: wait and fetch the profile instead.
      if (response.status == 202 && response.body.optString("state") == "pending" &&
          response.body.optString("device_id") == device.getString("id")) {
        // A pending reply must name the requested region when activating ASIA, or whenever it
        // includes a region.
        if (activationRegion == GameRegion.ASIA || response.body.has("region")) {
          requireActivationRegion(response.body.optString("region"), activationRegion)
        }
        // Later passes fetch vpn/profile for the device until it returns 200.
        delay(2_000)
        path = "vpn/profile"
        continue
      }
      if (response.status != 200) {
        // A 401 removes the stored session on the IO dispatcher before the failure is thrown.
        if (response.status == 401) withContext(Dispatchers.IO) { clearSession(session) }
        val code = response.body.optString("code")
        // For ASIA, a 400 invalid_request is reported the same way as region_unavailable.
        if (code == "region_unavailable" ||
            (activationRegion == GameRegion.ASIA &&
                response.status == 400 && code == "invalid_request")) {
          throw AccountFailure(
              "Азия пока недоступна. Выбери Европу или попробуй позже.",
              response.status,
              "region_unavailable"
          )
        }
        val message = when {
          response.status == 401 -> "Вход устарел. Войди заново."
          response.status == 403 && code in setOf("access_required", "access_expired") ->
            "Подписка не активна. Проверь доступ в кабинете."
          response.status == 409 && code == "device_paused" ->
            "Доступ передан другому устройству или сеть изменилась."
          response.status == 409 && code == "device_conflict" ->
            "Выйди из аккаунта и войди заново на этом устройстве."
          response.status == 409 && code == "slot_occupied" ->
            "Подключение занято другим устройством. Освободи слот в кабинете."
          response.status == 426 && code == "update_required" ->
            "Нужно обновить приложение. Установи новую версию и повтори."
          response.status == 403 && code == "trial_vpn" ->
            "Для пробного доступа смени сеть и попробуй снова."
          response.status == 403 && code == "trial_foreign" ->
            "Пробный доступ доступен из России и Беларуси. Проверь свою сеть."
          response.status == 403 && code == "trial_used" ->
            "Пробный доступ уже использован. Продли доступ в кабинете."
          response.status == 503 ->
            "Сервис подключения временно недоступен. Попробуй позже."
          else -> "Не удалось получить настройки подключения. Попробуй еще раз."
        }
        throw AccountFailure(message, response.status, code)
      }
      journal?.event(attemptId, "profile", "profile_validate", "begin")
      val config = try {
        val server = response.body.optJSONObject("server")
        // The server's region must match the requested activation region. A missing server object
        // gives null here and fails that comparison. Plain fetches pass null and skip the check.
        requireActivationRegion(server?.optString("region"), activationRegion)
        configuration(response.body, device.getString("id"), device.getString("privateKey"))
      } catch (error: Exception) {
        // Errors that are not AccountFailure are logged with code 0 and reason invalid_profile.
        journal?.event(attemptId, "profile", "profile_validate", "error",
            code = (error as? AccountFailure)?.status?.toLong() ?: 0L,
            reason = if (error is AccountFailure) AndroidJournal.accountReason(error.code) else "invalid_profile")
        throw error
      }
      journal?.event(attemptId, "profile", "profile_validate", "ok")
      // The device binding is announced only if the stored session still has this token, checked
      // under the lock.
      synchronized(accountLock) {
        if (session()?.token == session.token) runCatching { onDeviceReady(session, device.getString("id")) }
      }
      return@withTimeoutOrNull config
    }
    // The loop only exits by returning or throwing, so this line is never reached.
    error("unreachable")
  } ?: run {
    journal?.event(attemptId, "profile", "profile", "timeout", reason = "timeout")
    throw AccountFailure(
        "Сервер не успел выдать настройки. Попробуй еще раз."
    )
  }

  // Passes when no region is expected. Otherwise any value other than expected.apiValue, including
  // null or an empty string, throws a 409 region_mismatch.
  private fun requireActivationRegion(
    value: String?,
    expected: GameRegion?,
  ) {
    if (expected != null && value != expected.apiValue) throw AccountFailure(
        "Не удалось получить настройки выбранного региона. Попробуй еще раз.",
        409, "region_mismatch"
    )
  }
}
