/*
 * Base for one unit of work sent to a remote. The controller runs call() on an executor thread.
 * call() posts onPreExecute to the main-thread handler, runs the subclass's execute, then posts
 * onSuccess or onFail, unless execute already published an outcome or the task was cancelled. The
 * success, failure and cancelled flags are shared between the worker thread, the publish methods
 * and cancelTask; claimOutcome and the synchronized publishers decide which outcome gets
 * delivered. Blocking actions are removed from the controller's pending map when call() ends.
 */
package com.cydero.remot.wifi.control;

import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.control.concurrent.FutureTaskWrapper;
import com.cydero.remot.wifi.control.concurrent.RemoteActionCallable;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RemoteAction<Params, Callback, Progress, Result>
        implements RemoteActionCallable {

    /**
     * Receiver handed to every hook; the hooks run on the main thread except onCancelled, which
     * runs on whatever thread calls cancelTask.
     */
    private Callback callback;
    private Params[] params;  // custom values used by the RemoteAction
    /**
     * The posted success runnables read this field when they run, so a value set after posting but
     * before the main thread runs them is the one delivered.
     */
    protected transient Result result; 
    
    // controller
    protected RemoteController controller;
    /**
     * Filled in by canExecute from the controller's control point; null until then.
     */
    protected transient WifiRemote wifiRemote;
    
    // blocking actions are executed serially
    private boolean blocking = true;
    /**
     * Set by publishSuccess, claimOutcome or cancelTask; once either flag is true, call() posts no
     * further success or failure.
     */
    private volatile boolean successPublished = false;
    private volatile boolean failurePublished = false;
    // Set once call() has run to its end, so a later cancel does not report onCancelled as well.
    private volatile boolean finished = false;
    
    /**
     * Checked before the pre-hook, before execute and by claimOutcome; execute has to poll it
     * itself to stop partway.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * params is the varargs array that call() passes to execute unchanged; result is the initial
     * value delivered to onSuccess if execute never replaces it.
     */
    public RemoteAction(Callback callback, Result result, Params ... params) {
        super();
        this.callback = callback;
        this.params = params;
        this.result = result;
    }
    
    public synchronized void setResult(Result result) {
        this.result = result;
    }

    public Callback getCallback() {
        return callback;
    }

    public Params[] getParams() {
        return params;
    }

    public synchronized Result getResult() {
        return result;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
    
    public boolean isSuccessPublished() {
        return successPublished;
    }

    /**
     * Returns true only when a controller is attached and it has a control point, and caches that
     * control point in wifiRemote for execute to use.
     */
    protected boolean canExecute() {
        if (controller != null && null != (wifiRemote = controller.getControlPoint())) {               
            // TODO: do more checks
            return true;
        }
        return false;
    }
    
    // to be run on main thread before execute
    public void onPreExecute(Callback receiver) {}
    public abstract void execute(Params ... values) throws Exception;
    // following to be run on main thread
    public void onProgress(Callback receiver, Progress ... values) {}

    public void onFail(Callback receiver, Throwable e) {}

    public void onFail(Callback receiver, Throwable e, Result r) {}

    public void onSuccess(Callback receiver, Result result) {}

    /**
     * The no-result success path arrives here with a null result, so overriding the two-argument
     * form is enough.
     */
    public void onSuccess(Callback receiver) {
        onSuccess(receiver, null);
    }

    public void onCancelled(Callback receiver, Result result) {}
    
    /**
     * This should be called from the execute method, to report progress to the main thread
     * @param progress
     */
    protected final void publishProgress(final Progress ... progress) {
        // Needs controller, which the controller's run loop sets before submitting the action.
        controller.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgress(callback, progress);
            }
        });

    }
    
    protected final void publishFailure(final Throwable reason) {
        // Marks failure before posting, so call()'s catch block, through claimOutcome, does not
        // post a second onFail.
        failurePublished = true;
        controller.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    onFail(callback, reason, result);
                }
                else {
                    onFail(callback, reason);
                }
            }
        });
    }

    protected final void publishFailure(final Throwable reason, final Result errResult) {
        failurePublished = true;
        controller.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onFail(callback, reason, errResult);
            }
        });
    }
    
    /**
     * Only the first success publish posts; result is read on the main thread when the runnable
     * runs, and whether it is null picks the one- or two-argument onSuccess.
     */
    protected final synchronized void publishSuccess() {
        if (!successPublished) {
            successPublished = true;
            controller.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        onSuccess(callback, result);
                    }
                    else {
                        onSuccess(callback);
                    }
                }
            });
        }
    }

    protected final synchronized void publishSuccess(final Result result) {
        if (!successPublished) {
            successPublished = true;
            controller.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(callback, result);
                }
            });
        }
    }
    
    @Override
    public synchronized int getId() {
        // The identity hash code is the key the controller uses in its pending-actions map, so
        // forgetAction and interruptAction find this action by it.
        return hashCode();
    }

    @Override
    public <T> FutureTaskWrapper<T> newTask() {
        // Cancelling the returned task first marks the action cancelled and fires onCancelled,
        // then cancels the future, possibly interrupting the worker.
        return new FutureTaskWrapper<T>(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                cancelTask();
                return super.cancel(mayInterruptIfRunning);
            }
            @Override
            public int getTaskId() {
                return getId();
            }
        };
    }
    
    @Override
    public synchronized void cancelTask() {
        // Setting both published flags makes claimOutcome fail afterwards, so a cancelled action
        // that finishes execute reports neither success nor failure.
        cancelled.set(true);
        successPublished = true;
        failurePublished = true;
        if (!finished) {
            // Runs on the cancelling thread, not posted; skipped once call() has finished.
            onCancelled(getCallback(), getResult());
        }
    }

    private synchronized boolean claimOutcome(boolean success) {
        // Only the first claimant gets true: e.g. if execute called publishSuccess,
        // successPublished is already true and call()'s own success post is skipped.
        if (cancelled.get() || successPublished || failurePublished) {
            return false;
        }
        if (success) {
            successPublished = true;
        } else {
            failurePublished = true;
        }
        return true;
    }

    @Override
    public Boolean call() {
        // A task cancelled before it starts returns true without running any hook and without
        // calling forgetAction.
        if (!cancelled.get()) {
            try {            	            
                // run PRE-hook on the main thread
                if (!cancelled.get() && controller.getMainThreadHandler() != null) {
                    controller.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onPreExecute(getCallback());
                        }
                    });
                }
                
                // run the actual executor
                if (!cancelled.get()) {
                    // implemented by the classes that extend RemoteAction
                    execute(getParams());    
                }

                // publish success unless the implementation already published a result
                if (controller.getMainThreadHandler() != null && claimOutcome(true)) {
                    controller.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(getCallback(), getResult());
                        }
                    });
                }
            } catch (final Exception e) {
                // publish the failure unless the implementation already published a result
                if (controller.getMainThreadHandler() != null && claimOutcome(false)) {
                    controller.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onFail(getCallback(), e);
                        }
                    });
                }
                e.printStackTrace();
            } finally {
                // Non-blocking actions were never put in the pending map, so only blocking ones
                // are forgotten; finished is set last, so a cancel arriving during this step still
                // calls onCancelled.
                if (isBlocking()) {
                    controller.forgetAction(this);
                }
                finished = true;
            }
        }
        return true;
    }   

}
