// Stand-in for Play services' com.google.android.gms.tasks.Task (play-services-tasks), which no
// reachable registry serves: a result that arrives later, with success and failure listeners
// called on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/** Called with the task's result. */
fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

/** Called with the task's failure. */
fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/**
 * An asynchronous result. Listeners added before or after completion are each called once, on
 * the main looper.
 */
class Task<TResult> internal constructor() {
    private val lock = Any()
    private var done = false
    private var result: TResult? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<in TResult>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        synchronized(lock) {
            if (!done) { successListeners += listener; return this }
        }
        if (failure == null) post { @Suppress("UNCHECKED_CAST") listener.onSuccess(result as TResult) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        synchronized(lock) {
            if (!done) { failureListeners += listener; return this }
        }
        failure?.let { e -> post { listener.onFailure(e) } }
        return this
    }

    /** Completes the task with [value] (first completion wins). */
    internal fun setResult(value: TResult) = complete { result = value }

    /** Fails the task with [e] (first completion wins). */
    internal fun setException(e: Exception) = complete { failure = e }

    private fun complete(store: () -> Unit) {
        val onSuccess: List<OnSuccessListener<in TResult>>
        val onFailure: List<OnFailureListener>
        synchronized(lock) {
            if (done) return
            store()
            done = true
            onSuccess = successListeners.toList(); successListeners.clear()
            onFailure = failureListeners.toList(); failureListeners.clear()
        }
        val e = failure
        @Suppress("UNCHECKED_CAST")
        if (e == null) onSuccess.forEach { l -> post { l.onSuccess(result as TResult) } }
        else onFailure.forEach { l -> post { l.onFailure(e) } }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
