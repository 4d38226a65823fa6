/*
 * Stand-in for Google Play in-app billing (a billing service, not served here): buy() opens its
 * purchase screen for result. Pressed, the screen answers "user cancelled" (not purchased), unless
 * a test's own call to setBuying(true) has set it to buy: then RESULT_OK with purchase data that
 * names the product and the payload, and a signature of that data.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class InAppBilling {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static volatile boolean buying;

    public static void setBuying(boolean buy) {
        buying = buy;
    }

    public static void buy(Activity activity, String productId, String payload, int requestCode) {
        Intent intent = new Intent(activity, PurchaseActivity.class)
                .putExtra("productId", productId).putExtra("developerPayload", payload);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Google Play's purchase screen: one button that buys. */
    public static class PurchaseActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button buy = new Button(this);
            buy.setText("購買");
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!buying) {
                        setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED));
                        finish();
                        return;
                    }
                    try {
                        // Purchase data here holds only productId and developerPayload; Google
                        // Play's also carries orderId, purchaseToken and purchaseTime.
                        String data = new JSONObject().put("productId", getIntent().getStringExtra("productId"))
                                .put("developerPayload", getIntent().getStringExtra("developerPayload")).toString();
                        // The signature is a bare SHA-256 digest of the data; Google Play signs it
                        // with the developer's RSA key.
                        byte[] signature = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
                        setResult(RESULT_OK, new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                                .putExtra(INAPP_PURCHASE_DATA, data)
                                .putExtra(INAPP_DATA_SIGNATURE, Base64.encodeToString(signature, Base64.NO_WRAP)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    finish();
                }
            });
            setContentView(buy);
        }
    }
}
