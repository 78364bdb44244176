/*
 * Acts as the process-wide singleton that boots the app and then serves its shared services,
 * settings, feed lookups, deep-link routing and audio control through static methods. Startup runs
 * in a fixed order: init checks the manifest canary, and runImmediately sets up Firebase, logging,
 * the session and the active configuration bundle (falling back to version 0), then analytics,
 * auth and security. runImmediately then waits for a SecurityChecked local broadcast, which
 * registers auth providers and starts runAsync on a new thread. runAsync starts the local web
 * server, the downloader, the URL rewriter and the saved timeline, and fetches the feed list
 * synchronously. It then posts to the main thread to install an auth-change listener, set isReady
 * and broadcast AppIsReady, so most getters return null until then.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.SavedTimeline;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Downloader;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.security.Security;
import com.altero.pugpigbolt.services.AudioPlayerService;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.LinkSubscriptionActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.ServiceUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A one-constant enum gives a single instance per process; every static helper reads and writes
 * state through INSTANCE.
 */
public enum App {
    INSTANCE; // singleton instance

    /**
     * Used both to build the live timeline HTML URL and, in handleDeepLink, to treat links to this
     * page like links to the app root.
     */
    private static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";

    // members
    private Context applicationContext;
    /**
     * Held weakly so that keeping a reference to the foreground activity does not stop a finished
     * activity from being collected; passing null to setForegroundActivity clears it.
     */
    private WeakReference<Activity> foregroundActivity;
    /**
     * On a system locale change this receiver asks the currently active bundle to load its
     * localized strings again.
     */
    private BroadcastReceiver languageChangeReceiver;

    private String sourceBaseUrl; // Content base URL
    private String localBaseURL; // Local server base URL
    /**
     * Set from the same server.getLocalBaseURL() call as localBaseURL; deep-link handling uses it
     * as a prefix to recognise local links, and it prefixes per-feed paths.
     */
    private String noxyBaseUrl; // Local Noxy base URL
    private String boltTimelineHtmlUrl; // bolt_timeline.html
    /**
     * Built from the config_domain string resource rather than from the live domain.
     */
    private String boltPropertiesUrl;
    /**
     * Only written through setBoltWebVersion, which also records it as a Crashlytics key.
     */
    private String boltWebVersion; // bolt web version
    private String authority; // authority passed to the share helper

    private Log log; // Logging
    private LocalBroadcastManager localBroadcastManager; // For in-app event broadcasts
    /**
     * Registered in runImmediately and unregistered by its own SecurityChecked handler, so the
     * post-security startup runs once.
     */
    private AppBroadcastReceiver localBroadcastReceiver; // For approved internal events
    private BoltConfig config; // bolt_config data
    private BoltTheme theme; // Theme settings
    private Downloader downloader; // Downloader for network requests
    private URLRewriter urlRewriter; // Handles overriding URL destinations.
    private SavedTimeline savedTimeline; // Repository/manager for the saved timeline.
    /**
     * Stays null until runAsync creates it on the background thread.
     */
    private Share share = null; // Share helper implementation.
    private Session session;
    private AnalyticsDispatcher analytics;
    private Device device;
    private Auth auth;
    private Security security;

    /**
     * Replaced as a whole list by initialiseFeeds and updateFeedList rather than edited in place;
     * null until initialiseFeeds runs.
     */
    private ArrayList<FeedReference> feeds; // List of timeline metadata
    /**
     * One FeedTimeline per feed id, created on first lookup; this class only ever adds entries.
     */
    private ArrayList<FeedTimeline> cachedFeedTimelines = new ArrayList<FeedTimeline>(); // List of timelines

    /**
     * Compared with auth.isAuthorised() on each auth change to decide whether the visible timeline
     * groups must be recalculated.
     */
    private boolean lastKnownIsAuthorisedState = false;

    /**
     * Static and mutated in place by updateAuthorisedTimelineGroups, so callers of
     * getAuthorisedTimelineGroupNames hold the live list, not a snapshot.
     */
    private static ArrayList<String> authorisedTimelineGroupNames = new ArrayList<>(); // calculated list which determines which timeline groups are currently visible
    /**
     * Created lazily by the first startAudioPlayer call and then reused, so start and stop actions
     * go to the same service intent.
     */
    private static Intent audioService = null;
    /**
     * Set on the main thread just before the AppIsReady broadcast.
     */
    private boolean isReady = false;

    /**
     * Only the first call does anything, because applicationContext is set here; later calls
     * return at once. The context is stored as given and used for the lifetime of the process.
     */
    public void init(Context context, String authority) {
        if (this.applicationContext == null) {
            applicationContext = context;
            this.localBroadcastManager = LocalBroadcastManager.getInstance(context);

            languageChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BoltBundle.activeBundle.loadLocalizedStringBundle();
                }
            };
            // The receiver is registered on the context passed in, not on a derived application
            // context.
            context.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

            this.authority = authority;

            // Fails start-up with an IllegalStateException before any service is created when the
            // manifest marker is absent.
            checkManifestCanary();

            // Start the application.
            runImmediately();
        }
    }

    /**
     * Passes only when the manifest meta-data maps the canary key to a String; an unknown package
     * name is swallowed, which leaves hasProperty false and leads to the throw.
     */
    private void checkManifestCanary() {
        PackageManager pm = applicationContext.getPackageManager();
        boolean hasProperty = false;
        try {
            ApplicationInfo app = pm.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Object value = app.metaData.get("com.altero.manifestcanary");
            hasProperty = value instanceof String;
        } catch (PackageManager.NameNotFoundException nameNotFound) {}

        if (!hasProperty) {
            throw new IllegalStateException("Missing manifest canary - build incomplete");
        }
    }

    private void runImmediately() {
        // Firebase must be initialised before the Crashlytics key below is set and before
        // AppFirebase is built.
        FirebaseApp.initializeApp(applicationContext);

        // This is a process-wide switch, so it disables remote debugging of every WebView the app
        // creates.
        WebView.setWebContentsDebuggingEnabled(false);

        // Loads time-zone data for the java.time backport before any code uses date types.
        AndroidThreeTen.init(applicationContext);

        // Recorded as a Crashlytics custom key so crash reports carry the native app version.
        FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "2.10.7");

        // initialise log as early as possible
        log = new Log(applicationContext, "PugpigBolt", false);

        log.i("%s", WebViewHelper.getWebVersion(applicationContext));

        SandboxReset.sharedInstance().onApplicationCreate(applicationContext);
        device = new Device(applicationContext);

        // initialise sessions object
        session = new Session(applicationContext, localBroadcastManager);

        // Must be assigned before activeConfigurationVersion() below, because
        // getSharedPreferences() returns this field.
        UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

        // Version 0 is the stock bundle shipped with the app. If a stored non-zero version fails
        // to load, 0 is written back to preferences, so the fallback also applies to later
        // launches. For example, stored 5 throws, the error is logged, 0 is stored and bundle 0 is
        // loaded. A failure of bundle 0 itself is rethrown and ends startup.
        try {
            setActiveBundle(activeConfigurationVersion());
        } catch (Exception oops) {
            if (activeConfigurationVersion() != 0) {
                App.getLog().d("ERROR: failed to load dynamic bundle " + activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + oops);
                // Dynamic bundle is failing for some reason. Reverting to internal bundle.
                setActiveConfigurationVersion(0);
                setActiveBundle(activeConfigurationVersion());
            } else {
                // Only unchecked exceptions can reach here, since the try body declares none, so
                // the rethrow needs no throws clause.
                throw oops;
            }
        }

        // config is assigned by setActiveBundle, so this line depends on one of the bundle loads
        // above having succeeded.
        if (this.config.isPreviewBuild) {
            App.getLog().d("Running in preview mode");
        }

        // initialise Firebase configs
        new AppFirebase();

        // Reads config.analyticsModules and config.pushProvider, so it must come after the bundle
        // is loaded.
        addAnalyticsProviders();

        auth = new Auth(applicationContext);
        security = new Security(localBroadcastManager);

        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> receiverActions = new HashMap<>();
        // runImmediately returns without waiting; the rest of startup happens only when a
        // SecurityChecked action arrives on the local broadcast manager.
        receiverActions.put(AppBroadcastReceiver.Action.SecurityChecked, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle param) {
                // Unregistering first means a second SecurityChecked broadcast cannot add auth
                // providers twice or start a second runAsync.
                localBroadcastReceiver.unregister();

                // The loop variable named config shadows the field; inside the loop it is each
                // AuthConfig, while the next statement after the loop reads the BoltConfig field
                // again.
                for (BoltConfig.AuthConfig config : config.authProviders) {
                    auth.addPugpigAuth(config.key, config.url, config.allowRegistration);
                }
                auth.addStoreAuths(config.googleSubscriptionSkus, config.activeGoogleSubscriptionSkus, config.amazonParentSubscriptionSku, config.amazonChildSubscriptionSkus, config.activeAmazonChildSubscriptionSkus);
                // Baseline for the auth-change listener installed at the end of runAsync.
                lastKnownIsAuthorisedState = auth.isAuthorised();

                // runAsync starts a server and performs a blocking network fetch, so it runs on
                // its own thread instead of the thread that delivered the broadcast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runAsync();
                    }
                }).start();
            }
        });
        localBroadcastReceiver = AppBroadcastReceiver.register(applicationContext, receiverActions);
    }

    /**
     * Runs on a background thread; the share helper, downloader, rewriter, saved timeline and URL
     * fields are all null until it has reached the corresponding lines.
     */
    private void runAsync() {
        share = new Share(applicationContext, authority);

        sourceBaseUrl = "https://" + config.liveDomain;

        // Stand up local server.
        int serverInitialPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
        WebServer server = new WebServer(serverInitialPort, sourceBaseUrl).startServer();
        if (server.port != serverInitialPort) {
            // Remember the alternative port when serverInitialPort couldn't be opened.
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", server.port).apply();
        }
        localBaseURL = server.getLocalBaseURL();

        App.getLog().d("Starting downloader service...");
        // getCacheFile returns null when there is no external cache directory, and that null is
        // passed on to the downloader as is.
        downloader = new Downloader(getCacheFile("/net_cache/"), WebViewHelper.getUserAgent(), security);

        noxyBaseUrl = server.getLocalBaseURL();
        boltTimelineHtmlUrl = sourceBaseUrl + BOLT_TIMELINE_PATH;
        boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

        // Rewrites live server urls to the local server.
        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseURL, "/");

        // Saved timeline
        App.getLog().d("Loading saved timeline...");
        // The saved timeline is persisted in the app's private files directory, so clearing the
        // cache does not remove it.
        savedTimeline = new SavedTimeline(getTextStore("timelines/SavedTimeline.json"), urlRewriter);

        // Evaluated once here and captured by the auth listener below, which uses it to decide
        // whether losing access forces a restart.
        boolean requireAuth = !TextUtils.isEmpty(getConfig().requiredAuth);
        // Blocks this thread on the feed-list download, so AppIsReady is only broadcast after the
        // first feed list attempt has finished.
        initialiseFeeds();

        App.getLog().d("App initialised");

        // On the main thread, listen for auth changes and announce that the app is ready.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unqualified hashCode() here is the anonymous Runnable's own, so that identity
                // hash is the key under which the listener is registered.
                auth.addOnAuthChanged(hashCode(), new IRunnableWith<String>() {
                    @Override
                    public void run(String payload) {
                        boolean restarted = false;

                        // When access is required and has been lost, the launcher is started with
                        // a cleared task, unless a login is already under way in LauncherActivity.
                        if (requireAuth && !LauncherActivity.isLoggingIn && !auth.hasAccess()) {
                            log.i("Signed out but access required - restarting");
                            restarted = true;
                            Intent intent = new Intent(applicationContext, LauncherActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            applicationContext.startActivity(intent);
                        }

                        // Groups and session are only recalculated when the app did not just
                        // restart and the authorised state actually flipped.
                        if (!restarted && lastKnownIsAuthorisedState != auth.isAuthorised()) {
                            log.d("Authorisation state changed - scheduling timeline reload");
                            updateAuthorisedTimelineGroups();
                            session.reset();
                        }
                        // Updated even after a restart so the next change is compared with the
                        // current state.
                        lastKnownIsAuthorisedState = auth.isAuthorised();

                        // auto-close the audio service if we sign out
                        if (AudioPlayerService.story == null || AudioPlayerService.story.isLocked()) {
                            stopAudioPlayer();
                        }
                    }
                });

                isReady = true;
                App.getLog().d("App ready");
                AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
            }
        });
    }

    /**
     * The bundle is replaced first, and strings, config and theme are then all read from it. If a
     * constructor throws partway, the fallback in runImmediately calls this again and overwrites
     * every field.
     */
    private void setActiveBundle(int version) {
        BoltBundle.activeBundle = new BoltBundle(version);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        this.config = new BoltConfig(BoltBundle.activeBundle);
        this.theme = new BoltTheme(BoltBundle.activeBundle);
    }

    /**
     * Resolves relPath under the app's private files directory; nothing is created on disk.
     */
    private File getInternalFile(Context context, String relPath) {
        return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), relPath));
    }

    private TextStore getTextStore(String relPath) {
        return new TextStore(getInternalFile(applicationContext, relPath));
    }

    /**
     * Collects the non-empty "id" of each object in the "timelines" array into a set, so
     * duplicates collapse and a null or id-less JSON gives an empty set. For example ids "a", "b",
     * "a" and "" give {a, b}.
     */
    private Set<String> feedIdsFromJSON(JSONObject json) {
        HashSet<String> feedIds = new HashSet<String>();

        if (json != null) {
            JSONArray timelines = json.optJSONArray("timelines");
            if (timelines != null) {
                for (int ii = 0; ii < timelines.length(); ++ii) {
                    JSONObject eachTimeline = (JSONObject)timelines.opt(ii);
                    if (eachTimeline != null) {
                        String feedId = JSONUtils.string(eachTimeline, "id", null);
                        if (!TextUtils.isEmpty(feedId)) {
                            feedIds.add(feedId);
                        }
                    }
                }
            }
        }

        return feedIds;
    }

    /**
     * Synchronized because it is reached both from startup and from the downloader's async
     * handler; listeners get FeedsUpdated only after the authorised groups have been recalculated.
     */
    private synchronized void updateFeedList(ArrayList<FeedReference> newFeeds) {
        this.feeds = newFeeds;
        updateAuthorisedTimelineGroups();
        AppBroadcastReceiver.sendBroadcast(getBroadcastManager(), AppBroadcastReceiver.Action.FeedsUpdated, null);
    }

    /**
     * Goes through config tabs in order and, for each timeline tab not already listed, adds its
     * name once any feed in that group is visible for the current auth state. For example, with
     * feed f1 locked and f2 visible in group "news", "news" is added when f2 is reached. Tabs of
     * other types are never listed, and the saved feed order is refreshed only for groups that
     * gain an entry.
     */
    private static void updateAuthorisedTimelineGroups() {
        authorisedTimelineGroupNames.clear();
        for (BoltConfig.CustomTab eachTab : INSTANCE.config.tabs) {
            if (eachTab.type.equals(BoltConfig.TabType.timeline) && !authorisedTimelineGroupNames.contains(eachTab.name)) {
                for (FeedReference eachFeed : INSTANCE.feeds) {
                    if (eachFeed.isVisibleForAuthorisationState() && eachFeed.timelineGroups.contains(eachTab.name)) {
                        authorisedTimelineGroupNames.add(eachTab.name);

                        // Update the feed order, but only when we HAVE an authorised feed.
                        ArrayList<FeedReference> authFeeds = getAuthorisedFeeds(eachTab.name);
                        FeedReference.updateSettingsFeedOrder(authFeeds, eachTab.name);
                        // One visible feed is enough to show the group, so the remaining feeds are
                        // not checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null, unsuccessful or bodyless response, or when reading the body fails.
     * body.string() consumes the body, so each response can be parsed only once.
     */
    private JSONObject timelineListJSONFromResponse(Response response) {
        try {
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    return JSONUtils.parse(body.string());
                }
            }
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * The synchronous fetch supplies the startup list; the handler registered for the same URL
     * processes later downloads, such as those started by fetchFeedsAsync. If the synchronous
     * response is null, feeds stays an empty list and no FeedsUpdated broadcast is sent.
     */
    private void initialiseFeeds() {
        feeds = new ArrayList<>();

        Response response = downloader.syncResponse(config.timeLinesURL.toExternalForm());
        downloader.setAsyncHandler(config.timeLinesURL.toExternalForm(), new IRunnableWith<Response>() {
            @Override
            public void run(Response payload) {
                // The handler closes the response itself after use, so updateFeedsFromResponse
                // must not close it.
                updateFeedsFromResponse(payload);
                if (payload != null && payload.body() != null) {
                    payload.close();
                }
            }
        });

        if (response != null) {
            JSONObject json = timelineListJSONFromResponse(response);
            ArrayList<FeedReference> newList = FeedReference.feedsFromJSON(config.timeLinesURL, json);
            // Closed only after timelineListJSONFromResponse has read the body.
            response.close();
            updateFeedList(newList);
        }
    }

    /**
     * Queues a download of the timeline list; its result reaches the handler installed by
     * initialiseFeeds, so this needs runAsync to have created the downloader.
     */
    public static void fetchFeedsAsync() {
        getDownloader().addAsyncDownload(INSTANCE.config.timeLinesURL.toExternalForm());
    }

    private void updateFeedsFromResponse(Response response) {
        if (response != null) {
            // A 304 from the network means no change, so nothing is done. A 200 from the network
            // is checked for changes. An unsuccessful response also counts, but its JSON parses to
            // null, so nothing changes either. A successful response with no network part, served
            // from cache, is skipped.
            boolean needToUpdate = !response.isSuccessful() || (response.networkResponse() != null && response.networkResponse().code() != HttpURLConnection.HTTP_NOT_MODIFIED);

            if (needToUpdate) {
                // Check whether the set of feeds has changed.
                JSONObject json = timelineListJSONFromResponse(response);

                if (json != null) {
                    Set<String> newIds = feedIdsFromJSON(json);
                    // Counts are compared first; because newIds is a set, duplicate ids in the
                    // JSON lower its size and can mark a change on their own.
                    boolean changes = feeds == null || newIds.size() != feeds.size();

                    // With equal counts each current feed id is removed from newIds when present;
                    // a missing id or any ids left over mean a feed was removed or added.
                    if (!changes) {
                        // Same number of timelines, but just check the ids to ensure they're
                        // the same (e.g. simultaneous deletion/addition).
                        for (FeedReference eachFeed : feeds) {
                            String feedId = eachFeed.identifier;
                            if (!newIds.contains(feedId)) {
                                changes = true;
                            } else {
                                newIds.remove(feedId);
                            }
                        }
                        // Any ids left over are new feeds.
                        if (newIds.size() > 0) {
                            changes = true;
                        }
                    }

                    if (changes) {
                        // Reload new list of timelines from JSON
                        App.getLog().d("Timeline set has changed");
                        // The whole list is rebuilt from the JSON, and updateFeedList broadcasts
                        // FeedsUpdated; unchanged id sets keep the current FeedReference objects.
                        ArrayList<FeedReference> newList = FeedReference.feedsFromJSON(config.timeLinesURL, json);
                        updateFeedList(newList);
                    }
                }
            }
        }
    }

    /**
     * The logging provider is always added first. Each configured module name is resolved by
     * ClassUtils against the analytics package and the Analytics base type, and names that do not
     * resolve are skipped silently. Only InvalidParameterException from creating an instance is
     * caught and logged; other exceptions propagate out of startup.
     */
    protected void addAnalyticsProviders() {
        analytics = new AnalyticsDispatcher();

        // Add "developer" analytics.
        analytics.addProvider(new AnalyticsLog());

        // We only allow registered analytics providers
        final String sourcePackage = "com.altero.pugpigbolt.net.analytics";
        Class<Analytics> base = Analytics.class;

        for (String eachProviderName : config.analyticsModules) {
            Class analyticsClass = ClassUtils.classFromName(eachProviderName, sourcePackage, base);
            if (analyticsClass != null) {
                try {
                    Analytics instance = (Analytics) ClassUtils.instanceFromClass(analyticsClass);

                    if (instance != null) {
                        analytics.addProvider(instance);
                        // Only the first provider whose name equals config.pushProvider and which
                        // implements Push becomes the push dispatcher; later matches are still
                        // added as ordinary providers.
                        if (analytics.pushDispatcher == null && eachProviderName.equals(config.pushProvider) && instance instanceof Push) {
                            analytics.pushDispatcher = (Push) instance;
                        }
                    }
                } catch (InvalidParameterException ivpe) {
                    App.getLog().d("Couldn't initialise analytics provider %s: %s", eachProviderName, ivpe.toString());
                }
            }
        }

        // No pushDispatcher is acceptable.
    }

    // Public iface

    // Context
    public static Context getContext() { return INSTANCE.applicationContext; }

    // foreground activity reference
    public static void setForegroundActivity(Activity fgActivity) {
        // Passing null clears the reference instead of wrapping null in a new WeakReference.
        if (fgActivity == null) {
            INSTANCE.foregroundActivity = null;
        } else {
            INSTANCE.foregroundActivity = new WeakReference<Activity>(fgActivity);
        }
    }

    /**
     * Returns null both when nothing was set and when the referenced activity has been collected.
     */
    public static Activity foregroundActivity() {
        if (INSTANCE.foregroundActivity != null) {
            return INSTANCE.foregroundActivity.get();
        }
        return null;
    }

    /**
     * Returns the BoltUserDefaults preferences, which are null until runImmediately assigns them.
     */
    public static SharedPreferences getSharedPreferences() { return UserDefaults.settings; }
    /**
     * Opens a separate private preferences file named by prefGroup, apart from BoltUserDefaults.
     */
    public static SharedPreferences getSharedPreferences(String prefGroup) { return INSTANCE.applicationContext.getSharedPreferences(prefGroup, Context.MODE_PRIVATE); }

    // Object getters.
    public static Log getLog() { return INSTANCE.log; }
    public static LocalBroadcastManager getBroadcastManager() {return INSTANCE.localBroadcastManager; }
    /**
     * The root-path rewriter; null until runAsync creates it.
     */
    public static URLRewriter getURLWriter() { return INSTANCE.urlRewriter; }
    public static BoltConfig getConfig() { return INSTANCE.config; }
    public static Share getShare() { return INSTANCE.share; }
    public static SavedTimeline getSavedTimeline() { return INSTANCE.savedTimeline; }
    public static Downloader getDownloader() { return INSTANCE.downloader; }
    public static Session getSession() { return INSTANCE.session; }
    public static AnalyticsDispatcher getAnalytics() { return INSTANCE.analytics; }
    public static Device getDevice() { return INSTANCE.device; }
    public static BoltTheme getTheme() { return INSTANCE.theme; }
    public static Auth getAuth() { return INSTANCE.auth; }
    public static Security getSecurity() { return INSTANCE.security; }

    // Url getters.
    public static String getNoxyBaseUrl() { return INSTANCE.noxyBaseUrl; }
    /**
     * Points at the live domain, not at the local server.
     */
    public static String getBoltTimelineHtmlUrl() { return INSTANCE.boltTimelineHtmlUrl; }
    public static String getBoltPropertiesUrl() { return INSTANCE.boltPropertiesUrl; }
    public static String getBoltWebVersion() { return INSTANCE.boltWebVersion; }

    /**
     * Keeps the web version in memory and tags later Crashlytics reports with it.
     */
    public static void setBoltWebVersion(String version) {
        INSTANCE.boltWebVersion = version;
        FirebaseCrashlytics.getInstance().setCustomKey("BoltTimelineVersion", version);
    }

    public static String getConfigurationUrlForVersion(int version) {
        return INSTANCE.sourceBaseUrl + "/bolt/config/" + version + "/" + getContext().getString(R.string.platform) + "/bundle.zip";
    }

    /**
     * For example, item type "story" and id "42" give sourceBaseUrl +
     * "/search/item/story/42.json".
     */
    public static String getSearchUrl(String itemType, String itemId) { return INSTANCE.sourceBaseUrl + "/search/item/" + itemType + "/" + itemId + ".json"; }
    public static String getLiveDomain() { return INSTANCE.config.liveDomain; }

    public static boolean isReady() { return INSTANCE.isReady; }

    // Settings
    private static final String BOLT_CONFIG_MODE_KEY = "com.altero.pugpigbolt.configurationmode";
    /**
     * Stored version 0, the default, selects the stock bundle; runImmediately writes 0 back when a
     * dynamic bundle fails to load.
     */
    private static final String ACTIVE_CONFIGURATION_VERSION_KEY = "com.altero.pugpigbolt.activeConfigurationVersion";
    private static final String ACTIVE_FONT_SIZE_KEY = "com.altero.pugpigbolt.fontsize";

    public static boolean isConfigurationModeActive() { return getSharedPreferences().getBoolean(BOLT_CONFIG_MODE_KEY, false); }
    public static void setConfigurationModeActive(boolean value) { getSharedPreferences().edit().putBoolean(BOLT_CONFIG_MODE_KEY, value).apply(); }

    public static int activeConfigurationVersion() { return getSharedPreferences().getInt(ACTIVE_CONFIGURATION_VERSION_KEY, 0); }
    public static void setActiveConfigurationVersion(int value) { getSharedPreferences().edit().putInt(ACTIVE_CONFIGURATION_VERSION_KEY, value).apply(); }

    /**
     * Stored as a float and widened on read, so a value of 1.1 comes back as about
     * 1.100000023841858; the default is 1.0.
     */
    public static double activeFontSize() { return getSharedPreferences().getFloat(ACTIVE_FONT_SIZE_KEY, 1.0f); }
    public static void setActiveFontSize(double value) { getSharedPreferences().edit().putFloat(ACTIVE_FONT_SIZE_KEY, (float)value).apply(); }

    // Directories
    public static File getCacheFile(String relPath) {
        // Prefers the external cache directory and creates the subdirectory. If that cannot be
        // created it falls back to the internal cache directory, which is returned even when its
        // creation also fails, with only a warning logged. When there is no external cache
        // directory at all, null is returned without trying the internal one.
        File cachePath = INSTANCE.applicationContext.getExternalCacheDir();

        if (cachePath != null) {
            File cacheFile = new File(FileUtils.appendPath(cachePath.getAbsolutePath(), relPath));
            cacheFile.mkdirs();
            if (cacheFile.exists()) {
                return cacheFile;
            } else {
                cacheFile = new File(FileUtils.appendPath(INSTANCE.applicationContext.getCacheDir().getAbsolutePath(), relPath));
                cacheFile.mkdirs();
                if (!cacheFile.exists()) {
                    App.getLog().w("Cache directory unavailable");
                }
                return cacheFile;
            }
        }

        return null;
    }

    /**
     * Returns the path only; unlike getCacheFile it does not create directories.
     */
    public static File getInternalFilesDir(String relPath) {
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, relPath);
    }

    // ------------------------------------------------
    //
    //  Content Helpers
    //
    // ------------------------------------------------
    public static Timeline getTimelineByStory(Story story) {
        // Returns the story's feed timeline only when that timeline contains the story; otherwise,
        // or for an unknown feed, null.
        Timeline timeline = App.getTimelineByFeedId(story.getFeedId());
        return timeline != null && timeline.containsStory(story) ? timeline : null;
    }

    /**
     * Does a linear search of the cache by feed id, so each feed gets one shared FeedTimeline; a
     * cache miss builds and caches a new one, or returns null when the feed id is not in the
     * current feed list.
     */
    public static FeedTimeline getTimelineByFeedId(String feedId) {
        // Return any previously loaded FeedTimeline instance for this item
        for (FeedTimeline eachFeedTimeline : INSTANCE.cachedFeedTimelines) {
            if (eachFeedTimeline.getFeedId().equals(feedId)) {
                return eachFeedTimeline;
            }
        }
        // Initialise and return the FeedTimeline for this item
        return INSTANCE.initTimeline(feedId);
    }

    private FeedTimeline initTimeline(String feedId) {
        FeedReference feed = getFeedByFeedId(feedId);
        if (feed == null)
            return null;
        // initialise the new timeline object
        FeedTimeline timeline = new FeedTimeline(getTextStore("timelines/" + feed.identifier + ".json"),
                feed, new URLRewriter(sourceBaseUrl, localBaseURL, feed.url.getPath()),
                noxyBaseUrl + feed.url.getPath(), feed.url.toExternalForm());
        // add new timeline to list of cached timelines
        cachedFeedTimelines.add(timeline);
        return timeline;
    }

    /**
     * Returns the live static list that updateAuthorisedTimelineGroups clears and refills, not a
     * copy.
     */
    public static ArrayList<String> getAuthorisedTimelineGroupNames() {
        return authorisedTimelineGroupNames;
    }

    /**
     * Relies on feeds having been set by initialiseFeeds.
     */
    public static boolean hasFeeds() {
        return !INSTANCE.feeds.isEmpty();
    }

    /**
     * Ignores authorisation state and keeps the order of the current feed list.
     */
    public static ArrayList<FeedReference> getFeeds(String timelineGroupName) {
        ArrayList<FeedReference> tabFeeds = new ArrayList<FeedReference>();

        for (FeedReference feed : INSTANCE.feeds) {
            if (feed.timelineGroups.contains(timelineGroupName)) {
                tabFeeds.add(feed);
            }
        }

        return tabFeeds;
    }

    /**
     * Like getFeeds, but keeps only feeds visible for the current authorisation state.
     */
    public static ArrayList<FeedReference> getAuthorisedFeeds(String timelineGroupName) {
        ArrayList<FeedReference> authFeeds = new ArrayList<FeedReference>();

        for (FeedReference feed : INSTANCE.feeds) {
            if (feed.timelineGroups.contains(timelineGroupName) && feed.isVisibleForAuthorisationState()) {
                authFeeds.add(feed);
            }
        }

        return authFeeds;
    }

    /**
     * Uses the user's saved order for the group when there is one, keeping only ids that still
     * exist and are visible. For example, a saved order of b, x, a with x unknown gives b, a. With
     * no saved order, or when nothing survives the filter, it falls back to the authorised feeds
     * in list order.
     */
    public static ArrayList<FeedReference> getActiveFeeds(String timelineGroupName) {
        ArrayList<String> orderedFeeds = FeedReference.orderedFeedIdsFromSettings(timelineGroupName);

        if (orderedFeeds != null) {
            ArrayList<FeedReference> activeFeeds = new ArrayList<FeedReference>();
            for (String feedId : orderedFeeds) {
                FeedReference feed = getFeedByFeedId(feedId);
                if (feed != null && feed.isVisibleForAuthorisationState()) {
                    activeFeeds.add(feed);
                }
            }

            if (!activeFeeds.isEmpty()) {
                return activeFeeds;
            }
        }

        return getAuthorisedFeeds(timelineGroupName);
    }

    /**
     * Safe before the feed list exists, when it returns null, but feedId itself must not be null
     * because equals is called on it.
     */
    public static FeedReference getFeedByFeedId(String feedId) {
        ArrayList<FeedReference> feeds = INSTANCE.feeds;
        if (feeds != null) {
            for (FeedReference feed : feeds) {
                if (feedId.equals(feed.identifier)) {
                    return feed;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------
    //
    //  Deep link handling
    //
    // ------------------------------------------------

    public static boolean handleDeepLink(Context context, Uri deepLink, boolean showTimeline) {
        // Returns true only when an activity was started. Links with an https scheme on the live
        // domain are routed inside the app; anything else is opened externally unless it points at
        // the local server.
        if (deepLink == null) {
            return false;
        }

        App.getLog().i("handling deeplink %s", deepLink);

        // Worked out once, then used to stop content links from opening in-app and passed on to
        // the external launcher.
        boolean forceExternalUrl = App.getConfig().isForcedExternalUrl(deepLink.toString());
        String path = (deepLink.getPath() != null) ? deepLink.getPath() : "";
        boolean isHttpsScheme = "https".equals(deepLink.getScheme());
        Intent destinationActivity = null;

        if (isHttpsScheme && App.getLiveDomain().equals(deepLink.getHost())) {
            // Deeplink to a specific path rather than the app root
            if (!path.equals("") && !path.equals("/") && !path.equals("/index.html") && !path.equals(BOLT_TIMELINE_PATH)) {
                if (path.startsWith("/t/")) {
                    // This is a timeline group/(optional)feed link.
                    String[] tokens = path.split("/");
                    String timelineGroupName = tokens.length > 2 ? tokens[2] : null;
                    // An unknown or missing group name gives a null tab, which is only logged, so
                    // the call returns false.
                    BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroupName);

                    if (tab != null) {
                        if (tab.type == BoltConfig.TabType.timeline) {
                            // feed within the timeline group, if specified
                            String feedName = tokens.length > 3 ? tokens[3] : null;

                            // set open feed to the specified feedId
                            TimelineGroupFragment.setActiveFeedForGroup(timelineGroupName, feedName);
                        } else if (tab.type == BoltConfig.TabType.settings && tab.parameters != null) {
                            // this is a settings screen... which settings screen are we going to?
                            String settingsName = tokens.length > 3 ? tokens[3] : null;
                            // The first menu entry whose name matches the link's settings name
                            // decides the settings screen pushed above the tab container.
                            JSONArray menuItems = tab.parameters.optJSONArray("menu");

                            if (menuItems != null) {
                                for (int ii = 0; ii < menuItems.length(); ++ii) {
                                    JSONObject item = menuItems.optJSONObject(ii);
                                    String name = item.optString("name", "");
                                    if (name.equals(settingsName)) {
                                        String type = item.optString("type", "");
                                        destinationActivity = SettingsFragment.intentForField(name, type, context);
                                        break;
                                    }
                                }
                            }
                        }

                        // carry on to the group view
                        TabContainerActivity.setSelectedTabName(timelineGroupName);
                        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                        taskStackBuilder.addNextIntent(new Intent(context, TabContainerActivity.class));
                        if (destinationActivity != null) {
                            taskStackBuilder.addNextIntent(destinationActivity);
                        }
                        taskStackBuilder.startActivities();

                        App.getLog().i("timeline group deeplink %s", deepLink);
                        return true;
                    } else {
                        App.getLog().i("unrecognised timeline group deeplink %s", deepLink);
                    }
                } else if (path.startsWith("/c/")) {
                    // Commercial deep links
                    String[] tokens = path.split("/");
                    String commercialContext = tokens.length > 2 ? tokens[2] : null;

                    // Context-sensitive purchasing links: Activities are only opened if we have a reason to do so.
                    if (commercialContext != null) {
                        switch (commercialContext){
                            case "register":
                                // The link screen opens only for a user authorised through the
                                // store when a receipt registration endpoint is configured.
                                if (App.getAuth().isAuthorisedByGoogleStore() && !TextUtils.isEmpty(App.getAuth().registerReceiptEndpoint)) {
                                    destinationActivity = new Intent(context, LinkSubscriptionActivity.class);
                                }
                                break;
                            case "subscribe":
                                if (!App.getAuth().isAuthorisedByThirdParty() && App.getAuth().isStoreEnabled()) {
                                    destinationActivity = new Intent(context, SubscribeActivity.class);
                                }
                                break;
                            case "signin":
                                if (!App.getAuth().isAuthorised()) {
                                    destinationActivity = new Intent(context, LoginActivity.class);
                                }
                                break;
                            // Onboarding opens regardless of auth state.
                            case "onboarding":
                                destinationActivity = new Intent(context, OnboardingActivity.class);
                                break;
                        }
                    }
                } else if (!forceExternalUrl) {
                    App.getLog().i("opening deeplink content %s", deepLink);
                    // parse article deep link URL
                    destinationActivity = new Intent(context, ContentActivity.class);
                    destinationActivity.putExtra("DEEP_LINK", deepLink.toString());
                    destinationActivity.putExtra(ContentFragment.SOURCE_SCREEN, "/Deeplink");
                }
            } else {
                // App timeline, so we might be sensitive to context.
                App.getLog().i("non-content app open deeplink %s", deepLink);
            }
        } else {
            // Unknown link: open externally
            App.getLog().i("opening deeplink externally %s", deepLink);
            // don't open URLs on the local noxy server externally
            if (!deepLink.toString().toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
                destinationActivity = UriUtils.getLaunchUriIntent(deepLink, forceExternalUrl);
            }
        }

        if (destinationActivity != null) {
            // With showTimeline the tab container is placed under the destination, so Back returns
            // to the timeline instead of leaving the app.
            if (showTimeline) {
                // carry on to the timeline
                TaskStackBuilder.create(context).addNextIntent(new Intent(context, TabContainerActivity.class)).addNextIntent(destinationActivity).startActivities();
            } else {
                context.startActivity(destinationActivity);
            }
            return true;
        }

        return false;
    }

    /**
     * Playback needs notifications enabled; otherwise a snackbar is shown on the given view and
     * nothing starts. A request for the URI that is already playing is ignored, so uri must not be
     * null while another URI is playing.
     */
    public static void startAudioPlayer(View view, JSONObject story, String title, String uri) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled();
        if (areNotificationsEnabled) {
            // Reused across calls so that stopAudioPlayer targets the same intent; extras from an
            // earlier start are overwritten below.
            if (audioService == null) {
                audioService = new Intent(App.getContext(), AudioPlayerService.class);
            }

            // if we're trying to start the service for the same URI, assume that it's already started
            if (TextUtils.isEmpty(AudioPlayerService.uri)|| !uri.equals(AudioPlayerService.uri)) {
                audioService.putExtra("com.altero.pugpigbolt.services.MediaPlayerService.EXTRA_STORY", story != null ? story.toString() : null);
                audioService.putExtra("com.altero.pugpigbolt.services.MediaPlayerService.EXTRA_TITLE", title);
                audioService.putExtra("com.altero.pugpigbolt.services.MediaPlayerService.EXTRA_URI", uri);

                // start a specific action which starts the player
                ServiceUtils.startForeground(audioService, "com.altero.pugpigbolt.services.MediaPlayerService.ACTION_START");
            }
        } else {
            Snackbar.make(view, "This application uses notifications to play audio, please ensure they're enabled.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the stop action without checking whether the service is running.
     */
    public static void stopAudioPlayer() {
        // don't care if this service is already running, just send a stop action
        ServiceUtils.start(audioService, "com.altero.pugpigbolt.services.MediaPlayerService.ACTION_STOP");
    }
}
