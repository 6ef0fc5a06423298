/*
 * Callback with two outcomes: a boolean result or a cancel.
 */
package com.ixdavio.db;

public interface FirebaseManagerCheckHistoryListener {
    void onCancel();

    void onCheckHistory(boolean hasHistory);
}
