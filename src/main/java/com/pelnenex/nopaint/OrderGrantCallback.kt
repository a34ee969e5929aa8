package com.pelnenex.nopaint

/**
 * MainActivity must implement this, because BasicActivity casts to it in onResume.
 */
internal interface OrderGrantCallback {
    fun grantProduct(productId: String)
}
