// Stand-in for the worker side of androidx.work (Jetpack WorkManager): ListenableWorker with its
// nested Result, CoroutineWorker, WorkerParameters. No reachable registry serves WorkManager; only
// what this project's workers use is written. WorkManager (WorkManager.kt) creates the workers.
package androidx.work

import android.content.Context

/** What a worker is given for one run. Public so a test can build a worker and call doWork itself. */
class WorkerParameters(
    val inputData: Data,
    /** 0 on the first run, then 1, 2, ... on each retry. */
    val runAttemptCount: Int,
)

abstract class ListenableWorker(appContext: Context, params: WorkerParameters) {

    val applicationContext: Context = appContext.applicationContext ?: appContext
    val inputData: Data = params.inputData
    val runAttemptCount: Int = params.runAttemptCount

    /** How a run ended; workers name it `Result` inside their class. */
    sealed class Result {
        object Success : Result()
        /** Run again after the request's backoff. */
        object Retry : Result()
        object Failure : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success

            @JvmStatic
            fun retry(): Result = Retry

            @JvmStatic
            fun failure(): Result = Failure
        }
    }
}

/**
 * A worker whose work is a suspend function. Cancelling the work cancels the coroutine, so doWork
 * sees a CancellationException at its next suspension point.
 */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}
