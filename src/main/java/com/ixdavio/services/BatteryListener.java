/*
 * Callback through which BatteryReceiver passes on each battery level it reads.
 */
package com.ixdavio.services;

public interface BatteryListener {
    void onLevelBattery(int level);
}
