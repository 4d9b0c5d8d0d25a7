package com.syvarix.skywing.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared background pools.
 */
public class ThreadManager {
	private static ThreadPoolProxy commonPool;

	public static synchronized ThreadPoolProxy getCommonPool() {
		if (commonPool == null) {
			commonPool = new ThreadPoolProxy(3);
		}
		return commonPool;
	}

	/**
	 * A fixed number of threads; tasks wait in a queue until one is free.
	 */
	public static class ThreadPoolProxy {
		private final ThreadPoolExecutor executor;

		ThreadPoolProxy(int threads) {
			executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			executor.allowCoreThreadTimeOut(true);
		}

		public void execute(Runnable task) {
			executor.execute(task);
		}

		/**
		 * Drops the task if it is still waiting in the queue; a running task is left to finish.
		 */
		public void remove(Runnable task) {
			executor.remove(task);
		}
	}
}
