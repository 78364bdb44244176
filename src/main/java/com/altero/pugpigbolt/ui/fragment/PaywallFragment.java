/*
 * Shows the paywall message with a sign-in button and a subscribe button, each opening its own
 * activity. What shows is decided in onResume from Auth, so returning from either activity redraws
 * the message and both buttons.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Tells the reader that the story needs a subscription, and offers what can give one: signing in
 * (while signed out of a sign-in service) and subscribing in the store.
 */
public class PaywallFragment extends Fragment {
    private FragmentPaywallBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, container, false);
        binding.setTheme(App.getTheme());
        binding.paywallSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts sign-in without waiting for a result; onResume reads Auth again on
                // return.
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
        binding.paywallSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is recorded before the subscribe screen opens.
                App.getAnalytics().trackSubscriptionClicked();
                startActivity(new Intent(getActivity(), SubscribeActivity.class));
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each return, as the reader may have signed in meanwhile.
        Auth auth = App.getAuth();
        String message = auth.subscriptionMessage();
        // Auth's own message wins; null or empty falls back to the localised default.
        binding.paywallMessage.setText(TextUtils.isEmpty(message) ? StringUtils.getLocalisableString(R.string.paywall_message) : message);
        // Sign-in shows only while a third-party service is enabled and the reader is not
        // authorised.
        binding.paywallSignin.setVisibility(auth.isThirdPartyEnabled() && !auth.isAuthorised() ? View.VISIBLE : View.GONE);
        // Subscribe shows only while store purchases are enabled and hasAccess is false.
        binding.paywallSubscribe.setVisibility(auth.isStoreEnabled() && !auth.hasAccess() ? View.VISIBLE : View.GONE);
    }
}
