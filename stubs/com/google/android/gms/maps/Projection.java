// Stand-in for Google Maps' Projection: Web Mercator (256 px tiles) around the camera target at the view's centre, turned by the bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Camera tilt plays no part here, while Google Maps' projection takes the camera's tilt into
 * account.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        // Takes 256 screen pixels per tile at zoom 0, while Google Maps counts 256
        // density-independent pixels.
        return 256 * Math.pow(2, camera.zoom);
    }

    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    public Point toScreenLocation(LatLng l) {
        double dx = (l.longitude - camera.target.longitude) / 360 * scale(), dy = (y(l.latitude) - y(camera.target.latitude)) * scale();
        double a = Math.toRadians(-camera.bearing), c = Math.cos(a), s = Math.sin(a);
        return new Point((int) Math.round(width / 2.0 + dx * c - dy * s), (int) Math.round(height / 2.0 + dx * s + dy * c));
    }

    public LatLng fromScreenLocation(Point p) {
        double x = p.x - width / 2.0, yy = p.y - height / 2.0, a = Math.toRadians(camera.bearing), c = Math.cos(a), s = Math.sin(a);
        double dx = (x * c - yy * s) / scale(), dy = (x * s + yy * c) / scale();
        return new LatLng(latitude(y(camera.target.latitude) + dy), camera.target.longitude + dx * 360);
    }
}
