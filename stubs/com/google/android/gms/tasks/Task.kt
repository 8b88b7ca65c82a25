// Stand-in for Google Play services (not to be had here): a task that has completed.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful get() = exception == null

    /**
     * This stub runs the listener at once; a Play services Task calls it later on the main thread.
     */
    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = listener(this)
}
