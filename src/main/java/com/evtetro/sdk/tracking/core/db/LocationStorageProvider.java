package com.evtetro.sdk.tracking.core.db;

import android.content.Context;

/**
 * Holds the SDK's one storage engine; the app hands it its context at start.
 */
public class LocationStorageProvider {

    private static LocationStorageEngine storageEngine;

    private LocationStorageProvider() {
    }

    public static synchronized void init(Context context) {
        storageEngine = new LocationStorageEngine(context.getApplicationContext());
    }

    public static synchronized LocationStorageEngine getStorageEngine() {
        return storageEngine;
    }
}
