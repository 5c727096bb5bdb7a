// Stand-in for androidx.work.WorkManager (Jetpack WorkManager), which no reachable registry serves.
// It runs unique one-time work in-process on coroutines: waits for the request's network constraint
// (checked with Android's ConnectivityManager every second), builds the worker by reflection, retries
// after the request's backoff, and cancels by name. Nothing is persisted across process restarts.
// Only what this project's workers call is written.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WorkManager private constructor(private val context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The latest job per unique name; removed when it completes. Guarded by itself. */
    private val jobs = HashMap<String, Job>()

    /**
     * REPLACE cancels the work of that name and starts [request] once the old one has stopped (so two
     * runs never overlap); KEEP drops [request] while work of that name is still pending or running.
     */
    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(jobs) {
            val previous = jobs[uniqueWorkName]
            if (existingWorkPolicy == ExistingWorkPolicy.KEEP && previous?.isActive == true) return
            previous?.cancel()
            val job = scope.launch {
                previous?.join()
                run(uniqueWorkName, request)
            }
            jobs[uniqueWorkName] = job
            job.invokeOnCompletion { synchronized(jobs) { if (jobs[uniqueWorkName] === job) jobs.remove(uniqueWorkName) } }
        }
    }

    /** Cancels pending or running work of that name; a running CoroutineWorker is cancelled. */
    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(jobs) { jobs[uniqueWorkName]?.cancel() }
    }

    private suspend fun run(name: String, request: OneTimeWorkRequest) {
        var attempt = 0
        while (true) {
            while (!constraintsMet(request.constraints)) delay(1_000)
            val result = try {
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(request.inputData, attempt))
                (worker as CoroutineWorker).doWork()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Work $name threw; counted as failure", e)
                ListenableWorker.Result.failure()
            }
            if (result != ListenableWorker.Result.Retry) return
            delay(request.backoffMillis(attempt))
            attempt++
        }
    }

    @Suppress("DEPRECATION")
    private fun constraintsMet(constraints: Constraints): Boolean {
        val type = constraints.requiredNetworkType ?: return true
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = connectivity.activeNetworkInfo
        if (active == null || !active.isConnected) return false
        return when (type) {
            NetworkType.CONNECTED -> true
            NetworkType.UNMETERED -> !connectivity.isActiveNetworkMetered
        }
    }

    companion object {
        private const val TAG = "WorkManager"
        private var instance: WorkManager? = null

        /**
         * One per application. A different application (a new Robolectric test) gets a new manager,
         * and the previous one's work is cancelled.
         */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app }
                ?: WorkManager(app).also { fresh ->
                    instance?.scope?.cancel()
                    instance = fresh
                }
        }
    }
}
