/*
 * Event object carrying one map coordinate as a LatLng in its public field.
 */
package com.ixdavio.bus;

import com.google.android.gms.maps.model.LatLng;

public class AddCoordinateEvent {

    public LatLng latLng;

    public AddCoordinateEvent(LatLng latLng) {
        this.latLng = latLng;
    }
}
