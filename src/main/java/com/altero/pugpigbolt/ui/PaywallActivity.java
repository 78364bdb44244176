/*
 * Hosts PaywallFragment as the whole content of a bare activity, opened through start().
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * The paywall on its own, for a locked story that has nothing else to show.
 */
public class PaywallActivity extends AppCompatActivity {
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PaywallActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing again would discard that restored copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PaywallFragment()).commit();
        }
    }
}
