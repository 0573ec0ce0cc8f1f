package com.zenlevex.otp.activity.setting;

import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;

/**
 * SNTP 对时 (NTP over UDP port 123, through commons-net): the server's time at the moment
 * SystemClock.elapsedRealtime() read getNtpTimeReference().
 */
@SuppressWarnings("deprecation")
public class SntpClient {
	private long mNtpTime;
	private long mNtpTimeReference;

	public boolean requestTime(String host, int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(timeout);
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			long reference = SystemClock.elapsedRealtime();
			long now = System.currentTimeMillis();
			info.computeDetails();
			Long offset = info.getOffset();
			if (offset == null) {
				return false;
			}
			mNtpTime = now + offset;
			mNtpTimeReference = reference;
			return true;
		} catch (Exception e) {
			Log.w("SntpClient", "request time from " + host + " failed", e);
			return false;
		} finally {
			client.close();
		}
	}

	public long getNtpTime() {
		return mNtpTime;
	}

	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}
}
