// Stands in for com.google.android.gms.tasks.Task (Play services tasks, not served by Maven Central):
// only the members the app calls. A stand-in task is created already finished; its listeners run on
// the main thread, as the real task's default executor does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult> private constructor(private val result: TResult?, private val exception: Exception?) {

    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null

    fun getResult(): TResult? = result
    fun getException(): Exception? = exception

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        if (exception == null) {
            @Suppress("UNCHECKED_CAST")
            onMainThread { listener.onSuccess(result as TResult) }
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let { e -> onMainThread { listener.onFailure(e) } }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        onMainThread { listener.onComplete(this) }
        return this
    }

    private fun onMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)
        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
