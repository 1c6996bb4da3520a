// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services maps).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Every factory ignores its argument and returns an empty descriptor that holds no image, unlike
 * Maps.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
