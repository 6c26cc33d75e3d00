/*
 * Runs queued Runnables on a process-wide group of two daemon worker threads. startTask adds the
 * task to a static concurrent queue and wakes any live workers. On first use, or after
 * stopAllTask, it creates the group and starts the workers. Each worker repeatedly waits, then
 * polls one task in FIFO order and runs it. removeTask drops a task that no worker has polled yet.
 */
package com.velvivex.itofoolibrary.network;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadPool {
    private static final int MAX_THREADCOUNT = 2;
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private static ThreadGroup threadGroup = null;


    static void startTask(final Runnable task) {
        tasks.add(task);

        Thread[] threads = new Thread[MAX_THREADCOUNT];
        if (threadGroup != null) {
            // The array has MAX_THREADCOUNT slots, so at most that many workers are counted. Each
            // worker waits on its own Thread object, which is why notify is called on that object.
            int count = threadGroup.enumerate(threads);
            for (int i = 0; i < count; i++) {
                try {
                    if (threads[i].isAlive())
                        synchronized (threads[i]) {
                            threads[i].notify();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (threadGroup == null) {
            threadGroup = new ThreadGroup("itofooNetwork");
            threadGroup.setDaemon(true);

            for (int i = 0; i < MAX_THREADCOUNT; i++) {
                new Thread(threadGroup, "itofoothread - " + i) {
                    @Override
                    public void run() {
                        while (true) {
                            // wait for task
                            try {
                                synchronized (this) {
                                    // Every pass waits before polling, so a notify from startTask
                                    // ends the wait early. A worker that misses the notify still
                                    // reaches the queue when its one-second timed waits expire.
                                    wait(1000);
                                }
                                if (tasks.isEmpty()) {
                                    synchronized (this) {
                                        wait(1000);
                                    }
                                }
                            } catch (InterruptedException e) {
                                // Interruption from stopAllTask throws out of the wait and ends
                                // this worker.
                                Log.i(ThreadPool.class.getSimpleName(), "Thread " + getName() + " was interuppted!");
                                Log.i(ThreadPool.class.getSimpleName(), "Thread " + getName() + " Exited!");
                                return;
                            }

                            final Runnable task = tasks.poll();
                            if (task != null) {
                                task.run();
                            }
                        }
                    }
                }.start();
            }

        }
    }

    public static void stopAllTask(){
        if(threadGroup != null){
            threadGroup.interrupt();
            // Clearing the reference makes the next startTask build a fresh group and fresh
            // threads.
            threadGroup = null;
        }
    }

    static void removeTask(final Runnable task) {
        tasks.remove(task);
    }
}
