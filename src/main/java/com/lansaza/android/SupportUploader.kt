/*
 * Queues diagnostic snapshots and uploads them for one credential binding at a time. `bind`
 * restores any persisted Retry-After deadline and persisted disconnect entries from the store,
 * then launches `drain`. `offer` places work into a slot and signals the conflated `wake` channel.
 * `drain` loops: it picks the next work through `nextState`, waits out Retry-After, backoff and
 * spacing, builds and posts the body, then reacts to the status, calling `drop` to remove finished
 * work and release waiters. All binding fields are read and written under `lock`, while
 * `onStopsPending` is called outside it with the remaining gate in milliseconds, or null when no
 * disconnect is left to report.
 */
package com.lansaza.android

import com.lansaza.android.SupportDiagnosticsV1.Trigger
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Support diagnostics upload queue: exactly one binding at a time, each with its own
 * drain coroutine. A binding holds at most one Connected slot, a queue of disconnect
 * snapshots (optionally persisted in [stops]) and one pending snapshot. The drain posts
 * through the injected transport, keeping [spacingMillis] between uploads and honoring
 * Retry-After and exponential backoff. Every transition checks the binding by identity.
 */
internal class SupportUploader(
    private val enabled: Boolean,
    private val transport: SupportUploadTransport,
    private val snapshot: (SupportDiagnosticsV1.Trigger) -> JSONObject?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val clock: () -> Instant = { Instant.now() },
    private val tick: () -> Long = { System.nanoTime() / 1_000_000 },
    private val spacingMillis: Long = 31_000,
    private val heartbeatMillis: Long = 60_000,
    private val lifetimeMillis: Long = 10 * 60_000,
    private val backoffMillis: Long = 5_000,
    private val stops: SupportStopStore? = null,
    private val onStopsPending: (Long?) -> Unit = {},
) {
    /** One pairing's upload context, keyed by its credential. */
    private class Binding(
        val credential: SupportCredential,
    ) {
        /**
         * Holds only the latest STATE_CHANGED work: each newer state change overwrites it, and
         * `nextState` can discard it once it has failed and a disconnect is queued.
         */
        var connected: Work? = null
        /**
         * FIFO of DISCONNECTED work; only the head is ever uploaded, and `drop` removes it by
         * identity.
         */
        val disconnected = ArrayDeque<Work>()
        /**
         * A single slot for heartbeats and other triggers. A new disconnect or a state change
         * empties it.
         */
        var pending: Work? = null
        /**
         * Monotonic deadline in `tick()` milliseconds, where 0 means none. It is raised on 429 and
         * restored at bind from the stored wall-clock deadline.
         */
        var retryAfterUntil: Long = 0
        /**
         * Monotonic deadline set after 5xx replies. It is reset to 0 by a 204, by `resume`, and by
         * a repeat `bind` with the same token and deviceId.
         */
        var backoffUntil: Long = 0
        /**
         * Increments once per created Work, so comparing orders tells `nextState` whether the
         * Connected slot or the disconnect head came first.
         */
        var order: Long = 0
        /**
         * Set after a 401 or 403. From then on `offer` and `resume` ignore the binding, and
         * `nextState` yields no work.
         */
        var halted: Boolean = false
        var job: Job? = null
        /**
         * Conflated, so any number of signals collapse into one pending wakeup. Closing it makes
         * `drain`'s waits report closed, which ends the loop.
         */
        val wake = Channel<Unit>(Channel.CONFLATED)
        /**
         * Callers awaiting this binding's disconnect queue: completed true when the queue
         * empties, false when the binding is cleared, replaced, revoked or expired, or when
         * a disconnect upload is throttled or fails.
         */
        val stopWaiters = mutableListOf<CompletableDeferred<Boolean>>()
    }

    // `created` is a `tick()` millisecond stamp used for the lifetime check. `payload` is filled
    // lazily on the first send, and `saved` links the work to its stored entry so `drop` can
    // delete it.
    private class Work(
        val trigger: Trigger,
        val created: Long,
        val order: Long,
        var payload: String?,
        val saved: SupportStopStore.Entry? = null,
    ) {
        /**
         * Set after a 5xx reply, so `nextState` lets a queued disconnect displace this failed
         * Connected work.
         */
        var retrying: Boolean = false
    }

    // Guards `current` and every mutable field of Binding and Work.
    private val lock = Any()
    private var current: Binding? = null

    /** Bind this pairing's upload context — replacing supersedes any prior binding. */
    fun bind(credential: SupportCredential) {
        // When disabled, nothing is ever bound. Every other method then finds `current` null and
        // returns early.
        if (!enabled) return
        var replacedQueueEmptied = false
        val pendingTransitionMillis =
            synchronized(lock) {
                val existing = current
                // The same token and deviceId keep the existing binding and its queue. Only
                // backoff is cleared, and the drain is nudged to retry now.
                if (existing?.credential?.token == credential.token &&
                    existing.credential.deviceId == credential.deviceId
                ) {
                    if (!existing.halted) {
                        existing.backoffUntil = 0
                        existing.wake.trySend(Unit)
                    }
                    return
                }
                if (existing != null) {
                    // Cancelling the job, closing `wake` and completing waiters with false fully
                    // retire the old binding before the new one becomes current.
                    existing.job?.cancel()
                    existing.wake.close()
                    existing.stopWaiters.forEach { it.complete(false) }
                    existing.stopWaiters.clear()
                }
                // Wall-clock time compares against stored deadlines, while `monotonicNow` anchors
                // the in-memory ones.
                val now = clock()
                val monotonicNow = tick()
                val binding = Binding(credential)
                // A stored deadline 45 s after `now` gives `retryAfterUntil = monotonicNow +
                // 45000`. A past or equal deadline, or a store failure swallowed by `runCatching`,
                // leaves it at 0.
                credential.accountId?.let { accountId ->
                    runCatching { stops?.retryAfter(accountId, credential.deviceId, now) }
                        .getOrNull()
                        ?.let { until ->
                            Duration.between(now, until).toMillis().coerceAtLeast(0)
                                .takeIf { it > 0 }
                                ?.let { binding.retryAfterUntil = monotonicNow + it }
                        }
                    // Stored entries are queued in the order the store returns them, each getting
                    // the next order number. Their age is later judged by `expired()`, not by
                    // `created`.
                    val retained =
                        runCatching { stops?.pending(accountId, credential.deviceId, now) }
                            .getOrNull().orEmpty()
                    retained.forEach { entry ->
                        binding.order += 1
                        binding.disconnected.addLast(
                            Work(Trigger.DISCONNECTED, monotonicNow, binding.order, entry.body, entry),
                        )
                    }
                }
                current = binding
                // The drain is launched while the lock is held. Its first `nextState` blocks on
                // the lock, so it only runs once `current` already points at this binding.
                binding.job = scope.launch { drain(binding) }
                // Yields null when nothing is retained or the credential has expired. Otherwise it
                // yields the wait before uploads may resume, for example 45000 with the restored
                // deadline above, or 0 without one.
                if (binding.disconnected.isEmpty() || binding.credential.expires <= now) {
                    // Only a replacement signals null, so a listener drops the state it kept for
                    // the previous binding.
                    replacedQueueEmptied = existing != null
                    null
                } else {
                    (binding.retryAfterUntil - monotonicNow).coerceAtLeast(0L)
                }
            }
        // Callbacks run outside the lock, and any exception they throw is swallowed.
        if (replacedQueueEmptied) runCatching { onStopsPending(null) }
        pendingTransitionMillis?.let { runCatching { onStopsPending(it) } }
    }

    /** Resume any upload backoff bound to the current credential. */
    fun resume() {
        synchronized(lock) {
            val existing = current ?: return
            if (existing.halted) return
            existing.backoffUntil = 0
            existing.wake.trySend(Unit)
        }
    }

    /** True while the binding is not revoked, not expired, and still retains a disconnect. */
    fun hasPendingDisconnects(): Boolean =
        synchronized(lock) {
            current?.let { existing ->
                !existing.halted &&
                    existing.credential.expires > clock() &&
                    existing.disconnected.isNotEmpty()
            } ?: false
        }

    /**
     * Suspends until the binding's retained disconnects are delivered or dropped (true),
     * the wait is cancelled by the binding (false), or the timeout passes (false). A binding
     * with nothing queued returns true at once.
     */
    suspend fun awaitDisconnected(timeoutMillis: Long): Boolean {
        val waiter = CompletableDeferred<Boolean>()
        val binding =
            synchronized(lock) {
                val existing = current
                // With no binding, a halted one, or an empty queue, there is nothing to wait for,
                // and `waiter` is never registered.
                if (existing == null || existing.halted || existing.disconnected.isEmpty()) {
                    return true
                }
                existing.stopWaiters += waiter
                existing
            }
        return try {
            // A timeout makes `withTimeoutOrNull` return null, which maps to false. The `finally`
            // block also unregisters the waiter when the caller is cancelled.
            withTimeoutOrNull(timeoutMillis) { waiter.await() } ?: false
        } finally {
            synchronized(lock) { binding.stopWaiters.remove(waiter) }
        }
    }

    /** Disconnect: cancel the binding for this token and erase its stored stop obligations. */
    fun clear(token: String) {
        // The `return` inside `synchronized` leaves `clear` entirely, so `onStopsPending(null)`
        // runs only when a matching binding was torn down.
        synchronized(lock) {
            val existing = current ?: return
            if (existing.credential.token != token) return
            existing.job?.cancel()
            existing.wake.close()
            current = null
            existing.stopWaiters.forEach { it.complete(false) }
            existing.stopWaiters.clear()
            // Deletes the stored disconnect entries for this account and device, so a later `bind`
            // restores none.
            existing.credential.accountId?.let { accountId ->
                runCatching { stops?.clear(accountId, existing.credential.deviceId) }
            }
        }
        runCatching { onStopsPending(null) }
    }

    /** Offer one snapshot; its trigger decides which slot it takes. */
    fun offer(trigger: Trigger, transitionSnapshot: String? = null) {
        var transitionMillis: Long? = null
        synchronized(lock) {
            val binding = current ?: return
            // Offers made to a halted binding or an expired credential are discarded without a
            // wakeup.
            if (binding.halted || binding.credential.expires <= clock()) return
            val accountId = binding.credential.accountId
            // Persisted only for a disconnect with a snapshot and an account. A failed save yields
            // null and the work stays in memory only.
            val durable =
                if (trigger == Trigger.DISCONNECTED && transitionSnapshot != null && accountId != null) {
                    runCatching {
                        stops?.save(accountId, binding.credential.deviceId, transitionSnapshot)
                    }.getOrNull()
                } else {
                    null
                }
            val now = tick()
            binding.order += 1
            val work = Work(trigger, now, binding.order, transitionSnapshot, durable)
            when (trigger) {
                Trigger.DISCONNECTED -> {
                    // At most two unsaved disconnects are kept. With unsaved A and B queued,
                    // offering C removes B, leaving A and C.
                    if (durable == null) {
                        val unsaved = binding.disconnected.count { it.saved == null }
                        if (unsaved >= 2) {
                            binding.disconnected.lastOrNull { it.saved == null }
                                ?.let(binding.disconnected::remove)
                        }
                    }
                    binding.disconnected.addLast(work)
                    // A fresh disconnect supersedes any unstarted pending snapshot.
                    binding.pending = null
                    // Reports how long the disconnect must wait. Example: backoff ending 10000 ms
                    // from now with no Retry-After gives 10000.
                    transitionMillis = (maxOf(binding.retryAfterUntil, binding.backoffUntil) - now)
                        .coerceAtLeast(0)
                }
                Trigger.STATE_CHANGED -> {
                    binding.connected = work
                    // A state change supersedes an unstarted pending snapshot as well.
                    binding.pending = null
                }
                // A heartbeat never overwrites pending work and is skipped while disconnects are
                // queued.
                Trigger.HEARTBEAT ->
                    if (binding.pending == null &&
                        binding.disconnected.isEmpty()
                    ) {
                        binding.pending = work
                    }
                else -> binding.pending = work
            }
            binding.wake.trySend(Unit)
        }
        transitionMillis?.let { runCatching { onStopsPending(it) } }
    }

    // -- drain --

    private data class NextState(
        val work: Work?,
        val urgentStop: Boolean,
        val retryAfterUntil: Long,
        val backoffUntil: Long,
    )

    // Chooses the single next Work: the older of the Connected slot and the disconnect head, then
    // falls back to the pending slot.
    private fun nextState(binding: Binding): NextState =
        synchronized(lock) {
            /**
             * A replaced or halted binding yields no work, so `drain` waits on `wake`, whose
             * closing or cancellation ends the loop.
             */
            if (current !== binding || binding.halted) {
                return NextState(null, false, 0, 0)
            }
            var work = binding.connected
            val disconnect = binding.disconnected.firstOrNull()
            /**
             * Connected order 5 with disconnect head order 3 picks the disconnect. Connected order
             * 2 with head order 4 picks Connected, unless it is retrying.
             */
            if (work == null || (disconnect != null && disconnect.order < work.order)) {
                work = disconnect
            } else if (disconnect != null && work.retrying) {
                // A failed Connected attempt never blocks the newer disconnect.
                binding.connected = null
                work = disconnect
            }
            if (work == null) {
                work = binding.pending
            }
            // A disconnect, or a state change while disconnects are queued, skips the
            // spacing gates.
            val urgentStop =
                work != null && (work.trigger == Trigger.DISCONNECTED ||
                    work.trigger == Trigger.STATE_CHANGED && binding.disconnected.isNotEmpty())
            NextState(work, urgentStop, binding.retryAfterUntil, binding.backoffUntil)
        }

    // Removes `work` from whichever slot still holds it, by identity. Returns true only when that
    // empties the disconnect queue and the dropped work was itself a disconnect.
    private fun drop(
        binding: Binding,
        work: Work,
    ): Boolean {
        val endedDisconnect =
            synchronized(lock) {
                // Deletes the persisted copy under the lock, so a rebind cannot restore work
                // already finished.
                work.saved?.remove()
                if (binding.connected === work) binding.connected = null
                if (binding.disconnected.firstOrNull() === work) binding.disconnected.removeFirst()
                if (binding.pending === work) binding.pending = null
                // Waiters are released only once the disconnect queue is empty.
                if (binding.disconnected.isEmpty()) {
                    val waiters = binding.stopWaiters.toList().also { binding.stopWaiters.clear() }
                    waiters.forEach { it.complete(true) }
                    work.trigger == Trigger.DISCONNECTED
                } else {
                    false
                }
            }
        if (endedDisconnect) runCatching { onStopsPending(null) }
        return endedDisconnect
    }

    // `notBefore`, `heartbeatNotBefore` and `failures` are local to this drain, so a new binding
    // starts with no spacing and no failure count.
    private suspend fun drain(binding: Binding) {
        var notBefore = 0L
        var heartbeatNotBefore = 0L
        var failures = 0
        while (currentCoroutineContext().isActive) {
            // Consumes any stale signal before reading state, so an offer arriving after the read
            // still wakes the next wait.
            binding.wake.tryReceive()
            val state = nextState(binding)
            val work = state.work
            if (work == null) {
                // Idle: suspends until an offer or resume signals. A closed channel means the
                // binding was retired.
                if (binding.wake.receiveCatching().isClosed) break
                continue
            }
            val now = tick()
            // Once the credential expires, this drain stops and its waiters get false. Queued work
            // stays on the binding but is no longer sent.
            if (binding.credential.expires <= clock()) {
                synchronized(lock) {
                    binding.stopWaiters.forEach { it.complete(false) }
                    binding.stopWaiters.clear()
                }
                runCatching { onStopsPending(null) }
                break
            }
            // Stored entries age by the store's own expiry, others by `created`. A negative age,
            // or one above `lifetimeMillis`, is also dropped.
            if (work.saved != null) {
                if (work.saved.expired(clock())) {
                    drop(binding, work)
                    continue
                }
            } else if (now - work.created !in 0..lifetimeMillis) {
                drop(binding, work)
                continue
            }
            val retryAfterUntil = state.retryAfterUntil
            val backoffUntil = state.backoffUntil
            // Urgent work skips only the spacing gates; Retry-After and backoff still apply.
            val ready =
                maxOf(
                    retryAfterUntil,
                    backoffUntil,
                    if (state.urgentStop) {
                        0L
                    } else {
                        maxOf(
                            notBefore,
                            if (work.trigger == Trigger.HEARTBEAT) heartbeatNotBefore else 0L,
                        )
                    },
                )
            if (ready > now) {
                // The sleep is capped at `lifetimeMillis`, and a wake signal cuts it short. Either
                // way the loop re-reads state instead of sending.
                val closed = withTimeoutOrNull((ready - now).coerceAtMost(lifetimeMillis)) {
                    binding.wake.receiveCatching().isClosed
                }
                if (closed == true) break
                continue
            }
            // Uses the cached payload, or builds and caches one from `snapshot`. The body is
            // accepted only if it is at most 8192 UTF-8 bytes and its `deviceId` matches the
            // credential; otherwise it is null.
            val body =
                (work.payload ?: runCatching {
                    snapshot(work.trigger)?.toString()
                }.getOrNull()?.also { work.payload = it })
                    ?.takeIf {
                        it.toByteArray().size <= 8192 &&
                            runCatching {
                                JSONObject(it).getString("deviceId") ==
                                    binding.credential.deviceId
                            }.getOrDefault(false)
                    }
            // The snapshot ran outside the lock, so if an offer or drop changed the chosen work
            // meanwhile, the loop starts over.
            if (nextState(binding).work !== work) continue
            if (body == null) {
                drop(binding, work)
                continue
            }
            // Prevents a post after the binding was cancelled during the checks above.
            currentCoroutineContext().ensureActive()
            var interval = spacingMillis
            // Transport failures are treated as a 503 reply. A connect timeout also sets interval
            // to 0, so the next non-urgent attempt is not held back by spacing.
            val result = try {
                transport.post(body, binding.credential.token)
            } catch (error: CancellationException) {
                throw error
            } catch (error: SupportConnectTimeout) {
                interval = 0
                SupportUploadReply(503)
            } catch (error: Exception) {
                SupportUploadReply(503)
            }
            val sentAt = tick()
            // Example: sent at 100000 with default spacing gives notBefore 131000 for the next
            // non-urgent upload.
            notBefore = sentAt + interval
            when {
                // Success clears both deadlines in memory and in the store, then removes the work.
                result.status == 204 -> {
                    synchronized(lock) {
                        binding.backoffUntil = 0
                        binding.retryAfterUntil = 0
                    }
                    binding.credential.accountId?.let { accountId ->
                        runCatching { stops?.clearRetryAfter(accountId, binding.credential.deviceId) }
                    }
                    if (work.trigger == Trigger.HEARTBEAT) {
                        // Heartbeats are spaced by `heartbeatMillis` on top of the general
                        // spacing.
                        heartbeatNotBefore = sentAt + heartbeatMillis
                    }
                    drop(binding, work)
                    failures = 0
                }
                // An auth rejection empties every slot and stops this drain. The binding stays
                // current but halted until `bind` or `clear` replaces it.
                result.status == 401 || result.status == 403 -> {
                    synchronized(lock) {
                        binding.halted = true
                        binding.connected = null
                        binding.disconnected.clear()
                        binding.pending = null
                        binding.stopWaiters.forEach { it.complete(false) }
                        binding.stopWaiters.clear()
                    }
                    // No pending disconnect remains.
                    runCatching { onStopsPending(null) }
                    break
                }
                result.status == 429 -> {
                    // Values outside 1..86400 s fall back to 60. Example: 120 gives
                    // `throttledUntil = sentAt + 120000`, persisted as `now + 120` s of wall time.
                    val delaySeconds = result.retryAfterSeconds?.takeIf { it in 1..86_400 } ?: 60
                    val throttledUntil = sentAt + delaySeconds * 1_000
                    val now = clock()
                    binding.credential.accountId?.let { accountId ->
                        runCatching {
                            stops?.saveRetryAfter(
                                accountId,
                                binding.credential.deviceId,
                                now.plusSeconds(delaySeconds.toLong()),
                                now,
                            )
                        }
                    }
                    val pendingTransitionMillis =
                        synchronized(lock) {
                            // `maxOf` means a shorter Retry-After never shortens an existing
                            // deadline. The work stays in its slot for the next attempt.
                            binding.retryAfterUntil = maxOf(binding.retryAfterUntil, throttledUntil)
                            // The disconnect stays queued, but current waiters are released
                            // with false.
                            if (work.trigger == Trigger.DISCONNECTED) {
                                binding.stopWaiters.forEach { it.complete(false) }
                                binding.stopWaiters.clear()
                            }
                            // Reports the remaining gate only while disconnects are still queued.
                            binding.disconnected.isNotEmpty().takeIf { it }?.let {
                                (maxOf(binding.retryAfterUntil, binding.backoffUntil) - sentAt)
                                    .coerceAtLeast(0L)
                            }
                        }
                    pendingTransitionMillis?.let { runCatching { onStopsPending(it) } }
                }
                result.status in 500..599 -> {
                    work.retrying = true
                    // With the default 5000 ms, failures 1 to 5 give delays of 5000, 10000, 20000,
                    // 40000, and 80000 capped to 60000.
                    failures = (failures + 1).coerceAtMost(5)
                    // Millisecond bound: the capped backoff cannot overflow the shift.
                    val delay =
                        (
                            backoffMillis * (1L shl (failures - 1))
                        ).coerceAtMost(60_000)
                    val retryAt = sentAt + delay
                    val pendingTransitionMillis =
                        synchronized(lock) {
                            binding.backoffUntil = maxOf(binding.backoffUntil, retryAt)
                            // Same as the 429 arm: the queue is kept, current waiters get false.
                            if (work.trigger == Trigger.DISCONNECTED) {
                                binding.stopWaiters.forEach { it.complete(false) }
                                binding.stopWaiters.clear()
                            }
                            binding.disconnected.isNotEmpty().takeIf { it }?.let {
                                (maxOf(binding.retryAfterUntil, binding.backoffUntil) - sentAt)
                                    .coerceAtLeast(0L)
                            }
                        }
                    pendingTransitionMillis?.let { runCatching { onStopsPending(it) } }
                }
                else -> {
                    // Any other status drops the work without a retry and resets the failure
                    // count.
                    drop(binding, work)
                    failures = 0
                }
            }
        }
    }
}
