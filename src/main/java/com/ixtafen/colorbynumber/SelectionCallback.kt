/*
 * Callback for a selected index changing or the selection being reset.
 */
package com.ixtafen.colorbynumber

interface SelectionCallback {
    fun onIndexChanged(index: Int)

    fun onReset()
}
