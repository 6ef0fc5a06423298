// Stand-in for Google Maps' BitmapDescriptorFactory: descriptors that record the drawable asked for.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
