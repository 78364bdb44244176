package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;

/**
 * The app's entry point. It waits until the app is ready (AppIsReady), then opens where a link
 * points (the intent's https link, a link parked by the push SDK, or a push notification's), or
 * else the tabs. When the configuration requires a sign-in (required_auth) that the reader lacks,
 * it asks for it first.
 */
public class LauncherActivity extends AppCompatActivity {
    /** A deep link that arrived before the app could open it, such as a push notification's. */
    public static Uri futureDeepLink = null;
    /** Set while a required sign-in is in progress, so losing access then does not restart. */
    public static boolean isLoggingIn = false;

    private static final int SIGN_IN = 1;

    private AppBroadcastReceiver readyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.isReady()) {
            onAppReady();
        } else {
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actions = new HashMap<>();
            actions.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle param) {
                    readyReceiver.unregister();
                    readyReceiver = null;
                    onAppReady();
                }
            });
            readyReceiver = AppBroadcastReceiver.register(this, actions);
        }
    }

    @Override
    protected void onDestroy() {
        if (readyReceiver != null) {
            readyReceiver.unregister();
        }
        super.onDestroy();
    }

    private void onAppReady() {
        String requiredAuth = App.getConfig().requiredAuth;
        if (!TextUtils.isEmpty(requiredAuth) && !App.getAuth().hasAccess()) {
            isLoggingIn = true;
            startActivityForResult(new Intent(this, LoginActivity.class).putExtra(LoginActivity.PROVIDER, requiredAuth), SIGN_IN);
            return;
        }
        openLink();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isLoggingIn = false;
        // Without the sign-in there is nothing to show.
        if (resultCode == RESULT_OK && App.getAuth().hasAccess()) {
            openLink();
        } else {
            finish();
        }
    }

    private void openLink() {
        Uri link = getIntent().getData();
        if (link == null) {
            link = futureDeepLink;
        }
        if (link == null && App.getAnalytics().pushDispatcher != null) {
            link = App.getAnalytics().pushDispatcher.getDeeplinkfromBundle(getIntent().getExtras());
        }
        futureDeepLink = null;
        if (!App.handleDeepLink(this, link, true)) {
            startActivity(new Intent(this, TabContainerActivity.class));
        }
        finish();
    }
}
