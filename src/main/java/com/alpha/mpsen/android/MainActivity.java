/*
 * Bridges a Unity game to Android and to a game kit SDK. Unity calls the public static methods for
 * login, payment, product lookup, sharing, notifications, permissions, device facts and event
 * tracking. Each result goes back as a UnitySendMessage call to the "Platform" object, mostly as a
 * Gson-built JSON string. onCreate initializes the kit, sets up the full-screen window and the
 * Unity view, and stores the instance in the static activity field that the static methods use.
 * deposit refuses a new payment while a product id is still pending, and a second billing path
 * through the Flexion service chains item lookup, purchase, a server notification over OkHttp and
 * consumption.
 */
package com.alpha.mpsen.android;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.flexionmobile.sdk.Flexion;
import com.flexionmobile.sdk.billing.BillingError;
import com.flexionmobile.sdk.billing.FlexionBillingServiceAsync;
import com.flexionmobile.sdk.billing.Item;
import com.flexionmobile.sdk.billing.ItemType;
import com.flexionmobile.sdk.billing.OnConsumeFinishedCallback;
import com.flexionmobile.sdk.billing.OnPurchaseFinishedCallback;
import com.flexionmobile.sdk.billing.OnQueryBillingSupportedCallback;
import com.flexionmobile.sdk.billing.OnQueryGetPurchasesFinishedCallback;
import com.flexionmobile.sdk.billing.OnQueryItemDetailsFinishedCallback;
import com.flexionmobile.sdk.billing.Purchase;
import com.flexionmobile.sdk.billing.PurchaseState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.natasky.gamekit.android.NataskyGameKit;
import com.natasky.gamekit.android.NataskyGameKitJava;
import com.natasky.gamekit.android.converjava.Listener;
import com.natasky.gamekit.android.converjava.NataskyCallback;
import com.natasky.gamekit.android.utils.RewardedAdCallback;
import com.natasky.gamekit.android.utils.consent.ConsentConfig;
import com.natasky.gamekit.entities.AgreementType;
import com.natasky.gamekit.entities.ConnectPlatform;
import com.natasky.gamekit.entities.GameRole;
import com.natasky.gamekit.entities.Player;
import com.natasky.gamekit.entities.ShareContent;
import com.natasky.gamekit.entities.SocialPlatform;
import com.natasky.gamekit.entities.StoreProductInfo;
import com.natasky.gamekit.events.PlayerSwitchedEvent;
import com.natasky.gamekit.globals.Language;
import com.natasky.gamekit.payment.entities.PurchaseResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Unity's player activity, so mUnityPlayer, which supplies the content view and receives
 * injected key events, comes from the superclass.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Name of the Unity game object that every UnitySendMessage call here targets; the second
     * argument names the Unity method and the third carries the payload.
     */
    private static final String UNITY_OBJECT = "Platform";
    private static final String TAG = "UnityPlayerActivity";

    /**
     * Voice-chat permission notices keyed by game language, built with double-brace initialization
     * as an anonymous HashMap subclass. Each array holds one notice and becomes the notices
     * argument of CheckPermissions; CheckRecordAudioPermission falls back to the ENGLISH entry for
     * any language missing here.
     */
    static Map<Language, String[]> audioPermissionNotices = new HashMap<Language, String[]> () {
        {
            put(Language.ENGLISH, new String[] {"You must allow this program to make audio recordings if you want to use the voice chat function. Do you want to go change the settings?"});
            put(Language.GERMAN, new String[] {"Erlaube der App Tonaufzeichnung, um die Sprachnachrichtenfunktion nutzen zu können. Willst du zu den Einstellungen gehen?"});
            put(Language.FRENCH, new String[] {"Autorisez le programme à faire des enregistrements audio pour utiliser la fonction de discussion vocale. Aller configurer ?"});
            put(Language.SPANISH, new String[] {"Permitir que el programa grabe audio, para usar la función de enviar mensajes de voz, ¿deseas ir a configurar?"});
            put(Language.PORTUGUESE, new String[] {"Permita ao aplicativo gravar áudio para poder enviar mensagens de áudio. Deseja ir às configurações?"});
            put(Language.RUSSIAN, new String[] {"Разрешите программе доступ к записыванию звука, чтобы использовать голосовую функцию. Перейти к настройкам?"});
            put(Language.TURKISH, new String[] {"Oyun içinde sesli ileti işlevini kullanabilmek için ses kaydı iznini vermeniz gerekmektedir. Ayarlar sayfası açılsın mı?"});
            put(Language.CHINESE_TRADITIONAL, new String[] {"允許程式錄製音訊許可權，方可使用語音功能發言，是否前往設定?"});
            put(Language.KOREAN, new String[] {"음성 권한을 허락하셔야만 음성 기능을 사용할 수 있습니다. 설정하시겠습니까?"});
        }
    };

    /**
     * Static, so it is replaced each time an activity instance runs onCreate; the lifecycle
     * methods and mHandler touch it only when it is non-null.
     */
    private static DownloadHelper downloadHelper;
    /**
     * Last status passed to updateStatus, read back by GetObbStatus; it is 0 until a status
     * arrives.
     */
    private int _obbStatus = 0;
    static boolean isCheckingNecessaryPermission = true;
    /**
     * Message id that mHandler acts on; startOBBCheck sends it as an empty message.
     */
    public static final int MSG_ID_START_OBB_CHECK = 1;
    /**
     * Created only by initFlexionSDK; the Flexion paths in deposit, getProductData and the
     * purchase-notification callback dereference it, so they need initFlexionSDK to have run
     * first. Disposed in onDestroy when set.
     */
    private FlexionBillingServiceAsync billingService;
    private int _checkNecessaryPermissionsFailCount = 0;
    /**
     * The six billing callbacks stay null until initFlexionSDK assigns them; billing calls pass
     * them by field, so a call made before that passes null.
     */
    private OnQueryBillingSupportedCallback subscriptionBillingSupportedListener = null;
    private OnQueryBillingSupportedCallback inAppBillingSupportedListener = null;
    private OnQueryItemDetailsFinishedCallback queryItemDetailsCallBack = null;
    private OnPurchaseFinishedCallback purchaseFinishedCallback = null;
    private OnConsumeFinishedCallback onConsumeFinishedCallBack = null;
    private OnQueryGetPurchasesFinishedCallback queryGetPurchasesCallback = null;

    // 用于跟外界沟通的唯一变量，必须只在两个地方的对它赋值，
    // 一个是Java侧调用这个函数，另一个是Unity侧调用这个SetCurrentLanguage函数；
    private static Language _currentGameLanguage = null;

    /**
     * Static handle to the running activity, assigned in onCreate. Static methods called from
     * Unity dereference it without a null check, so they need onCreate to have run first; a later
     * instance overwrites it.
     */
    private static MainActivity activity = null;
    /**
     * Pending payment: deposit sets this and _currPreOrderId and refuses a new deposit while this
     * is non-null; paymentCallBack and onAdsCallback clear both after reporting to Unity.
     */
    private static String _currProductId;
    private static String _currPreOrderId;
    /**
     * Purchase map from the last successful queryGetPurchasesCallback, replaced whole on each
     * success.
     */
    private static Map<String, Purchase> _allPurchases = null;

    @Override
    protected void onCreate(Bundle bundle) {
        // The language is set before the kit is initialized because initialize receives
        // _currentGameLanguage, and the kit is initialized before super.onCreate, that is before
        // the Unity player activity sets itself up.
        SetCurrentGameLanguage(Locale.getDefault().getLanguage());
        Log.w(TAG, " NataskyGameKitJava.initialize start" + " Language:"+_currentGameLanguage + "SandBox:"+ BuildConfig.SAND_BOX);
        String appName = getResources().getString(R.string.app_name);
        ConsentConfig consent_config = new ConsentConfig("YOUR_CMP_ACCOUNT_ID","YOUR_CMP_CODE_ID","delivery.consentmanager.net",appName,Locale.getDefault().getLanguage());
        NataskyGameKitJava.initialize(GlobalApplication.GetInstance(), BuildConfig.SAND_BOX, _currentGameLanguage ,consent_config );
        Log.w(TAG, " NataskyGameKitJava.initialize end");

        super.onCreate(bundle);
        // The full-screen flag plus immersive sticky flags hide the status and navigation bars; on
        // Jelly Bean and later the second setSystemUiVisibility call replaces the whole flag set
        // with only LAYOUT_FULLSCREEN and FULLSCREEN, because each call overwrites the previous
        // value rather than adding to it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        Log.w(TAG, "GameCode:" + BuildConfig.FLAVOR_code);
        Log.w(TAG, "CLIENT_LOG_URL:" + BuildConfig.CLIENT_LOG_URL);
        Log.w(TAG, "PACKAGE_TYPE:" + BuildConfig.PACKAGE_TYPE);
        Log.w(TAG, "NataskyGameKit onFirstActivityCreated start");
        NataskyGameKit.INSTANCE.onFirstActivityCreated();
        Log.w(TAG, "NataskyGameKit onFirstActivityCreated end");

        // On Android P and later the window may extend into the display cutout on the short edges;
        // the edited params take effect only once passed back through setAttributes.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(layoutParams);
        // Shows the Unity view, then publishes this instance and creates the download helper;
        // later steps such as startOBBCheck through initOasisSDK rely on both being set.
        setContentView(mUnityPlayer.getView());
        activity = this;
        downloadHelper = new DownloadHelper(this);

        {
            Log.w(TAG, "NataskyGameKit:addPlayerSwitchedListener");
            // When the kit reports a switch to a player with a different id, the uploaded account
            // id and user info are cleared and Unity is told to relaunch; a switch that keeps the
            // same id only logs.
            NataskyGameKitJava.getBackgroundEvents().addPlayerSwitchedListener(new Listener<PlayerSwitchedEvent>() {
                @Override
                public void onCallback(PlayerSwitchedEvent event) {
                Log.w(TAG, "NataskyGameKit: switch account onCallback");
                Player newPlayer = event.getNewPlayer();
                Player oldPlayer = event.getOldPlayer();
                if (!newPlayer.getPlayerId().equals(oldPlayer.getPlayerId())) {
                    Log.w(TAG, "NataskyGameKit:Relaunch");
                    GlobalApplication.UploadAccountId("");
                    GlobalApplication.OnLoadUserInfo("", "");
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ReLaunch", "");
                }
            }});
        }
        // Reports the launch through both tracking channels of TrackCustomEvent, with no extra
        // parameters.
        TrackCustomEvent("Loading_AppLaunch", new String[]{});
    }

    /**
     * Entry point for Unity to run the loading steps after onCreate; it goes through the static
     * activity, so onCreate must have run.
     */
    public static void startActivity() {
        activity.initOasisSDK();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The helper is told before super.onStop runs, and onDestroy likewise tells it and
        // disposes billing before super.onDestroy.
        if (downloadHelper != null) {
            downloadHelper.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (downloadHelper != null) {
            downloadHelper.onDestroy();
        }
        if (billingService != null) {
            billingService.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // ACTION_MULTIPLE events go straight to the Unity player. Only a first, non-repeated
        // ACTION_DOWN of the back key opens the exit dialog and is consumed. All other events go
        // to the default handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(keyEvent);
        }
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() != 0 || keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(keyEvent);
        }
        showExitDialog();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity, the main thread; startOBBCheck posts to it, so the helper is
     * started from that queue rather than inline.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The helper has to exist, and it is created in onCreate. createStub, startCheck and
            // onStart are called in that order.
            if (msg.what == MSG_ID_START_OBB_CHECK && downloadHelper != null) {
                downloadHelper.createStub();
                downloadHelper.startCheck();
                downloadHelper.onStart();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Given to the kit when CheckPermissions asks for missing permissions. Only a refusal has an
     * effect: it sends LoadingError_ForbiddenPermission to the BI reporter.
     */
    protected NataskyCallback requestPermissionCallback() {
        return new NataskyCallback() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                ReportToBIInternal("LoadingError_ForbiddenPermission", new String[]{});
            }

            @Override
            public void eventually() {
            }
        };
    }

    /**
     * Assigns traditional Chinese to _currentGameLanguage whatever string is passed; onCreate and
     * SetCurrentLanguage both go through here, so the kit and the permission notices see that
     * language.
     */
    private static void SetCurrentGameLanguage(String language) {
        _currentGameLanguage =  Language.CHINESE_TRADITIONAL;
        Log.w(TAG, "MainActivity.SetCurrentLanguage：" + _currentGameLanguage.name());
    }

    /**
     * Reads the role saved by setRoleInfo and only logs it; returns early when nothing valid is
     * stored.
     */
    private void SetSceneParamsWithStoreRoleInfo() {
        RoleInfo roleInfo = GetRoleInfoInStore();
        if (roleInfo == null) {
            return;
        }

        Log.e(TAG, String.format("SetSceneParamsWithStoreRoleInfo > roleId: %s, serverId: %s," +
                "roleName: %s", roleInfo.roleId, roleInfo.serverId,roleInfo.roleName));
    }

    /**
     * Loading steps in order: log the stored role, start the OBB check, which may report done to
     * Unity at once, then send the Loading_SDKInit event.
     */
    private void initOasisSDK() {
        if (BuildConfig.SAND_BOX) {
            Log.w(TAG, "SandBox Init");
        }
        SetSceneParamsWithStoreRoleInfo();
        startOBBCheck();
        TrackCustomEvent("Loading_SDKInit", new String[]{});
    }

    /**
     * Sends Unity's AccountLogin a JSON object with the player's id and token, e.g.
     * {"oasisUid":"p1","token":"t1"}, then uploads the id and tracks Loading_SDKLogin; login calls
     * this only from its success path.
     */
    public void loginCallBack(Player player, boolean isSuccess) {
        Log.w(TAG, "LoginCallBack: operation is " + 1);
        Log.w(TAG, "LoginCallBack:success!");
        Map hashMap = new HashMap();
        hashMap.put("oasisUid", player.getPlayerId());
        hashMap.put("token", player.getPlayerToken());
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AccountLogin", new Gson().toJson(hashMap));

        GlobalApplication.UploadAccountId(player.getPlayerId());
        TrackCustomEvent("Loading_SDKLogin", new String[]{});
    }

    /**
     * Reports to Unity's OnPayResult as {"result":"1" or "0","productId":...,"preOrderId":...},
     * tracks SDK_PayCallBack with the same values, and only then clears the pending fields so
     * deposit accepts a new payment; clearing first would put nulls into both messages.
     */
    public void paymentCallBack(boolean isSuccess) {
        Log.w(TAG, "PaymentCallBack: result is " + isSuccess);
        Map hashMap = new HashMap();
        hashMap.put("result", String.valueOf(isSuccess ? 1 : 0));
        hashMap.put("productId", _currProductId);
        hashMap.put("preOrderId", _currPreOrderId);
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPayResult", new Gson().toJson(hashMap));

        TrackCustomEvent("SDK_PayCallBack", new String[]{"pay_rc=" + (isSuccess ? 1 : 0), "product_id=" + _currProductId, "preorder_id=" + _currPreOrderId});
        _currProductId = null;
        _currPreOrderId = null;
    }

    /**
     * Example: with pending product gem_1 and preOrderId P9, channel store with productId gem_1
     * gives P9, with gem_2 gives "", and channel ads gives P9 for any product.
     */
    public String getPreOrderIdByProductId(String productId, String productId2, String channelCode) {
        // For the "questionnaire" and "ads" channel codes, the pending preOrderId is returned whatever
        // the product is. For any other code, it is returned only when productId matches the
        // pending product id; otherwise the result is "".
        String preOrderId = channelCode.equals("questionnaire") ? _currPreOrderId : channelCode.equals("ads") ? _currPreOrderId : _currProductId != null && _currProductId.equals(productId) ? _currPreOrderId : "";
        Log.w(TAG, "GetPreOrderIdByProductId: productId:" + productId + " productId2:" + productId2 + " preOrderId:" + preOrderId + " channelCode: " + channelCode);
        return preOrderId;
    }

    /**
     * The su path scan runs only when Superuser.apk is absent; Unity's SetAndroidRootStatus gets
     * "1" when either check finds a file and "0" otherwise.
     */
    private void CheckRootPermission() {
        boolean status = checkSuperuserApk();
        if (!status) {
            status = checkRootPathSU();
        }

        Log.w(TAG,"CheckRootPermission : status " + status);
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "SetAndroidRootStatus", status ? "1" : "0");
    }

    /**
     * True only if the file exists; an exception while checking is logged and counts as false.
     */
    public static boolean checkSuperuserApk() {
        try {
            File apkFile = new File("/system/app/Superuser.apk");
            if (apkFile.exists()) {
                Log.w(TAG, "/system/app/Superuser.apk exist");
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "checkSuperuserApk fail " + e.getMessage());
        }

        return false;
    }

    /**
     * Looks for a file named su in each folder in turn and returns true at the first hit, e.g.
     * /system/xbin/su. An exception on any folder ends the scan and returns false without checking
     * the folders after it.
     */
    public static boolean checkRootPathSU() {
        String root[] = {"/system/bin/", "/system/xbin/", "/system/sbin/",
        "/sbin/", "/vendor/bin/"};
        String folder;
        for (int i = 0; i < root.length; i++) {
            try {
                folder = root[i];
                File su = new File(folder + "su");
                if (su.exists()) {
                    Log.w(TAG, "find su in : " + folder);
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "checkRootPathSU fail " + e.getMessage());
                break;
            }
        }
        return false;
    }

    /**
     * Creates the billing service and its callbacks, then asks whether subscriptions and in-app
     * items are supported. The callbacks form a chain: item details lead to a purchases query, and
     * each reported or completed purchase is posted to the payment server, which on a good reply
     * triggers consumption. Must run before any Flexion path in deposit or getProductData.
     */
    private void initFlexionSDK() {
        Log.w(TAG, "flexion: initFlexionSDK");
        billingService = Flexion.createBillingService(this);
        subscriptionBillingSupportedListener = new OnQueryBillingSupportedCallback() {
            @Override
            public void onSuccess(ItemType itemType) {
                // success!
                Log.w(TAG, "flexion: OnQueryBillingSupportedCallback onSuccess itemType: " + itemType);
            }

            @Override
            public void onError(BillingError billingError) {
                // check error
                Log.w(TAG, "flexion: OnQueryBillingSupportedCallback onError responseType: " + billingError.getResponseType());
                // Both support callbacks only log; the BILLING_UNAVAILABLE case does nothing
                // further.
                switch (billingError.getResponseType()) {
                    case BILLING_UNAVAILABLE:
                        break;
                }
            }
        };

        inAppBillingSupportedListener = new OnQueryBillingSupportedCallback() {
            @Override
            public void onSuccess(ItemType itemType) {
                Log.w(TAG, "flexion: OnQueryBillingSupportedCallback onSuccess itemType: " + itemType);
            }

            @Override
            public void onError(BillingError billingError) {
                Log.w(TAG, "flexion: OnQueryBillingSupportedCallback onError responseType: " + billingError.getResponseType());
                switch (billingError.getResponseType()) {
                    case BILLING_UNAVAILABLE:
                        break;
                }
            }
        };

        // A successful purchase is reported to Unity as paid before the server is notified, and a
        // failure of SendPurchaseDataToOasisPlatform is only logged without changing that report.
        // onPending reports nothing, so the pending payment fields stay set until another callback
        // clears them.
        purchaseFinishedCallback = new OnPurchaseFinishedCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                // success!
                Log.w(TAG, "flexion: OnPurchaseFinishedCallback onSuccess itemType: " + purchase.getItemType() + ", state " + purchase.getState());
                if (ItemType.IN_APP == purchase.getItemType()) {
                    if (PurchaseState.PURCHASED == purchase.getState()) {
                        String token = purchase.getToken();
                        String orderID = purchase.getOrderId();
                        String signature = purchase.getSignature();
                    }
                } else if (ItemType.SUBSCRIPTION == purchase.getItemType()) {
                }
                activity.paymentCallBack(true);
                try{
                    SendPurchaseDataToOasisPlatform(purchase);
                }
                catch (Exception error) {
                    Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform Exception" + error.getMessage());
                }
            }

            @Override
            public void onPending(Purchase purchase) {
                // A transaction has been started, but has not been completed
                Log.w(TAG, "flexion: OnPurchaseFinishedCallback onPending itemType: " + purchase.getItemType() + ", state " + purchase.getState());
            }

            @Override
            public void onUserCanceled() {
                // Canceled
                Log.w(TAG, "flexion: OnPurchaseFinishedCallback onUserCanceled");
                // Cancellation and errors both report result 0 and clear the pending payment.
                activity.paymentCallBack(false);
            }

            @Override
            public void onError(BillingError billingError) {
                // check error
                Log.w(TAG, "flexion: OnPurchaseFinishedCallback onError responseType: " + billingError.getResponseType());
                activity.paymentCallBack(false);
            }
        };

        // For in-app items each entry becomes {"productId":...,"price":...} with the store's
        // formatted price, Unity gets the list through OnGetProductData, and then owned purchases
        // for the same ids are queried so each one is posted to the server. Subscription results
        // send nothing.
        queryItemDetailsCallBack = new OnQueryItemDetailsFinishedCallback() {
            @Override
            public void onSuccess(ItemType itemType, Map<String, Item> map) {
                // success!
                Log.w(TAG, "flexion: OnQueryItemDetailsFinishedCallback onSuccess itemType: " + itemType + ", itemDetails " + map.toString());
                List<Map> productData = new ArrayList<Map>();
                if (ItemType.IN_APP == itemType) {
                    Set<String> productIdSet = map.keySet();
                    for (String productId : productIdSet) {
                        Item item = map.get(productId);
                        String name = item.getTitle();
                        String desc = item.getDescription();
                        String price = item.getPrice();
                        long priceMicros = item.getPriceAmountMicros();
                        String priceCurrencyCode = item.getPriceCurrencyCode();
                        Map jsonMap = new HashMap();
                        jsonMap.put("productId", productId);
                        jsonMap.put("price", price);
                        productData.add(jsonMap);
                    }
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetProductData", new Gson().toJson(productData));
                    List<String> productIdList = new ArrayList(map.keySet());
                    activity.billingService.getPurchases(ItemType.IN_APP, productIdList, activity.queryGetPurchasesCallback);
                } else if (ItemType.SUBSCRIPTION == itemType) {
                }
            }

            @Override
            public void onError(BillingError billingError) {
                // check error
                Log.w(TAG, "flexion: OnQueryItemDetailsFinishedCallback onError responseType: " + billingError.getResponseType());
            }
        };

        onConsumeFinishedCallBack = new OnConsumeFinishedCallback() {
            @Override
            public void onSuccess() {
                // success!
                Log.w(TAG, "flexion: onConsumeFinishedCallBack onSuccess");
            }

            @Override
            public void onError(BillingError billingError) {
                // check error
                Log.w(TAG, "flexion: onConsumeFinishedCallBack onError responseType: " + billingError.getResponseType());
            }
        };

        // Stores the purchase map and posts each purchase to the server in turn; a failure on one
        // is logged and the loop goes on to the next.
        queryGetPurchasesCallback = new OnQueryGetPurchasesFinishedCallback() {
            @Override
            public void onSuccess(ItemType itemType, Map<String, Purchase> map) {
                // success!
                Log.w(TAG, "flexion: queryGetPurchasesCallback onSuccess");
                _allPurchases = map;
                for (Map.Entry<String, Purchase> entry : map.entrySet()) {
                    try{
                        SendPurchaseDataToOasisPlatform(entry.getValue());
                    }
                    catch (Exception error) {
                        Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform Exception" + error.getMessage());
                    }
                }
            }

            @Override
            public void onError(BillingError billingError) {
                // check error
                Log.w(TAG, "flexion: queryGetPurchasesCallback onError responseType: " + billingError.getResponseType());
            }
        };

        // The two support queries run after all callbacks are assigned, so every callback field is
        // set by the time these calls are made.
        billingService.isBillingSupported(ItemType.SUBSCRIPTION, subscriptionBillingSupportedListener);
        billingService.isBillingSupported(ItemType.IN_APP, inAppBillingSupportedListener);

    }

    /**
     * The result reaches Unity only on success, through loginCallBack; a failure is logged and
     * Unity gets no message.
     */
    public static void login() {
        Log.w(TAG, "Login");
        NataskyGameKitJava.login(activity, new NataskyCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                activity.loginCallBack(player, true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.w(TAG, "Login Failure" + throwable);
            }

            @Override
            public void eventually() {
            }
        });
    }

    /**
     * Opens the URL with an ACTION_VIEW intent, letting the system choose the app that handles it.
     */
    public static void OpenHuaWeiSubscribePage(String url) {
        Log.w(TAG, "OpenHuaWeiSubscribePage: url=" + url);  
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Parses the JSON role, hands it to the kit as the game role with serverType mapped to a
     * ServerType and 0 as the last argument, saves the raw string for GetRoleInfoInStore, and
     * passes role and server ids to GlobalApplication. JSON that fails to parse stops before all
     * of these, so the previously stored role stays.
     */
    public static void setRoleInfo(String str) {
        Log.w(TAG,"setRoleInfo："+str);
        RoleInfo roleInfo = ParseRoleInfo(str);
        if (roleInfo == null) {

            return;
        }

        NataskyGameKitJava.setGameRole(roleInfo.roleId, roleInfo.roleName, roleInfo.serverId, roleInfo.serverName, GameRole.ServerType.Companion.getEnumByValue(roleInfo.serverType), roleInfo.level, roleInfo.vipLevel, 0);
        StoreRoleInfo(str);

        GlobalApplication.OnLoadUserInfo(roleInfo.roleId, roleInfo.serverId);
    }

    /**
     * Gson reads the text into a raw map. Missing string keys become "" and missing roleLevel or
     * roleVipLevel become 0. Values must be JSON strings: Gson reads a JSON number as a Double,
     * which fails the cast to String and lands in the catch, as does a level like "1.5" in
     * parseInt; null or empty input also ends there, giving null. Example:
     * {"roleId":"r7","roleLevel":"12"} gives roleId r7, level 12, other strings "" and vipLevel 0.
     */
    private static RoleInfo ParseRoleInfo(String roleInfo) {
        RoleInfo roleInfoObj = null;
        Gson gson = new Gson();
        try {
            roleInfoObj = new RoleInfo();
            Map<String, String> roleInfoMap = gson.fromJson(roleInfo, Map.class);
            roleInfoObj.serverId = roleInfoMap.containsKey("serverId") ? roleInfoMap.get("serverId") : "";
            roleInfoObj.serverName = roleInfoMap.containsKey("serverName") ? roleInfoMap.get("serverName") : "";
            roleInfoObj.serverType = roleInfoMap.containsKey("serverType") ? roleInfoMap.get("serverType") : "";
            roleInfoObj.roleId = roleInfoMap.containsKey("roleId") ? roleInfoMap.get("roleId") : "";
            roleInfoObj.roleName = roleInfoMap.containsKey("roleName") ? roleInfoMap.get("roleName") : "";

            int level = roleInfoMap.containsKey("roleLevel") ? Integer.parseInt(roleInfoMap.get("roleLevel")) : 0;
            roleInfoObj.level = level;
            int vipLevel = roleInfoMap.containsKey("roleVipLevel") ? Integer.parseInt(roleInfoMap.get("roleVipLevel")) : 0;
            roleInfoObj.vipLevel = vipLevel;
        } catch (Exception e) {
            Log.w(TAG, "ParseRoleInfo error info is " + roleInfo);
            return null;
        }
        return roleInfoObj;
    }

    /**
     * Same oasisUid and token JSON as loginCallBack sends, built from the kit's current player.
     */
    public static String getUserInfo() {
        Player player = NataskyGameKitJava.getCurrentPlayer();
        Map hashMap = new HashMap();
        hashMap.put("oasisUid", player.getPlayerId());
        hashMap.put("token", player.getPlayerToken());
        return new Gson().toJson(hashMap);
    }

    /**
     * True only when there is a current player with both a non-empty id and a non-empty token.
     */
    public static boolean hasLogin() {
        Log.w(TAG,"NataskyGameKitJava.getCurrentPlayer start");
        Player currentPlayer = NataskyGameKitJava.getCurrentPlayer();
        Log.w(TAG,"NataskyGameKitJava.getCurrentPlayer end ");

        if (currentPlayer != null && !TextUtils.isEmpty(currentPlayer.getPlayerId()) && !TextUtils.isEmpty(currentPlayer.getPlayerToken())) {
            return true;
        }
        return false;
    }

    /**
     * No callback is passed; a change of player is handled by the PlayerSwitchedEvent listener
     * registered in onCreate.
     */
    public static void switchAccount() {
        Log.w(TAG, "NataskyGameKitJava SwitchAccount start");
        NataskyGameKitJava.switchAccount(null);
        Log.w(TAG, "NataskyGameKitJava SwitchAccount end");
    }

    /**
     * Device id kept by GlobalApplication, also sent as uuid in each BI report through
     * GetParametersInternal.
     */
    public static String getDeviceUuid() {
        return GlobalApplication.GetDeviceUUID();
    }

    public static String getSdkDeviceId() {
        return NataskyGameKitJava.getSdkChannelInfo().getDeviceId();
    }

    public static void showPersonalCenter() {
        Log.w(TAG,"NataskyGameKitJava showPlayerCenter start");
        NataskyGameKitJava.showPlayerCenter(activity);
        Log.w(TAG,"NataskyGameKitJava showPlayerCenter end");
    }

    /**
     * Maps Unity's code: 1 privacy, 2 user, 3 subscription, 4 deregister; any other value, e.g. 0
     * or 7, keeps the privacy default.
     */
    public static void showSDKAgreement(int agreementType) {
        AgreementType type = AgreementType.PRIVACY_AGREEMENT;
        if (agreementType == 1) {
            type = AgreementType.PRIVACY_AGREEMENT;
        } else if (agreementType == 2) {
            type = AgreementType.USER_AGREEMENT;
        } else if (agreementType == 3) {
            type = AgreementType.SUBSCRIPTION_AGREEMENT;
        } else if (agreementType == 4) {
            type = AgreementType.DEREGISTER_AGREEMENT;
        }

        Log.w(TAG, "showSDKAgreement agreementType=" + type);
        NataskyGameKit.INSTANCE.showAgreement(type);
        Log.w(TAG, "showSDKAgreement agreementType end");
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        Log.w(TAG, "GetVersionCode");
        try {
            versionCode = GlobalApplication.GetInstance().getPackageManager().getPackageInfo(GlobalApplication.GetInstance().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Get version code failed", e);
        }
        return versionCode;
    }

    /**
     * Starts a payment routed by channelCode. A call is dropped, with no message to Unity, while
     * _currProductId is still set from an earlier deposit. The questionnaire and ads branches
     * clear _currProductId at once, so they do not hold that lock, but keep _currPreOrderId for
     * getPreOrderIdByProductId and onAdsCallback. Other codes go to the Flexion flow when
     * UseFelxionSdkForPay is true, otherwise to the kit's purchase.
     */
    public static void deposit(String productId, double amounts, int gameCoins, String currencyCode, String preOrderId, String channelCode) {
        Log.w(TAG, "Deposit\nproductId:" + productId + " amounts:" + amounts + " gameCoins:" + gameCoins + " currencyCode:" + currencyCode + " preOrderId:" + preOrderId + " type: " + channelCode);

        if (_currProductId != null) {
            Log.e(TAG, "ProductId " + productId + " has not been handled by SDK");
            return;
        }
        _currProductId = productId;
        _currPreOrderId = preOrderId;

        // Tracked after the pending fields are set and before routing, so each accepted deposit is
        // tracked once whatever its channel.
        TrackCustomEvent("SDK_Deposit", new String[]{"pay_channel=" + channelCode, "product_id=" + productId, "preorder_id=" + preOrderId});
        if (channelCode.equals("questionnaire")) {
            Log.w(TAG, "Deposit SdkPlatform.showQuestionnaire");
            _currProductId = null;
            NataskyGameKitJava.showSurvey(activity, preOrderId);
        } else if (channelCode.equals("ads")) {
            String adName = GetAdName();
            Log.w(TAG, "Deposit SdkPlatform.ads   adName=" + adName);
            _currProductId = null;
            // Ad failure and reward both end in onAdsCallback, which answers OnPayResult and
            // clears the pending fields; loaded, opened and closed only log.
            NataskyGameKitJava.showRewardedAd(adName, preOrderId, new RewardedAdCallback() {
                public void onRewardedAdLoaded() {
                    Log.w(TAG, "Deposit SdkPlatform.ads onRewardedAdLoaded");
                }

                public void onRewardedAdFailed(String errorMessage) {
                    activity.onAdsCallback(0, errorMessage);
                }

                public void onRewardedAdOpened() {
                    Log.w(TAG, "Deposit SdkPlatform.ads onRewardedAdOpened");
                }

                public void onRewardedAdClosed() {
                    Log.w(TAG, "Deposit SdkPlatform.ads onRewardedAdClosed");
                }

                public void onRewardedAdReward() {
                    activity.onAdsCallback(0, "onRewardedAdReward");
                }
            });
        }
        else if (UseFelxionSdkForPay()) {
            // Runs on the UI thread. Needs a current player, a stored role from setRoleInfo, and
            // billingService and purchaseFinishedCallback from initFlexionSDK. The payload carries
            // player, server, role, level, package, platform and the pending preOrderId as ext,
            // while amount, statistics_amount, currency and coin are sent empty.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Player player = NataskyGameKitJava.getCurrentPlayer();
                    RoleInfo roleInfo = GetRoleInfoInStore();
                    Map map = new HashMap();
                    map.put("user_id", player.getPlayerId());
                    map.put("merchant_shop_server_id", roleInfo.serverId);
                    map.put("merchant_shop_server_type", roleInfo.serverType);
                    map.put("user_role_id", roleInfo.roleId);
                    map.put("amount", "");
                    map.put("statistics_amount", "");
                    map.put("currency", "");
                    map.put("coin", "");
                    map.put("level", roleInfo.level + "");
                    map.put("ext", _currPreOrderId);
                    map.put("user_role", roleInfo.roleName);
                    map.put("package_name", GlobalApplication.GetInstance().getPackageName());
                    map.put("channel_code", GetPlatform());
                    // Puts a backslash before every double quote of the JSON: the pattern matches
                    // a quote and the replacement writes a backslash and a quote, so {"ext":"P9"}
                    // becomes {\"ext\":\"P9\"}.
                    String replacedStr = (new Gson().toJson(map)).replaceAll("\\\"","\\\\\\\"");
                    Log.w(TAG, "flexion: launchPurchaseFlow, payload: " + replacedStr);
                    activity.billingService.launchPurchaseFlow(activity, productId, ItemType.IN_APP, replacedStr, activity.purchaseFinishedCallback);
                }
            });
        }
        else {
            Log.w(TAG, "NataskyGameKitJava purchase ");
            // Uses the pending preOrderId; both outcomes go through paymentCallBack, which clears
            // the pending payment.
            NataskyGameKitJava.purchase(productId, _currPreOrderId, new NataskyCallback<PurchaseResult>() {
                @Override
                public void onSuccess(PurchaseResult purchaseResult) {
                    activity.paymentCallBack(true);
                }

                @Override
                public void onFailure(Throwable exception) {
                    activity.paymentCallBack(false);
                    Log.w(TAG, "purchase failure " + exception.getMessage());
                }

                @Override
                public void eventually() {

                }
            });
        }
    }

    /**
     * productList is a JSON array of product ids, e.g. ["gem_1","gem_2"]. Either path answers
     * Unity's OnGetProductData with a list of productId and price objects; a kit failure is only
     * logged, so Unity gets no answer then.
     */
    public static void getProductData(String productList) {

        List<String> productIdList = new Gson().fromJson(productList, List.class);
        if (UseFelxionSdkForPay()) {
            Log.w(TAG, "flexion: getItemDetails, productList: " + productIdList.toString());
            activity.billingService.getItemDetails(ItemType.IN_APP, productIdList, activity.queryItemDetailsCallBack);
        } else {
            Log.w(TAG, "NataskyGameKitJava fetchProductCatalog start");
            NataskyGameKitJava.fetchProductCatalog(productIdList, new NataskyCallback<List<StoreProductInfo>>() {
                @Override
                public void onSuccess(List<StoreProductInfo> products) {
                    Log.w(TAG, "GetProductData:success");
                    List productData = new ArrayList();
                    for (StoreProductInfo pInfo : products) {
                        Map payInfoMap = new HashMap();
                        payInfoMap.put("productId", pInfo.getProductId());
                        payInfoMap.put("price", pInfo.getPrice());

                        productData.add(payInfoMap);
                    }
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetProductData", new Gson().toJson(productData));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "GetProductData:fail " + throwable.getMessage());
                }

                @Override
                public void eventually() {
                }
            });
        }
    }

    public static void contactCustomerService() {
        Log.w(TAG,"NataskyGameKitJava showCustomerService start");
        NataskyGameKitJava.showCustomerService(activity);
        Log.w(TAG,"NataskyGameKitJava showCustomerService end");
    }

    public static void showOGMenu(boolean visible) {
        Log.w(TAG,"NataskyGameKitJava showFloatingEntry:" + visible);
        NataskyGameKitJava.showFloatingEntry(activity);
        Log.w(TAG,"NataskyGameKitJava showFloatingEntry end");
    }

    /**
     * delay is in seconds and is turned into milliseconds, e.g. 30 becomes 30000; values above
     * 2147483 overflow the int product. The app name and the message, passed twice, go to
     * UnityNotificationManager with the fixed channel and icon names.
     */
    public static void NotificationMessage(int id, String message, int delay, int color, String bundle, boolean show_in_fg) {
        String name = activity.getResources().getString(R.string.app_name);
        Log.w(TAG, "NotificationMessage: id " + id + ", delay " + delay + ", message " + message + ", color " + color + ", bundle " + bundle + ", app name " + name);
        UnityNotificationManager.SetNotification(id, delay * 1000, name, message, message, 1, "push_notify", 1, 1, "app_icon", "notify_icon_small", color, bundle, "default1", null);
    }

    /**
     * Cancels scheduled notifications first, then clears those already on display.
     */
    public static void CleanNotification() {
        UnityNotificationManager.CancelAllNotifications();
        UnityNotificationManager.ClearShowingNotifications();
    }

    public static void ShowBBS() {
        Log.w(TAG,"GamekitUnityUtil showBBS start");
        NataskyGameKitJava.getKtPlay().show();
        Log.w(TAG,"GamekitUnityUtil showBBS end");
    }

    private static int fcmTokenFailCount = 0;

    /**
     * Asks Firebase for the registration token and reports to Unity's OnGetFcmTokenResult as
     * {"result":"1","token":...} or, once retries stop, {"result":"0","errMsg":...}. Each retry is
     * a fresh call made from inside the completion listener.
     */
    public static void GetFCMToken() {
        Log.w(TAG,"FirebaseMessaging getToken start");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        boolean isSuccess = task.isSuccessful();
                        if (isSuccess) {
                        } else {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            fcmTokenFailCount++;
                            // fcmTokenFailCount is static and is never reset, so a call makes at most
                            // five attempts: the first failure gives 1, and the fifth gives 5 and
                            // reports the error. Once five failures have built up, any later
                            // failed call reports right away.
                            if (fcmTokenFailCount < 5) {
                                GetFCMToken();
                                return;
                            }
                        }
                        Map result = new HashMap();
                        result.put("result", String.valueOf(isSuccess ? 1 : 0));
                        if (isSuccess) {
                            result.put("token", task.getResult());
                        } else {
                            result.put("errMsg", task.getException().toString());
                        }
                        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetFcmTokenResult", new Gson().toJson(result));
                    }
                });
    }

    /**
     * Calls the static openDeepLink(String) of the KTPlay class by reflection, passing null as the
     * receiver because the method is static. A missing class or method, or an exception thrown
     * inside it, is caught and logged.
     */
    public static void OpenDeepLink(String url) {
        Log.w(TAG,"GamekitUnityUtil openLink");
        Log.w(TAG,"GamekitUnityUtil openLink start");
        try {
            Class ktPlayClass = Class.forName("com.ktplay.open.KTPlay");
            if (ktPlayClass == null) {
                Log.e(TAG,"OpenDeepLink error:get ktplay Class is null");
                return;
            }
            Method openDeepLinkMethod = ktPlayClass.getMethod("openDeepLink", String.class);
            if (openDeepLinkMethod != null)
            {
                openDeepLinkMethod.invoke(null, url);
            } else {
                Log.e(TAG,"OpenDeepLink error:get openDeepLink method is null");
            }
        } catch (Exception exc) {
            Log.e(TAG,"OpenDeepLink error" + exc.getMessage());
        }
        Log.w(TAG,"GamekitUnityUtil openLink end");
    }

    /**
     * The language pushed to the kit is _currentGameLanguage as set by SetCurrentGameLanguage, not
     * the raw string passed in.
     */
    public static void SetCurrentLanguage(String language) {
        SetCurrentGameLanguage(language);
        Log.w(TAG, "NataskyGameKitJava SetCurrentLanguage start: " + language);
        // 强制使用繁体
        NataskyGameKitJava.setCurrentLanguage(_currentGameLanguage);
        Log.w(TAG, "NataskyGameKitJava SetCurrentLanguage end");
    }

    public int GetObbStatus()
    {
        return _obbStatus;
    }

    /**
     * Reads the system screen-off timeout in milliseconds, 30000 when unset. Values above
     * 86,400,000 are reported as 0, e.g. Integer.MAX_VALUE gives 0 while 60000 gives 60000; -1
     * means no activity is set yet.
     */
    public static int GetScreelLockTimeoutMsec() {
        int timeoutMsec = -1;
        if (activity != null) {
            float timeout = (float) Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
            if (timeout > 8.64E7f) {
                timeoutMsec = 0;
            } else {
                timeoutMsec = (int) timeout;
            }
        }

        return timeoutMsec;
    }

    /**
     * Window attributes are changed on the UI thread; val goes straight into screenBrightness,
     * where the platform takes 0 to 1 and a negative value means the user's preferred brightness.
     */
    public static void SetScreenBrightness(final float val) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                    attributes.screenBrightness = val;
                    activity.getWindow().setAttributes(attributes);
                }
            });
        }
    }

    /**
     * The back key from dispatchKeyEvent ends here; the dialog itself is up to Unity's
     * ShowExitDialog.
     */
    public static void showExitDialog() {
        Log.w(TAG, "ShowExitDialog");
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "ShowExitDialog", "");
    }

    /**
     * Returns "Unknown" when the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = "Unknown";
        Log.w(TAG, "GetVersionName");
        try {
            versionName = GlobalApplication.GetInstance().getPackageManager().getPackageInfo(GlobalApplication.GetInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Get version code failed", e);
        }
        return versionName;
    }

    /**
     * Sends one event twice. The kit copy, on channel 1 and named with a tga_ prefix, gets the
     * given parameters followed by GlobalApplication's user data, joined into JSON by
     * CombineParameters. The BI copy keeps the plain name and gets the given parameters followed
     * by device parameters. Example: ("SDK_Deposit", {"product_id=gem_1"}) logs tga_SDK_Deposit
     * with product_id gem_1 plus the user data.
     */
    private static void TrackCustomEvent(String eventName, String[] parameters) {
        String[] userData = GlobalApplication.GetUserData();
        // Arrays.copyOf pads the copy with nulls that arraycopy then fills with the user data.
        String[] parameters2 = Arrays.copyOf(parameters, parameters.length + userData.length);
        System.arraycopy(userData, 0, parameters2, parameters.length, userData.length);
        TrackEvent(1, String.format("tga_%s", eventName), CombineParameters(parameters2));
        ReportToBIInternal(eventName, parameters);
    }

    /**
     * json is parsed into a map first; when it does not parse, GetJsonMap returns null and that
     * null is what the kit receives.
     */
    public static void TrackEvent(int channel, String eventName, String json) {
        Log.d(TAG, "TrackEvent: " + json);
        Log.d(TAG, "TrackEvent: " + eventName);
        NataskyGameKitJava.logEvent(eventName, GetJsonMap(json), channel);
    }

    /**
     * Raw Gson parse of a JSON object into a map, where numbers come back as Double; malformed
     * input is logged and gives null.
     */
    public static Map<String, Object> GetJsonMap(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, Map.class);
        } catch (Exception e) {
            Log.w(TAG, "GetJsonMap parse fail " + json);
            return null;
        }
    }

    public static void trackScene(String sceneName, boolean isSceneStart) {
        Log.i(TAG, "trackScene: " + sceneName + ",isStart: " + isSceneStart);
        if (isSceneStart) {
            NataskyGameKitJava.getTrackingKit().logSceneEntry(sceneName);
        } else {
            NataskyGameKitJava.getTrackingKit().logSceneExit(sceneName);
        }

    }

    /**
     * The caller's parameters come first and the device parameters after them. Any exception, from
     * building the parameters or from the reporter, is logged at debug level and does not reach
     * the caller.
     */
    public static void ReportToBIInternal(String eventName, String[] parameters) {
        try {
            String[] mergedParameters = GetParametersInternal();
            String[] finalParameters = new String[(mergedParameters.length + parameters.length)];
            System.arraycopy(parameters, 0, finalParameters, 0, parameters.length);
            System.arraycopy(mergedParameters, 0, finalParameters, parameters.length, mergedParameters.length);
            AsyncHttpClient.ReportToBI(eventName, finalParameters);
        } catch (Exception e) {
            Log.d(TAG, "ReportToBI->" + eventName + ": " + e.getMessage());
        }

    }

    /**
     * Builds device and build fields as key=value strings with URL-encoded values. lang joins
     * language and country, e.g. en and US give en_US, while an empty country leaves just en; app
     * is the fixed value OPM.
     */
    public static String[] GetParametersInternal() {
        String versionName = getVersionName();
        String buildStringLanguage = TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage();
        buildStringLanguage = buildStringLanguage + (TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "_" + Locale.getDefault().getCountry());
        int code = getVersionCode();
        String country = Locale.getDefault().getCountry();
        return new String[]{"uuid=" + UrlEncode(getDeviceUuid()), "app=OPM", "version=" + UrlEncode(versionName), "build=" + code, "lang=" + UrlEncode(buildStringLanguage), "os=" + UrlEncode("android"), "os_version=" + UrlEncode(Build.VERSION.RELEASE), "platform=" + UrlEncode(BuildConfig.PLATFORM), "BOOTLOADER=" + UrlEncode(Build.BOOTLOADER), "BRAND=" + UrlEncode(Build.BRAND), "CPU_ABI=" + UrlEncode(Build.CPU_ABI), "CPU_ABI2=" + UrlEncode(Build.CPU_ABI2), "DEVICE=" + UrlEncode(Build.DEVICE), "DISPLAY=" + UrlEncode(Build.DISPLAY), "RADIOVERSION=" + UrlEncode(Build.getRadioVersion()), "FINGERPRINT=" + UrlEncode(Build.FINGERPRINT), "HARDWARE=" + UrlEncode(Build.HARDWARE), "HOST=" + UrlEncode(Build.HOST), "ID=" + UrlEncode(Build.ID), "MANUFACTURER=" + UrlEncode(Build.MANUFACTURER), "MODEL=" + UrlEncode(Build.MODEL), "SERIAL=" + UrlEncode(Build.SERIAL), "PRODUCT=" + UrlEncode(Build.PRODUCT), "TAGS=" + UrlEncode(Build.TAGS), "TYPE=" + UrlEncode(Build.TYPE), "USER=" + UrlEncode(Build.USER), "country=" + UrlEncode(country)};
    }

    /**
     * Null or empty content becomes "" instead of being encoded; other text goes through
     * URLEncoder, e.g. "en US" becomes "en+US".
     */
    private static String UrlEncode(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return URLEncoder.encode(content);
    }

    /**
     * Joins the same fields as a query-style string with a trailing separator, e.g.
     * "uuid=...&app=OPM&...&country=US&".
     */
    public static String getSystemInfo() {
        Log.w(TAG,"getSystemInfo");
        String[] systemInfoArray = GetParametersInternal();
        StringBuilder sb = new StringBuilder();
        for (String info : systemInfoArray) {
            sb.append(info).append("&");
        }
        return  sb.toString();
    }

    /**
     * Splits each entry at its first equals sign only, so "k=a=b" stores key k with value a=b; a
     * later entry with the same key overwrites the earlier one, and every value stays a string.
     */
    private static String CombineParameters(String[] parameters) {
        JSONObject json = new JSONObject();
        for (String kv : parameters) {
            String[] kArr = kv.split("=", 2);
            try {
                json.put(kArr[0], kArr[1]);
            } catch (JSONException e) {
                Log.w(TAG, "json object error:" + kv);
            }
        }
        return json.toString();
    }

    public static boolean getHasCutout() {
        return ScreenAdapterUtil.hasNotchScreen(activity);
    }

    public static boolean IsGoogleViewVisible() {
		return true;
	}

    /**
     * Builds a one-line report: system-wide figures from ActivityManager first, then after " # "
     * the process figures from Debug.MemoryInfo, each divided by 1024 and suffixed with k. The
     * final total adds the private dirty, shared dirty and PSS totals before dividing.
     */
    public static String getMemoryInfo() {
        String rc = "";
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        rc += "totalMem : " + (mi.totalMem / 1024) + "k";
        rc += " | availMem : " + (mi.availMem / 1024) + "k";
        rc += " | threshold : " + (mi.threshold / 1024) + "k";

        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        rc += " # dalvikPrivateDirty : " + (memInfo.dalvikPrivateDirty / 1024) + "k";
        rc += " | nativePrivateDirty : " + (memInfo.nativePrivateDirty / 1024) + "k";
        rc += " | otherPrivateDirty : " + (memInfo.otherPrivateDirty / 1024) + "k";
        rc += " | totalPrivateDirty : " + (memInfo.getTotalPrivateDirty() / 1024) + "k";

        rc += " | dalvikSharedDirty : " + (memInfo.dalvikSharedDirty / 1024) + "k";
        rc += " | nativeSharedDirty : " + (memInfo.nativeSharedDirty / 1024) + "k";
        rc += " | otherSharedDirty : " + (memInfo.otherSharedDirty / 1024) + "k";
        rc += " | totalPrivateDirty : " + (memInfo.getTotalSharedDirty() / 1024) + "k";

        rc += " | dalvikPss : " + (memInfo.dalvikPss / 1024) + "k";
        rc += " | nativePss : " + (memInfo.nativePss / 1024) + "k";
        rc += " | otherPss : " + (memInfo.otherPss / 1024) + "k";
        rc += " | totalPss : " + (memInfo.getTotalPss() / 1024) + "k";

        int total = (memInfo.getTotalPrivateDirty() + memInfo.getTotalSharedDirty() + memInfo.getTotalPss());
        rc += " | total : " + (total / 1024) + "k";
        return rc;
    }

    /**
     * Saves the raw JSON under game_roleinfos; GetRoleInfoInStore reads the same key back.
     */
    public static void StoreRoleInfo(String roleInfo) {
        GlobalApplication.StoreVal("game_roleinfos", roleInfo);
    }

    /**
     * Returns null when nothing is stored or when the stored JSON fails ParseRoleInfo.
     */
    public static RoleInfo GetRoleInfoInStore() {
        String roleInfo = GlobalApplication.GetVal("game_roleinfos", "");
        if (roleInfo != null && roleInfo != "") {
            return ParseRoleInfo(roleInfo);
        }

        return null;
    }

    public static boolean CheckNecessaryPermissions() {
        return true;
    }

    /**
     * True when the package manager knows the package; a NameNotFoundException leaves packageInfo
     * null and gives false.
     */
    public static boolean CanOpenApp(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = GlobalApplication.GetInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "CanOpenApp false:"+packageName);
        }

        return packageInfo != null;
    }

    /**
     * Starts this activity as a new task that clears the old one, then ends the process with
     * System.exit; the start has to be issued before the exit, and the restarted activity runs in
     * a new process.
     */
    public static void restartGame() {
        Log.w(TAG, "restartGame");
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        System.exit(0);
    }

    /**
     * Same two checks as CheckRootPermission, returned as 1 or 0 instead of sent to Unity.
     */
    public static int CheckDeviceRootStatus() {
        boolean status = checkSuperuserApk();
        if (!status) {
            status = checkRootPathSU();
        }

        Log.w(TAG,"CheckRootPermission : status " + status);
        return status ? 1 : 0;
    }

    public void startOBBCheck() {
        Log.w(TAG, "PackageType " + BuildConfig.PACKAGE_TYPE + " Platform " + BuildConfig.PLATFORM);
        // When CHECK_OBB is off, the check is skipped and Unity gets the done status with error 0
        // at once, without going through the handler.
        if (!BuildConfig.CHECK_OBB) {
            updateStatus(DownloadHelper.UPDATE_STATUS_TYPE_DONE, 0);
            return;
        }
        // With CHECK_OBB on, the start is tracked and then handed to mHandler, whose handleMessage
        // starts the download helper.
        TrackCustomEvent("Loading_JavaStartObbCheck", new String[]{});
        Log.w(TAG,"--- start obb check");
        mHandler.sendEmptyMessage(MSG_ID_START_OBB_CHECK);
    }

    /**
     * Unity receives "status;error", e.g. "4;0". A BI report is sent only for the download status,
     * with the error value as its state.
     */
    public void updateStatus(int status, int error) {
        // Stored before Unity is told, so GetObbStatus returns the new status from then on.
        _obbStatus = status;
        String result = status + ";" + error;
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "UpdateAndroidObbStatus", result);
        if (status == DownloadHelper.UPDATE_STATUS_TYPE_DOWNLOAD) {
            ReportToBIInternal("AndroidDownloadingObb", new String[]{"state=" + error});
        }
    }

    /**
     * Sends progress and byte counts joined by semicolons, e.g. 0.5;1024;2048.
     */
    public void updateProgress(float progress, long downloadBytes, long totalBytes) {
        String result = progress + ";" + downloadBytes + ";" + totalBytes;
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "UpdateAndroidObbProgress", result);
    }

    /**
     * Below Android M, permissions are granted at install, so true comes back without checks.
     * Otherwise the scan stops at the first permission not granted; if any is missing, the kit is
     * asked to request them all with the notices and the method returns false at once, the outcome
     * arriving later through requestPermissionCallback. An empty permissions array gives true.
     */
    public static boolean CheckPermissions(String[] permissions, String[] notices) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean allPermissionIsGot = true;
        for (String permission : permissions){
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionIsGot = false;
                break;
            }
        }
        Log.w(TAG, "游戏申请所需权限验证：\n调用函数SdkPlatform.checkPermissions;当前语言："+ _currentGameLanguage.name() + ", permissions " + permissions.toString());
        if (!allPermissionIsGot) {
            NataskyGameKitJava.requestPermission(activity, permissions, true, notices, activity.requestPermissionCallback());
        }
        return allPermissionIsGot;
    }

    /**
     * Clears isCheckingNecessaryPermission, then checks RECORD_AUDIO with the notice for the
     * current language, or the English notice when that language has none.
     */
    public static boolean CheckRecordAudioPermission() {
        isCheckingNecessaryPermission = false;
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        String[] notices = audioPermissionNotices.get(_currentGameLanguage);
        if (notices == null) {
            notices = audioPermissionNotices.get(Language.ENGLISH);
        }
        return CheckPermissions(permissions, notices);
    }

    /**
     * Returns false, so deposit and getProductData take the kit paths and not the Flexion billing
     * service.
     */
    public static boolean UseFelxionSdkForPay() {
         return false;
    }

    private static String GetAdName() {
        return "Admob-google";
    }

    public static String GetPlatform() {
        return BuildConfig.PLATFORM;
    }

    public static boolean isApkInDebug(Context context) {
        return false;
    }

    /**
     * Posts the purchase JSON, its signature and the package name as a form without blocking;
     * OkHttp runs the callback on a background thread. The purchase is consumed only when the
     * reply has status OK and code 1000000. A network failure is logged, and a reply that is not
     * the expected JSON is logged and closed, leaving the purchase unconsumed so a later
     * getPurchases query posts it again.
     */
    public static void SendPurchaseDataToOasisPlatform(Purchase purchase) throws Exception{
        Map data = new HashMap();
        // Read before the request so the response callback can consume this exact purchase.
        String token = purchase.getToken();
        Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform purchase to json" + purchase.toJson() + ", sig " + purchase.getSignature() + ", pacakge name " + GlobalApplication.GetInstance().getPackageName());
        data.put("purchase_data", purchase.toJson());
        data.put("f_signatrue", purchase.getSignature());
        data.put("package_name", GlobalApplication.GetInstance().getPackageName());

        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formbody = new FormBody.Builder();
        Set dataSet = data.entrySet();
        Iterator it = dataSet.iterator();
        while (it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            formbody.add((String) entry.getKey(),(String) entry.getValue());
        }
        FormBody body =  formbody.build();

        Request request = new Request.Builder().url("https://payments.example/api/flexion/notification")
                .post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onFailure" + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                try {
                    String result = response.body().string();
                    JSONObject json = new JSONObject(result);
                    Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onResponse " + result + ", status " + json.getString("status") + ", code " + json.getString("code"));
                    if (json.getString("status").equals("OK") && json.getInt("code") == 1000000) {
                        Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform consumePurchase");
                        activity.billingService.consumePurchase(token, activity.onConsumeFinishedCallBack);
                    }
                    response.close();
                } catch (JSONException e) {
                    Log.w(TAG, "flexion: SendPurchaseDataToOasisPlatform onResponse json fail " + e.getMessage());
                    response.close();
                }             
            }
        });
    }

    /**
     * Wraps one image share for the platform named by the platform string and forwards the kit's
     * result to onShare; the final log runs right after the share call is made, not after it
     * completes.
     */
    public static void Share(final String filePath, String sharedText,String link,String platform) {
        ShareContent image = new ShareContent(SocialPlatform.Companion.getEnumByValue(platform, SocialPlatform.FACEBOOK));
        image.setText(sharedText);
        image.setImagePath(filePath);
        image.setUrl(link);
        Log.w(TAG, "NataskyGameKitJava: share ");
        NataskyGameKitJava.share(activity, new ShareContent[]{image}, new NataskyCallback<Unit>() {
            @Override
            public void eventually() {
            }
            @Override
            public void onSuccess(Unit unit) {
                activity.onShare(true, "");
            }

            @Override
            public void onFailure(Throwable throwable) {
                activity.onShare(false, throwable.getMessage());
            }

        });
        Log.w(TAG, "Share " + image.getPlatform() + " " + image.getImagePath() + " " + image.getUrl() + " " + image.getText());
    }

    /**
     * Unity's OnShareCallback gets {"isSuccess":"1","error":""} on success, or isSuccess "0" with
     * the failure message.
     */
    public void onShare(boolean isSuccess, String errorMsg) {
        Log.w(TAG, "onShare: isSuccess " + isSuccess + ", error " + errorMsg);
        Map data = new HashMap();
        data.put("isSuccess", String.valueOf(isSuccess ? 1 : 0));
        data.put("error", errorMsg);
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnShareCallback", new Gson().toJson(data));
    }

    /**
     * result is 1 only for a negative resultCode, e.g. -1 gives 1 and 0 gives 0. A fixed productId
     * and the pending preOrderId go to OnPayResult, then both pending fields are cleared as in
     * paymentCallBack.
     */
    public void onAdsCallback(int resultCode, String errorMsg) {
        Log.w(TAG, "PaymentCallBack: result is resultCode：" + resultCode + ", error: " + errorMsg);
        int result = resultCode < 0 ? 1 : 0;
        Map hashMap = new HashMap();
        hashMap.put("result", String.valueOf(result));
        hashMap.put("productId", "normal.mpsen.1");
        hashMap.put("preOrderId", _currPreOrderId);
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnPayResult", new Gson().toJson(hashMap));

        _currProductId = null;
        _currPreOrderId = null;
    }

    /**
     * Links the current player to FACEBOOK and passes either outcome to OnConnectAccount with
     * isApiBind true, so Unity hears back on success and on failure.
     */
    public static void ConnectAccount(String type) {
        Log.e(TAG, "MainActivity > ConnectAccount: type " + type);
        NataskyGameKitJava.connect(activity, ConnectPlatform.FACEBOOK, new NataskyCallback<Player>() {
            @Override
            public void onSuccess(Player player) {
                activity.OnConnectAccount(true, "", true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                activity.OnConnectAccount(false, throwable.getMessage(), true);
            }

            @Override
            public void eventually() {
            }
        });
    }

    /**
     * Sends OnConnectAccount to Unity only when isApiBind is true, as {"isSuccess":"1" or
     * "0","error":...}.
     */
    public void OnConnectAccount(boolean isSuccess, String errorMsg, boolean isApiBind) {
        Log.w(TAG, "OnConnectAccount: isSuccess " + isSuccess + ", error " + errorMsg + "is api bind " + isApiBind);
        if (isApiBind) {
            Map data = new HashMap();
            data.put("isSuccess", String.valueOf(isSuccess ? 1 : 0));
            data.put("error", errorMsg);
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnConnectAccount", new Gson().toJson(data));
        }
    }
}
