// Stand-in for the zeus pay SDK's order query listener (com.zeus.pay.api, not served here).
package com.zeus.pay.api;

import com.zeus.pay.api.entity.PayOrderInfo;

import java.util.List;

public interface OnQueryPayOrderListener {
    void onQuerySuccess(List<PayOrderInfo> list);

    void onQueryFailed(int code, String msg);
}
