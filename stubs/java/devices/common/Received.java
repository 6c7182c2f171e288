/*
 * What a stand-in device received, in order, for a run or a test to read or wait for. It records
 * and waits on its owner's monitor, which the owner's own synchronized answers hold too.
 */
package devices.common;

import java.util.ArrayList;
import java.util.List;

public final class Received {

    private final Object owner;
    private final List<String> received = new ArrayList<String>();

    public Received(Object owner) {
        this.owner = owner;
    }

    public void add(String entry) {
        synchronized (owner) {
            received.add(entry);
            owner.notifyAll();
        }
    }

    public List<String> list() {
        synchronized (owner) {
            return new ArrayList<String>(received);
        }
    }

    /** Waits up to timeoutMillis for an entry containing text; true when one came. */
    public boolean awaitContaining(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (owner) {
            while (true) {
                for (String r : received) {
                    if (r.contains(text)) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                owner.wait(left);
            }
        }
    }

    /** Waits up to timeoutMillis for an entry equal to entry; true when one came. */
    public boolean awaitEqual(String entry, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (owner) {
            while (!received.contains(entry)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                owner.wait(left);
            }
            return true;
        }
    }
}
