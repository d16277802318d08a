// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
// Remembers and logs what it is asked in calls; signs in local players; its store answers unpaid
// unless a test's own call to payNextPurchase says otherwise.
package com.natasky.gamekit.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.natasky.gamekit.android.converjava.Listener;
import com.natasky.gamekit.android.converjava.NataskyCallback;
import com.natasky.gamekit.android.utils.RewardedAdCallback;
import com.natasky.gamekit.android.utils.consent.ConsentConfig;
import com.natasky.gamekit.entities.ConnectPlatform;
import com.natasky.gamekit.entities.GameRole;
import com.natasky.gamekit.entities.Player;
import com.natasky.gamekit.entities.ShareContent;
import com.natasky.gamekit.entities.StoreProductInfo;
import com.natasky.gamekit.events.PlayerSwitchedEvent;
import com.natasky.gamekit.globals.Language;
import com.natasky.gamekit.payment.entities.PurchaseResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

public class NataskyGameKitJava {
    /** What the game kit was asked, in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Listener<PlayerSwitchedEvent>> playerSwitchedListeners = new ArrayList<>();
    private static final Map<String, String> storeProducts = new LinkedHashMap<>();
    private static Application application;
    private static Player currentPlayer;
    private static boolean nextPurchasePaid;

    static void record(String call) {
        Log.i("NataskyGameKit", call);
        calls.add(call);
    }

    /** Starts as a new process would: no player, no listeners, no products. */
    public static void preInitialize(Application app, Boolean sandBox, Language language) {
        application = app;
        currentPlayer = null;
        playerSwitchedListeners.clear();
        storeProducts.clear();
        nextPurchasePaid = false;
        record("preInitialize " + sandBox + " " + language);
    }

    public static void initialize(Application app, Boolean sandBox, Language language, ConsentConfig consentConfig) {
        application = app;
        record("initialize " + sandBox + " " + language);
    }

    public static void setCurrentLanguage(Language language) {
        record("setCurrentLanguage " + language);
    }

    public static void login(Activity activity, NataskyCallback<Player> callback) {
        currentPlayer = new Player(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        record("login " + currentPlayer.getPlayerId());
        if (callback != null) {
            callback.onSuccess(currentPlayer);
            callback.eventually();
        }
    }

    public static Player getCurrentPlayer() {
        return currentPlayer;
    }

    public static void switchAccount(Activity activity) {
        Player oldPlayer = currentPlayer;
        if (oldPlayer == null) {
            login(activity, null);
            return;
        }
        currentPlayer = new Player(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        record("switchAccount " + oldPlayer.getPlayerId() + " " + currentPlayer.getPlayerId());
        for (Listener<PlayerSwitchedEvent> listener : new ArrayList<>(playerSwitchedListeners)) {
            listener.onCallback(new PlayerSwitchedEvent(oldPlayer, currentPlayer));
        }
    }

    public static void connect(Activity activity, ConnectPlatform platform, NataskyCallback<Player> callback) {
        record("connect " + platform);
        if (currentPlayer == null) {
            callback.onFailure(new IllegalStateException("nobody is signed in"));
        } else {
            callback.onSuccess(currentPlayer);
        }
        callback.eventually();
    }

    public static void setGameRole(String roleId, String roleName, String serverId, String serverName,
                                   GameRole.ServerType serverType, int level, int vipLevel, int reserved) {
        record("setGameRole " + roleId + " " + roleName + " " + serverId + " " + serverName + " " + serverType
                + " " + level + " " + vipLevel);
    }

    public static void logEvent(String eventName, Map<String, Object> values, int channel) {
        record("logEvent " + eventName + " " + values + " " + channel);
    }

    public static void showPlayerCenter(Activity activity) {
        record("showPlayerCenter");
    }

    public static void showCustomerService(Activity activity) {
        record("showCustomerService");
    }

    public static void showFloatingEntry(Activity activity) {
        record("showFloatingEntry");
    }

    public static void showSurvey(Activity activity, String orderId) {
        record("showSurvey " + orderId);
    }

    /** For tests: the next purchase is paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** For tests and tries: the stand-in store sells this product. */
    public static void addStoreProduct(String productId, String price) {
        storeProducts.put(productId, price);
    }

    /** Answers later on the main thread, as a store answers once its page closes. */
    public static void purchase(String productId, String orderId, NataskyCallback<PurchaseResult> callback) {
        record("purchase " + productId + " " + orderId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                callback.onSuccess(new PurchaseResult());
            } else {
                callback.onFailure(new Exception("not paid"));
            }
            callback.eventually();
        });
    }

    public static void fetchProductCatalog(List<String> productIds, NataskyCallback<List<StoreProductInfo>> callback) {
        record("fetchProductCatalog " + productIds);
        List<StoreProductInfo> products = new ArrayList<>();
        for (String productId : productIds) {
            if (storeProducts.containsKey(productId)) {
                products.add(new StoreProductInfo(productId, storeProducts.get(productId)));
            }
        }
        callback.onSuccess(products);
        callback.eventually();
    }

    public static void showRewardedAd(String adName, String orderId, RewardedAdCallback callback) {
        record("showRewardedAd " + adName + " " + orderId);
        callback.onRewardedAdLoaded();
        callback.onRewardedAdOpened();
        callback.onRewardedAdReward();
        callback.onRewardedAdClosed();
    }

    public static void share(Activity activity, ShareContent[] contents, NataskyCallback<Unit> callback) {
        for (ShareContent content : contents) {
            record("share " + content.getPlatform() + " " + content.getText() + " " + content.getUrl());
            String imagePath = content.getImagePath();
            if (!TextUtils.isEmpty(imagePath) && !new File(imagePath).exists()) {
                callback.onFailure(new FileNotFoundException(imagePath));
                callback.eventually();
                return;
            }
        }
        callback.onSuccess(Unit.INSTANCE);
        callback.eventually();
    }

    public static void requestPermission(Activity activity, String[] permissions, boolean showNotice, String[] notices,
                                         NataskyCallback<Unit> callback) {
        record("requestPermission " + String.join(",", permissions));
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                callback.onFailure(new SecurityException(permission + " refused"));
                callback.eventually();
                return;
            }
        }
        callback.onSuccess(Unit.INSTANCE);
        callback.eventually();
    }

    public static BackgroundEvents getBackgroundEvents() {
        return new BackgroundEvents();
    }

    public static SdkChannelInfo getSdkChannelInfo() {
        return new SdkChannelInfo();
    }

    public static TrackingKit getTrackingKit() {
        return new TrackingKit();
    }

    public static KtPlay getKtPlay() {
        return new KtPlay();
    }

    public static class BackgroundEvents {
        public void addPlayerSwitchedListener(Listener<PlayerSwitchedEvent> listener) {
            playerSwitchedListeners.add(listener);
        }
    }

    public static class SdkChannelInfo {
        /** Made once per install and kept in the game kit's preferences. */
        public String getDeviceId() {
            SharedPreferences preferences = application.getSharedPreferences("natasky_gamekit", Context.MODE_PRIVATE);
            String deviceId = preferences.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                preferences.edit().putString("device_id", deviceId).apply();
            }
            return deviceId;
        }
    }

    public static class TrackingKit {
        public void logSceneEntry(String sceneName) {
            record("logSceneEntry " + sceneName);
        }

        public void logSceneExit(String sceneName) {
            record("logSceneExit " + sceneName);
        }
    }

    public static class KtPlay {
        public void show() {
            record("showKtPlay");
        }
    }
}
