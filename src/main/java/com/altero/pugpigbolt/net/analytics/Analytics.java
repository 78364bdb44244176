/*
 * Defines the contract for analytics providers, plus the event names, dimension keys and scheme
 * prefixes that the dispatcher and providers share as map keys. A dispatcher that implements this
 * same interface passes each setScreen and sendEvent call on to its registered providers. Each
 * provider then turns the flat string maps into its own format.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

public interface Analytics {

    public static final String userIdentifier = null;

    /**
     * Event names go in as the first argument of sendEvent; the Firebase provider escapes them
     * into event keys before logging.
     */
    class EventName {

        public static final String BoltLogin = "BoltLogin";
        public static final String BoltLoginFailed = "BoltLoginFailed";
        public static final String BoltLogout = "BoltLogout";
        public static final String BoltSubscriptionClicked = "BoltSubscriptionClicked";
        public static final String BoltSubscriptionChosen = "BoltSubscriptionChosen";
        public static final String BoltSubscriptionPurchase = "BoltSubscriptionPurchase";
        public static final String BoltRestorePurchases = "BoltRestorePurchases";
        public static final String BoltSave = "BoltSave";
        public static final String BoltUnsave = "BoltUnsave";
        public static final String BoltShareOpened = "BoltShareOpened";
        public static final String BoltExternalLinkOpened = "BoltExternalLinkOpened";
        public static final String BoltShare = "BoltShare";
        public static final String BoltTimelinePullToRefresh = "BoltTimelinePullToRefresh";
        public static final String BoltAudioPlay = "BoltAudioPlay";
        public static final String BoltAudioPause = "BoltAudioPause";
        public static final String BoltAudioDismiss = "BoltAudioDismiss";

        public static final String BoltOnboardingActionTapped = "BoltOnboardingActionTapped";
        public static final String BoltOnboardingCompleted = "BoltOnboardingCompleted";
        public static final String BoltOnboardingSkipped = "BoltOnboardingSkipped";

        public static final String BoltError = "BoltError";
        public static final String BoltFault = "BoltFault";
    }

    /**
     * Dimensions are used through name(), so renaming a constant changes the key that every
     * provider receives. The dispatcher fills the internal ones only for subscription purchases.
     */
    enum Dimension {
        pugpigFeed, // name of story collection - "Default"
        pugpigOrientation,
        pugpigConnectivity,
        pugpigSubscriberStatus,
        pugpigEditionName, // feed title
        pugpigEditionCost,
        pugpigPageType, // story type
        pugpigPageNumber, // integer position in article collection
        pugpigPageName, // Entry title
        pugpigSection,
        pugpigAuthor,
        pugpigURL,
        pugpigError,
        pugpigLayout,
        pugpigOrigin,
        pugpigWidgetData,
        pugpigId,

        internalPriceAmount, // Price of subscription product
        internalPriceCurrency,
        internalTransactionId, // Transaction id
        internalStoreProvider,
    }

    /**
     * The Firebase provider rewrites keys that start with this prefix to start with KGT_.
     */
    public static final String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";
    /**
     * Story categories whose scheme starts with this prefix become dimensions keyed by the full
     * scheme. The Firebase provider replaces the prefix with KGU_, so "…/custom_analytics/topic"
     * becomes "KGU_topic".
     */
    public static final String CustomSchemeName = "http://schema.pugpig.com/custom_analytics/";

    /**
     * Providers may ignore the dimensions; the Firebase provider records only the screen name.
     */
    void setScreen(Activity activity, String screen, Map<String,String> dimensions);
    /**
     * The screen argument is the event's category. The param argument is one free-form label, such
     * as a URL, a subscription period, an audio title or an error name.
     */
    void sendEvent(String eventName, String screen, String param, Map<String,String> dimensions);

}
