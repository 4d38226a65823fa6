/* Stand-in for MyCard's payment SDK (a billing service, not served by any registry here): the result extra's name. */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {

    public static final String PaySDK_Result = "PaySDK_Result";
}
