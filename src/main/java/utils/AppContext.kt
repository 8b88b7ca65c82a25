/*
 * Holds one process-wide Context, null until setContext, which replaces it.
 */
package utils

import android.content.Context

object AppContext {
    private var context: Context? = null

    fun getContext() = context

    fun setContext(context: Context) {
        this.context = context
    }
}
