/*
 * Shows the signed-in user's name and point balance, then lets the user pay for an item identified
 * by Sid, ItemCode and extra. Payment can be made by charging points through APIHelper.GamePay, or
 * by handing the same three values to the MyCard or Google payment screens. Network calls run on
 * plain worker threads, and their results return to the UI thread through a Handler created on
 * that thread, with fields such as GMMoney and AlertMessage carrying the values between threads.
 * Whichever path completes, this activity passes a result code back to its caller and finishes.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import java.util.Map;

public class GMPayActivity extends Activity {
	String Sid = "";
	String ItemCode = "";
	String AlertMessage = "";
	/**
	 * Starts at "0" so the balance label has text before the background lookup replaces it.
	 */
	String GMMoney = "0";
	TextView txtUserName;
	TextView txtusergmmoney;
	Context mContext;
	ProgressDialog progressDialog = null;
	String extra = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmpay);
		// Any exception during setup is caught and ignored, for example a missing extras bundle
		// making getString throw; the views after that point then stay unset and no balance lookup
		// starts.
		try {
			Bundle bundle = this.getIntent().getExtras();
			Sid = bundle.getString("Sid");
			ItemCode = bundle.getString("ItemCode");
			extra =bundle.getString("extra");
			
			// Reads the locally stored user record; only its "UName" entry is used here.
			Map<String, String> User = UserSqliteHelper.GetUserInfo(this);
			
			// 顯示用戶名
			txtUserName = (TextView) findViewById(R.id.txtUserName);
			txtUserName.setText(User.get("UName"));
			// 顯示剩餘點數
				txtusergmmoney = (TextView) findViewById(R.id.usergmmoney);
				txtusergmmoney.setText("您當前帳號點數餘額：" + GMMoney);
				
				mContext = this;
				
				// Created on the UI thread, so runnables posted to it run on the UI thread, where
				// TextView updates must happen.
				final Handler mHandler = new Handler();
				
				new Thread(new  Runnable() {
	
					@Override
					public void run() {
						APIHelper apihelper = new APIHelper();
						// The lookup runs off the UI thread, and its result is kept in the field
						// so the posted runnable below can read it.
						GMMoney = apihelper.GetUserGMMoney(mContext);
						mHandler.post(new Runnable() {
							
			
							@Override
							public void run() {
								txtusergmmoney.setText("您當前帳號點數餘額：" + GMMoney);
							}
						});
					}
				}).start();
				

		} catch (Exception ex) {

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void btnGamePay_onClickEvent(View view) {
		// Without a network connection no charge is attempted, and the user only gets a prompt to
		// connect.
		if (Helper.checkNetworkState(this)) {
			progressDialog = ProgressDialog.show(this, null, "正在儲值中...", true);

			final Handler mHandler = new Handler();

			new Thread(new Runnable() {

				@Override
				public void run() {
					APIHelper APIhelper = new APIHelper();
					// Sends the values received from the launching intent; the result map carries
					// isSuccess as text plus either "msg" or "Error".
					Map<String, String> result = APIhelper.GamePay(Sid,
							ItemCode,extra, GMPayActivity.this);

					// 判斷儲值是否成功
					if (Boolean.parseBoolean(result.get("isSuccess"))) {
						progressDialog.dismiss();
						// Kept in a field so the runnable posted below can show the server's
						// message.
						AlertMessage = result.get("msg");
						mHandler.post(new Runnable() {
							@Override
							public void run() {

								TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
								txtMessage.setText(AlertMessage);
								new AlertDialog.Builder(GMPayActivity.this)
										.setMessage("儲值成功")
										.setPositiveButton(
												"確定",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Returns the activity's own launching intent as the
														// result data, so the caller gets back the extras it
														// sent, with RESULT_OK only after the user confirms
														// the dialog.
														Intent in = GMPayActivity.this.getIntent();
														GMPayActivity.this.setResult(
																RESULT_OK, in);
														GMPayActivity.this.finish();
														
													}
												}).show();

							}
						});
					} else {
						progressDialog.dismiss();
						// On failure the activity stays open, so the user can retry or choose
						// another payment method.
						AlertMessage = result.get("Error");
						mHandler.post(new Runnable() {

							@Override
							public void run() {

								TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
								txtMessage.setText("錯誤：" + AlertMessage);

							}
						});
					}
				}
			}).start();

		}

		else {
			new AlertDialog.Builder(this).setMessage("请鏈接網路")
					.setPositiveButton("确定", null).show();
		}

	}

	/**
	 * Forwards the same Sid, ItemCode and extra to the MyCard screen; request code 1 is not
	 * checked when the result comes back.
	 */
	public void MyCard_onClick(View veiw) {
		Intent intent = new Intent(this, GMMyCardActivity.class);

		Bundle bundle = new Bundle();

		bundle.putString("Sid", this.Sid);
		bundle.putString("ItemCode", this.ItemCode);
		bundle.putString("extra", extra);

		intent.putExtras(bundle);

		startActivityForResult(intent, 1);
	}

	/**
	 * Same hand-off as MyCard_onClick, but to the Google payment screen.
	 */
	public void googlePay_onClick(View veiw) {
		Intent intent =new Intent(this,GMGooglePayActivity.class);

		Bundle bundle = new Bundle();

		bundle.putString("Sid", this.Sid);
		bundle.putString("ItemCode", this.ItemCode);
		bundle.putString("extra", extra);

		intent.putExtras(bundle);

		startActivityForResult(intent, 1);
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result from either payment screen, including a cancel, is passed unchanged to this
		// activity's caller, and this screen closes, so the user never returns here.
		this.setResult(resultCode, data);
		
		this.finish();
	}
	
	/**
	 * Closes without setting a result, so the caller receives the default canceled result.
	 */
	public void btnblack_onClickEvent(View view) {
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
