// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship;

public class AirshipConfigOptions {
    public final String appKey;
    public final String site;
    public final boolean analyticsEnabled;

    AirshipConfigOptions(Builder builder) {
        appKey = builder.inProduction ? builder.productionAppKey : builder.developmentAppKey;
        site = builder.site;
        analyticsEnabled = builder.analyticsEnabled;
    }

    public static class Builder {
        private String developmentAppKey, productionAppKey, site = "US";
        private boolean inProduction, analyticsEnabled = true;

        public Builder setDevelopmentAppKey(String key) { developmentAppKey = key; return this; }
        /**
         * This and the other setters that return at once drop their value; the real options keep
         * the secrets, sender id, log level and notification settings.
         */
        public Builder setDevelopmentAppSecret(String secret) { return this; }
        public Builder setProductionAppKey(String key) { productionAppKey = key; return this; }
        public Builder setProductionAppSecret(String secret) { return this; }
        public Builder setFcmSenderId(String id) { return this; }
        public Builder setSite(String site) { this.site = site; return this; }
        public Builder setInProduction(boolean inProduction) { this.inProduction = inProduction; return this; }
        public Builder setAnalyticsEnabled(boolean enabled) { analyticsEnabled = enabled; return this; }
        public Builder setDevelopmentLogLevel(int level) { return this; }
        public Builder setNotificationAccentColor(int colour) { return this; }
        public Builder setNotificationIcon(int icon) { return this; }
        public AirshipConfigOptions build() { return new AirshipConfigOptions(this); }
    }
}
