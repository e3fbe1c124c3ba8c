/*
 * Acts as the process-wide hub for the app. At startup it sets up the Parse and Urban Airship push
 * SDKs from credentials saved in one private SharedPreferences file. init() then picks the launch
 * mode (push, demo or release) for the first activity. Shared state lives in that preferences file
 * and in static fields: the app JSON holding the category tree, the numeric app id, the demo flag
 * and the Volley image queue and loader. Startup jobs such as the mailing-list prompt, promo
 * popup, auth check, beacon sync and Facebook login each report through a listener, so callers can
 * chain them.
 */
package com.elrolin.NancyAjramPro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.elrolin.NancyAjramPro.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that every Facebook session state change started by
 * facebookLoginClicked comes back through call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
    private static final String TAG = "AppsBuilderApplication";
	/**
	 * Passed as the size of the in-memory bitmap cache built in getImageLoader: 4 * 1024 * 1024 =
	 * 4194304.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024; // 4Mb

	public static final String AB_BEACONS_SERVICES="com.elrolin.NancyAjramPro.intent.action.beacons_services";
	public static final String AB_SERVICES="com.elrolin.NancyAjramPro.intent.action.services";
	public static final String AB_SERVER_SERVICES="com.appsbuilder.intent.action.background_services";
	public static final String AB_BROADCAST="com.elrolin.NancyAjramPro.intent.action.broadcast";
	public static final String AB_NOTIFICATION_PUSH_INTENT="com.elrolin.NancyAjramPro.PUSH_INTENT";
	/**
	 * Name of the single private preferences file behind every getter and setter in this class;
	 * setNextFeed also writes its timestamp keys here.
	 */
	public static final String AB_SHARED_PREFERENCES="com.elrolin.NancyAjramPro.AB_SHARED_PREFERENCES";
	public static final int AB_NOTIFICATION_AUDIO=0;
	public static final int AB_NOTIFICATION_PUSH=1;
	
	public static final int MENU_LOGOUT=0x00FFFFF1;
	public static final int MENU_PROFILE=0x00FFFFF2;
	
	/**
	 * Static so isDemoApp works without an instance; init sets it from R.string.demo on each
	 * normal launch.
	 */
	private static boolean demo=false;
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp treats 0 as
	 * "not set yet" and then skips its write-back.
	 */
	private static int APP_ID;
	private boolean enabled_fixed_menu,enabled_tab,enabled_tabslide,gpsEnabled,noLandscape;
	/**
	 * Created on first use by getMediaPlayer and reused afterwards, so callers share one player.
	 */
	private MediaPlayer player;
	
	private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    private static ImageLoader.ImageCache mImageCache;
    /**
     * In-memory copy of the app JSON; null until setJsonApp or a successful getJsonApp, and then
     * returned as the same object, so changes made through addContentToTree show up in later
     * reads.
     */
    private static JSONObject jsonApp;
    private static WebView advWebView;

    /**
     * Holds the last JSON parsed by getFeed; when a parse fails, getFeed returns this earlier
     * value, or null if nothing was parsed yet.
     */
    private JSONObject feeds;
    /**
     * Set by facebookLoginClicked and used later in facebookView, so a login must start before any
     * session callback can report success.
     */
    private OnABAuthListener authCallback;
    private Activity activity;
    private String server;
    /**
     * Set true once facebookLoginClicked asks the session to open.
     */
    public boolean facebookSessionStarted = false;

	@SuppressWarnings("rawtypes")
    @Override
	public void onCreate(){
		super.onCreate();

        // With nothing saved, getParseInfo returns an empty object, so has() is false and the else
        // branch runs.
        JSONObject parse=getParseInfo(this);
        if (parse.has("application_id")){
        	Log.i("XXX","PARSE ENABLED");
			String application_id=parse.optString("application_id");
			String client_key=parse.optString("client_key");
			Parse.initialize(this, application_id, client_key);
			// Tags the installation with the id from setAppsBuilderId, which is the empty string
			// if that was never called.
			ParseInstallation.getCurrentInstallation().add("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			Utilities.setServiceEvent(this, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		}else{
			Log.i("XXX","switch off parse");
			// Parse is still initialized when no credentials were saved, using the fixed ids
			// shown.
			Parse.initialize(this, "0", "0");
		}
		
        
		// Push is configured only when setUrbanairshipInfo saved a non-null gcm_sender, because
		// org.json's put drops keys whose value is null.
		JSONObject urbanairship=getUrbanairshipInfo(this);
		if (urbanairship.has("gcm_sender")){
			Log.i("XXX","URBAN ENABLED");
			String gcm_sender=urbanairship.optString("gcm_sender");
			String app_key=urbanairship.optString("app_key");
			String app_secret=urbanairship.optString("app_secret");
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
			options.gcmSender = gcm_sender;
			options.developmentAppKey = app_key;
			options.developmentAppSecret = app_secret;
			// Because inProduction is false, the key and secret go into the development fields,
			// and the SDK reads those.
			options.inProduction = false;
			options.additionalGCMSenderIds=new String[]{"YOUR_GCM_SENDER_ID_1","YOUR_GCM_SENDER_ID_2"};
			UAirship.takeOff(this, options);
			PushManager pManager=UAirship.shared().getPushManager();
			// Notifications are enabled only when the SDK provides a push manager.
			if (pManager!=null)
				pManager.setUserNotificationsEnabled(true);
		}

        
		
	}
	
	public void init(Activity activity,AppsBuilderMain.OnABModeListener mode){
		// A launch from a push notification carries this extra and skips all setup below, so the
		// layout flags, server and app id keep whatever values they already had in this process.
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT)!=null){
			mode.callback(ABMode.PUSH);
		}else{
			// On a normal launch the three layout flags and the landscape flag start false; later
			// code can switch them on.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
	        setAppDemo(getString(R.string.demo).equals("1"));
	        // Passing null stores R.string.baseurl as the server, both in the field and under the
	        // "server" preference.
	        setServer(activity,null);
	        setGpsEnabled(getString(R.string.gps).equals("1"));
	        
	        
	        
	        AppsBuilderExtra aExtra=new AppsBuilderExtra();
		    aExtra.initUserLocationRetrieve(activity, this);
	        
			Utilities.registerDevice(activity);
			
			/**
			 * enable bluetooth notifications
			 */
			enableBluetoothNotification(getApplicationContext(), true);
			
			if (isDemoApp()){
				mode.callback(ABMode.DEMO);
			}else{
				// R.string.app_id must hold a decimal integer or parseInt throws; in demo mode
				// this is skipped and getAppId stays 0.
				setAppId(activity,Integer.parseInt(getString(R.string.app_id)));
		        mode.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns true only when the app JSON has a "beacons" array with at least one entry; a missing
	 * key gives false.
	 */
	public static  boolean hasBeacons(Activity activity){
		boolean has=false;
		if (getJsonApp(activity).has("beacons")){
	    	JSONArray b=getJsonApp(activity).optJSONArray("beacons");
	    	if (b.length()>0){
	    		has=true;
	    	}
	    }
		return has;
	}
	public MessageBar getAbMessageBar(Activity activity,boolean overlay){
		// The bar is re-initialized for the given activity and overlay choice on every call.
		MessageBar mMessageBar=MessageBar.getInstance(activity);
		mMessageBar.init(activity,overlay);
		return mMessageBar;
	}
	
	public static LocationClient mLocationClient;
	/**
	 * When no client is set, this asks AppsBuilderExtra to start location retrieval and returns
	 * whatever the static field holds after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context){
		if (mLocationClient==null){
			AppsBuilderExtra aExtra=new AppsBuilderExtra();
	    	aExtra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	
	private void setAppDemo(boolean value){
		demo=value;
	}
	public static boolean isDemoApp(){
		return demo;
	}
	
	/**
	 * Built once per process on first call. Its disk cache sits under cacheDir/<path_cache
	 * formatted with app_id>/images, so later calls ignore their activity argument.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
        	File cacheDir = new File(activity.getCacheDir(),String.format(activity.getString(R.string.path_cache),activity.getString(R.string.app_id))+"/images");
        	requestImgQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        	requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity,ImageRequest req) {
        getRequestImgQueue(activity).add(req);
    }
    
    /**
     * The loader shares the same request queue and adds the LRU memory cache on top of the disk
     * cache.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache=new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }
	
	public boolean noLandscape(){
		return noLandscape;
	}
	public void setNoLandscape(boolean value){
		noLandscape=value;
	}
	private void setGpsEnabled(Boolean value){
		gpsEnabled=value;
	}
	public boolean getGpsEnabled(){
		return gpsEnabled;
	}
	/**
	 * Stores two flags, whether a logout button is shown and whether it appears on the home
	 * screen; both read false until set.
	 */
	public void setButtonLogout(Context context,boolean enabled,boolean home){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
	    editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}
	public boolean getButtonLogoutEnabled(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	public boolean isButtonMenuLogoutHome(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	public void enableBluetoothNotification(Context context,boolean enabled){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	public boolean isEnabledBluetoothNotification(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	public boolean isAppLayoutTab(){
		return enabled_tab;
	}
	public void setAppLayoutFixedMenu(Boolean value){
		enabled_fixed_menu=value;
	}
	public boolean isAppLayoutFixedMenu(){
		return enabled_fixed_menu;
	}
	public void setAppLayoutTab(Boolean value){
		enabled_tab=value;
	}
	public boolean isAppLayoutTabSlide(){
		return enabled_tabslide;
	}
	public void setAppLayoutTabSlide(Boolean value){
		enabled_tabslide=value;
	}

	/**
	 * Saved as one JSON string under "urbanairship" and read by getUrbanairshipInfo in the next
	 * onCreate. For example, gcm_sender null with a key and secret saves only app_key and
	 * app_secret, so push stays off.
	 */
	public static void setUrbanairshipInfo(Context context,String gcm_sender,String app_key,String app_secret){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    if (gcm_sender==null&&app_key==null&&app_secret==null){
	    	editor.remove("urbanairship").commit();
	    }
		JSONObject infos=new JSONObject();
		try {
			infos.put("gcm_sender", gcm_sender);
			infos.put("app_key", app_key);
			infos.put("app_secret", app_secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    editor.putString("urbanairship", infos.toString()).commit();
	}
	
	/**
	 * An unset preference yields an empty object; stored text that isn't valid JSON makes this
	 * return null.
	 */
	public JSONObject getUrbanairshipInfo(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject infos=null;
		try{
			infos=new JSONObject(settings.getString("urbanairship", "{}"));
		}catch(JSONException e){
			e.printStackTrace();
		}
	    return infos;
	}

	
	
	/**
	 * Passing null for both clears the saved credentials, so the next onCreate takes the fallback
	 * Parse setup.
	 */
	public static void setParseInfo(Context context,String application_id,String client_key){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    if (application_id==null&&client_key==null){
	    	editor.remove("parse").commit();
	    	return;
	    }
		JSONObject infos=new JSONObject();
		try {
			infos.put("application_id", application_id);
			infos.put("client_key", client_key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    editor.putString("parse", infos.toString()).commit();
	}
	
	/**
	 * Starts from an empty object, so this never returns null even when the stored text fails to
	 * parse.
	 */
	public JSONObject getParseInfo(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject infos=new JSONObject();
		try{
			infos=new JSONObject(settings.getString("parse", "{}"));
		}catch(JSONException e){
			e.printStackTrace();
		}
	    return infos;
	}
	
	
	/**
	 * Records the current time in milliseconds; getTimeoutAuthentication returns -1 until this has
	 * run once.
	 */
	public void setTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getLong("auth_timeout", -1);
	}
	
	
	/**
	 * check if is first start of application
	 */
	public boolean isFirstStart(Context context){
		// Reading the flag also clears it, so this returns true on the first call after install
		// (or after the preferences are cleared) and false afterwards.
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    Boolean firstStart = settings.getBoolean("first_start", true);
	    if (firstStart){
	    	 settings.edit().putBoolean("first_start", false).commit();
	    }
	    return firstStart;
	}
	
	public static void setAppsBuilderId(Context context,String appsbuilderid){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", appsbuilderid).commit();
	}
	public static String getAppsBuilderId(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		// Returns the empty string until setAppsBuilderId has run; onCreate sends this value to
		// Parse.
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * set global app id
	 */
	public void setAppId(Activity activity,int id){
		// Only the numeric id is kept; the activity argument is not used.
		APP_ID=id;
	}
	
	public void setServer(Activity activity,String server){
		// Null or empty input falls back to R.string.baseurl. The result is persisted so that
		// getServer in demo mode can recover it after a restart.
		if (server!=null&&!TextUtils.isEmpty(server)){
			this.server=server;
		}else{
			this.server=activity.getString(R.string.baseurl);
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	public String getServer(){
		// In release mode the configured base URL always wins and replaces any value from
		// setServer. In demo mode the field is used, then the stored "server", then base URL.
		if (!isDemoApp())
			server=getString(R.string.baseurl);
		else{
			if (server==null){
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
				server=settings.getString("server", getString(R.string.baseurl));
			}
		}
		return server;
	}
	
	
	/**
	 * 
	 * @return int app id
	 */
	public static int getAppId(){
		return APP_ID;
	}
	
	public String setNextFeed(Activity activity,JSONObject feeds){
		// The current time in milliseconds becomes the preference key, and the caller passes it on
		// to getFeed. Two calls in the same millisecond share a key, and the second overwrites the
		// first.
		String id=String.valueOf(System.currentTimeMillis());
		try {
			SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			settings.edit().putString(id, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	public JSONObject getFeed(Activity activity,String id){
		// Reading and then removing the key makes each id a one-shot handoff. A second read gets
		// "" and fails to parse, so the previous feeds value is returned.
		String sFeeds=activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(id, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(id).commit();
		
		try {
			feeds=new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	
	
	/**
	 * value must be non-null because it is serialized at once; both the memory copy and the "json"
	 * preference are replaced.
	 */
	public static void setJsonApp(Context context,JSONObject value){
		jsonApp=value;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("json", value.toString()).commit();
		
	}
	public static JSONObject getJsonApp(Context context){
		// Lookup order is the static copy, then the "json" preference, then
		// Utilities.getCacheJsonFile. If every source is empty or invalid, the parse fails and
		// null is returned.
		if (jsonApp==null){
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			String sInfos=settings.getString("json", "");
			if (TextUtils.isEmpty(sInfos)){
				sInfos=Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp=new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Write-back to preferences happens only after setAppId has set a nonzero id, and only
			// when a JSON was read.
			if (AppsBuilderApplication.getAppId()!=0&&jsonApp!=null) 
				setJsonApp(context,jsonApp);
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean value){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putBoolean("facebookAuth", value).commit();
	}
	public boolean getFacebookAuthenticate(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean value){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", value).commit();
	}
	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getBoolean("mailing_list", false);
	}
	
	public MediaPlayer getMediaPlayer(){
		if (player==null){
			player=new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * Result string and argument bundle handed to OnAsyncDownloadCompleteListener when a Utilities
	 * download finishes.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
	/**
	 * Succeeds only when the JSON is non-null and has a non-empty "categories" array; the activity
	 * is not used.
	 */
	public ABResult checkForIntegrity(Activity activity,JSONObject jsonApp){
		if (jsonApp!=null){
			if (jsonApp.has("categories")){
				if (jsonApp.optJSONArray("categories").length() > 0) {
					return ABResult.SUCCESS;
				}
			}
		} 
		return ABResult.FAILED;
	}

	/*
     * logout
     */
	public void logout(final Activity activity,OnAsyncDownloadCompleteListener callback){
		Utilities.logout(activity,callback);
	}
	
	/*
     * Check app authentication
     */
	public void checkAuthApp(final Activity activity,final View view,JSONObject jsonCategory,final OnABAuthListener listener,final boolean home){
		JSONObject auth=null;
		boolean enabled=false;
		try{
			// If "pageoption" exists but is not an object, optJSONObject returns null and the
			// chained call throws; the catch leaves auth null, so the listener gets SUCCESS.
			if (jsonCategory!=null&&jsonCategory.has("pageoption"))
				auth=jsonCategory.optJSONObject("pageoption").optJSONObject("auth");
			// A missing "enable" key counts as true, so an "auth" object alone turns the check on.
			if (auth!=null)
				enabled=auth.optBoolean("enable",true);
		}catch(NullPointerException e){e.printStackTrace();}
		// With auth on, the check runs on the activity's UI thread through Utilities; otherwise
		// the listener is called at once on the caller's thread.
		if (auth!=null&&enabled){
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity,view,listener,home);
				}
			});
		}else{
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	 
	/**
	 * run the runnable on the ui thread of the given activity
	 */
	public static void prepareRunnableMainThread(final Activity parent,final Runnable runnable){
		// With a null activity the runnable is dropped and never runs.
		if (parent!=null)
    	parent.runOnUiThread(runnable);
	}
	 
	/*
     * disable the logout button when the app has no auth option
     */
	public void checkForAuth(Activity activity){
		JSONObject jsonApp=getJsonApp(activity);
		try {
			JSONObject pageoption=jsonApp.optJSONObject("pageoption");
			// Only a pageoption without "auth" turns the logout button off; with no pageoption at
			// all the saved button settings stay unchanged.
			if (pageoption!=null) 
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/* 
	 * Mailing list
	 */
	public void mailingList(final Activity activity,final OnJobCompleteListener callback){
		final JSONObject mailing_list=Utilities.getMailingListEnabled(activity);
		// The prompt appears only when the server config enables it and the user hasn't answered
		// it yet; otherwise the callback fires at once with SUCCESS.
		if (mailing_list!=null&&mailing_list.optBoolean("enable", false)&&!getMailingListRegistered()){
			final String mailingListMessageThanks=mailing_list.optString("message_thx","");
			final String mailingListMessage=mailing_list.optString("message","");
			final Runnable yesClick=new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel=false;
					// The email field is looked up on the activity, not on the inflated view, so
					// the dialog must be attached to the activity's layout by the time the button
					// runs.
					EditText emailView=(EditText)activity.findViewById(R.id.email);
					String email=emailView.getText().toString();
					EmailValidator ev=EmailValidator.getInstance();
					if (TextUtils.isEmpty(email)||!ev.isValid(email)) cancel=true;
					MessageBar mMessageBar=getAbMessageBar(activity, false);
					if (cancel){
						// On an invalid address the bar's action does nothing and the callback is
						// not called, so the dialog stays open for another try.
						mMessageBar.show("Please insert a valid email.","RETRY", -1,
							new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
								}
							});
					}else{
						// The flag is set before the request is sent, so the prompt won't appear
						// again even if the upload fails.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String,String> data=new HashMap<String,String>();
						String sUrl=getServer()+
								activity.getString(R.string.mailing_list_register);
						data.put("email", email);
						// Passing a null listener means the server's reply is ignored.
						Utilities.getRemoteFile(activity,sUrl,data,null,false);
						mMessageBar.show(mailingListMessageThanks,"OK", -1,
							new MessageBar.OnMessageClickListener() {
								@Override
								public void onMessageClick() {
									callback.callback(ABResult.SUCCESS);
								}
							});
					}
				}
			};
			final Runnable noClick=new Runnable() {
				@Override
				public void run() {
					// Declining also sets the registered flag, so the prompt is shown at most once
					// either way.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
	    	// The dialog is built on the UI thread; the yes and no runnables above are attached to
	    	// its buttons by prepareRunnableAuth.
	    	AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View view=Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity,view);
					TextView messageView=(TextView)view.findViewById(R.id.message);
					EditText emailView=(EditText)view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity,view,yesClick,noClick,false);
				}
			});
		}else{
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	/*
	 * Promo popup
	 */
	public void promoPopup(final Activity activity,final OnJobCompleteListener listener){
		Utilities.hideSoftwareKeyboard(activity);
		// Requests the promo text for this app id; in demo mode getAppId is 0.
		String url=getServer()+String.format(activity.getString(R.string.get_promo_popup),getAppId());
		Utilities.getRemoteFile(activity,url,null,new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try{
					final String content=new JSONObject(response._result).optString("message");
					// An empty message, or any exception while parsing or showing the popup, ends
					// the job at once with SUCCESS, so the chain of startup jobs keeps going.
					if (TextUtils.isEmpty(content)){
						listener.callback(ABResult.SUCCESS);
					}else{
						final ViewGroup container=(ViewGroup)activity.findViewById(android.R.id.content);
						// The inflation is posted to the content view so it runs on the UI thread,
						// since the download callback may arrive on another thread.
						container.post(new Runnable() {
							@Override
							public void run() {
								final View mContainer=activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView=(WebView)mContainer.findViewById(R.id.content);
								TextView mButton=(TextView)mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										// With a popup shown, the listener fires only when the
										// user taps OK.
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server is used as the base URL so relative links in the
								// promo HTML resolve against it.
								mWebView.loadDataWithBaseURL(getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		},false);
	}
	
	
	
	/**
	 * Callback interfaces
	 */
	public interface OnABAuthListener {
        void onAuthListener(ABResult result);
	}
	/**
	 * Reports completion of a batch of file downloads queued through Utilities.FileRequestQueue.
	 */
	public interface OnAsyncDownloadQueueCompleteListener{
		void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
	}
	public interface OnAsyncDownloadCompleteListener{
		void onAsyncDownloadComplete(DownloadData response);
	}
	public interface OnAsyncJSONDownloadCompleteListener{
		void onAsyncDownloadComplete(JSONObject response);
	}
	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}
	public interface ABSwipeToRefreshListener{
		void onRefresh();
	}
	public interface OnSuccessListener{
		void callback(boolean success);
	}
	
	/*
	 * set the child categories of the category at the given positions
	 */
	public void addContentToTree(Activity activity,ArrayList<Integer> positions,JSONArray child){
		// Positions give a path down the tree. For example, [2,0] walks categories[2].child and
		// then sets "child" on its element 0. Only the in-memory app JSON changes; nothing is
		// persisted until setJsonApp runs.
		if (positions!=null&&positions.size()!=0){
			try{
				JSONArray categories=getJsonApp(activity).getJSONArray("categories");
				int i;
				for (i=0;i<positions.size()-1;i++){
					categories=categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				// After the loop, i equals positions.size()-1, so the last index selects the node
				// that receives the new children.
				categories.getJSONObject(positions.get(i)).put("child",child);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	/*
	 * get the category at the given positions, or the whole app json when no positions are given
	 */
	public static JSONObject getABCategory(Activity activity,ArrayList<Integer> positions){
		// Null or empty positions return the whole app JSON. A bad index, a missing "child" or a
		// null app JSON returns null instead.
		JSONObject jsoncategory=getJsonApp(activity);
		if (positions!=null&&positions.size()!=0){
			try{
				JSONArray categories=jsoncategory.getJSONArray("categories");
				int i;
				for (i=0;i<positions.size()-1;i++){
					categories=categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				jsoncategory=categories.getJSONObject(positions.get(i));
			}catch(NullPointerException e){
				e.printStackTrace();
				jsoncategory=null;
			}catch(JSONException e){
				e.printStackTrace();
				jsoncategory=null;
			}
		}
		return jsoncategory;
	}
	
	
	/**
	 * Result reported to every listener in this class; the startup jobs shown here report SUCCESS
	 * even on their error paths.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	}
	public enum ABMode{
		/**
		 * Launch mode passed by init to its OnABModeListener: PUSH for a notification launch,
		 * otherwise DEMO or RELEASE from R.string.demo.
		 */
		DEMO, RELEASE, PUSH
	}
	
	
	
	/* Facebook auth*/
	public void facebookLoginClicked(final Activity activity,String applicationId,Bundle savedInstanceState,OnABAuthListener callback) {
		// Stored so that the asynchronous session callback can reach the caller through
		// facebookView.
		this.activity=activity;
		authCallback=callback;
		Session session = null;
		
		if (savedInstanceState != null) {
			// A session saved in the instance state is restored first; only if none is found is a
			// new one built with the given application id.
			session = Session.restoreSession(activity, null, this, savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(applicationId).build();
        }
        Session.setActiveSession(session);
        // A cached token is opened without further checks.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }
        
    	
    	// This block runs only for sessions in the CREATED, CLOSED_LOGIN_FAILED or CLOSED states;
    	// without a network connection the user just gets a message and no callback.
    	if (session.getState().equals(SessionState.CREATED)||
    			session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)||
    			session.getState().equals(SessionState.CLOSED)){
    		if (Utilities.isNetworkAvailable(activity)){
	    		// A session that is neither opened nor closed is opened directly. Otherwise
	    		// openActiveSession starts a new active session and may show the login UI.
	    		if (!session.isOpened() && !session.isClosed()) {
	    			facebookSessionStarted = true;
			        session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	    		} else {
	    			Session.openActiveSession(activity,true,this);
	    			facebookSessionStarted=true;
			    }
	    	}else{
	    		getAbMessageBar(activity, true).show("Check your internet connection","OK", -1, null);
	    	}
    	}
    	
    }

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change goes to facebookView; only opened sessions cause any action there.
		facebookView(session);
	}
	
	private void facebookView(final Session session){
		// Success is reported as soon as the session is open, without waiting for the server. The
		// token registration and profile save run afterwards on a background thread.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> data=new HashMap<String,String>();
					String url=getServer()+String.format(getString(R.string.facebook_register),getAppId());
					data.put("token",session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(),url,data,new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse=response._result;
							try{
								JSONObject jResponse=new JSONObject(sResponse);            			
								// A reply without "user_profile" makes opt return null and
								// toString throw; the empty catch then leaves the saved profile
								// unchanged.
								setUserProfile(getApplicationContext(),jResponse.opt("user_profile").toString());
							}catch(Exception e){
							}
						}
					},false);
						
				}
			}).start();
	    	authCallback.onAuthListener(ABResult.SUCCESS);
	    } else  if (facebookSessionStarted && session.isClosed()) {
	    }
	}
	
	public void onClickLogout(Activity activity){
        Session session = Session.getActiveSession();
        // Closing also clears the cached token, so the next login can't take the token-loaded
        // path, and the Facebook flag is reset.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            setFacebookPreferences(false);
        }
    }
	
	
	/**
	 * Syncs the local beacon table with the app JSON, then asks Utilities to verify bluetooth; the
	 * callback gets SUCCESS whatever that check reports.
	 */
	public void beacons(final Activity activity,final OnJobCompleteListener callback){
		if (AppsBuilderApplication.hasBeacons(activity)){
			final JSONObject jsonApp=getJsonApp(getApplicationContext());
    		final JSONArray ibeacons=jsonApp.optJSONArray("beacons");
    		if (ibeacons!=null&&ibeacons.length()>0){
    			List<Integer> items=new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper=new DBBeaconsAdapter(this);
				dbHelper.open();
				try{
					// All rows are disabled first. Beacons listed in the JSON are then updated or
					// inserted, so any stored beacon missing from the JSON stays disabled.
					dbHelper.disableAllBeacons();
					Cursor c=dbHelper.getAllBeacons();
					while(c.moveToNext()){
						items.add(c.getInt(c.getColumnIndex("_id")));
					}
					c.close();
					for (int x=0;x<ibeacons.length();x++){
						JSONObject ibeacon=ibeacons.optJSONObject(x);
						// Row ids from the table are compared with the JSON "id" values to pick
						// between update and insert, which keeps the same beacon from being stored
						// twice.
						if (items.contains(ibeacon.optInt("id"))){
							dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
						}else{
							dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
						}	
					}
				}finally{
					// The database helper is closed in finally, so it's released even if a row
					// update throws.
					dbHelper.close();
				}
				Utilities.verifyBluetooth(activity,new OnSuccessListener(){
					@Override
					public void callback(boolean success) {
						callback.callback(ABResult.SUCCESS);
					}
				});
    		}
		}else callback.callback(ABResult.SUCCESS);
	}

	public void setUserProfile(Context context,String value){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    settings.edit().putString("user_profile", value).commit();
	}
	public String getUserProfile(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	    return settings.getString("user_profile", "");
	}
	public boolean enabledUserProfile(Context context){
		String profile=getUserProfile(context);
		// A profile counts as present only when the stored string is longer than 3 characters; for
		// example, the default "" or a stored "{}" gives false.
		return profile.length()>3;
	}

	
	
	

	
	
}
