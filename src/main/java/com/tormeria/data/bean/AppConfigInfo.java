/*
 * Plain field holder for the app configuration: ad images, share text, SIP settings, ringback and
 * service phone, grouped in nested public classes.
 */
package com.tormeria.data.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration from /api/init.
 */
public class AppConfigInfo {
    public AdConfig ad_config = new AdConfig();
    public Share share = new Share();
    /**
     * Null when absent, and login checks it before refreshing SIP registration.
     */
    public Sip sip;
    public String ringback;
    public String service_phone;

    public static class AdConfig {
        public String led;
        public List<AdImg> dial = new ArrayList<>();
        public List<AdImg> welcome;
        public List<AdImg> call;
    }

    public static class AdImg {
        public String img;
        public String url;
    }

    public static class Share {
        public String img, title, content, url;
    }

    public static class Sip {
        public String domain;
        public int expires;
        /**
         * A value of 1 means register; any other value makes login unregister.
         */
        public int reg;
    }
}
