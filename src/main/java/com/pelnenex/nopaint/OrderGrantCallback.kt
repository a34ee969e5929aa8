/*
 * Receives the product id of a paid or redeemed order to grant.
 */
package com.pelnenex.nopaint

interface OrderGrantCallback {
    fun grantProduct(productId: String)
}
