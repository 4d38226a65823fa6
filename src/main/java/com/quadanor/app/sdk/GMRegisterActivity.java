/*
 * Registers a new account from a user name and a password typed twice, checking the input locally
 * before calling APIHelper.GMRegister with RegType 账密注册 and the extra value from the launching
 * intent. On success the name, password and returned Ckey are stored through
 * UserSqliteHelper.SaveUser with the type "GM". Once the user confirms, the caller receives
 * APIHelper.REG_ResultCode with Ckey in the result intent. The server call runs on a worker
 * thread, and UI updates are posted back through a Handler created on the UI thread; on failure
 * the screen stays open with the message shown.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import java.util.Map;

public class GMRegisterActivity extends Activity {

	EditText txtUserName;
	EditText txtPwd;
	EditText txtPwd1;
	TextView txtMessage;
	String AlertMessage = "";
	ProgressDialog progressDialog = null;
	String UName = "";
	/**
	 * Holds the key from a successful registration until the confirm button copies it into the
	 * result intent.
	 */
	String Ckey = "";
	String extra = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmregister);

		// 初始化注册页面的帐号、密码、确认密码、信息
		txtUserName = (EditText) findViewById(R.id.TxtRegUserName);
		txtPwd = (EditText) findViewById(R.id.TxtRegPwd);
		txtPwd1 = (EditText) findViewById(R.id.TxtRegPwd1);
		txtMessage = (TextView) findViewById(R.id.txtMessage);

		// 读取传送过来的extra包
		try {
			// Without extras the bundle is null and getString throws, so extra falls back to an
			// empty string and registration still sends a value.
			Bundle bundle=this.getIntent().getExtras();
			extra=bundle.getString("extra");
		} catch (Exception e) {
			extra="";
			Log.e("Login","extra is null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gmregister, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void btnRegister_onClickEvent(View view) {

		// 判断帐号、密码、确认密码输入的内容是否通过规则
		if (!txtUserName.getText().toString().matches("\\w{6,16}")) {
			txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的用戶名");
		} else if (!txtPwd.getText().toString().matches("\\w{6,16}")) {
			txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的登入密碼");
		} else if (TextUtils.isEmpty(txtPwd1.getText())) {
			txtMessage.setText("請再次輸入登入密碼");
		} else if (!txtPwd.getText().toString()
				.equals(txtPwd1.getText().toString())) {
			txtMessage.setText("兩次密碼輸入不正確");
		} else {

			// 判断网络连接状态，如果连接就进入注册程序，如果没有，就显示讯息
			if (Helper.checkNetworkState(GMRegisterActivity.this)) {
				progressDialog = ProgressDialog.show(GMRegisterActivity.this,
						null, "正在註冊中...", true);

				final Handler mHandler = new Handler();

				new Thread(new Runnable() {

					@Override
					public void run() {
						// The views are looked up again by id inside the worker thread, and these
						// locals hide the fields of the same names.
						EditText txtUserName = (EditText) findViewById(R.id.TxtRegUserName);
						EditText txtPwd = (EditText) findViewById(R.id.TxtRegPwd);
						APIHelper APIhelper = new APIHelper();
						// The result map carries isSuccess as text, plus "Ckey" on success or
						// "Error" on failure.
						Map<String, String> result = APIhelper
								.GMRegister(txtUserName.getText().toString(),
										txtPwd.getText().toString(),
										APIHelper.RegType.账密注册,extra);

						// 判断注册是否成功
						if (Boolean.parseBoolean(result.get("isSuccess"))) {
							progressDialog.dismiss();
							UName = txtUserName.getText().toString();
							Ckey = result.get("Ckey");
							// The password is saved locally together with the name, key and the
							// "GM" type before the success dialog appears.
							UserSqliteHelper.SaveUser(UName, txtPwd.getText()
									.toString(), Ckey, "GM",
									GMRegisterActivity.this);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
									txtMessage.setText("註冊成功");
									new AlertDialog.Builder(
											GMRegisterActivity.this)
											.setMessage("註冊成功")
											.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Reuses the launching intent as the result, with
															// Ckey added to its extras; the result is set only
															// when the user confirms the dialog.
															Intent in = GMRegisterActivity.this
																	.getIntent();
															Bundle bundle = new Bundle();
															bundle.putString("Ckey", Ckey);
															in.putExtras(bundle);
															GMRegisterActivity.this
																	.setResult(
																			APIHelper.REG_ResultCode,
																			in);
															GMRegisterActivity.this
																	.finish();
														}
													}).show();
								}
							});
						} else {
							progressDialog.dismiss();
							// replace removes every "UCS_" in the text, not only a leading one, so
							// "UCS_X" becomes "X" before it is shown.
							AlertMessage = result.get("Error").replace("UCS_",
									"");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
									txtMessage.setText(AlertMessage);
								}
							});
						}

					}
				}).start();

			} else {
				new AlertDialog.Builder(this).setMessage("请鏈接網路")
						.setPositiveButton("確定", null).show();
			}
		}
	}

	/**
	 * Closes without setting a result, so the caller gets the default canceled result and no Ckey.
	 */
	public void btnblack_onClickEvent(View view) {
		this.finish();
	}

	
}
