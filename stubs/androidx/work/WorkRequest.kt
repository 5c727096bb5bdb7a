// Stand-in for the request side of androidx.work (Jetpack WorkManager): OneTimeWorkRequest and its
// builder, Constraints, NetworkType, BackoffPolicy, ExistingWorkPolicy. No reachable registry serves
// WorkManager; only what this project's workers call is written.
package androidx.work

import java.util.concurrent.TimeUnit

/** The network a request waits for before it runs. */
enum class NetworkType {
    /** Any connected network. */
    CONNECTED,
    /** A connected network that isn't metered (Wi-Fi). */
    UNMETERED,
}

/** How the wait before a retry grows with each attempt. */
enum class BackoffPolicy {
    /** initial * 2^attempt */
    EXPONENTIAL,
}

/** What enqueueUniqueWork does when work of that name is already pending or running. */
enum class ExistingWorkPolicy {
    /** Cancel the existing work and run the new request once it has stopped. */
    REPLACE,
    /** Leave the existing work running and drop the new request. */
    KEEP,
}

class Constraints private constructor(
    /** Null: no network needed. */
    val requiredNetworkType: NetworkType?,
) {
    class Builder {
        private var networkType: NetworkType? = null

        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply { this.networkType = networkType }

        fun build(): Constraints = Constraints(networkType)
    }

    companion object {
        val NONE = Constraints(null)
    }
}

/** One run (with its retries) of [workerClass], built by [Builder] or [OneTimeWorkRequestBuilder]. */
class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints,
    val backoffPolicy: BackoffPolicy,
    val backoffDelayMillis: Long,
    val inputData: Data,
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints.NONE
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = DEFAULT_BACKOFF_MILLIS
        private var inputData = Data.EMPTY

        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit): Builder = apply {
            this.backoffPolicy = backoffPolicy
            this.backoffDelayMillis = timeUnit.toMillis(backoffDelay)
        }

        fun setInputData(inputData: Data): Builder = apply { this.inputData = inputData }

        fun build(): OneTimeWorkRequest =
            OneTimeWorkRequest(workerClass, constraints, backoffPolicy, backoffDelayMillis, inputData)
    }

    /** The wait after the failed run number [attempt] (0 for the first run), at most five hours. */
    fun backoffMillis(attempt: Int): Long {
        val millis = when (backoffPolicy) {
            BackoffPolicy.EXPONENTIAL -> backoffDelayMillis * (1L shl attempt.coerceIn(0, 20))
        }
        return millis.coerceAtMost(MAX_BACKOFF_MILLIS)
    }

    private companion object {
        const val DEFAULT_BACKOFF_MILLIS = 30_000L
        const val MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L
    }
}

@Suppress("FunctionName")
inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
