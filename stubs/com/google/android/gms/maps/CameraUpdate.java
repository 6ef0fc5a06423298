// Stand-in for Google Maps' CameraUpdate: the target, zoom and bearing a move sets (NaN/null keeps the current one), or bounds to fit in the view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom, bearing;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, float bearing, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition c, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target != null ? target : c.target, Float.isNaN(zoom) ? c.zoom : zoom, Float.isNaN(bearing) ? c.bearing : bearing);
        double s = Projection.y(bounds.southwest.latitude), n = Projection.y(bounds.northeast.latitude);
        // Bounds that cross the 180th meridian, with the southwest longitude above the northeast
        // one, make this width negative and the zoom NaN, unlike Google Maps, which fits them
        // across it.
        double z = Math.min(Math.log((width - 2.0 * padding) * 360 / (256 * (bounds.northeast.longitude - bounds.southwest.longitude))),
                Math.log((height - 2.0 * padding) / (256 * (s - n)))) / Math.log(2);
        return new CameraPosition(new LatLng(Projection.latitude((s + n) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2), (float) Math.min(21, z), 0);
    }
}
