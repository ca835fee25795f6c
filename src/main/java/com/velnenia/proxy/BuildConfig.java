package com.velnenia.proxy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Build settings of the app. API_URLS lists the API's base URLs by name, in the order that the
 * app tries them; here they point at the API stand-in on this machine (stubs/apiserver).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velnenia.proxy";

    public static final Map<String, String> API_URLS;

    static {
        Map<String, String> urls = new LinkedHashMap<>();
        urls.put("Main server", "http://localhost:8180/");
        urls.put("Backup server", "http://localhost:8181/");
        API_URLS = Collections.unmodifiableMap(urls);
    }
}
