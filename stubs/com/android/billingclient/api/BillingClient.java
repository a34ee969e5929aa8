// Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient:billing, not served here).
// It connects at once and answers unpaid: no purchases are held and every purchase flow answers
// USER_CANCELED. Only a test's own call to grantPurchaseForTest adds a purchase. Product details come
// from the price list prices.json beside this file (SKU id to price, in one currency).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The price list, a path relative to the project directory. */
    private static final String PRICES = "stubs/com/android/billingclient/api/prices.json";

    /** Purchases held by the stand-in: only grantPurchaseForTest adds to it. */
    private static final List<String[]> granted = new ArrayList<>();

    /** TEST ONLY: grants sku of skuType, as if the user had bought it in Play. */
    public static synchronized void grantPurchaseForTest(String skuType, String sku) {
        granted.add(new String[]{skuType, sku});
    }

    /** TEST ONLY: forgets every granted purchase (the list outlives one test in the JVM). */
    public static synchronized void clearPurchasesForTest() {
        granted.clear();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    /** Answers OK with the purchase only when a test granted this sku, otherwise USER_CANCELED. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = held(params.getSkuType(), params.getSku());
        int code = purchases.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK;
        listener.onPurchasesUpdated(code, purchases.isEmpty() ? null : purchases);
        return code;
    }

    /** Answers OK with the details of each asked sku that the price list holds. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            JSONObject prices = new JSONObject(new String(Files.readAllBytes(Paths.get(PRICES)), StandardCharsets.UTF_8));
            for (String sku : params.getSkusList()) {
                if (prices.has(sku)) {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("price", prices.getString(sku)).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, held(skuType, null));
    }

    private static synchronized List<Purchase> held(String skuType, String sku) {
        List<Purchase> list = new ArrayList<>();
        for (String[] g : granted) {
            if (g[0].equals(skuType) && (sku == null || g[1].equals(sku))) {
                try {
                    list.add(new Purchase(new JSONObject().put("productId", g[1]).toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
