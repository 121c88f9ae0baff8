/*
 * Runs one preparation step against the shared GatewayModel, tagged with a generation id so that a
 * newer request retires it. It looks up the account, opens a journal attempt and a diagnostics
 * report, then runs the caller's block with an AdbBootstrap on an interruptible IO thread while a
 * DeadlineWatch coroutine runs beside it. Success, cancellation or failure is written to the
 * journal, and the UI state is updated only while the generation still matches. The finally block
 * always ends the report, stops the watchdog and releases the bootstrap and the attempt, clearing
 * model fields only when they still point at this run's objects.
 */
package com.lansaza.android

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The id is compared with model.generation after every suspension, and the block returns either
 * null or a BootstrapResult whose supported flag picks the final preparation state.
 */
internal class GatewayModelOperation(
    private val id: Long,
    private val model: GatewayModel,
    private val action: String,
    private val block: (AdbBootstrap) -> BootstrapResult?,
) {
    suspend fun run() {
        // A newer generation retires this request.
        val accountId =
            withContext(Dispatchers.IO) { AccountIdLookup(model).run() }
        // Returning here is free: no journal attempt exists yet, so nothing needs releasing.
        if (id != model.generation) return
        val journal = AndroidJournal.get(model.getApplication<Application>())
        val setupAttempt =
            withContext(Dispatchers.IO) { AttemptBegin(journal, accountId).run() }
        if (id != model.generation) {
            // Superseded before the bootstrap started; release the attempt
            // from a non-cancellable context.
            withContext(NonCancellable + Dispatchers.IO) {
                journal.finishCancelledJournal(setupAttempt)
            }
            return
        }
        // Later code clears this only while it still equals this run's attempt, so an attempt set
        // by a newer run is left in place.
        model.activeSetupAttempt = setupAttempt
        val reportId =
            model.diagnostics.beginReport(accountId, setupAttempt)

        // Every event is filed under this run's reportId, and important becomes reportFailure; the
        // bootstrap callback relies on the defaults, so its events are always important.
        fun event(
            source: String,
            stage: String,
            values: Map<String, Long> = emptyMap(),
            important: Boolean = true,
        ) {
            model.diagnostics.event(
                source,
                stage,
                values,
                reportFailure = important,
                reportId = reportId,
            )
        }

        val bootstrap =
            AdbBootstrap(model.getApplication<Application>()) { source, stage -> event(source, stage) }
        model.active = bootstrap
        // The watchdog is launched in viewModelScope rather than as a child of this coroutine, so
        // it has to be cancelled by hand in finally.
        val watchdog =
            model.viewModelScope.launch {
                DeadlineWatch(id, model, action, setupAttempt, reportId, journal, bootstrap).run()
            }
        try {
            val result =
                // Run the blocking block on Dispatchers.IO so that cancelling
                // the operation interrupts the blocked thread.
                runInterruptible(Dispatchers.IO) {
                    event(action, "start")
                    block(bootstrap)
                }
            if (id == model.generation) {
                // A null result and a result whose flag is false both give supported = false, so
                // each leads to Preparation.REQUIRED.
                val supported = result?.supported == true
                withContext(Dispatchers.IO) {
                    journal.finishOperation(reportId, action, result, supported, setupAttempt) { report, name, outcome, data ->
                        recordEvent(model, report, name, outcome, data)
                    }
                }
                if (model.activeSetupAttempt == setupAttempt) {
                    model.activeSetupAttempt = null
                }
                // Checked again because the journal write suspended, and a newer generation may
                // have started meanwhile.
                if (id == model.generation) {
                    model.mutable.value =
                        model.mutable.value.copy(
                            preparation =
                                if (supported) Preparation.READY else Preparation.REQUIRED,
                            busy = false,
                            cancellable = false,
                            message =
                                when {
                                    // Null is checked before supported, so a pairing-only run gets
                                    // its own message even though preparation stays REQUIRED.
                                    result == null ->
                                        "Сопряжение готово. Теперь проверь доступ."
                                    supported ->
                                        "Права и методы найдены. Создание сети еще не проверено."
                                    else ->
                                        "Эта прошивка не предоставила все необходимые возможности."
                                },
                        )
                }
            }
        } catch (cancelled: CancellationException) {
            // This handler must come before the Exception handler, because CancellationException
            // is itself an Exception and would otherwise be reported as a failure. The
            // cancellation is swallowed here, not rethrown.
            if (id == model.generation) {
                withContext(NonCancellable + Dispatchers.IO) {
                    journal.finishOperationTimeout(reportId, action, setupAttempt) { report, name, outcome ->
                        recordEvent(model, report, name, outcome)
                    }
                }
                if (model.activeSetupAttempt == setupAttempt) {
                    model.activeSetupAttempt = null
                }
                if (id == model.generation) {
                    model.showPreparationFailure(
                        "Проверка не завершилась вовремя. Проверь беспроводную отладку и порт.",
                        reportId,
                    )
                }
            }
        } catch (failure: Exception) {
            if (id == model.generation) {
                // Unlike the timeout branch, this write is not wrapped in NonCancellable.
                withContext(Dispatchers.IO) {
                    OperationFailureHandler(failure, action, journal, setupAttempt, model, reportId).run()
                }
                if (model.activeSetupAttempt == setupAttempt) {
                    model.activeSetupAttempt = null
                }
                if (id == model.generation) {
                    model.showPreparationFailure(
                        (failure as? WirelessDebuggingFailure)?.reason?.playerMessage
                            ?: "Не удалось подготовить телефон. Проверь код, порт и беспроводную отладку.",
                        reportId,
                    )
                }
            }
        } finally {
            // A failure already finished the report as failed; a success drops it here.
            model.diagnostics.finishReport(reportId, failed = false)
            // Stopping the watchdog before the release keeps its deadline from firing during
            // cleanup.
            watchdog.cancel()
            // Release the bootstrap and the attempt even when the operation
            // was cancelled. NonCancellable wraps the switch to IO: returning from a switch made
            // inside a cancelled job would rethrow the cancellation and skip the lines below.
            withContext(NonCancellable) {
                withContext(Dispatchers.IO) { OperationCancelHandler(setupAttempt, journal, bootstrap).run() }
            }
            if (model.activeSetupAttempt == setupAttempt) {
                model.activeSetupAttempt = null
            }
            // The identity check leaves alone a bootstrap that a newer run has already installed.
            if (model.active === bootstrap) model.active = null
        }
    }
}
