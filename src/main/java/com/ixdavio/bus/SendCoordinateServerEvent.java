/*
 * Event holding a latitude and a longitude as two plain doubles, set once by its constructor.
 */
package com.ixdavio.bus;

public class SendCoordinateServerEvent {

    public double latitude;
    public double longitude;

    public SendCoordinateServerEvent(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
