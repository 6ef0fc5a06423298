/*
 * Signal-only event with no fields; only its type carries meaning.
 */
package com.ixdavio.bus;

public class TerminateCareerEvent {
    public TerminateCareerEvent() {
    }
}
