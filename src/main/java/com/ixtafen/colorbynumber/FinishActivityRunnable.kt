/*
 * Wraps finishing the given color activity in a Runnable for later execution.
 */
package com.ixtafen.colorbynumber

internal class FinishActivityRunnable(
    private val activity: ColorActivity
) : Runnable {
    override fun run() {
        activity.finish()
    }

}
