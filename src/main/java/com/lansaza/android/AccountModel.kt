/*
 * Signs the user in through a browser verification grant, polls until the grant yields a session,
 * verifies that session, loads or activates a profile, and publishes the result as AccountUi on a
 * StateFlow. Most actions either return early while a job is active or start their work through
 * runOperation. runOperation numbers each operation with generation, runs it on the IO dispatcher
 * and turns failures into a phase, but only while no newer operation has started. cancelLogin and
 * sessionExpired bump generation and cancel the job themselves. A loop running for the model's
 * lifetime downgrades the subscription once its stored expiry passes.
 */
package com.lansaza.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every use goes through ?., so when no journal is available the journal events are skipped
     * and the flows continue.
     */
    private val journal by lazy {
        AndroidJournal.get(application)
    }
    private val repository by lazy {
        AccountRepository.forApp(application, journal = journal)
    }
    private val mutable = MutableStateFlow(AccountUi())
    val state: StateFlow<AccountUi> = mutable.asStateFlow()
    /**
     * begin starts an attempt and attach records the grant, with an optional state update as a
     * block. approve runs its block once a session is found. cancelLogin does nothing unless
     * cancel() returns a cancellation.
     */
    private val loginAttempt = LoginAttempt()
    /**
     * Holds the verification URL so openLogin can reopen it. Approval, cancellation, session
     * expiry and logout clear it.
     */
    private var browserUrl: String? = null
    /**
     * Under the key "selected", approval writes "account" and logout writes "none". Each write
     * checks commit() so a failed write throws.
     */
    private val preferences = application.getSharedPreferences("connection-source", Context.MODE_PRIVATE)
    internal val diagnostics = Diagnostics.forApp(application)
    /**
     * Time of the last successful verification, in epoch milliseconds. restore skips re-verifying
     * within 300,000 ms of it, and sessionExpired resets it to 0 so the next restore always
     * verifies.
     */
    private var verifiedAt = 0L
    private var subscriptionExpires: Instant? = null
    private var job: Job? = null
    /**
     * Raised by runOperation, cancelLogin and sessionExpired. An operation whose captured number
     * no longer matches it has its failure ignored.
     */
    private var generation = 0L
    /**
     * False until the first restore, so that call is never skipped by the recent-verification
     * check.
     */
    private var restored = false

    init {
        // Downgrade an active subscription once its expiry time has passed.
        viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                // Checked once a second. READY becomes INACTIVE while other phases are kept, and
                // the subscription becomes INACTIVE whenever the expiry has passed.
                if (mutable.value.subscription == Subscription.ACTIVE) {
                    val expires = subscriptionExpires
                    if (expires != null && expires <= Instant.now()) {
                        mutable.value = mutable.value.copy(
                            phase = when (mutable.value.phase) {
                                AccountPhase.READY -> AccountPhase.INACTIVE
                                else -> mutable.value.phase
                            },
                            subscription = Subscription.INACTIVE,
                        )
                    }
                }
            }
        }
    }

    /**
     * Skipped while AwgProbe is running or a job is active. After the first run it is also skipped
     * if the phase is neither INACTIVE nor FAILED and verification is recent. Example: READY,
     * verified 200 s ago, returns; verified 400 s ago, re-verifies.
     */
    fun restore() {
        if (AwgProbe.state.value.running) return
        if (job?.isActive == true) return
        if (
            restored &&
            mutable.value.phase !in setOf(AccountPhase.INACTIVE, AccountPhase.FAILED) &&
            System.currentTimeMillis() - verifiedAt < 300_000L
        ) {
            return
        }
        restored = true
        runOperation {
            // A grant left marked cancelled by cancelLogin, for example when its network cancel
            // failed, is cancelled here before any session is read.
            repository.pending()?.takeIf(LoginGrant::cancelled)?.let { repository.cancel(it) }
            val session = repository.session()
            if (session == null) {
                // Read again because the first lookup may just have cancelled it. A grant still
                // pending resumes polling instead of starting a new login.
                val pending = repository.pending()
                if (pending == null) {
                    mutable.value = AccountUi()
                } else {
                    loginAttempt.begin()
                    browserUrl = pending.verification
                    waitForLogin(pending)
                }
            } else {
                loadAccount(session)
            }
        }
    }

    /**
     * Ignored while a job runs or the user is already authenticated. Any leftover grant is
     * cancelled first. An existing session is loaded directly without opening the browser.
     */
    fun startLogin(open: (String) -> Unit) {
        if (job?.isActive == true || mutable.value.authenticated) return
        loginAttempt.begin()
        mutable.value = AccountUi(phase = AccountPhase.OPENING, busy = true)
        runOperation {
            repository.pending()?.let { repository.cancel(it) }
            val session = repository.session()
            if (session != null) {
                val context = coroutineContext
                // ensureActive throws if this operation was cancelled, so a cancelled login cannot
                // overwrite the state published after it.
                loginAttempt.approve {
                    context.ensureActive()
                    mutable.value = mutable.value.copy(phase = AccountPhase.LOADING_PROFILE, busy = true)
                }
                loadAccount(session)
                return@runOperation
            }
            val grant = repository.start()
            loginAttempt.attach(grant)
            browserUrl = grant.verification
            // Only this callback runs on the main dispatcher; the rest of the operation stays on
            // IO.
            withContext(Dispatchers.Main) { open(grant.verification) }
            waitForLogin(grant)
        }
    }

    fun openLogin(open: (String) -> Unit) {
        browserUrl?.let(open)
    }

    fun cancelLogin() {
        // Bumping generation before cancelling the job makes the cancelled operation's failure
        // handling a no-op.
        val cancellation = loginAttempt.cancel() ?: return
        generation += 1
        job?.cancel()
        browserUrl = null
        val grant = cancellation.grant
        mutable.value = AccountUi(busy = true)
        // Launched directly rather than through runOperation, so generation is not raised a second
        // time.
        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                (grant ?: repository.pending())?.let { pending ->
                    repository.markCancelled(pending)
                    repository.cancel(pending)
                }
                mutable.value = AccountUi()
            } catch (error: Exception) {
                mutable.value = AccountUi(
                    error = "Вход отменен. Подключись к интернету для завершения отмены.",
                )
                diagnostics.event("account.cancel", "failed")
            }
        }
    }

    /**
     * Polls until a session arrives or the coroutine is cancelled. The delay starts at 2,000 ms,
     * grows by 500 ms on an empty poll and by 2,000 ms on an IOException, and is capped at 15,000
     * ms. Example: 2,000, then 2,500 after an empty poll, then 4,500 after a network error. Other
     * exceptions end the wait and reach runOperation.
     */
    private suspend fun waitForLogin(grant: LoginGrant) {
        val context = coroutineContext
        loginAttempt.attach(grant) {
            context.ensureActive()
            mutable.value = AccountUi(phase = AccountPhase.WAITING, busy = true)
        }
        // Poll with a growing delay, capped at 15 seconds.
        var delayTime = 2_000L
        while (true) {
            delay(delayTime)
            val session = try {
                repository.poll(grant)
            } catch (_: IOException) {
                delayTime = (delayTime + 2_000L).coerceAtMost(15_000L)
                continue
            }
            if (session == null) {
                delayTime = (delayTime + 500L).coerceAtMost(15_000L)
                continue
            }
            val approvedContext = coroutineContext
            loginAttempt.approve {
                approvedContext.ensureActive()
                mutable.value = mutable.value.copy(phase = AccountPhase.LOADING_PROFILE, busy = true)
            }
            browserUrl = null
            // A failed commit throws IllegalStateException, which runOperation reports as FAILED.
            check(preferences.edit().putString("selected", "account").commit())
            loadAccount(session.first)
            return
        }
    }

    /**
     * Verifies the session, then publishes LOADING_PROFILE as authenticated before fetching the
     * profile. Failures from restoring the support binding are swallowed by runCatching. Without
     * activate, a missing profile means AVAILABLE and success means READY. With activate, the
     * account is verified again after the profile call.
     */
    private suspend fun loadAccount(session: AppSession, activate: Boolean = false, attempt: String? = null) {
        runCatching { repository.restoreSupportBinding(session) }
        val account = verifyAccount(session, attempt)
        verifiedAt = System.currentTimeMillis()
        subscriptionExpires = account.expires
        mutable.value = AccountUi(
            phase = AccountPhase.LOADING_PROFILE,
            name = account.name,
            authenticated = true,
            subscription = account.subscription,
            busy = true,
        )
        try {
            val selectedRegion = GameRegion.selected(getApplication())
            repository.profile(session, activate, selectedRegion, attempt)
        } catch (error: AccountFailure) {
            // Only the combination of no activation, status 404 and code "not_found" is treated as
            // "no profile yet"; every other failure propagates.
            if (activate || error.status != 404 || error.code != "not_found") throw error
            mutable.value = mutable.value.copy(phase = AccountPhase.AVAILABLE, busy = false)
            return
        }
        if (!activate) {
            mutable.value = mutable.value.copy(phase = AccountPhase.READY, busy = false)
            return
        }

        // Verified again after activation so the name, subscription and expiry reflect the
        // activated profile.
        val reconciled = verifyAccount(session, attempt)
        subscriptionExpires = reconciled.expires
        verifiedAt = System.currentTimeMillis()
        mutable.value = mutable.value.copy(
            name = reconciled.name,
            subscription = reconciled.subscription,
        )
        mutable.value = mutable.value.copy(phase = AccountPhase.READY, busy = false)
    }

    /**
     * Journals begin, then ok or error/cancelled, for the given attempt and rethrows the original
     * error. The reason comes from the failure code when the error is an AccountFailure, otherwise
     * from the exception. The journal code is the HTTP status or 0.
     */
    private suspend fun verifyAccount(session: AppSession, attempt: String?): VerifiedAccount {
        journal?.event(attempt, "profile", "account_session", "begin")
        return try {
            repository.verify(session).also {
                journal?.event(attempt, "profile", "account_session", "ok")
            }
        } catch (error: Exception) {
            val accountFailure = error as? AccountFailure
            val reason = accountFailure?.let { AndroidJournal.accountReason(it.code) }
                ?: AndroidJournal.exceptionReason(error)
            journal?.event(
                attempt,
                "profile",
                "account_session",
                if (error is CancellationException) "cancelled" else "error",
                code = accountFailure?.status?.toLong() ?: 0L,
                reason = reason,
            )
            throw error
        }
    }

    /**
     * Returns false and leaves state untouched while an operation runs. Otherwise it maps the code
     * to a phase and keeps name and subscription. Both access codes map to INACTIVE, and unknown
     * codes map to FAILED.
     */
    fun connectionFailed(code: String, message: String): Boolean {
        if (job?.isActive == true) return false
        val current = mutable.value
        val next = when (code) {
            "device_paused" -> current.copy(
                phase = AccountPhase.PAUSED,
                busy = false,
                error = message,
                failureCode = code,
            )
            "device_conflict" -> current.copy(
                phase = AccountPhase.CONFLICT,
                busy = false,
                error = message,
                failureCode = code,
            )
            "access_required" -> current.copy(
                phase = AccountPhase.INACTIVE,
                busy = false,
                error = message,
                failureCode = code,
            )
            "access_expired" -> current.copy(
                phase = AccountPhase.INACTIVE,
                busy = false,
                error = message,
                failureCode = code,
            )
            else -> current.copy(
                phase = AccountPhase.FAILED,
                busy = false,
                error = message,
                failureCode = code,
            )
        }
        mutable.value = next
        return true
    }

    /**
     * Resets to a signed-out state with a re-login message. The generation bump keeps the
     * cancelled operation from reporting its failure.
     */
    fun sessionExpired() {
        generation += 1
        job?.cancel()
        browserUrl = null
        mutable.value = AccountUi(error = "Вход устарел. Войди заново.")
        verifiedAt = 0
    }

    internal fun regionChanged() {
        // Re-runs restore only when the last failure was a region-selection failure; restore's own
        // guards still apply.
        if (GameRegion.isSelectionFailure(mutable.value.failureCode)) restore()
    }

    fun refreshAfterActivation() {
        if (job?.isActive == true) return
        // Proceeds when the phase is AVAILABLE or the subscription is not ACTIVE. Without a
        // session the operation ends with no state change.
        if (
            mutable.value.phase != AccountPhase.AVAILABLE &&
            mutable.value.subscription == Subscription.ACTIVE
        ) return
        runOperation {
            val session = repository.session() ?: return@runOperation
            val account = verifyAccount(session, null)
            verifiedAt = System.currentTimeMillis()
            subscriptionExpires = account.expires
            mutable.value = mutable.value.copy(
                phase = AccountPhase.READY,
                name = account.name,
                authenticated = true,
                subscription = account.subscription,
                busy = false,
                error = null,
                failureCode = "",
            )
        }
    }

    /**
     * Re-verifies with activate = true under a fresh journal attempt, finishing it as ok, error or
     * cancelled. It rethrows so runOperation maps the failure to a phase.
     */
    fun retry() {
        if (job?.isActive == true) return
        mutable.value = mutable.value.copy(busy = true, error = null)
        runOperation {
            val session = repository.session()
            val attempt = journal?.begin(session?.accountId)
            if (session == null) {
                journal?.event(attempt, "profile", "account_session", "error", reason = "no_session")
                journal?.finish(attempt, "error", "no_session", "profile_activation")
                mutable.value = AccountUi()
            } else {
                try {
                    loadAccount(session, activate = true, attempt = attempt)
                    journal?.finish(attempt, "ok", stage = "profile_activation")
                } catch (error: Exception) {
                    journal?.finish(
                        attempt,
                        if (error is CancellationException) "cancelled" else "error",
                        stage = "profile_activation",
                    )
                    throw error
                }
            }
        }
    }

    fun logout() {
        if (job?.isActive == true) return
        // Blocked while a probe runs or gateway cleanup is pending, as well as during any
        // operation or when not signed in.
        if (AwgProbe.state.value.running || GatewayShare.state.value.cleanupRequired) return
        if (!mutable.value.authenticated) return
        mutable.value = mutable.value.copy(busy = true, error = null)
        runOperation {
            repository.session()?.let { repository.logout(it) }
            check(preferences.edit().putString("selected", "none").commit())
            browserUrl = null
            mutable.value = AccountUi()
        }
    }

    /**
     * Exceptions other than cancellation are mapped only if this is still the latest operation. A
     * 401 signs the user out with the server's detail. Otherwise, for example, 403 with
     * "access_expired" gives INACTIVE with an INACTIVE subscription, while "device_paused" gives
     * PAUSED with an UNKNOWN subscription. A non-AccountFailure gives FAILED with a generic
     * message and failureCode "".
     */
    private fun runOperation(block: suspend () -> Unit) {
        // Results of an operation are dropped once a newer one has started.
        val operation = ++generation
        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                diagnostics.event("account.operation", "start")
                block()
                if (operation == generation) diagnostics.event("account.operation", "complete")
            } catch (error: CancellationException) {
                // Rethrown untouched so a cancelled operation changes no state and the coroutine
                // ends as cancelled.
                throw error
            } catch (error: Exception) {
                if (operation != generation) return@launch
                val accountFailure = error as? AccountFailure
                if (accountFailure?.status == 401) {
                    mutable.value = AccountUi(error = accountFailure.detail)
                } else {
                    val subscriptionInactive = accountFailure?.status == 403 &&
                        accountFailure.code in setOf("access_expired", "access_required")
                    val phase = when {
                        accountFailure?.code == "expired" -> AccountPhase.EXPIRED
                        subscriptionInactive -> AccountPhase.INACTIVE
                        accountFailure?.code == "device_paused" -> AccountPhase.PAUSED
                        accountFailure?.code == "device_conflict" -> AccountPhase.CONFLICT
                        else -> AccountPhase.FAILED
                    }
                    val code = accountFailure?.code.orEmpty()
                    val detail = accountFailure?.detail
                        ?: "Не удалось подключиться к сервису. Проверь интернет и попробуй еще раз."
                    mutable.value = mutable.value.copy(
                        phase = phase,
                        subscription = if (subscriptionInactive) Subscription.INACTIVE else Subscription.UNKNOWN,
                        busy = false,
                        error = detail,
                        failureCode = code,
                    )
                }
                // Logs status 0 for failures that carry no HTTP status.
                diagnostics.event("account.operation", "failed", mapOf("status" to (accountFailure?.status?.toLong() ?: 0L)))
            }
        }
    }
}
