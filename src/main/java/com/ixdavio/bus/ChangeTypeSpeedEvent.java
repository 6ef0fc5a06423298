/*
 * Event with no data; posting an instance is the whole signal.
 */
package com.ixdavio.bus;

public class ChangeTypeSpeedEvent {
    public ChangeTypeSpeedEvent() {
    }
}
