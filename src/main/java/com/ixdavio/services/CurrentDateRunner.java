package com.ixdavio.services;

/**
 * Calls listener.onWork() about once a second on the thread that runs it, until that thread is
 * interrupted.
 */
public class CurrentDateRunner implements Runnable {

    public CurrentDateListener listener;

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            if (listener != null)
                listener.onWork();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
