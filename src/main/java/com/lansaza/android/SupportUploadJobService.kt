/*
 * Runs a background job that restores the support binding from the saved account session, resumes
 * diagnostics and waits up to 15 seconds for pending disconnects, then reports the outcome to a
 * process-wide SupportJobCoordinator. Each start takes a run id from the coordinator's startRun.
 * That id goes back to finishRun when the coroutine ends, or to stopRun when the system stops the
 * job. The coordinator's answer decides between the system's exponential backoff and a fresh
 * schedule with an explicit delay. The coordinator is built lazily and reaches JobScheduler only
 * through the scheduleDirect and cancelDirect callbacks it is given.
 */
package com.lansaza.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class SupportUploadJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Id of the most recent start, kept so onStopJob can tell the coordinator which run was
     * stopped.
     */
    private var currentRunId = 0L

    override fun onStartJob(params: JobParameters): Boolean {
        val coordinator = coordinator(applicationContext)
        val runId = coordinator.startRun()
        currentRunId = runId
        // Cancels any coroutine left from an earlier start so only the latest run does work.
        job?.cancel()
        job = scope.launch {
            var failed = false
            try {
                val diagnostics = Diagnostics.forApp(applicationContext)
                // A failure while restoring marks the run failed and skips the resume. The return
                // still passes through finally, so the coordinator hears about it.
                val restored = runCatching {
                    val repository = AccountRepository.forApp(applicationContext)
                    val session = repository.session()
                    if (session != null) repository.restoreSupportBinding(session)
                }
                if (restored.isFailure) {
                    failed = true
                    return@launch
                }
                diagnostics.supportResume()
                diagnostics.awaitPendingDisconnects(15_000L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = true
            } finally {
                // The run's outcome decides whether and when the job is scheduled again.
                val action = coordinator.finishRun(runId, failed)
                // With an explicit delay, the system is told not to retry, and the job is
                // scheduled again directly with that delay. Otherwise action.reschedule picks
                // whether the system's backoff retry applies.
                action.explicitDelayMillis?.let { delay ->
                    jobFinished(params, false)
                    scheduleDirect(applicationContext, delay)
                } ?: jobFinished(params, action.reschedule)
            }
        }
        // True tells JobScheduler the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        val runId = currentRunId
        job?.cancel()
        job = null
        // The coordinator's answer becomes the reschedule flag returned to JobScheduler.
        return coordinator(applicationContext).stopRun(runId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal companion object {
        const val JOB_ID = 4201

        @Volatile private var shared: SupportJobCoordinator? = null

        internal fun coordinator(context: Context): SupportJobCoordinator {
            val applicationContext = context.applicationContext
            // Double-checked locking on the volatile field, so only one coordinator is built per
            // process. The callbacks capture only the application context.
            return shared ?: synchronized(this) {
                shared ?: SupportJobCoordinator(
                    { delay -> scheduleDirect(applicationContext, delay) },
                    { cancelDirect(applicationContext) },
                    { Diagnostics.forApp(applicationContext).hasPendingDisconnects() },
                ).also { shared = it }
            }
        }

        internal fun schedule(context: Context, delayMillis: Long) {
            coordinator(context).schedule(delayMillis)
        }

        internal fun cancel(context: Context) {
            coordinator(context).cancel()
        }

        private fun scheduleDirect(context: Context, delayMillis: Long): Boolean {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return false
            val builder = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, SupportUploadJobService::class.java),
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            // A delay of zero or less sets no minimum latency, so the job may run once any network
            // is available.
            if (delayMillis > 0) builder.setMinimumLatency(delayMillis)
            // Exceptions from schedule are turned into false, as is any result other than success.
            return runCatching { scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS }
                .getOrDefault(false)
        }

        private fun cancelDirect(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            runCatching { scheduler.cancel(JOB_ID) }
        }
    }
}
