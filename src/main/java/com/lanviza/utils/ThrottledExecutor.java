/*
 * Runs submitted tasks with at most maxConcurrent in flight, holding the rest in a FIFO queue.
 * submit enqueues and drains; each started task is wrapped so that, when it ends, even by
 * throwing, onTaskFinished frees its slot and drains again. The queue and running count are
 * touched only under the instance lock.
 */
package com.lanviza.utils;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThrottledExecutor {

    private LinkedList<Runnable> queue;
    private Executor executor;
    private int maxConcurrent;
    private int running;

    public ThrottledExecutor(int maxConcurrent) {
        queue = new LinkedList<>();
        this.maxConcurrent = maxConcurrent;

        // With maxConcurrent 2 and three submits, two start at once and the third starts when
        // either finishes. A value below 1 makes newFixedThreadPool throw
        // IllegalArgumentException.
        if (maxConcurrent == 1) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            executor = Executors.newFixedThreadPool(maxConcurrent);
        }
    }

    private synchronized void onTaskFinished() {
        running--;
        drainQueue();
    }

    private synchronized void drainQueue() {
        while (!queue.isEmpty() && running < maxConcurrent) {
            final Runnable task = queue.removeFirst();
            running++;
            Runnable wrappedTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        onTaskFinished();
                    }
                }
            };
            executor.execute(wrappedTask);
        }
    }

    public synchronized void submit(Runnable task) {
        queue.add(task);
        drainQueue();
    }

    /**
     * Drops only tasks still waiting; tasks already running continue to completion.
     */
    public synchronized void clear() {
        queue.clear();
    }
}
