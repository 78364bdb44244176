// Stand-in for the app stores' billing services (Google Play Billing, Amazon In-App Purchasing), which
// run only on a device with the store app (see README). It knows no payment: a purchase flow never
// completes, so nothing is purchased unless a test's own call records a purchase (setPurchase).
package com.altero.stubs.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppStore {
    public static final AppStore google = new AppStore("google");
    public static final AppStore amazon = new AppStore("amazon");

    public static class Purchase {
        public final String sku;
        public final String orderId;
        /** What the store signs for the purchase, which a sign-in service can check. */
        public final String receipt;

        Purchase(String sku, String orderId) {
            this.sku = sku;
            this.orderId = orderId;
            this.receipt = "receipt:" + sku + ":" + orderId;
        }
    }

    public final String name;
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private AppStore(String name) {
        this.name = name;
    }

    /** Price in the store's currency, as the store lists the product. */
    public String priceText(String sku) {
        // The price comes from the sku alone: any sku containing "year" gives 49.99 GBP, any other
        // 4.99 GBP; a real store answers the price set for that product.
        return sku.contains("year") ? "49.99 GBP" : "4.99 GBP";
    }

    /** The reader's purchase flow: with no payment here it is never completed, so null. */
    public Purchase purchase(String sku) {
        return null;
    }

    public synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /** For tests only: records a completed purchase. */
    public synchronized void setPurchase(String sku, String orderId) {
        purchases.put(sku, new Purchase(sku, orderId));
    }

    public synchronized void clearPurchases() {
        purchases.clear();
    }
}
