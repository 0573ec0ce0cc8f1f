/*
 * Fetches the authentication type from a push server and opens LoginActivity with the result.
 * getAuthtype saves the calling activity and the flag and mark options in fields, shows a wait
 * dialog and posts message 0 to msHandler, which starts a worker thread for the network exchange.
 * That thread reads the server address from the pushInfo preferences, sends one framed JSON
 * request, parses the framed reply and closes the dialog. flag decides whether a failure still
 * opens LoginActivity. When mark equals Constant.number_0, the calling activity is finished after
 * LoginActivity starts.
 */
package com.zenlevex.otp.activity.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.LoginActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.utils.StrTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class HandlerHelper {
    /**
     * These fields are set by getAuthtype and read later on the worker thread, so a second call
     * made before the first thread finishes replaces the activity, flag and mark that the first
     * thread uses.
     */
    private Activity mContext;
    private int flag;
    private int mark;
    private ProgressDialog waitDialog = null;

    public void getAuthtype(Activity mContext, int flag, int mark) {
        this.mContext = mContext;
        this.flag = flag;
        this.mark = mark;
        waitDialog = ProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.act_loading), true);
        // The request does not start here: the message is handled on the Looper of the thread that
        // built this object, and the socket work then runs on a new thread.
        msHandler.sendEmptyMessage(0);
    }

    /**
     * This Handler is created without a Looper argument when the object is constructed, so it
     * belongs to the constructing thread's Looper; only message 0 does any work.
     */
    Handler msHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    new Thread(){
                        public void run() {
                            Socket socket = new Socket();
                            try {
                                SharedPreferences sharedPreferences = mContext.getSharedPreferences("pushInfo", Activity.MODE_PRIVATE);
                                String ip = sharedPreferences.getString("puship", null);
                                int port = sharedPreferences.getInt("pushport", 0);
                                // The connect gives up after 10000 ms. If puship is missing, ip is
                                // null and the InetSocketAddress constructor throws; like every
                                // failure in this block, that goes to the catch.
                                socket.connect(new InetSocketAddress(ip, port), 10000);
                                OutputStream output = socket.getOutputStream();//通过输出流将内容发送个服务器
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("procode", "getauthtype");
                                String manufacturer = Build.MANUFACTURER;
                                String model = Build.MODEL;
                                map.put("devicemodel", manufacturer + " " + model);

                                String SendInfo = JsonTool.MapToJson(map);
                                // The array is the UTF-8 byte length of the JSON plus 6 extra
                                // bytes and is handed to getSendByte to build the frame; for
                                // example, a 40-byte JSON body gives a 46-byte array.
                                byte[] strByte = new byte[SendInfo.getBytes("UTF-8").length + 6];
                                MessageHandler.getSendByte(SendInfo, strByte);
                                // 发送内容
                                output.write(strByte);
                                output.flush();//刷新输出流，使Server马上收到该字符串

                                InputStream input = socket.getInputStream();//通过输入流获取服务器响应的信息
                                byte[] buffer = MessageHandler.readFrame(input);// 缓冲区

                                String string = new String(buffer, "UTF-8");
                                // The JSON runs from character 4 up to the first "fU", so a
                                // decoded reply "xxxx{...}fU" gives just the braces part. If "fU"
                                // is absent, indexOf returns -1, substring throws and control
                                // moves to the catch.
                                String sub = string.substring(4, string.indexOf("fU"));
                                Map<String, String> respMap = JsonTool.jsonToMap(sub);

                                if (input != null) {
                                    input.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                                socket.close();

                                // A reply with any other procode dismisses the wait dialog and
                                // returns without starting LoginActivity.
                                if (!StrTool.strEquals("regetauthtype", respMap.get("procode"))) {
                                    waitDialog.dismiss();
                                    return;
                                }

                                // A missing error field leaves -1, which takes the failure branch
                                // below. A non-numeric value makes parseInt throw, which goes to
                                // the catch.
                                String erro = respMap.get("error");
                                int fvError = -1;
                                if (erro != null) {
                                    fvError = Integer.parseInt(erro);
                                }
                                // Looper.prepare gives this worker thread a message queue. It is
                                // quit before Looper.loop, which runs what is queued and returns.
                                Looper.prepare();
                                waitDialog.dismiss();
                                // On success, the reply's data field is passed to LoginActivity
                                // under the key data, with FLAG_ERROR set to 0.
                                if (fvError == Constant.number_0) {
                                    String getauthtype = respMap.get("data");
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    Bundle b = new Bundle();
                                    b.putInt(Constant.FLAG_ERROR, Constant.number_0);
                                    b.putString("data", getauthtype);
                                    intent.putExtras(b);
                                    mContext.startActivity(intent);
                                    if (mark == Constant.number_0) {
                                        mContext.finish();
                                    }
                                } else {
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    Bundle b = new Bundle();
                                    // Error 22 is passed on unchanged; any other code, including
                                    // the -1 default, becomes 1.
                                    b.putInt(Constant.FLAG_ERROR, fvError == Constant.number_22 ? Constant.number_22 : Constant.number_1);
                                    intent.putExtras(b);
                                    mContext.startActivity(intent);
                                    if (mark == Constant.number_0) {
                                        mContext.finish();
                                    }
                                }
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            } catch (Exception e) {
                                // On any exception the dialog closes. LoginActivity with error 1
                                // opens only when flag equals Constant.number_0; otherwise the
                                // failure shows nothing further.
                                waitDialog.dismiss();
                                if (flag == Constant.number_0) {
                                    Looper.prepare();
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    Bundle b = new Bundle();
                                    b.putInt(Constant.FLAG_ERROR, Constant.number_1);
                                    intent.putExtras(b);
                                    mContext.startActivity(intent);
                                    if (mark == Constant.number_0) {
                                        mContext.finish();
                                    }
                                    Looper.myLooper().quitSafely();
                                    Looper.loop();
                                }
                            } finally {
                                try {
                                    // Closing a socket that the normal path already closed has no
                                    // effect. The IOException is ignored so the finally block
                                    // never throws.
                                    socket.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }.start();
                }
                break;
                default:
                    break;
            }
        }

    };
}
