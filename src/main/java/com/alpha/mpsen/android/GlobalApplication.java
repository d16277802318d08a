/*
 * Application subclass that runs startup work and keeps small per-install values in one
 * SharedPreferences file named after the package. onCreate stores the singleton, sets the game
 * language, pre-initializes the game kit, then loads user identifiers and a device UUID. The
 * static getters and setters read and write those values through the singleton, so they need
 * onCreate to have run.
 */
package com.alpha.mpsen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.natasky.gamekit.android.NataskyGameKitJava;
import com.natasky.gamekit.globals.Language;

import java.util.UUID;

public class GlobalApplication extends MultiDexApplication {
	private static final String TAG = "GlobalApplication";
	private static GlobalApplication application;
	private static String AppName = "";
	private static Language _currentGameLanguage;

	@Override
	public void onCreate() {

		// Set before super.onCreate, so GetInstance already works during startup.
		application = this;
		super.onCreate();
		
		try {
			InitLanguage();
			Log.w(TAG, " NataskyGameKitJava.preInitialize start Language:" + _currentGameLanguage + "SandBox:" + BuildConfig.SAND_BOX);
			// The inner catch lets startup go on to the preferences setup if pre-initialization
			// throws.
			try {
				NataskyGameKitJava.preInitialize(GetInstance(), BuildConfig.SAND_BOX, _currentGameLanguage);
				Log.w(TAG," NataskyGameKitJava.preInitialize end");
			} catch (Exception e) {
				Log.i(TAG, "NataskyGameKitJava.preInitialize failed", e);
			}
			// Must be set before checkUserData and checkUUID, which use it as the preferences file
			// name.
			AppName = this.getPackageName();
			checkUserData();
			checkUUID();
		} catch (Exception e) {
			Log.i(TAG, "get version code failed", e);
		}
	}
	private void InitLanguage(){
		// Nothing in this class changes the language after this.
		_currentGameLanguage = Language.CHINESE_TRADITIONAL;
		Log.w(TAG, "GlobalApplication Curr language\uff1a" + _currentGameLanguage.name());
	}
	public static GlobalApplication GetInstance() {
		return application;
	}

	private static String uuid;
	/**
	 * Returns the stored UUID, generating and saving a random one on first use. apply writes
	 * asynchronously, while the static field holds the value at once.
	 */
	public String checkUUID() {
		SharedPreferences settings = getSharedPreferences(AppName, Context.MODE_PRIVATE);
		uuid = settings.getString("uuid", null);
		if (uuid == null) {
			Log.i(TAG, "load uuid from preferences failed, generate a new one.");
			uuid = generateUUID4Cache();
			// store the uuid in the cache.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uuid", uuid);
			editor.apply();
		}
		Log.i(TAG, "uuid=" + uuid);
		return uuid;
	}

	public String generateUUID4Cache() {
		return UUID.randomUUID().toString();
	}
	private static String uid;
	private static String sid;
	private static String aid;

	public void checkUserData() {
		SharedPreferences settings = getSharedPreferences(AppName, Context.MODE_PRIVATE);
		// Fills only fields that are still null, so values already set by OnLoadUserInfo or
		// UploadAccountId are not replaced by older stored ones.
		if(uid==null){uid = settings.getString("uid", null);}
		if(sid==null) {sid = settings.getString("sid", null);}
		if(aid==null){aid = settings.getString("aid", null);}
	}
	/**
	 * Returns null if the application has not been created and no UUID was loaded.
	 */
	public static String GetDeviceUUID(){
		if(GlobalApplication.application!=null){
			GlobalApplication.application.checkUUID();
		}
		return uuid;
	}

	/**
	 * Dereferences application, so calling this before onCreate throws NullPointerException.
	 */
	public static void OnLoadUserInfo(String userId, String serverId) {
		uid = userId;
		sid = serverId;
		SharedPreferences settings = application.getSharedPreferences(AppName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uid", uid);
		editor.putString("sid", sid);
		editor.apply();
	}

	public static void UploadAccountId(String account) {
		aid = account;
		SharedPreferences settings = application.getSharedPreferences(AppName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("aid", aid);
		editor.apply();
	}

	/**
	 * Unset values are concatenated as the text null, for example userId=null.
	 */
	public static String[] GetUserData() {
		//{"oasisUid=xxx", "userId=xxx", "serverId=xxx"}

		String[] vals = {
				"oasisUid=" + aid,
				"userId=" + uid,
				"serverId=" + sid
		};
		return vals;
	}
	public static String GetAppName(){return AppName;}

	public static void StoreVal(String name,String val)
	{
		try {
			SharedPreferences settings = application.getSharedPreferences(AppName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(name, val);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns defaultVal when the key is absent or reading it throws, as with a stored value that
	 * is not a String.
	 */
	public static String GetVal(String name,String defaultVal)
	{
		String def = defaultVal;
		try {
			SharedPreferences settings = application.getSharedPreferences(AppName, Context.MODE_PRIVATE);
			if(settings.contains(name))
				def = settings.getString(name,defaultVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}
}
