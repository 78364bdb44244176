/*
 * Builds analytics events for the app and sends each one to every registered provider in the order
 * they were added. The track methods and the JSON entry points assemble a dimension map through
 * eventDimensions, which adds device, auth, feed and story values, and then call sendEvent. That
 * call loops over the providers. setScreen records the last screen name, and screenCategory
 * reduces it to a coarse category that most events use as their screen argument. For that reason
 * setScreen must be called before an event if the event is to carry the right category.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsDispatcher implements Analytics {

    /**
     * Starts at "unknown", which screenCategory maps to "", so events sent before any setScreen
     * call have an empty category.
     */
    private String currentScreen = "unknown";

    /**
     * Insertion order is dispatch order, and nothing stops the same provider from being added
     * twice, in which case it receives every event twice.
     */
    private ArrayList<Analytics> providers;

    public Push pushDispatcher;

    public AnalyticsDispatcher() {
        providers = new ArrayList<Analytics>();

    }

    public void addProvider(Analytics analyticsProvider) {
        this.providers.add(analyticsProvider);
    }
    /**
     * Matches on the full canonical class name, e.g.
     * "com.altero.pugpigbolt.net.analytics.AnalyticsFirebase". Returns null when no provider
     * matches.
     */
    public Analytics getProviderByName(String name) {
        // Returns the first provider in registration order whose class matches.
        for (Analytics analytics : providers) {
            if (name.equals(analytics.getClass().getCanonicalName())) {
                return analytics;
            }
        }
        return null;
    }

    /**
     * Formats the app version name resource together with the fixed build values into one display
     * string.
     */
    static String getAppVersion(Context context) {
        return String.format("%s (Android Bolt %s rev %s)",
                context.getString(R.string.app_version_name), "2.10.7", "9a70075");
    }

    @Override
    public void sendEvent(String eventName, String screen, String param, Map<String,String> dims) {
        // Each provider receives the same dims map instance, so a provider that changed it would
        // affect the providers after it.
        for  (Analytics analytics : providers) {
            analytics.sendEvent(eventName, screen, param, dims);
        }
    }

    @Override
    public void setScreen(Activity activity, String screen, Map<String,String> dims) {
        // Forwards only when the screen differs from the last one, so repeated calls for the same
        // screen reach the providers once. TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(currentScreen, screen)) {
            currentScreen = screen;
            for (Analytics analytics : providers) {
                analytics.setScreen(activity, screen, dims);
            }
        }
    }

    /**
     * Builds the dimensions from the feed and story, with no index or extra values, then goes
     * through the deduplicating setScreen.
     */
    public void setScreen(Activity activity, String screen, String feedIdentifier, Story story) {
        setScreen(activity, screen, eventDimensions(feedIdentifier, story, null, null));
    }

    /**
     * Handles timeline events sent as JSON. An event whose payload has no "story" object is
     * dropped silently, and a missing "type" becomes the empty event name that optString returns.
     */
    public void trackSendTimelineAnalyticsEvent(String screen, String jsonString) {
        // {"type": "EventType", "story": {}, "index":int(option) }
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = JSONUtils.parse(jsonString);
            String eventName = json.optString("type");
            JSONObject storyJson = json.optJSONObject("story");
            if (storyJson != null) {
                Story story = new Story(storyJson);
                String category = screen;
                // Stories flagged as the latest story are reported under "/Latest" instead of the
                // screen passed in.
                if (storyJson.optBoolean("isLatestStory", false)) {
                    category = "/Latest";
                }
                // -1 stands for a missing index and becomes null, so eventDimensions falls back to
                // the story's own indexInTimeline. For example, no "index" key gives -1, then
                // null, then indexInTimeline.
                Integer index = json.optInt("index", -1);
                if (index == -1) {
                    index = null;
                }
                // These explicit dimensions are applied last in eventDimensions, so they override
                // any computed value with the same key.
                Map<String,String> dims = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
                Map<String, String> eventDims = eventDimensions(story.getFeedId(), story, index, dims);
                sendEvent(eventName, category, story.getFeedId(), eventDims);
            }
        }
    }

    /**
     * Handles generic JSON events. An event with an empty or missing "name" is ignored, and the
     * feed identifier is taken from the story if one is given.
     */
    public void trackSendJSONAnalyticsEvent(String jsonString, Story story) {
        // {"name": "EventName", "category": screenName, "param": param, dimensions: {k=v,k=v} }
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = JSONUtils.parse(jsonString);
            String name = json.optString("name");
            if (!TextUtils.isEmpty(name)) {
                String category = json.optString("category");
                String param = json.optString("param");
                Map<String,String> dims = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
                Map<String, String> eventDims = eventDimensions(null, story, null, dims);
                // An empty or missing "category" falls back to the category derived from the
                // current screen.
                sendEvent(name, TextUtils.isEmpty(category) ? screenCategory() : category, param, eventDims);
            }
        }
    }

    public void trackExternalLinkOpened(String urlString, String screen, Story story, Integer index) {
        Map<String, String> eventDims = eventDimensions(null, story, index, null);
        // The URL goes through as the event label, and the caller's screen is used rather than
        // screenCategory.
        sendEvent(EventName.BoltExternalLinkOpened, screen, urlString, eventDims);
    }

    public void trackShare(String type, Story story, Integer index) {
        // The share type is passed as the feedIdentifier argument, so eventDimensions looks it up
        // as a feed id. Edition values are added only if a feed has that id.
        Map<String, String> eventDims = eventDimensions(type, story, index, null);
        sendEvent(EventName.BoltShareOpened, screenCategory(), type, eventDims);
    }

    public void trackSave(String origin, Story story, Integer index) {
        Map<String, String> eventDims = eventDimensions(origin, story, index, null);
        sendEvent(EventName.BoltSave, screenCategory(), origin, eventDims);
    }

    public void trackUnsave(String origin, Story story, Integer index) {
        Map<String, String> eventDims = eventDimensions(origin, story, index, null);
        // Unlike trackSave, the origin is not sent as the label; it is used only for the dimension
        // lookup.
        sendEvent(EventName.BoltUnsave, screenCategory(), null, eventDims);
    }

    public void trackSubscriptionClicked() {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltSubscriptionClicked, screenCategory(), null, eventDims);
    }

    public void trackSubscriptionChosen(String period) {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltSubscriptionChosen, screenCategory(), period, eventDims);
    }

    /**
     * The price is turned into text with Double.toString, so 4.99 gives "4.99" and 5 gives "5.0".
     * These four values are put after the base dimensions and are the only place the internal
     * dimensions are set.
     */
    public void trackSubscriptionPurchase(String period, String currency, double price, String transaction, String store) {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);

        eventDims.put(Analytics.Dimension.internalStoreProvider.name(), store);
        eventDims.put(Analytics.Dimension.internalPriceAmount.name(), Double.toString(price));
        eventDims.put(Analytics.Dimension.internalPriceCurrency.name(), currency);
        eventDims.put(Analytics.Dimension.internalTransactionId.name(), transaction);
        sendEvent(EventName.BoltSubscriptionPurchase, screenCategory(), period, eventDims);
    }

    public void trackLogin() {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltLogin, screenCategory(), null, eventDims);
    }

    public void trackLoginFailed(AuthError error) {
        String errorName;
        // Maps auth error codes to fixed label strings.
        switch (error.code()) {
            case AuthError.UNKNOWN:
                errorName = "KGAuthErrorUnknown";
                break;
            case AuthError.NETWORK_FAILURE:
                errorName = "KGAuthErrorNetworkFailure";
                break;
            case AuthError.NO_INTERNET_CONNECTION:
                errorName = "KGAuthErrorNoInternetConnection";
                break;
            case AuthError.SIGN_IN:
                errorName = "KGAuthErrorSignIn";
                break;
            case AuthError.SUBSCRIPTION_EXPIRED:
                errorName = "KGAuthErrorSubscriptionExpired";
                break;
            default:
                // An unmapped code leaves a null label; the Firebase provider then leaves out its
                // KGLabel parameter.
                errorName = null;
        }

        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltLoginFailed, screenCategory(), errorName, eventDims);
    }

    public void trackLogout() {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltLogout, screenCategory(), null, eventDims);
    }

    public void trackOnboardingActionTapped(String action) {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltOnboardingActionTapped, screenCategory(), action, eventDims);
    }

    public void trackOnboardingCompleted(String action) {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltOnboardingCompleted, screenCategory(), action, eventDims);
    }

    public void trackOnboardingSkipped(String action) {
        Map<String, String> eventDims = eventDimensions(null, null, null, null);
        sendEvent(EventName.BoltOnboardingSkipped, screenCategory(), action, eventDims);
    }

    public void trackAudioPlay(String title, Story story) {
        // The audio title is the label; the Firebase provider keeps its last 40 characters for
        // these three audio events.
        Map<String, String> eventDims = eventDimensions(null, story, null, null);
        sendEvent(EventName.BoltAudioPlay, screenCategory(), title, eventDims);
    }

    public void trackAudioPause(String title, Story story) {
        Map<String, String> eventDims = eventDimensions(null, story, null, null);
        sendEvent(EventName.BoltAudioPause, screenCategory(), title, eventDims);
    }

    public void trackAudioDismiss(String title, Story story) {
        Map<String, String> eventDims = eventDimensions(null, story, null, null);
        sendEvent(EventName.BoltAudioDismiss, screenCategory(), title, eventDims);
    }

    public void trackTimelinePullToRefresh(String type) {
        // The refresh type is also passed as the feedIdentifier argument, as in trackShare.
        Map<String, String> eventDims = eventDimensions(type, null, null, null);
        sendEvent(EventName.BoltTimelinePullToRefresh, screenCategory(), type, eventDims);
    }

    /**
     * Reduces the last screen name to a coarse category. Order matters: a name containing
     * "/ArticleView" anywhere wins, so "/Timeline/ArticleView/x" gives "/ArticleView", while
     * "/Timeline/Home" gives "/Timeline". Unmatched or null names give "".
     */
    private String screenCategory() {
        if (this.currentScreen == null) {
            return "";
        } else if (this.currentScreen.contains("/ArticleView")) {
            return "/ArticleView";
        } else if (this.currentScreen.startsWith("/Timeline")) {
            return "/Timeline";
        } else if (this.currentScreen.startsWith("/SavedTimeline")) {
            return "/SavedTimeline";
        } else if (this.currentScreen.startsWith("/Onboarding")) {
            return "/Onboarding";
        } else if (this.currentScreen.startsWith("/Account/AppStorePurchases")) {
            return "/Account/AppStorePurchases";
        } else if (this.currentScreen.startsWith("/Account/Subscribe")) {
            return "/Account/Subscribe";
        } else {
            return "";
        }
    }

    /**
     * Turns a JSON object into a string map and drops keys whose values are empty. optString
     * stringifies non-string values, so a number 3 becomes "3". A null object gives an empty map.
     */
    static Map<String,String> dimensionsFromJSONObject(JSONObject json) {
        Map <String,String> dimensions = new HashMap<String,String>();
        if (json != null) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = json.optString(key);
                if (!TextUtils.isEmpty(val)) {
                    dimensions.put(key, val);
                }
            }
        }
        return dimensions;
    }

    /**
     * Builds the dimension map in layers. Base device and auth values come first, then edition
     * values if a feed is found, then story values, and last the additional dimensions, which win
     * on any key clash. Returns a new mutable map each time, which callers such as
     * trackSubscriptionPurchase add to.
     */
    private Map<String,String> eventDimensions(String feedIdentifier, Story story, Integer index, Map<String,String> additionalDimensions) {

        Map<String,String> dimensions = new HashMap<String,String>();

        // The feed dimension is always the literal "Default", whatever feed is involved.
        dimensions.put(Dimension.pugpigFeed.name(), "Default");
        dimensions.put(Dimension.pugpigOrientation.name(), App.getDevice().getOrientationState().toString());
        dimensions.put(Dimension.pugpigConnectivity.name(), App.getDevice().getConnectivityState().toString());
        dimensions.put(Dimension.pugpigSubscriberStatus.name(), App.getAuth().subscriberStatus());

        // When no feed identifier is given, the story's feed id is used. Edition name and cost are
        // added only when App finds a feed for that id.
        if (feedIdentifier == null && story != null) {
            feedIdentifier = story.getFeedId();
        }
        FeedReference feed = null;
        if (feedIdentifier != null) {
            feed = App.getFeedByFeedId(feedIdentifier);
        }
        if (feed != null) {
            dimensions.put(Dimension.pugpigEditionName.name(), feed.title);
            dimensions.put(Dimension.pugpigEditionCost.name(), feed.cost);
        }

        if (story != null) {
            dimensions.put(Dimension.pugpigPageType.name(), story.getType());
            // An explicit index beats the story's timeline position. If both are null, no page
            // number is added.
            if (index == null) {
                index = story.indexInTimeline;
            }
            if (index != null) {
                dimensions.put(Dimension.pugpigPageNumber.name(), index.toString());
            }
            // Story text fields use "None" in place of empty or null values, so these keys are
            // always present when a story is given. The origin is the exception: it is added only
            // when non-empty.
            dimensions.put(Dimension.pugpigPageName.name(), noneIfEmpty(story.getTitle()));
            dimensions.put(Dimension.pugpigSection.name(), noneIfEmpty(story.getSection()));
            dimensions.put(Dimension.pugpigAuthor.name(), noneIfEmpty(story.getAuthor()));
            dimensions.put(Dimension.pugpigLayout.name(), noneIfEmpty(story.getLayout()));
            if (!TextUtils.isEmpty(story.getOriginId())) {
                dimensions.put(Dimension.pugpigOrigin.name(), story.getOriginId());
            }
            dimensions.put(Dimension.pugpigId.name(), noneIfEmpty(story.getId()));

            // Each custom-scheme category becomes a dimension keyed by its full scheme URI. When
            // two categories share a scheme, the later one wins.
            for (Category cat : story.getCategories()) {
                if (cat.scheme.startsWith(Analytics.CustomSchemeName)) {
                    dimensions.put(cat.scheme, noneIfEmpty(cat.term));
                }
            }

        }

        if (additionalDimensions != null) {
            dimensions.putAll(additionalDimensions);
        }
        return dimensions;
    }

    /**
     * Returns "None" for null or an empty string; any other object gives its toString().
     */
    private String noneIfEmpty(Object object) {
        if (object instanceof String) {
            String str = (String)object;
            return (str.isEmpty()) ? "None" : str;
        } else {
            return (object != null) ? object.toString() : "None";
        }
    }


}
