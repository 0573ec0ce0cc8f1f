/*
 * Keeps one process-wide instance that records throwables. saveCrashInfo2File turns a throwable
 * into its stack trace text. saveCrashInfoToFile always logs that text and, once init has supplied
 * a Context, also writes it to a new file named with the current milliseconds. init installs the
 * instance as the default uncaught exception handler and remembers the previous one, so a crash
 * still reaches that handler after being written.
 */
package com.zenlevex.otp.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息记录: logs errors, and once init has run also writes them under files/crash and catches
 * uncaught exceptions.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo2File(ex);
		if (mDefaultHandler != null) {
			// Passing the crash on keeps the usual crash handling, which runs only after the file
			// has been written.
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	public String saveCrashInfo2File(Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		return saveCrashInfoToFile(writer.toString());
	}

	/** Returns the file written, or null when only logged. */
	public String saveCrashInfoToFile(String info) {
		Log.e(TAG, String.valueOf(info));
		// Before init there is no Context to find the files directory, so the text is only logged.
		if (mContext == null) {
			return null;
		}
		File dir = new File(mContext.getFilesDir(), "crash");
		File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
		try {
			dir.mkdirs();
			FileWriter fw = new FileWriter(file);
			fw.write(String.valueOf(info));
			fw.close();
			return file.getPath();
		} catch (Exception e) {
			Log.e(TAG, "saveCrashInfoToFile", e);
			// A failed write still leaves the log entry; the caller sees the failure only as the
			// null.
			return null;
		}
	}
}
