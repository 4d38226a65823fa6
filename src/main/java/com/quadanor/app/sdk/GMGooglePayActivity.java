/*
 * Runs a Google Play top-up in two server steps around the store purchase. onCreate reads Sid,
 * ItemCode and extra from the intent. A worker thread then asks APIHelper.GooglePay_Step1 for an
 * order number, and InAppBilling.buy starts the purchase for result. onActivityResult checks the
 * answer and sends the purchase data to GooglePay_Step2 on another worker thread. Worker threads
 * reach the UI only through a Handler made on the main thread, and OrderSN and AlertMessage are
 * the state they share.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.quadanor.sdk.Class.APIHelper;

import java.util.Map;

public class GMGooglePayActivity extends Activity {

	/**
	 * Request code given to InAppBilling.buy; onActivityResult drops answers that carry any other
	 * code.
	 */
	private static final int REQUEST_PURCHASE = 10001;
	String Sid = "";
	String ItemCode = "";
	String extra = "";
	private String OrderSN = "";
	private String AlertMessage = "";
	private TextView txtmsg;
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmgoogle_pay);
		// With no extras the bundle is null and the exception lands in the empty catch, so no
		// order is ever requested.
		try {
			Bundle bundle = getIntent().getExtras();
			Sid = bundle.getString("Sid");
			ItemCode = bundle.getString("ItemCode");
			extra = bundle.getString("extra");
			txtmsg = (TextView) findViewById(R.id.txtMessage);
			GooglePayInit();
		} catch (Exception e) {
		}
	}

	private void GooglePayInit() {
		progressDialog = ProgressDialog.show(this, null, "正在連接Google Play...", true);
		final Handler mhandler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				APIHelper APIhelper = new APIHelper();
				Map<String, String> result = APIhelper.GooglePay_Step1(Sid, ItemCode, extra, GMGooglePayActivity.this);
				// parseBoolean gives false for null, so a map without isSuccess counts as failure
				// and shows its Error.
				if (Boolean.parseBoolean(result.get("isSuccess"))) {
					OrderSN = result.get("OrderSN");
					InAppBilling.buy(GMGooglePayActivity.this, ItemCode, OrderSN, REQUEST_PURCHASE);
				} else {
					showMessage(mhandler, result.get("Error"));
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	private void showMessage(Handler mhandler, String message) {
		AlertMessage = message;
		mhandler.post(new Runnable() {
			public void run() {
				txtmsg.setText(AlertMessage);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			return;
		}
		if (resultCode != RESULT_OK) {
			txtmsg.setText("交易取消了");
			return;
		}
		// A RESULT_OK answer still fails when its response code is missing (read as -1) or is not
		// OK.
		if (data.getIntExtra(InAppBilling.RESPONSE_CODE, -1) != InAppBilling.BILLING_RESPONSE_RESULT_OK) {
			txtmsg.setText("交易失败");
			return;
		}
		progressDialog = ProgressDialog.show(this, null, "處理數據中...", true);
		final Handler mhandler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				APIHelper APIhelper = new APIHelper();
				Map<String, String> result = APIhelper.GooglePay_Step2(Sid, ItemCode, OrderSN,
						data.getStringExtra(InAppBilling.INAPP_PURCHASE_DATA), extra, GMGooglePayActivity.this);
				// Dismissed before the branch so both outcomes close it.
				progressDialog.dismiss();
				if (!Boolean.parseBoolean(result.get("isSuccess"))) {
					showMessage(mhandler, result.get("Error"));
					return;
				}
				// With OrderSN "GP12" this reads "交易成功！GM平台訂單：GP12".
				AlertMessage = String.format("交易成功！GM平台訂單：%s", OrderSN);
				mhandler.post(new Runnable() {
					public void run() {
						txtmsg.setText(AlertMessage);
						new AlertDialog.Builder(GMGooglePayActivity.this)
						.setMessage("儲值成功")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// RESULT_OK reaches the caller only after the player confirms the
								// dialog. Every other exit, including btnblack_onClickEvent,
								// finishes without a result, which Android reports as
								// RESULT_CANCELED.
								setResult(Activity.RESULT_OK, getIntent());
								finish();
							}
						}).show();
					}
				});
			}
		}).start();
	}

	public void btnblack_onClickEvent(View view) {
		finish();
	}
}
