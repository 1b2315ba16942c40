/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: map
 * set-up before use of the factories.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The stand-in draws with the platform's own canvas, so there is nothing to load.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
