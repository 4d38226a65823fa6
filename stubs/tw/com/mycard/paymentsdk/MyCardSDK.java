/*
 * Stand-in for MyCard's payment SDK (a billing service, not served by any registry here): only
 * what GMMyCardActivity calls. Its pay screen answers RESULT_OK with returnCode "1" and payResult
 * "0" (not paid), or payResult "3" (paid) once a test's own call to setPaying(true) has set it to
 * pay; leaving it (back) is RESULT_CANCELED.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {

    private static volatile boolean paying;
    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /**
     * isTest is ignored in this stub, while the MyCard SDK uses it to pick its test or live
     * payment environment.
     */
    public void StartPayActivityForResult(boolean isTest, String authCode) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("AuthCode", authCode), 9999);
    }

    /** MyCard's pay screen: one button that pays. */
    public static class PayActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button pay = new Button(this);
            pay.setText("MyCard付款");
            pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String answer = new JSONObject().put("returnCode", "1")
                                .put("payResult", paying ? "3" : "0").toString();
                        setResult(RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, answer));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    finish();
                }
            });
            setContentView(pay);
        }
    }
}
