// Stand-in for the zeus pay SDK's PayOrderInfo (not served here): one paid order's product.
package com.zeus.pay.api.entity;

public class PayOrderInfo {
    private final String productId;

    public PayOrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
