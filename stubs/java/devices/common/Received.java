package devices.common;

import java.util.ArrayList;
import java.util.List;

/** What a stand-in device received, in order, for a run or a test to read or wait for. */
public final class Received {

    private final List<String> received = new ArrayList<String>();

    public synchronized void add(String entry) {
        received.add(entry);
        notifyAll();
    }

    public synchronized List<String> list() {
        return new ArrayList<String>(received);
    }

    /** Waits up to timeoutMillis for an entry containing text; true when one came. */
    public synchronized boolean awaitContaining(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String r : received) {
                if (r.contains(text)) return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
    }

    /** Waits up to timeoutMillis for an entry equal to entry; true when one came. */
    public synchronized boolean awaitEqual(String entry, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!received.contains(entry)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }
}
