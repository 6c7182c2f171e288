package com.cydero.remot.wifi.control.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * submit() of a RemoteActionCallable returns the action's own FutureTaskWrapper, so a cancel
 * reaches the action and its class can be told from the future.
 */
public class RemoteActionFutureReturningExecutor extends ThreadPoolExecutor {

    public RemoteActionFutureReturningExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                               TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        if (callable instanceof RemoteActionCallable) {
            return ((RemoteActionCallable) callable).newTask();
        }
        return super.newTaskFor(callable);
    }
}
