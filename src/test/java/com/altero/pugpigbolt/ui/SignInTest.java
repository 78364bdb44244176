/*
 * Tests sign-in, sign-out, entitlement and store purchase through LoginActivity,
 * SubscribeActivity, LinkSubscriptionActivity and App.getAuth(), against accounts the test content
 * server answers for. Effects show on LOCKED, a paywalled story, on the sport group's active
 * feeds, on the auth user info and status, and on analytics events seen through
 * AppTestSupport.tracked. submit() fills a screen's fields by position, presses its button and
 * waits for the screen to finish or show an error, so the checks after it see a settled result.
 * One test writes a newer configuration bundle that requires sign-in and restarts the app to load
 * it.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.stubs.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * isLocked follows the reader's access, so this story is the probe for entitlement in every
     * test.
     */
    private static final Story LOCKED = new Story("{\"id\": \"premium-1\", \"url\": \"/stories/premium-1.html\", \"paywall_locked\": true}");

    /**
     * Joins the sport group's active feed identifiers with single spaces, for example "football
     * cricket premium" when signed in and "football cricket" when not.
     */
    private static String activeSportFeeds() {
        StringBuilder ids = new StringBuilder();
        for (com.altero.pugpigbolt.domain.FeedReference feed : App.getActiveFeeds("sport")) ids.append(feed.identifier).append(' ');
        return ids.toString().trim();
    }

    /** Fills the screen's fields in order, presses the button and waits for the screen to finish or show an error. */
    private static void submit(final Activity screen, int button, String... values) throws Exception {
        ViewGroup fields = screen.findViewById(R.id.fields);
        // Values fill the fields container's children by position, so callers pass them in the
        // provider's order, email then password.
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        screen.findViewById(button).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing() || screen.findViewById(R.id.error).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static String error(Activity screen) {
        return ((TextView) screen.findViewById(R.id.error)).getText().toString();
    }

    @Test
    public void signingInWithTheProvidersFieldsUnlocksStoriesAndFeeds() throws Exception {
        AppTestSupport.startApp();
        final AtomicInteger changes = new AtomicInteger();
        // Counts auth-change callbacks to show that signing in notifies listeners.
        App.getAuth().addOnAuthChanged(1, new IRunnableWith<String>() {
            @Override
            public void run(String type) {
                changes.incrementAndGet();
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewGroup fields = login.findViewById(R.id.fields);
        // The fields come from the provider: two, the first hinted Email, the second a password
        // input.
        assertEquals(2, fields.getChildCount());
        assertEquals("Email", ((EditText) fields.getChildAt(0)).getHint());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) fields.getChildAt(1)).getInputType());
        assertEquals(View.VISIBLE, login.findViewById(R.id.help_link).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotten_link).getVisibility());
        assertTrue(LOCKED.isLocked());

        // An empty password is refused before any check of the account and tracks BoltLoginFailed;
        // a wrong one shows the server's message and leaves the reader signed out.
        submit(login, R.id.signin, "reader@example.com", "");
        assertEquals("Password is needed.", error(login));
        assertTrue(AppTestSupport.tracked("BoltLoginFailed"));
        submit(login, R.id.signin, "reader@example.com", "wrong");
        assertEquals("The email or password is not right.", error(login));
        assertFalse(App.getAuth().isAuthorised());

        // The right password finishes with RESULT_OK, unlocks LOCKED, adds the premium feed to
        // sport and loads the user info and an active status.
        submit(login, R.id.signin, "reader@example.com", "secret");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(AppTestSupport.tracked("BoltLogin"));
        assertTrue(changes.get() > 0);
        assertFalse(LOCKED.isLocked());
        assertEquals("football cricket premium", activeSportFeeds());
        assertEquals("u1", App.getAuth().userInfo().get("http://schema.pugpig.com/custom_analytics/UserID"));
        assertEquals("active", App.getAuth().subscriberStatus());
    }

    @Test
    public void signingOutLocksThemAgain() throws Exception {
        AppTestSupport.startApp();
        submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.signin, "reader@example.com", "secret");
        // A login screen opened while signed in hides the sign-in button and offers sign-out.
        LoginActivity signedIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, signedIn.findViewById(R.id.signin).getVisibility());
        signedIn.findViewById(R.id.signout).performClick();
        assertTrue(AppTestSupport.tracked("BoltLogout"));
        assertTrue(LOCKED.isLocked());
        assertEquals("football cricket", activeSportFeeds());
        assertEquals(null, App.getAuth().userInfo());
    }

    @Test
    public void aSignInWithoutEntitlementStaysLockedWithTheServicesMessage() throws Exception {
        AppTestSupport.startApp();
        // This account signs in but has no entitlement, so it is authorised yet LOCKED stays
        // locked with the service's message.
        submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.signin, "lapsed@example.com", "lapsed");
        assertTrue(App.getAuth().isAuthorised());
        assertFalse(App.getAuth().hasAccess());
        assertTrue(LOCKED.isLocked());
        assertEquals("inactive", App.getAuth().subscriberStatus());
        assertEquals("Your subscription has ended.", App.getAuth().subscriptionMessage());
    }

    @Test
    public void theStoreOffersTheActiveSubscriptionsAndAPurchaseStaysUnpaid() throws Exception {
        AppTestSupport.startApp();
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        ViewGroup options = subscribe.findViewById(R.id.options);
        assertEquals(2, options.getChildCount());
        assertEquals("monthly", ((TextView) options.getChildAt(0).findViewById(R.id.title)).getText());
        assertEquals("yearly", ((TextView) options.getChildAt(1).findViewById(R.id.title)).getText());

        // Choosing monthly tracks the choice and shows a message, but the screen stays open and no
        // purchase event or access follows.
        options.getChildAt(0).performClick();
        assertTrue(AppTestSupport.tracked("BoltSubscriptionChosen"));
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.message).getVisibility());
        assertFalse(subscribe.isFinishing());
        assertFalse(App.getAuth().hasAccess());
        assertFalse(AppTestSupport.tracked("BoltSubscriptionPurchase"));
    }

    @Test
    public void aStorePurchaseGrantsAccessAndIsLinkedToAnAccount() throws Exception {
        TabContainerActivity tabs = AppTestSupport.startApp();
        // A store purchase alone grants access and unlocks LOCKED, without any account.
        AppStore.google.setPurchase("monthly", "order-1");
        assertTrue(App.getAuth().isAuthorisedByGoogleStore());
        assertFalse(LOCKED.isLocked());

        // /c/register opens LinkSubscriptionActivity, and submitting it links the receipt, keyed
        // by product and order, to the account on the content server.
        App.handleDeepLink(tabs, Uri.parse("https://localhost/c/register"), false);
        Intent register = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LinkSubscriptionActivity.class.getName(), register.getComponent().getClassName());
        LinkSubscriptionActivity link = Robolectric.buildActivity(LinkSubscriptionActivity.class, register).setup().get();
        submit(link, R.id.link, "reader@example.com", "secret");
        assertTrue(link.isFinishing());
        assertEquals("reader@example.com", AppTestSupport.contentServer.linkedReceipts.get("receipt:monthly:order-1"));
    }

    @Test
    public void aRequiredSignInComesFirstAndLosingAccessStartsOver() throws Exception {
        AppTestSupport.startApp();
        File bundle = BoltBundle.downloadedBundleDir(2);
        bundle.mkdirs();
        String config = FileUtils.readString(App.getContext().getAssets().open("bundle/config.json"));
        try (FileOutputStream output = new FileOutputStream(new File(bundle, "config.json"))) {
            // Copies the bundled config into version 2's folder with required_auth added; replace
            // only matches the exact text "\"version\": 1,", so any other form leaves the config
            // unchanged.
            output.write(config.replace("\"version\": 1,", "\"version\": 2, \"required_auth\": \"Pugpig\",").getBytes("UTF-8"));
        }
        App.setActiveConfigurationVersion(2);
        // Activating version 2 and restarting makes the app load the new config.
        AppTestSupport.restartApp();

        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The launcher raises isLoggingIn and starts the login screen for a result, with
                // PROVIDER naming the required provider.
                return LauncherActivity.isLoggingIn;
            }
        });
        Intent login = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("Pugpig", login.getStringExtra(LoginActivity.PROVIDER));
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        submit(screen, R.id.signin, "reader@example.com", "secret");
        // Handing RESULT_OK back clears isLoggingIn and lets the launcher continue to the tabs.
        shadowOf(launcher).receiveResult(login, Activity.RESULT_OK, null);
        assertFalse(LauncherActivity.isLoggingIn);
        assertEquals(TabContainerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // With sign-in required, signing out sends the app back to LauncherActivity, recorded on
        // the application context.
        App.getAuth().signOut();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf((Application) App.getContext()).getNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(LauncherActivity.class.getName());
            }
        });
    }

    @Test
    public void failedSignInsAreTrackedWithTheirCode() throws Exception {
        AppTestSupport.startApp();
        App.getAnalytics().trackLoginFailed(new AuthError(AuthError.NO_INTERNET_CONNECTION, "offline"));
        // The error code is tracked by its name as the event's parameter.
        assertTrue(AppTestSupport.tracked("BoltLoginFailed", " param KGAuthErrorNoInternetConnection "));
        AppTestSupport.stopContentServer();
        // The "error" key records that the callback ran even if it was handed null.
        final HashMap<String, AuthError> result = new HashMap<>();
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "secret");
        App.getAuth().signIn("Pugpig", credentials, new IRunnableWith<AuthError>() {
            @Override
            public void run(AuthError error) {
                result.put("error", error);
            }
        });
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.containsKey("error");
            }
        });
        // With the server stopped, sign-in reports NETWORK_FAILURE through its callback.
        assertEquals(AuthError.NETWORK_FAILURE, result.get("error").code());
    }
}
