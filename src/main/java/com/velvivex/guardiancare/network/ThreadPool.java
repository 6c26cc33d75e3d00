/*
 * Runs queued DownloadFile tasks on two daemon threads and takes the task with the most attached
 * handlers first. startTask adds the task, wakes every live worker, and on first use creates the
 * thread group and its workers. An idle worker waits up to two seconds between checks of the
 * queue. stopAllTask interrupts the group, and the next startTask builds a fresh one.
 */
package com.velvivex.guardiancare.network;

import android.util.Log;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

public class ThreadPool {
	private static final int MAX_THREADCOUNT = 2;
	private static final Queue<DownloadFile> tasks = new PriorityBlockingQueue<DownloadFile>(100, new Comparator<DownloadFile>() {
		@Override
		public int compare(DownloadFile lhs, DownloadFile rhs) {
			// The arguments are swapped to give descending order: a task with 3 handlers sorts
			// ahead of one with 1.
			return Integer.compare(rhs.getPriority(), lhs.getPriority());
		} 
	});
	
	private static ThreadGroup threadGroup = null;
	
	public static void startTask(DownloadFile downloadFile) {
		tasks.add(downloadFile);
		
		
		Thread[] threads = new Thread[MAX_THREADCOUNT];
        if (threadGroup != null) {
			int count = threadGroup.enumerate(threads);
			for(int i = 0; i < count; i++) {
				try {
					if (threads[i].isAlive()) {
						// Each worker waits on its own Thread object, so notifying that same
						// object ends the wait early.
						synchronized (threads[i]) {
							threads[i].notify();	
						}
						
					}
				} catch (Exception ep) {
					ep.printStackTrace();
				}
			}
        }
        
        if (threadGroup == null) {
			threadGroup = new ThreadGroup("itofooNetwork");
			threadGroup.setDaemon(true);
			for(int i = 0; i < MAX_THREADCOUNT; i++) {
				new Thread(threadGroup, "itofoothread - " + i) {
					@Override
					public void run() {
						while (true) {
							if (tasks.isEmpty()){
								try {
									synchronized(this) {
										// The timeout means a task added without a notify is still
										// found within two seconds; an interrupt that reaches this
										// wait ends the worker.
										wait(2000);
									}
								}catch (InterruptedException e) {
									Log.i("ThreadPool", "Thread " + this.getName() + " was interuppted!");
									Log.i("ThreadPool", "Thread " + this.getName() + " Exited!");
									return;
								}
							}
							
							// poll can still return null when another worker took the task first.
							DownloadFile downloadFile = tasks.poll();
							if (downloadFile != null) {
								downloadFile.runnable.run();
							}
						}
					}
				}.start();	
			}
        }
	}
	
	public static void stopAllTask() {
		if (threadGroup != null) {
			threadGroup.interrupt();
			threadGroup = null;
		}
	}
}
