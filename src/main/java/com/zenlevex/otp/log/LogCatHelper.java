/*
 * Starts a child logcat process filtered to this app's process id and sends its output and errors
 * into a new file named with the current milliseconds. The instance is created lazily, and the
 * first getInstance call fixes its directory for good. start does nothing once a process has been
 * started.
 */
package com.zenlevex.otp.log;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 日志保存: copies this process's logcat into a file (the app's files/log when no directory is given).
 */
public class LogCatHelper {
	private static LogCatHelper INSTANCE;
	private final File dir;
	private Process process;

	private LogCatHelper(File dir) {
		this.dir = dir;
	}

	public static synchronized LogCatHelper getInstance(Context context, String dir) {
		if (INSTANCE == null) {
			INSTANCE = new LogCatHelper(dir == null ? new File(context.getFilesDir(), "log") : new File(dir));
		}
		return INSTANCE;
	}

	public synchronized void start() {
		if (process != null) {
			return;
		}
		try {
			dir.mkdirs();
			process = new ProcessBuilder("logcat", "-v", "time", "--pid=" + android.os.Process.myPid())
					.redirectErrorStream(true)
					.redirectOutput(new File(dir, "logcat-" + System.currentTimeMillis() + ".log"))
					.start();
		} catch (Exception e) {
			Log.e("LogCatHelper", "logcat not started", e);
		}
	}
}
