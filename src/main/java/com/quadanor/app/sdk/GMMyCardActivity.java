/*
 * Runs a MyCard purchase as two server steps around the MyCard payment screen. onCreate reads Sid,
 * ItemCode and extra from the intent. MycardInit then asks APIHelper.MyCard_Step1 for an AuthCode
 * on a worker thread and opens the SDK's pay activity with it. The pay result comes back in
 * onActivityResult, and when its JSON reports a completed payment, MyCard_Step2 confirms the order
 * with the same four values and the GM and MyCard order numbers are shown. AuthCode links the two
 * steps, so step 1 must set it before step 2 runs.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.quadanor.sdk.Class.APIHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class GMMyCardActivity extends Activity {

	private MyCardSDK sdk;
	String Sid = "";
	String ItemCode = "";
	String extra="";
	String Amount = "";
	private String AuthCode="";
	private String AlertMessage = "";
	private TextView txtmsg;
	ProgressDialog progressDialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmmy_card);
		// Any exception during setup, including missing extras, is caught here, and then no
		// payment is started.
		try {
			sdk = new MyCardSDK(this);
			Bundle bundle = getIntent().getExtras();  
			Sid = bundle.getString("Sid");
			ItemCode = bundle.getString("ItemCode");
			extra = bundle.getString("extra");
			txtmsg = (TextView) findViewById(R.id.txtMessage);
			MycardInit();
		} catch (Exception e) {
		}
		
	}
	
	private void MycardInit(){
		progressDialog= ProgressDialog.show(this, null, "正在連接MyCard儲值中心...",true);
		final Handler mhandler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				APIHelper APIhelper = new APIHelper();
				Map<String, String> result = APIhelper.MyCard_Step1(Sid,ItemCode,extra,GMMyCardActivity.this);
				if(Boolean.parseBoolean(result.get("isSuccess"))){
					AuthCode = result.get("AuthCode");
					// Starts the MyCard pay screen with the AuthCode from step 1; its outcome
					// arrives in onActivityResult, which handles request code 9999 only.
					sdk.StartPayActivityForResult(false, AuthCode);
				}else
				{
					AlertMessage = result.get("Error");
    				mhandler.post(new Runnable(){
    					public void run(){
    						txtmsg.setText(AlertMessage);
    					}
    				});
				}
				// Runs after either branch, so the connecting dialog closes whether step 1
				// succeeded or failed.
				if(progressDialog !=null)
				{
					progressDialog.dismiss();
				}
			}
        }).start();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		progressDialog= ProgressDialog.show(this, null, "處理數據中...",true);
		if (requestCode == 9999) {
			if (RESULT_OK == resultCode) {
				try {
					JSONObject js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					// The payment counts as done only when returnCode is 1 and payResult is 3;
					// optString yields an empty string for a missing key, so an absent field
					// counts as a failure.
					if (js.optString("returnCode").equals("1") && js.optString("payResult").equals("3")) //付款成功
					{
							final Handler mhandler = new Handler();
							new Thread(new Runnable() {
					            public void run() {
					            	APIHelper APIhelper = new APIHelper();
									// Sends the AuthCode kept from step 1 so the server can match
									// this confirmation to the same order.
									Map<String, String> result = APIhelper.MyCard_Step2(Sid,ItemCode,AuthCode,extra,GMMyCardActivity.this);
									if(progressDialog!=null){
										progressDialog.dismiss();
									}
									if(Boolean.parseBoolean(result.get("isSuccess")))
									{
										AlertMessage = String.format("交易成功！GM平台訂單：%s，MyCard訂單：%s",result.get("GMOrderSN"),result.get("TradeSeq"));
					    				mhandler.post(new Runnable(){
					    					public void run(){
					    						txtmsg.setText(AlertMessage);
					    						new AlertDialog.Builder(GMMyCardActivity.this)
		    							        .setMessage("儲值成功")
		    							        .setPositiveButton("確定", new DialogInterface.OnClickListener(){
		    							        	public void onClick(DialogInterface dialog,int whichButton)
		    							            {
		    							        		// The launching intent is returned with RESULT_OK
		    							        		// only after the user acknowledges the success
		    							        		// dialog.
		    							        		Intent in = getIntent(); 
		    							        		setResult(Activity.RESULT_OK, in); 
		    							        		sdk = null;
		    							        		finish();  
		    							            }
		    							        }).show();
					    					}
					    				});
									}else
									{
										AlertMessage = result.get("Error");
					    				mhandler.post(new Runnable(){
					    					public void run(){
					    						txtmsg.setText(AlertMessage);
					    					}
					    				});
									}
					            }
					        }).start();
					}
					else
					{
						txtmsg.setText("交易失败");
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			} else {
				// Any result code other than RESULT_OK, such as the user leaving the pay screen,
				// ends here.
				txtmsg = (TextView) findViewById(R.id.txtMessage);
				txtmsg.setText("交易取消了");
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Closes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void btnblack_onClickEvent(View view){
		 finish();
    }
}
