/*
 * Holds app-wide constants: a debug flag, a polling interval, a preference key, push and location
 * thresholds, and API endpoints. The API URLs are built once, when the nested API class is first
 * initialized, by reading string resources through TRApplication's context, so that context must
 * exist before any API field is touched. The string resource named environment selects production
 * or preproduction addresses; any other value makes that initialization fail.
 */
package com.oblania.common.application;

import com.oblania.common.R;

public interface CommonSettings {
    public static final boolean DEBUG = false;
    public static final int INTERVAL_TIME_PULLING = 10000;

    /**
     * The package name of this interface, read at class load.
     */
    public static final String NAME = CommonSettings.class.getPackage().getName();
    
    public static final String REMEMBER_ME = "rememberMe";

    interface PUSH {
        public static final String senderId = "YOUR_GCM_SENDER_ID";
        public static final String messageKey = "asdasa";
    }

    public interface GEO {
        long SIG_TIME_DELTA_MS = 1000;
        float SIG_ACC_DELTA_MTS = 1;
        
        long MIN_TIME_DELTA_MS = 1000;
        float MIN_DIST_DELTA_MTS = 1;
    }

    public class API {
        public static final String DEFAULT_COUNTRY = "1";
        public static final String REQ_CONTENT_TYPE = "text/json; charset=utf-8";
        public static final String REQ_CONTENT_TYPE_JSON = "application/json; charset=utf-8";
        public static final String REQ_ENCODING = "UTF-8";
        /**
         * These two must stay declared before the HOST_SOCKET fields, because static initializers
         * run in text order and those fields read them.
         */
        static String socketPort = TRApplication.getContext().getString(R.string.socket_port);
        static String socketHostPort = TRApplication.getContext().getString(R.string.socket_host_port);
        /**
         * hostIp and socketIp may throw IllegalStateException during class initialization; Java
         * reports that as ExceptionInInitializerError, and later uses of API as
         * NoClassDefFoundError.
         */
        public static final String HOST = "http://" + hostIp() + "/";
        public static final String HOST_SOCKET = "ws://" + socketIp() + ":" + socketPort;
        public static final String HOST_SOCKET_HTTP = "http://" + socketIp() + ":" + socketHostPort + "/";
        public static final String GEOCODE = "http://maps.googleapis.com/maps/api/geocode/json";
        public static final String DIRECTIONS = "http://maps.googleapis.com/maps/api/directions/json";
        /**
         * PAYMENT comes straight from a string resource and does not depend on the environment
         * choice.
         */
        public static final String PAYMENT = TRApplication.getContext().getString(R.string.adyen_authorize);
        public static final String CHECK_FOR_UPDATES_URL = HOST + "usersApi/version?device=ANDROID";
        public static final String CHECK_FOR_UPDATES_DRIVER_URL = HOST + "usersTaxistaApi/version?device=ANDROID";

        private static String socketIp() {
            String environment = TRApplication.getContext().getString(R.string.environment);
            // The match is exact and case-sensitive: "Production" or an empty value falls through
            // to the exception.
            if (environment.equals("production")) {
                return TRApplication.getContext().getString(R.string.socket_ip_prod);
            }
            if (environment.equals("preproduction")) {
                return TRApplication.getContext().getString(R.string.socket_ip_preprod);
            }
            throw new IllegalStateException("wrong environment defined");
        }

        private static String hostIp() {
            String environment = TRApplication.getContext().getString(R.string.environment);
            if (environment.equals("production")) {
                return TRApplication.getContext().getString(R.string.api_ip_prod);
            }
            if (environment.equals("preproduction")) {
                return TRApplication.getContext().getString(R.string.api_ip_preprod);
            }
            throw new IllegalStateException("wrong environment defined");
        }
    }
}
