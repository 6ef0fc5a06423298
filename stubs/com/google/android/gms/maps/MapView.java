// Stand-in for Google Maps' MapView: a FrameLayout whose map is ready on the next main-looper turn; a touch drag pans it and reports REASON_GESTURE; onDestroy records that it was released.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private float lastX, lastY;
    private boolean dragging;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, like onResume; the real view needs both forwarded from its host.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Only a one-finger drag pans; the real view also zooms and rotates by gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Point p = new Point(Math.round(getWidth() / 2f + lastX - e.getX()), Math.round(getHeight() / 2f + lastY - e.getY()));
            map.move(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(p)), dragging ? 0 : GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
            dragging = true;
        } else dragging = false;
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
