/*
 * Holds fixed app constants; the manifest and verify endpoints are built once from the base
 * address and the app id.
 */
package com.evveren.card.domain;

/** 共享 App 常量。 */
public final class AppConfig {
    public static final String BASE_URL = "https://cards.example";
    public static final String APP_ID = "evveren-card";
    public static final String MANIFEST_URL = BASE_URL + "/apps/" + APP_ID + "/manifest.json";
    public static final String VERIFY_URL = BASE_URL + "/api/" + APP_ID + "/verify";

    private AppConfig() {
    }
}
