// Stand-in for the zeus SDK core's request Callback (not served here).
package com.zeus.core.impl.base.net;

public interface Callback {
    void onSuccess(String result);

    void onFailed(int stateCode, String msg);
}
