/*
 * Callback with a single onWork method that implementors define.
 */
package com.ixdavio.services;

public interface CurrentDateListener {
    void onWork();
}
