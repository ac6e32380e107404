/*
 * Prints a fixed marker line to standard error for each uncaught exception, then passes the same
 * thread and throwable to the default handler that was in place when this class was loaded.
 */
package com.dorlatra.lanterio.mobile.android.handler;

import android.content.Context;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Context context;

	public CustomExceptionHandler(Context ctx) {
		this.context = ctx;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		System.err.println("Error!");

		mDefaultHandler.uncaughtException(thread, throwable);
	}
}
