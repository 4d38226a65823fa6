/*
 * Shows, in the txtKeyHash view, the value APIHelper.PrintKeyHash returns for this app when called
 * with an empty second argument; nothing else happens.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quadanor.sdk.Class.APIHelper;

/**
 * 測試帳號的頁面：顯示本應用簽名的KeyHash(設定Facebook應用時需要)
 */
public class GMTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmtest);
		TextView txtKeyHash = (TextView) findViewById(R.id.txtKeyHash);
		txtKeyHash.setText(APIHelper.PrintKeyHash(this, ""));
	}
}
