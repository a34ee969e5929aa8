// Stand-in for the zeus SDK's CD-key API listener (com.zeus.cdkey.api, not served here).
package com.zeus.cdkey.api;

public interface OnUseCdKeyListener {
    void onSuccess(String productId);

    void onFailed(int code, String msg);
}
