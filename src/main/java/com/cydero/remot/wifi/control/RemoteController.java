/*
 * Worker thread that drains actions from the control point and dispatches them. Blocking actions
 * go to a serial executor and are tracked by id until they finish or are cancelled. Other actions
 * run at once on a cached thread pool. Each action gets a back-pointer to this controller, which
 * supplies the control point and the main-thread handler that its callbacks post to. Both
 * executors are created by start and cleared again by stop, so dispatch only happens between those
 * calls.
 */
package com.cydero.remot.wifi.control;

import android.os.Handler;
import android.util.Log;

import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.control.concurrent.FutureTaskWrapper;
import com.cydero.remot.wifi.control.concurrent.RemoteActionFutureReturningExecutor;
import com.cydero.remot.wifi.control.concurrent.ThreadCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class RemoteController extends ThreadCore {

    private static Logger logger = Logger.getLogger("com.cydero.remot.wifi.control");

    /**
     * Maps action id to the Future returned by the serial executor; entries leave through
     * forgetAction when call() ends, or through interruptAction.
     */
    private Map<Integer, Future> pendingBlockingActions = new ConcurrentHashMap<>();
    private ExecutorService serialExecutor;
    private ExecutorService executorPool;
    private boolean running;
    private Handler mainThreadHandler;

    private WifiRemote ctrlPoint;

    public RemoteController(WifiRemote ctrlp, Handler mainThreadHandler) {
        super();
        setControlPoint(ctrlp);
        this.mainThreadHandler = mainThreadHandler;
    }

    private void setControlPoint(WifiRemote ctrlp) {
        ctrlPoint = ctrlp;
    }

    public WifiRemote getControlPoint() {
        return ctrlPoint;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /**
     * Only replace when reset method on UI handling thread
     * @param mainThreadHandler
     */
    public void setMainThreadHandler(Handler mainThreadHandler) {
        this.mainThreadHandler = mainThreadHandler;
    }

    /**
     * Interrupt any pending actions
     */
    public void interruptAction(Class<? extends RemoteAction> action) {
        Log.e("RemoteController", "interruptAction");
        // The concurrent map allows removal while its key set is being iterated.
        for (int i : pendingBlockingActions.keySet()) {
            // Relies on the serial executor's submit returning a FutureTaskWrapper; any other
            // Future type throws ClassCastException here.
            FutureTaskWrapper taskToCancel = (FutureTaskWrapper) pendingBlockingActions.get(i);

            Log.e("RemoteController", "taskToCancel");

            if (taskToCancel != null) {
                // Matches the given class and its subclasses, so passing RemoteAction itself
                // cancels every pending blocking action.
                if (action.isAssignableFrom(taskToCancel.getRemoteActionClass())) {

                    if (!taskToCancel.isDone() && !taskToCancel.isCancelled()) {
                        Log.e("RemoteController", "taskToCancel.cancel");
                        taskToCancel.cancel(true);
                        pendingBlockingActions.remove(i);
                    }
                }
            }
        }
    }

    void forgetAction(RemoteAction action) {
        pendingBlockingActions.remove(action.getId());
    }

    @Override
    public void start(String controllerName) {
        if (controllerName != null) {
            super.start(controllerName);
        }
        else {
            super.start("RemoteController");
        }
        // Executors are rebuilt only when missing or shut down, so start after stop works and a
        // repeated start keeps the existing ones.
        if (executorPool == null
                || executorPool.isShutdown() || executorPool.isTerminated()) {
            executorPool = Executors.newCachedThreadPool();
        }
        if (serialExecutor == null
                || serialExecutor.isShutdown() || serialExecutor.isTerminated()) {
            serialExecutor = getNewSerialExecutor();
        }
        running = true;
    }

    @Override
    public void start() {
        start(null);
    }

    @Override
    public void stop() {
        super.stop();
        if (executorPool != null) {
            // shutdownNow interrupts running actions and drops queued ones, whose hooks then never
            // run.
            executorPool.shutdownNow();
            executorPool = null;
        }
        if (serialExecutor != null) {
            serialExecutor.shutdownNow();
            serialExecutor = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    @Override
    public void run() {

        WifiRemote ctrlp = getControlPoint();

        // Ends as soon as the control point returns no action; the loop does not wait for new
        // work.
        while (isRunnable()) {
            RemoteAction action = ctrlp.getCurrentAction();
            if (action == null) break;

            // Must be set before canExecute, which reads the control point through this field.
            action.controller = this; // pass the pointer

            if (action.canExecute()) {
                try {
                    // Copied to locals so the shutdown check and the submit use the same instance
                    // even if stop clears the fields meanwhile.
                    ExecutorService serial = serialExecutor;
                    ExecutorService pool = executorPool;
                    // Only the blocking branch stores the Future, so interruptAction cannot cancel
                    // non-blocking actions and hasActiveTasks ignores them.
                    if (action.isBlocking() && serial != null && !serial.isShutdown()) {
                    	// queue on the serial executor
                        pendingBlockingActions.put(action.getId(), serial.submit(action));
                    } else {
                        // RUN immediately
                        if (pool != null && !pool.isShutdown())
                            pool.submit(action);
                    }
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            } else {
                logger.severe("Could not execute action " + action);
            }
        }
    }



    /**
     * With a core size of 0 and an unbounded queue, ThreadPoolExecutor keeps a single worker,
     * since it adds threads beyond the core only when the queue rejects a task; blocking actions
     * therefore run one at a time in submission order, and an idle worker exits after one second.
     */
    private static ThreadPoolExecutor getNewSerialExecutor() {
        return new RemoteActionFutureReturningExecutor(
                0,
                10, 1000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
    }

    /**
     * Counts only blocking actions still pending.
     */
    public boolean hasActiveTasks() {
        return !pendingBlockingActions.isEmpty();
    }


}
