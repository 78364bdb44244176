/*
 * Builds one tappable option per active Google subscription SKU, showing the SKU and the store's
 * price text. A tap runs buy, which records the choice and purchases through AppStore.google. A
 * null purchase shows a not-completed message and leaves the screen open; a purchase is recorded
 * with its price and order id, Auth is told the store changed, and the screen closes.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;
import com.altero.pugpigbolt.databinding.ViewSubscribeOptionBinding;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.stubs.store.AppStore;

/**
 * The subscription offer: an option for each subscription of config.json's google_store that is
 * for sale, bought through the store.
 */
public class SubscribeActivity extends AppCompatActivity {
    private ActivitySubscribeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe);
        binding.setTheme(App.getTheme());
        for (final String sku : App.getConfig().activeGoogleSubscriptionSkus) {
            // Attached to the options container on inflation (true), so no addView is needed.
            ViewSubscribeOptionBinding option = DataBindingUtil.inflate(getLayoutInflater(), R.layout.view_subscribe_option, binding.options, true);
            option.setTheme(App.getTheme());
            // The option's title is the SKU itself.
            option.title.setText(sku);
            option.price.setText(AppStore.google.priceText(sku));
            option.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(sku);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Account/Subscribe", null, null);
    }

    private void buy(String sku) {
        App.getAnalytics().trackSubscriptionChosen(sku);
        AppStore.Purchase purchase = AppStore.google.purchase(sku);
        // The message stays on screen so the reader can try another option.
        if (purchase == null) {
            binding.message.setText(StringUtils.getLocalisableString(R.string.subscribe_not_completed));
            binding.message.setVisibility(View.VISIBLE);
            return;
        }
        // Relies on priceText being amount then currency separated by a space: "4.99 GBP" gives
        // 4.99 as the value and "GBP" as the currency.
        String[] price = AppStore.google.priceText(sku).split(" ");
        App.getAnalytics().trackSubscriptionPurchase(sku, price[1], Double.parseDouble(price[0]), purchase.orderId, AppStore.google.name);
        // Auth is told before finishing, so the state it keeps reflects the purchase when the
        // previous screen returns.
        App.getAuth().storeChanged();
        finish();
    }
}
