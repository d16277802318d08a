/*
 * Drives MainActivity under Robolectric through the static entry points the game calls, and checks
 * the results at three points: messages in UnityPlayer.messages (read as "Platform <method>
 * <text>"), calls recorded in NataskyGameKitJava.calls, and log lines under the tag BI. Each test
 * starts with both recordings cleared and a freshly set-up activity. Work posted to the main
 * looper runs only when idle() drains it, so tests that wait for asynchronous results call it
 * before asserting. What one static call stores is seen by the next within a test, e.g. login
 * followed by hasLogin.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ktplay.open.KTPlay;
import com.natasky.gamekit.android.NataskyGameKitJava;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each entry point of MainActivity as the game calls it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch(); instance-level entry points such as GetObbStatus and
     * getPreOrderIdByProductId are checked through it.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        // Both recordings are static lists, so they are cleared before the activity is built;
        // calls made during launch are then recorded, and launchTracksAndReportsAppLaunch relies
        // on seeing them.
        UnityPlayer.messages.clear();
        NataskyGameKitJava.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so callbacks posted there reach the
        // recordings before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the game received for method, in order. */
    private static List<String> sent(String method) {
        // The prefix ends with a space, so method "OnPay" does not match "OnPayResult"; e.g.
        // "Platform OnPayResult {...}" read for OnPayResult gives "{...}".
        List<String> texts = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            if (message.startsWith("Platform " + method + " ")) {
                texts.add(message.substring(("Platform " + method + " ").length()));
            }
        }
        return texts;
    }

    private static JsonObject lastJson(String method) {
        List<String> texts = sent(method);
        // Takes the latest message only; with none recorded, get(-1) throws and the test fails.
        return new Gson().fromJson(texts.get(texts.size() - 1), JsonObject.class);
    }

    private static boolean biReported(String operation) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BI")) {
            // The trailing "&" makes the operation match as a whole parameter, so "Loading" does
            // not match "?operation=Loading_AppLaunch&".
            if (item.msg.contains("?operation=" + operation + "&")) {
                return true;
            }
        }
        return false;
    }

    private static boolean called(String prefix) {
        // Iterates over a copy, so calls recorded while it runs cannot disturb the loop.
        for (String call : new ArrayList<>(NataskyGameKitJava.calls)) {
            if (call.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchTracksAndReportsAppLaunch() {
        // Launch alone must initialise the kit in traditional Chinese and report the app-launch
        // event both to the kit and to BI.
        assertTrue(called("initialize false CHINESE_TRADITIONAL"));
        assertTrue(called("logEvent tga_Loading_AppLaunch {oasisUid="));
        assertTrue(biReported("Loading_AppLaunch"));
    }

    @Test
    public void sdkStartTellsTheGameObbIsDone() {
        // startActivity is the game's boot call; the game must receive "4;0" once, and
        // GetObbStatus must agree at 4.
        MainActivity.startActivity();
        assertEquals(Arrays.asList("4;0"), sent("UpdateAndroidObbStatus"));
        assertEquals(4, activity.GetObbStatus());
        assertTrue(biReported("Loading_SDKInit"));
    }

    @Test
    public void loginSendsTheAccountAndStoresItsId() {
        assertFalse(MainActivity.hasLogin());
        MainActivity.login();
        JsonObject login = lastJson("AccountLogin");
        assertEquals(NataskyGameKitJava.getCurrentPlayer().getPlayerId(), login.get("oasisUid").getAsString());
        assertEquals(NataskyGameKitJava.getCurrentPlayer().getPlayerToken(), login.get("token").getAsString());
        assertTrue(MainActivity.hasLogin());
        assertEquals(login, new Gson().fromJson(MainActivity.getUserInfo(), JsonObject.class));
        // GetUserData is a three-entry array of key=value texts in the order oasisUid, userId,
        // serverId.
        assertTrue(GlobalApplication.GetUserData()[0].equals("oasisUid=" + login.get("oasisUid").getAsString()));
    }

    @Test
    public void switchAccountClearsIdsAndRelaunches() {
        MainActivity.login();
        // Fills userId and serverId first, so switchAccount can be seen clearing all three
        // entries.
        GlobalApplication.OnLoadUserInfo("role-1", "server-1");
        MainActivity.switchAccount();
        assertEquals(Arrays.asList(""), sent("ReLaunch"));
        assertEquals(Arrays.asList("oasisUid=", "userId=", "serverId="), Arrays.asList(GlobalApplication.GetUserData()));
    }

    @Test
    public void switchAccountWithNobodySignedInOnlySignsIn() {
        // With nobody signed in, switching just signs in and sends no ReLaunch.
        MainActivity.switchAccount();
        assertTrue(MainActivity.hasLogin());
        assertTrue(sent("ReLaunch").isEmpty());
    }

    @Test
    public void connectAccountReportsSuccessOnlyWhenSignedIn() {
        // isSuccess is the string "0" before any login and "1" after it.
        MainActivity.ConnectAccount("facebook");
        assertEquals("0", lastJson("OnConnectAccount").get("isSuccess").getAsString());
        MainActivity.login();
        MainActivity.ConnectAccount("facebook");
        assertEquals("1", lastJson("OnConnectAccount").get("isSuccess").getAsString());
    }

    @Test
    public void setRoleInfoSetsStoresAndKeepsUserIds() {
        // Levels arrive as JSON strings; the kit must receive serverType upper-cased to NORMAL and
        // the levels as 12 and 3.
        String role = "{\"roleId\":\"r7\",\"roleName\":\"Hero\",\"serverId\":\"s2\",\"serverName\":\"Two\","
                + "\"serverType\":\"normal\",\"roleLevel\":\"12\",\"roleVipLevel\":\"3\"}";
        MainActivity.setRoleInfo(role);
        assertTrue(called("setGameRole r7 Hero s2 Two NORMAL 12 3"));
        // The raw JSON text is stored unchanged under game_roleinfos.
        assertEquals(role, GlobalApplication.GetVal("game_roleinfos", ""));
        assertEquals("userId=r7", GlobalApplication.GetUserData()[1]);
        assertEquals("serverId=s2", GlobalApplication.GetUserData()[2]);
    }

    @Test
    public void setRoleInfoIgnoresBadJsonAndNumericLevels() {
        // Three rejected inputs: malformed JSON, a numeric roleLevel (12 rather than "12") and a
        // non-numeric VIP level; none of them may reach the kit or storage.
        MainActivity.setRoleInfo("{not json");
        MainActivity.setRoleInfo("{\"roleId\":\"r8\",\"roleLevel\":12}");
        MainActivity.setRoleInfo("{\"roleId\":\"r9\",\"roleVipLevel\":\"vip\"}");
        assertFalse(called("setGameRole"));
        assertEquals("none", GlobalApplication.GetVal("game_roleinfos", "none"));
    }

    @Test
    public void depositReportsThePurchaseResult() {
        // The first purchase is recorded unpaid; payNextPurchase makes only the next one succeed.
        // idle() between the deposits lets the first result arrive and frees the purchase for the
        // second.
        MainActivity.deposit("p1", 0.99, 10, "USD", "order-1", "google");
        idle();
        NataskyGameKitJava.payNextPurchase();
        MainActivity.deposit("p2", 1.99, 20, "USD", "order-2", "google");
        idle();
        List<String> results = sent("OnPayResult");
        // Two results in call order; the unpaid one carries result "0" with its productId and
        // preOrderId.
        assertEquals(2, results.size());
        JsonObject unpaid = new Gson().fromJson(results.get(0), JsonObject.class);
        assertEquals("0", unpaid.get("result").getAsString());
        assertEquals("p1", unpaid.get("productId").getAsString());
        assertEquals("order-1", unpaid.get("preOrderId").getAsString());
        assertEquals("1", lastJson("OnPayResult").get("result").getAsString());
    }

    @Test
    public void aSecondDepositWhileOneIsPendingIsDropped() {
        MainActivity.deposit("p1", 0.99, 10, "USD", "order-1", "google");
        // While a store purchase is pending, its order id is given for its own product and "" for
        // any other.
        assertEquals("order-1", activity.getPreOrderIdByProductId("p1", "p1", "google"));
        assertEquals("", activity.getPreOrderIdByProductId("p2", "p2", "google"));
        // No idle() has run, so the first deposit is still pending and this one is dropped: no
        // second result and no purchase call for p2.
        MainActivity.deposit("p2", 1.99, 20, "USD", "order-2", "google");
        idle();
        assertEquals(1, sent("OnPayResult").size());
        assertEquals("order-1", lastJson("OnPayResult").get("preOrderId").getAsString());
        assertFalse(called("purchase p2"));
    }

    @Test
    public void surveyDepositShowsTheSurveyWithoutHoldingTheGuard() {
        // The questionnaire channel shows the survey for the order id, and that order id is then
        // given for any product on that channel.
        MainActivity.deposit("s1", 0, 0, "USD", "order-5", "questionnaire");
        assertTrue(called("showSurvey order-5"));
        assertEquals("order-5", activity.getPreOrderIdByProductId("other", "other", "questionnaire"));
        // A store deposit right after the survey goes straight to purchase, so the survey does not
        // block it.
        MainActivity.deposit("p1", 0.99, 10, "USD", "order-6", "google");
        assertTrue(called("purchase p1 order-6"));
        idle();
    }

    @Test
    public void adDepositSendsItsResultAndReleasesTheGuard() {
        // The ads channel shows a rewarded ad with the placement "Admob-google", and the result
        // arrives without idle(), after which a store purchase is accepted at once.
        MainActivity.deposit("p1", 0.99, 10, "USD", "order-9", "ads");
        assertTrue(called("showRewardedAd Admob-google order-9"));
        assertEquals("order-9", lastJson("OnPayResult").get("preOrderId").getAsString());
        MainActivity.deposit("p2", 1.99, 20, "USD", "order-10", "google");
        assertTrue(called("purchase p2 order-10"));
        idle();
    }

    @Test
    public void productDataListsTheStoreProductsInRequestOrder() {
        NataskyGameKitJava.addStoreProduct("p1", "0.99");
        NataskyGameKitJava.addStoreProduct("p2", "1.99");
        // Requested in the order p2, p1, missing: the answer keeps request order and leaves out
        // ids the store does not list.
        MainActivity.getProductData("[\"p2\",\"p1\",\"missing\"]");
        JsonArray products = new Gson().fromJson(sent("OnGetProductData").get(0), JsonArray.class);
        assertEquals(2, products.size());
        assertEquals("p2", products.get(0).getAsJsonObject().get("productId").getAsString());
        assertEquals("1.99", products.get(0).getAsJsonObject().get("price").getAsString());
        assertEquals("p1", products.get(1).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void fcmTokenReachesTheGame() {
        MainActivity.GetFCMToken();
        idle();
        JsonObject result = lastJson("OnGetFcmTokenResult");
        assertEquals("1", result.get("result").getAsString());
        assertFalse(result.get("token").getAsString().isEmpty());
    }

    @Test
    public void fcmTokenFailingFiveTimesIsReportedOnce() {
        // Makes the next five token requests fail; however the failures are handled, the game must
        // hear exactly one result, with "0".
        FirebaseMessaging.failNextTokenRequests(5);
        MainActivity.GetFCMToken();
        idle();
        assertEquals(1, sent("OnGetFcmTokenResult").size());
        assertEquals("0", lastJson("OnGetFcmTokenResult").get("result").getAsString());
    }

    @Test
    public void shareReportsSuccessAndAMissingImage() {
        // An empty image path shares only text and link and succeeds; a path to no file fails and
        // comes back as the error text.
        MainActivity.Share("", "Come play", "https://game.example", "facebook");
        assertEquals("1", lastJson("OnShareCallback").get("isSuccess").getAsString());
        MainActivity.Share("/no/such/image.png", "Come play", "https://game.example", "facebook");
        JsonObject failure = lastJson("OnShareCallback");
        assertEquals("0", failure.get("isSuccess").getAsString());
        assertEquals("/no/such/image.png", failure.get("error").getAsString());
    }

    @Test
    public void trackingLogsEventsAndScenes() {
        // Valid property JSON reaches the kit as a map, e.g. {level=5}; broken JSON is logged with
        // null properties; the leading int comes last in the recorded call.
        MainActivity.TrackEvent(2, "level_up", "{\"level\":\"5\"}");
        MainActivity.TrackEvent(1, "broken", "{oops");
        MainActivity.trackScene("Battle", true);
        MainActivity.trackScene("Battle", false);
        assertTrue(called("logEvent level_up {level=5} 2"));
        assertTrue(called("logEvent broken null 1"));
        assertTrue(called("logSceneEntry Battle"));
        assertTrue(called("logSceneExit Battle"));
    }

    @Test
    public void biReportPutsCallerParametersBeforeDeviceOnes() {
        // Caller parameters must follow the operation and come before the device ones:
        // ?operation=Custom_Event&step=2&uuid=...
        MainActivity.ReportToBIInternal("Custom_Event", new String[]{"step=2"});
        assertTrue(biReported("Custom_Event&step=2&uuid=" + GlobalApplication.GetDeviceUUID()));
    }

    /** A loopback proxy answers the report and closes nothing itself: the client must end the exchange. */
    @Test
    public void biReportReleasesItsConnectionWhenAnswered() throws Exception {
        // Port 0 picks a free port on loopback only; the 10-second accept timeout fails the test
        // instead of hanging when no request arrives.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            // These JVM-wide properties send plain HTTP requests through the local socket, so the
            // request line carries the full URL with its query; the finally block clears them for
            // later tests.
            System.setProperty("http.proxyHost", proxy.getInetAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            MainActivity.ReportToBIInternal("Answered_Event", new String[]{});
            while (true) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String requestLine = in.readLine();
                    // Other requests arriving through the same proxy are skipped; only the
                    // Answered_Event report is answered.
                    if (requestLine == null || !requestLine.contains("operation=Answered_Event&")) {
                        continue;
                    }
                    // Reads up to the blank line that ends the request headers.
                    while (!in.readLine().isEmpty()) {
                    }
                    // The answer asks for the connection to be closed, yet the socket is left open
                    // on this side.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                    socket.setSoTimeout(5000);
                    // -1 means the client closed its end after reading the answer; if it keeps the
                    // connection, the 5-second read timeout throws and fails the test.
                    assertEquals(-1, in.read());
                    return;
                }
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void systemInfoEncodesEachValueAndEndsWithAmpersand() {
        String info = MainActivity.getSystemInfo();
        // The fixed head is uuid, app, version and build, each ending in "&".
        assertTrue(info.startsWith("uuid=" + GlobalApplication.GetDeviceUUID() + "&app=OPM&version=2.0.11&build=92&"));
        // Values are compared URL-encoded with URLEncoder.encode, so characters in the fingerprint
        // must appear escaped.
        assertTrue(info.contains("&FINGERPRINT=" + URLEncoder.encode(Build.FINGERPRINT) + "&"));
        assertTrue(info.endsWith("&"));
    }

    @Test
    public void sdkPagesOpen() {
        MainActivity.showPersonalCenter();
        MainActivity.contactCustomerService();
        MainActivity.showOGMenu(true);
        MainActivity.ShowBBS();
        MainActivity.OpenDeepLink("game://event/7");
        assertTrue(called("showPlayerCenter"));
        assertTrue(called("showCustomerService"));
        assertTrue(called("showFloatingEntry"));
        assertTrue(called("showKtPlay"));
        // The deep link must be the last one opened through KTPlay.
        assertEquals("game://event/7", KTPlay.openedLinks.get(KTPlay.openedLinks.size() - 1));
    }

    @Test
    public void agreementTypesMapAndOthersShowPrivacy() {
        // Types 0 to 5 are expected to give privacy, privacy, user, subscription, deregister,
        // privacy; only the last six recorded calls are compared.
        for (int type = 0; type <= 5; type++) {
            MainActivity.showSDKAgreement(type);
        }
        assertEquals(Arrays.asList("showAgreement PRIVACY_AGREEMENT", "showAgreement PRIVACY_AGREEMENT",
                "showAgreement USER_AGREEMENT", "showAgreement SUBSCRIPTION_AGREEMENT",
                "showAgreement DEREGISTER_AGREEMENT", "showAgreement PRIVACY_AGREEMENT"),
                NataskyGameKitJava.calls.subList(NataskyGameKitJava.calls.size() - 6, NataskyGameKitJava.calls.size()));
    }

    @Test
    public void languageIsAlwaysTraditionalChinese() {
        // "en" is passed, yet the kit must still be set to traditional Chinese.
        MainActivity.SetCurrentLanguage("en");
        assertTrue(called("setCurrentLanguage CHINESE_TRADITIONAL"));
    }

    @Test
    public void deviceFacts() {
        assertEquals(GlobalApplication.GetDeviceUUID(), MainActivity.getDeviceUuid());
        assertNotNull(MainActivity.getSdkDeviceId());
        assertEquals(92, MainActivity.getVersionCode());
        assertEquals("2.0.11", MainActivity.getVersionName());
        assertTrue(MainActivity.getMemoryInfo().startsWith("totalMem : "));
        // The emulated device is expected to report not rooted as 0.
        assertEquals(0, MainActivity.CheckDeviceRootStatus());
        assertTrue(MainActivity.CanOpenApp(activity.getPackageName()));
        assertFalse(MainActivity.CanOpenApp("com.example.absent"));
    }

    @Test
    public void cutoutIsReadFromTheWindowInsets() {
        // Freshly set up, the window reports no cutout. The test writes an 80-pixel top cutout,
        // bounded by x 400 to 680, into the insets state, then calls the hidden
        // ViewRootImpl.getWindowInsets(true) by reflection to force a recompute so the root insets
        // carry it.
        assertFalse(MainActivity.getHasCutout());
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ClassParameter.from(boolean.class, true));
        assertTrue(MainActivity.getHasCutout());
        // After a second activity is only created, without being started or resumed, getHasCutout
        // must give false, since its window has no insets yet.
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse("a window not attached yet has no insets", MainActivity.getHasCutout());
    }

    @Test
    public void screenLockTimeoutDefaultsAndCapsAtADay() {
        // With nothing written the timeout is 30000 ms; 90000000 ms is 25 hours, above a day's
        // 86400000, so it reads as 0.
        assertEquals(30000, MainActivity.GetScreelLockTimeoutMsec());
        Settings.System.putInt(activity.getContentResolver(), "screen_off_timeout", 90000000);
        assertEquals(0, MainActivity.GetScreelLockTimeoutMsec());
    }

    @Test
    public void screenBrightnessIsSetOnTheWindow() {
        // The brightness is set on the window through the main looper, so idle() must run before
        // it is read.
        MainActivity.SetScreenBrightness(0.25f);
        idle();
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void onlyAFirstBackKeyPressShowsTheExitDialog() {
        // Ignored: a down with repeat count 1 (a held key), a key up and a menu key. Only a fresh
        // back-key down is consumed and sends ShowExitDialog once.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(sent("ShowExitDialog").isEmpty());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, sent("ShowExitDialog").size());
    }

    @Test
    public void refusedRecordAudioPermissionIsReported() {
        // Robolectric grants no runtime permissions by default, so the check fails, asks the kit
        // for the permission and reports LoadingError_ForbiddenPermission to BI.
        assertFalse(MainActivity.CheckRecordAudioPermission());
        assertTrue(called("requestPermission " + Manifest.permission.RECORD_AUDIO));
        assertTrue(biReported("LoadingError_ForbiddenPermission"));
    }

    @Test
    public void grantedRecordAudioPermissionAsksNothing() {
        // Once granted, the check passes and the kit is asked for nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(MainActivity.CheckRecordAudioPermission());
        assertFalse(called("requestPermission"));
    }

    @Test
    public void subscribePageOpensTheUrl() {
        MainActivity.OpenHuaWeiSubscribePage("https://pay.example/subscribe");
        // The URL must be opened as an ACTION_VIEW intent started from the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://pay.example/subscribe", intent.getDataString());
    }

    @Test
    public void storedValuesAndDeviceUuid() {
        // GetVal gives the stored value, or the default for a missing key; the device UUID is kept
        // in preferences named after the app, under "uuid".
        GlobalApplication.StoreVal("volume", "7");
        assertEquals("7", GlobalApplication.GetVal("volume", "5"));
        assertEquals("5", GlobalApplication.GetVal("absent", "5"));
        String uuid = GlobalApplication.GetDeviceUUID();
        assertEquals(uuid, activity.getSharedPreferences(GlobalApplication.GetAppName(), Context.MODE_PRIVATE)
                .getString("uuid", null));
    }
}
