/*
 * Robolectric tests that drive the SDK's screens as a player would. They find buttons by label,
 * type into text views and hand each child screen's result back to its parent by hand through
 * Robolectric shadows. Before each test, a fresh PlatformApiServer with one product, gold100 worth
 * 100, gets SDKConfig's URLs, and the static switches of the Facebook, MyCard and Google Play
 * stubs are reset. The test waits for work the screens do on worker threads with await, which
 * keeps running the main looper. The saved account lives in the SQLite store that UserSqliteHelper
 * reads.
 */
package com.quadanor.sdk.Class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.facebook.widget.LoginButton;
import com.quadanor.app.sdk.GMLoginActivity;
import com.quadanor.app.sdk.GMPayActivity;
import com.quadanor.app.sdk.GMRegisterActivity;
import com.quadanor.app.sdk.GMTestActivity;
import com.quadanor.app.sdk.R;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformApiServer;
import tw.com.mycard.paymentsdk.MyCardSDK;

/** What the SDK does for a game, each through the screens as the game opens them, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Compared exactly with the screens' messages, so changing their wording breaks these tests.
     */
    private static final String USER_RULE = "請輸入由6﹣16個大小寫字母或數字組成的用戶名";
    private static final String PWD_RULE = "請輸入由6﹣16個大小寫字母或數字組成的登入密碼";
    /**
     * A long, so daysAgo * DAY stays exact: 31 days is 2,678,400,000 ms, past the int limit of
     * 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private PlatformApiServer server;
    private Context context;
    /**
     * Set by payVia so assertGamePaid can hand the payment screen's result back to the pay screen
     * that opened it.
     */
    private GMPayActivity pay;

    @Before
    public void setUp() throws Exception {
        server = new PlatformApiServer(SDKConfig.APIKey, Collections.singletonMap("gold100", 100));
        SDKConfig.UserAPIURL = server.url(PlatformApiServer.USER_PATH);
        SDKConfig.PayAPIURL = server.url(PlatformApiServer.PAY_PATH);
        context = RuntimeEnvironment.getApplication();
        // The stubs keep these switches in static fields, so each test resets them rather than
        // inheriting the last test's setting.
        LoginButton.signInAs(null, null);
        MyCardSDK.setPaying(false);
        InAppBilling.setBuying(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedAccountFillsTheLoginScreenFor30Days() {
        // Saves an account as if it had logged in, then rewrites its login time. At 29 days back
        // both fields are still filled; at 31 days back the name is empty.
        UserSqliteHelper.SaveUser("player01", "secret01", "key01", "GM", context);
        setLoginTime(29);
        GMLoginActivity login = openLogin();
        assertEquals("player01", text(login, R.id.txtUserName));
        assertEquals("secret01", text(login, R.id.txtPwd));

        setLoginTime(31);
        assertEquals("", text(openLogin(), R.id.txtUserName));
    }

    @Test
    public void accountLoginChecksFieldsAndServerThenReturnsCkey() {
        register("player02", "secret02");
        GMLoginActivity login = openLogin();
        // Both checks fail before any server call: "abc" has 3 characters, under the minimum of 6,
        // and "12" has 2. The messages are asserted without await, so these checks must answer on
        // the main thread.
        fill(login, R.id.txtUserName, "abc", R.id.txtPwd, "secret02");
        press(login, "登入");
        assertEquals(USER_RULE, text(login, R.id.txtMessage));
        fill(login, R.id.txtUserName, "player02", R.id.txtPwd, "12");
        press(login, "登入");
        assertEquals(PWD_RULE, text(login, R.id.txtMessage));

        fill(login, R.id.txtUserName, "player02", R.id.txtPwd, "wrong02");
        press(login, "登入");
        // A wrong password is judged by the server through a worker thread, so the test waits for
        // the message before comparing it whole.
        assertTrue(await(() -> text(login, R.id.txtMessage).contains("錯誤")));
        assertEquals("error帳號或密碼錯誤", text(login, R.id.txtMessage));

        fill(login, R.id.txtUserName, "player02", R.id.txtPwd, "secret02");
        press(login, "登入");
        // A successful login finishes the screen with RESULT_OK and the Ckey, which
        // assertGameGotSavedAccount checks.
        assertTrue(await(login::isFinishing));
        assertGameGotSavedAccount(login, "player02", "GM");
    }

    @Test
    public void quickRegistrationAsksBeforeOverwritingAndTheAccountLogsIn() {
        GMLoginActivity login = openLogin();
        press(login, "快速註冊");
        assertTrue(await(login::isFinishing));
        Map<String, String> first = UserSqliteHelper.GetUserInfo(context);
        // The generated name is 8 word characters; the password has 6 to 16 and must not contain
        // the name.
        assertTrue(first.get("UName").matches("\\w{8}"));
        assertTrue(first.get("Pwd").matches("\\w{6,16}") && !first.get("Pwd").contains(first.get("UName")));
        assertGameGotSavedAccount(login, first.get("UName"), "GM");
        // Logs in with the saved pair straight through APIHelper, proving the server stored the
        // same password.
        assertEquals("true", new APIHelper().GMLogin(first.get("UName"), first.get("Pwd"), "").get("isSuccess"));

        GMLoginActivity again = openLogin();
        press(again, "快速註冊");
        // A saved account exists now, so quick registration asks first; confirming makes a new
        // account replace the saved one.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否覆蓋原來的帳號", shadowOf(question).getMessage().toString());
        confirm();
        assertTrue(await(again::isFinishing));
        assertNotEquals(first.get("UName"), UserSqliteHelper.GetUserInfo(context).get("UName"));
    }

    @Test
    public void registrationHandsTheAccountBackThroughTheLoginScreen() {
        // Registered beforehand through the API so the screen's later attempt with this name is
        // refused.
        register("taken004", "secret04");
        GMLoginActivity login = openLogin();
        press(login, "註冊帳號");
        GMRegisterActivity reg = (GMRegisterActivity) next(login);
        // Each row is name, password, repeat and the expected message. The rows are a 3-character
        // name, a 2-character password, an empty repeat and a mismatched repeat.
        String[][] rules = {{"abc", "secret04", "secret04", USER_RULE}, {"player04", "12", "12", PWD_RULE},
                {"player04", "secret04", "", "請再次輸入登入密碼"}, {"player04", "secret04", "other04", "兩次密碼輸入不正確"}};
        for (String[] rule : rules) {
            fillRegister(reg, rule[0], rule[1], rule[2]);
            assertEquals(rule[3], text(reg, R.id.txtMessage));
        }
        fillRegister(reg, "taken004", "secret04", "secret04");
        assertTrue(await(() -> text(reg, R.id.txtMessage).startsWith("error")));
        assertEquals("error帳號已被註冊", text(reg, R.id.txtMessage));

        fillRegister(reg, "player04", "secret04", "secret04");
        assertTrue(await(() -> "註冊成功".equals(text(reg, R.id.txtMessage))));
        confirm();
        // The register screen finishes after the dialog. Passing its result to the login screen
        // lets that screen save the account and answer the game.
        answer(login, reg);
        assertGameGotSavedAccount(login, "player04", "GM");
    }

    @Test
    public void facebookLoginReturnsCkey() {
        // The Facebook stub signs in this id and name; the account is saved under the id with
        // login type Facebook.
        LoginButton.signInAs("100200300", "FB Player");
        GMLoginActivity login = openLogin();
        login.findViewById(R.id.fb_login_button).performClick();
        assertTrue(await(login::isFinishing));
        assertGameGotSavedAccount(login, "100200300", "Facebook");
    }

    @Test
    public void testAccountShowsTheKeyHash() throws Exception {
        // A made-up 5-byte signing certificate. The expected key hash is the Base64 of its SHA-1
        // digest ("SHA" names SHA-1 in MessageDigest), computed here without the SDK's code.
        byte[] certificate = {1, 2, 3, 4, 5};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        GMLoginActivity login = openLogin();
        // These credentials make the login screen start GMTestActivity, which is found with
        // getNextStartedActivity rather than in the for-result list.
        fill(login, R.id.txtUserName, "gmtest789632145", R.id.txtPwd, "789632145");
        press(login, "登入");
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(GMTestActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(GMTestActivity.class, started).setup().get();
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(certificate));
        assertEquals(expected, text(screen, R.id.txtKeyHash).trim());
    }

    @Test
    public void payWithPointsShowsBalanceAndTakesOnlyWhatThereIs() {
        loggedIn("player07");
        // 150 points against a 100-point item: the first purchase leaves 150 - 100 = 50, which is
        // too few for the second, so the server refuses it.
        server.addPoints("player07", 150);
        GMPayActivity first = openPay();
        assertEquals("player07", text(first, R.id.txtUserName));
        assertTrue(await(() -> text(first, R.id.usergmmoney).equals("您當前帳號點數餘額：150")));
        press(first, "點數儲值");
        assertTrue(await(() -> text(first, R.id.txtMessage).startsWith("儲值成功")));
        assertEquals("儲值成功，獲得加碼獎勵0,共獲得遊戲幣[100]?", text(first, R.id.txtMessage));
        confirm();
        // Confirming the success dialog returns RESULT_OK to the game and closes the pay screen.
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        GMPayActivity second = openPay();
        assertTrue(await(() -> text(second, R.id.usergmmoney).equals("您當前帳號點數餘額：50")));
        press(second, "點數儲值");
        assertTrue(await(() -> text(second, R.id.txtMessage).startsWith("錯誤")));
        assertEquals("錯誤：error點數不足", text(second, R.id.txtMessage));
    }

    @Test
    public void myCardPaymentVerifiesPaidOnly() {
        loggedIn("player09");
        // With MyCard paying, the payment succeeds and shows both order numbers. With it off, the
        // same steps end in failure, not cancellation.
        MyCardSDK.setPaying(true);
        assertGamePaid(payThrough("MyCard儲值", "MyCard付款"), "交易成功！GM平台訂單：GM\\d+，MyCard訂單：MC\\d+");

        MyCardSDK.setPaying(false);
        assertEquals("交易失败", text(payThrough("MyCard儲值", "MyCard付款"), R.id.txtMessage));

        // Leaving the MyCard screen with Back sets no result, so the payment screen gets
        // RESULT_CANCELED and reports a cancellation.
        Activity cancelled = payVia("MyCard儲值");
        Activity left = next(cancelled);
        left.onBackPressed();
        answer(cancelled, left);
        assertEquals("交易取消了", text(cancelled, R.id.txtMessage));
    }

    @Test
    public void googlePlayPaymentVerifiesThePurchase() {
        loggedIn("player10");
        InAppBilling.setBuying(true);
        // For Google Play the platform order number starts with GP.
        assertGamePaid(payThrough("Google Play儲值", "購買"), "交易成功！GM平台訂單：GP\\d+");

        InAppBilling.setBuying(false);
        // With buying off the stub answers RESULT_CANCELED, so GMGooglePayActivity reports a
        // cancellation, not a failure.
        assertEquals("交易取消了", text(payThrough("Google Play儲值", "購買"), R.id.txtMessage));
    }

    @Test
    public void logWebReachesTheServer() {
        // LogWeb sends in the background; the test polls until the server has logged the two
        // values joined by a colon.
        APIHelper.LogWeb("login", "ok", context);
        assertTrue(await(() -> server.logs().contains("login:ok")));
    }

    @Test
    public void withoutNetworkTheScreensSaySoAndBackCloses() {
        // With no active network Helper.checkNetworkState returns false, and each action below
        // shows the dialog that assertNoNetworkSaid reads.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GMLoginActivity login = openLogin();
        fill(login, R.id.txtUserName, "player12", R.id.txtPwd, "secret12");
        press(login, "登入");
        assertNoNetworkSaid();
        press(login, "快速註冊");
        assertNoNetworkSaid();

        // Built without an intent, since these steps need no extras.
        GMRegisterActivity reg = Robolectric.buildActivity(GMRegisterActivity.class).setup().get();
        fillRegister(reg, "player12", "secret12", "secret12");
        assertNoNetworkSaid();
        press(reg, "返回");
        assertTrue(reg.isFinishing());

        loggedIn("player12");
        GMPayActivity payScreen = openPay();
        press(payScreen, "點數儲值");
        assertNoNetworkSaid();
        press(payScreen, "返回");
        assertTrue(payScreen.isFinishing());
    }

    /** Presses the shown dialog's positive button. */
    private static void confirm() {
        // Idling the main looper runs anything the click posted to the main thread before the test
        // looks again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoNetworkSaid() {
        assertEquals("请鏈接網路", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Checks both the stored account and the screen's result: the Ckey the game receives must
     * equal the stored one and be 36 characters long.
     */
    private void assertGameGotSavedAccount(Activity login, String name, String loginType) {
        Map<String, String> user = UserSqliteHelper.GetUserInfo(context);
        assertEquals(name, user.get("UName"));
        assertEquals(loginType, user.get("LoginType"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(user.get("Ckey"), shadowOf(login).getResultIntent().getStringExtra("Ckey"));
        assertEquals(36, user.get("Ckey").length());
    }

    private void setLoginTime(int daysAgo) {
        // Opens the same database file UserSqliteHelper uses and ages every saved row at once, as
        // the UPDATE has no WHERE.
        SQLiteDatabase db = context.openOrCreateDatabase("GMData.db", Context.MODE_PRIVATE, null);
        // Now in UTC minus the days, formatted as Helper.DateString does; 31 days back subtracts
        // 2,678,400,000 ms.
        db.execSQL("UPDATE users SET logintime = ?", new Object[] {Helper.DateString(new Date(Helper.getUTCTime().getTime() - daysAgo * DAY))});
        db.close();
    }

    private static Map<String, String> register(String name, String pwd) {
        return new APIHelper().GMRegister(name, pwd, APIHelper.RegType.账密注册, "");
    }

    private void loggedIn(String name) {
        // Registers on the server first, then saves the returned Ckey locally, as a past login
        // would leave it.
        UserSqliteHelper.SaveUser(name, "secret", register(name, "secret").get("Ckey"), "GM", context);
    }

    private GMLoginActivity openLogin() {
        Intent intent = new Intent(context, GMLoginActivity.class).putExtra("extra", "game-extra");
        return Robolectric.buildActivity(GMLoginActivity.class, intent).setup().get();
    }

    private GMPayActivity openPay() {
        Intent intent = new Intent(context, GMPayActivity.class)
                .putExtra("Sid", "1").putExtra("ItemCode", "gold100").putExtra("extra", "game-extra");
        return Robolectric.buildActivity(GMPayActivity.class, intent).setup().get();
    }

    /** Opens the pay screen, presses a payment button and waits until that payment's screen has opened its seller's. */
    private Activity payVia(String button) {
        pay = openPay();
        press(pay, button);
        Activity payment = next(pay);
        // The payment screen starts its seller only after its worker thread's order request
        // returns. peek leaves the started intent in place for next() to take.
        assertTrue(await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null));
        return payment;
    }

    /** Pays through a payment screen: presses its seller's button and hands the seller's answer back. */
    private Activity payThrough(String button, String sellerButton) {
        Activity payment = payVia(button);
        Activity seller = next(payment);
        press(seller, sellerButton);
        answer(payment, seller);
        return payment;
    }

    private void assertGamePaid(Activity payment, String message) {
        // The message is a regular expression, so order numbers are matched as runs of digits.
        assertTrue(await(() -> text(payment, R.id.txtMessage).matches(message)));
        confirm();
        // The pay screen gets the payment screen's result and must in turn finish with RESULT_OK
        // for the game.
        answer(pay, payment);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    private void fillRegister(GMRegisterActivity reg, String name, String pwd, String pwd1) {
        fill(reg, R.id.TxtRegUserName, name, R.id.TxtRegPwd, pwd);
        ((TextView) reg.findViewById(R.id.TxtRegPwd1)).setText(pwd1);
        press(reg, "註冊");
    }

    private static void fill(Activity activity, int nameId, String name, int pwdId, String pwd) {
        ((TextView) activity.findViewById(nameId)).setText(name);
        ((TextView) activity.findViewById(pwdId)).setText(pwd);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(Activity activity, String label) {
        assertTrue("no button " + label, press(activity.getWindow().getDecorView(), label));
    }

    private static boolean press(View view, String label) {
        // contentEquals compares the label with the button's text exactly; the first match in
        // depth-first order wins.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            // performClick returns false for a button with no click listener. The search then goes
            // on, and press fails unless another button with this label answers.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the screen that the activity started for result. */
    private static Activity next(Activity parent) {
        IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        try {
            // The child is built from the very intent the parent sent, so its extras reach it; a
            // class that cannot be loaded fails the test.
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void answer(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // receiveResult looks up the request code the parent used for the child's intent and
        // delivers the result to the parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static boolean await(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, about 5 seconds. Each round first runs the main thread's
        // queued work, such as what showMessage posts, then checks.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A timeout returns false rather than throwing, so every caller wraps await in assertTrue.
        return false;
    }
}
