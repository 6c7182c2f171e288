package com.cydero.remot.wifi.control.concurrent;

/**
 * A Runnable that owns the thread running it. run() should loop while isRunnable().
 */
public abstract class ThreadCore implements Runnable {

    private volatile Thread thread;

    /**
     * Starts a thread of the given name unless one is already running.
     */
    public void start(String name) {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void start() {
        start(getClass().getSimpleName());
    }

    /**
     * Clears the thread and interrupts it; run() sees isRunnable() false on its next check.
     */
    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public boolean isRunnable() {
        return thread == Thread.currentThread() && !Thread.currentThread().isInterrupted();
    }
}
