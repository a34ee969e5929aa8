/*
 * Handles a pay-order query result by granting each order's product and then reporting that order
 * complete; a failed query is ignored.
 */
package com.pelnenex.nopaint

import com.zeus.core.api.ZeusPlatform
import com.zeus.pay.api.OnQueryPayOrderListener
import com.zeus.pay.api.entity.PayOrderInfo

internal class PayQueryListener(private val grantCallback: OrderGrantCallback) : OnQueryPayOrderListener {
    override fun onQuerySuccess(list: MutableList<PayOrderInfo>?) {
        // A null or empty list grants and reports nothing.
        if (!list.isNullOrEmpty()) {
            for (item in list) {
                // The product is granted before the order is reported complete.
                grantCallback.grantProduct(item.productId)
                ZeusPlatform.getInstance().reportOrderComplete(item, true)
            }
        }
    }

    override fun onQueryFailed(code: Int, msg: String?) {}
}
