/*
 * Lets the user set the push server's IPv4 address and port, either typed into two fields or read
 * from a scanned code, and stores them in the "pushInfo" preferences under "puship" and
 * "pushport". saveServerInfo and the scan result in onActivityResult follow the same steps. They
 * validate the values, re-read what is stored, and then choose one of three cases: the values
 * match a complete stored setting, they differ from it, or no complete setting exists yet. Only a
 * change to an existing setting asks for confirmation first. The pending values live in the fields
 * puship and port, so the dialog's OK listener can read them later.
 */
package com.zenlevex.otp.activity.setting.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.CaptureActivity;
import com.zenlevex.otp.activity.helper.HandlerHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerInfoActivity extends BaseActivity {

	private EditText ipET;

	private EditText portET;

	/**
	 * Pending address from the form or a scan; the confirmation dialog's OK listener reads it at
	 * click time.
	 */
	private String puship;
	
	/**
	 * Last stored address, re-read from preferences before each comparison.
	 */
	private String pushIP;
	
	/**
	 * Pending port, set together with puship and read by the same dialog listener.
	 */
	private int port;
	
	/**
	 * Last stored port; 0 means none was stored.
	 */
	private int pushPort;

	/**
	 * Set from menu.show() so both dialog buttons can dismiss the dialog they belong to.
	 */
	AlertDialog alertDia = null;
	
	/**
	 * Request code for the scanner; onActivityResult ignores results carrying any other code.
	 */
	private final int SCANNER_REQUEST = 2;

	/** An IPv4 address, as both the form and a scanned code must give it. */
	private static final Pattern IP_PATTERN = Pattern.compile("((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))");

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		App.getInstance().addActiveList(this);
		initView();
	}

	/**
	 * Fills both fields only when an address is stored; otherwise they keep their layout defaults.
	 */
	public void initView() {
		setContentView(R.layout.server_info);
		ipET = (EditText) findViewById(R.id.serverIP);
		portET = (EditText) findViewById(R.id.port);
		SharedPreferences sp = this.getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
		pushIP = sp.getString("puship",null);
		pushPort = sp.getInt("pushport", 0);
		if (StrTool.strNotNull(pushIP)) {
			ipET.setText(pushIP);
			portET.setText(pushPort+"");
		}
	}

	/**
	 * Discards unsaved edits by reloading the stored pair, or blanks both fields when no address
	 * is stored.
	 */
	public void reset(View view) {
		SharedPreferences sp = this.getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
		pushIP = sp.getString("puship",null);
		pushPort = sp.getInt("pushport", 0);
		if (StrTool.strNotNull(pushIP)) {
			ipET.setText(pushIP);
			portET.setText(pushPort+"");
		}else{
			ipET.setText("");
			portET.setText("");
		}
	}

	public void saveServerInfo(View view) {
		// Removes any drawables on the fields before this round of checks runs.
		ipET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		portET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		puship = ipET.getText().toString();
		String portString = portET.getText().toString();
		if (!StrTool.strNotNull(puship) || !StrTool.strNotNull(portString)){
			ToastTool.showToast(this, getResources().getString(R.string.push_ip_or_port_not_null));
			return;
		}
		port = StrTool.parseInt(portString);
		// Accepts 1 to 65535; a port too long for an int reads as 0. A port of 0 is never saved
		// here, since a stored port of 0 reads as not configured.
		if (port <= 0 || port > 65535) {
			ToastTool.showToast(this, getResources().getString(R.string.port_range));
			return;
		}
		Matcher matcher = IP_PATTERN.matcher(puship);
		if (!matcher.matches()) {
			ToastTool.showToast(this, getResources().getString(R.string.push_ip_format_error));
			return;
		}
		// Reads the stored pair afresh so the choice below compares against what is saved now.
		SharedPreferences sp = this.getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
		pushIP = sp.getString("puship",null);
		pushPort = sp.getInt("pushport", 0);
		// A stored setting counts as complete only when it has both an address and a non-zero
		// port.
		if (StrTool.strNotNull(pushIP) && pushPort != 0) {
			// When the values are identical they are rewritten without asking, and the success
			// notice is shown.
			if (StrTool.strEquals(puship, pushIP)&&pushPort == port) {
				Editor editor = sp.edit();
				editor.putString("puship", puship);
				editor.putInt("pushport", port);
				editor.commit();
				ToastTool.showToast(this, getResources().getString(R.string.modify_push_server_info_success));
			} else {
				// When a complete setting would change, nothing is written until the user
				// confirms.
				AlertDialog.Builder menu = new AlertDialog.Builder(this)
				.setTitle(R.string.act_important).setMessage(R.string.act_pushserver_tip);
				menu.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit();
						editor.putString("puship", puship);
						editor.putInt("pushport", port);
						editor.commit();
						ToastTool.showToast(ServerInfoActivity.this, getResources().getString(R.string.modify_push_server_info_success));
						alertDia.dismiss();
					}
				});
				menu.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDia.dismiss();
					}
				});
				// Back-key presses and outside touches do not dismiss the dialog, so it ends only
				// through OK or Cancel.
				menu.setCancelable(false);
				alertDia = menu.show();
			}
		} else {
			// With no complete stored setting, the values are written at once without
			// confirmation.
			Editor editor = getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit();
			editor.putString("puship", puship);
			editor.putInt("pushport", port);
			editor.commit();
			if (StrTool.strEquals(puship, pushIP)&&pushPort == port) {
				ToastTool.showToast(this, getResources().getString(R.string.modify_push_server_info_success));
			} else {
				// When the activity was started with extras, HandlerHelper.getAuthtype runs
				// instead of the plain success notice.
				if (StrTool.objNotNull(getIntent().getExtras())) {
					new HandlerHelper().getAuthtype(this,Constant.number_0,Constant.number_0);
				} else {
					ToastTool.showToast(this, getResources().getString(R.string.set_push_server_info_success));
				}
			}		
		}
	}

	/**
	 * Opens the scanner. Its result comes back through onActivityResult under SCANNER_REQUEST.
	 */
	public void scan(View view) {
		Intent intent = new Intent(this,	CaptureActivity.class);
		startActivityForResult(intent,	SCANNER_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SCANNER_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					String scanner = bundle.getString("scanner");
					// Only text containing "{" is treated as JSON. The keys read are "serverip",
					// "port" and "action".
					if (scanner.indexOf("{") != -1) {
						Map<String, String> jsonToMap;
						int action;
						// Text that is no JSON, or a port or action that is absent or no number,
						// gets the not-parsed notice.
						try {
							jsonToMap = JsonTool.jsonToMap(scanner);
							puship = jsonToMap.get("serverip");
							port = Integer.parseInt(jsonToMap.get("port"));
							action = Integer.parseInt(jsonToMap .get("action"));
						} catch (IllegalArgumentException e) {
							new AlertDialog.Builder(this).setTitle(R.string.act_important_notice)
									.setMessage(R.string.act_not_parsed_date).setPositiveButton(R.string.btn_OK, null)
									.setCancelable(false).show();
							return;
						}
						// Only action 2 is applied; any other action value is ignored without
						// feedback. Its port and address are checked as the form checks them.
						if(action == 2){
							if (port <= 0 || port > 65535) {
								ToastTool.showToast(this, getResources().getString(R.string.port_range));
								return;
							}
							if (puship == null || !IP_PATTERN.matcher(puship).matches()) {
								ToastTool.showToast(this, getResources().getString(R.string.push_ip_format_error));
								return;
							}
							// From here on, the same three-way choice as in saveServerInfo
							// applies, and each branch that saves also copies the values into the
							// form.
							SharedPreferences sp = this.getSharedPreferences( "pushInfo", Context.MODE_PRIVATE);	
							pushIP = sp.getString("puship",null);
							pushPort = sp.getInt("pushport", 0);
							if (StrTool.strNotNull(pushIP) && pushPort != 0) {
								if (StrTool.strEquals(puship, pushIP)&&pushPort == port) {
									Editor editor = sp.edit();
									editor.putString("puship", puship);
									editor.putInt("pushport", port);
									editor.commit();
									// Shows the scanned values in the form, because they never
									// went through the fields.
									ServerInfoActivity.this.ipET.setText(puship);
									portET.setText(port+"");
									
									ipET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
									portET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
									
									ToastTool.showToast(this, getResources().getString(R.string.modify_push_server_info_success));
								}else{
									AlertDialog.Builder menu = new AlertDialog.Builder(this)
									.setTitle(R.string.act_important).setMessage(R.string.act_pushserver_tip);
									menu.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Editor editor = getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit();
											editor.putString("puship", puship);
											editor.putInt("pushport", port);
											editor.commit();
											// Fills the form only after confirmation, so Cancel
											// leaves both the form and the stored values
											// unchanged.
											ipET.setText(puship);
											portET.setText(port+"");
											
											ipET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											portET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
											
											ToastTool.showToast(ServerInfoActivity.this, getResources().getString(R.string.modify_push_server_info_success));
											alertDia.dismiss();
										}
									});
									menu.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alertDia.dismiss();
										}
									});
									menu.setCancelable(false);
									alertDia = menu.show();
								}
							}else{
								Editor editor = getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit();
								editor.putString("puship", puship);
								editor.putInt("pushport", port);
								editor.commit();
								// With no complete stored setting, the scanned pair is saved and
								// shown without asking.
								ipET.setText(puship);
								portET.setText(port+"");
								
								ipET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
								portET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
								
								if (StrTool.strEquals(puship, pushIP)&&pushPort == port) {
									ToastTool.showToast(this, getResources().getString(R.string.modify_push_server_info_success));
								} else {
									if (StrTool.objNotNull(getIntent().getExtras())) {
										new HandlerHelper().getAuthtype(this,Constant.number_0,Constant.number_0);
									} else {
										ToastTool.showToast(this, getResources().getString(R.string.set_push_server_info_success));
									}
								}		
							}
						}
						}else {
							// Reached when the scanned text has no "{". It shows the same
							// not-parsed notice, and its OK button only closes the dialog.
							AlertDialog.Builder menu = new AlertDialog.Builder(this)
							.setTitle(R.string.act_important_notice) .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							menu.setMessage(getResources().getString(R.string.act_not_parsed_date));
							menu.setCancelable(false);
							menu.show();
						}
					}
				}
		}
	}
	
	@Override
	public void back(View view) {
		this.finish();
	}
}
