/*
 * Sends a one-shot activation message to a push server whose host and port come from the
 * "pushInfo" shared preferences. A map holding the encrypted registration id, token, timestamp and
 * push type is converted to JSON, framed by MessageHandler, written over a TCP socket, and the
 * socket is closed. The result is an Android string resource id on failure or Constant.SUCCESS.
 * Because it does blocking network I/O, Android requires it to run off the main thread.
 */
package com.zenlevex.otp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.alg.push.SecurityAlg;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class PushStool {  
	private static Activity mContext;
	
	public static int doPushThings(String reportId, Activity mContext) {  
		  
		PushStool.mContext = mContext; 
		SharedPreferences sharedPreferences = mContext
				.getSharedPreferences("pushInfo",Context.MODE_PRIVATE);
		String puship = sharedPreferences.getString("puship", null);
		int pushport = sharedPreferences.getInt("pushport", 0);
	
		Socket client = new Socket();
		try {
			
			// A missing host leaves puship null, which makes InetSocketAddress throw; the catch
			// below then reports a socket error.
			InetSocketAddress isa = new InetSocketAddress(puship, pushport);
			// Waits at most ten seconds for the connection.
			client.connect(isa, 10000);
			OutputStream os = client.getOutputStream();
			client.getInputStream();
			// One seconds-based timestamp is used both to encrypt the device id and in the
			// message, so the two agree.
			long timestamp = System.currentTimeMillis() / 1000;

			Map<String, String> sendmap = new HashMap<String,String>();
			String deviceidEncry = SecurityAlg.DeviceIdEncrypt(sharedPreferences.getString("registerid",
					null), timestamp);
			if (deviceidEncry != null) {
				sendmap.put("deviceid", deviceidEncry);
			} else {
				// When encryption yields null, the isPush value selects the error resource; a
				// value outside 1 to 3 falls through and the message is sent without a deviceid.
				if(App.getInstance().isPush == Constant.number_1 ){
					return R.string.huawei_push_get_token;
				}else if(App.getInstance().isPush == Constant.number_2 ){
					return R.string.huawei_push_service_error;
				}else if(App.getInstance().isPush == Constant.number_3 ){
					return R.string.xiaomi_push_service_error;
				}
			}
			sendmap.put("token", reportId);
			sendmap.put("devicetype", "0");
			sendmap.put("procode", "activate");
			sendmap.put("timestamp", Long.toString(timestamp));
			if (QueryHelper.isSupportPush(mContext)) {
				sendmap.put("pushtype", "2");
			} else {
				sendmap.put("pushtype", "1");
			}

			String jsonstr = JsonTool.MapToJson(sendmap);
			// The frame has room for the UTF-8 JSON body plus six further bytes, which getSendByte
			// fills.
			byte[] frame = new byte[jsonstr.getBytes("UTF-8").length + 6];
			MessageHandler.getSendByte(jsonstr, frame);
			os.write(frame);
			os.flush();
			
		} catch (Exception e) {
			// Any failure while connecting, encrypting or writing maps to this single socket
			// error.
			return R.string.act_socket_error;
		} finally {
			// Runs on every path, including the early returns above, so the socket is always
			// closed.
			try {
				client.close();
			} catch (IOException e) {
			}
		}
		
		return Constant.SUCCESS;
	}  
	
}
