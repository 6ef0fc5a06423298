/*
 * Carries no fields; its type alone is the message when posted.
 */
package com.ixdavio.bus;

public class KeepScreenOnEvent {
    public KeepScreenOnEvent() {
    }
}
