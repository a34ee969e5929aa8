/*
 * Runs on the main thread with the product key returned by a cd key redemption and decides what it
 * means. Four reserved keys switch on local debug features: open all, user ID toast, test area and
 * test mode. For each of these the delegate receives onFailed(-1, ""). Any other key is passed to
 * onSuccess as a real product.
 */
package com.zeus.cdkey.impl.core;

import android.text.TextUtils;
import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.common.area.store.TestAreaStore;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.storage.CoreStorage;
import com.zeus.log.api.LogUtils;

class RedeemResultTask implements Runnable {

    final RedeemCallback owner;
    final String productKey;

    RedeemResultTask(final RedeemCallback owner, final String productKey) {
        this.owner = owner;
        this.productKey = productKey;
    }

    @Override
    public void run() {
        // Reserved keys are checked before the general case, so a product is never delivered under
        // one of these names.
        if ("open_all".equals(productKey)) {
            CoreStorage.saveOpenAll();
            CdKeyManager.openAll();
            Callback delegate = owner.delegate;
            if (delegate != null) {
                delegate.onFailed(-1, "");
            }
        } else if ("user_id".equals(productKey)) {
            // 开启Toast用户ID
            CdKeyManager.showUserId();
            Callback delegate = owner.delegate;
            if (delegate != null) {
                delegate.onFailed(-1, "");
            }
        } else if (!TextUtils.isEmpty(productKey) && productKey.startsWith("Test_area_") && productKey.length() >= 14) {
            // 保存区服ID
            String area = productKey.substring(10);
            TestAreaStore.saveArea(area);
            CdKeyManager.setTestArea(area);
            Callback delegate = owner.delegate;
            if (delegate != null) {
                delegate.onFailed(-1, "");
            }
        } else if ("test_mode".equals(productKey)) {
            // 开启测试模式
            ZeusCache.getInstance().saveBoolean("core_test_mode", true);
            CdKeyManager.enableTestMode();
            Callback delegate = owner.delegate;
            if (delegate != null) {
                delegate.onFailed(-1, "");
            }
        } else {
            // 兑换码服务业务处理
            Callback delegate = owner.delegate;
            if (delegate != null) {
                delegate.onSuccess(productKey);
            }

            // 需要打包时提示productId
            if (ZeusSDK.getInstance().isNeedPackage()) {
                Toast.makeText(ZeusSDK.getInstance().getContext(), "兑换码使用成功，productId为" + productKey, Toast.LENGTH_LONG).show();
            }
            LogUtils.d(CdKeyManager.TAG, "[use cd key success] productId=" + productKey);
        }
    }
}
