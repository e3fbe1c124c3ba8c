/*
 * Static helpers used across the app. getRemoteFile is the one network path: device registration,
 * service events, sign-in and logout all post form fields through it, to URLs that url builds from
 * the server and the app id. The app JSON is cached as a file under the cache directory. The login
 * view is added once to the activity's content and then reused. The sign-in reply is handled on
 * the main thread before any view changes.
 */
package com.elrolin.NancyAjramPro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Helpers shared by the app: server requests, the cached app JSON, the login view and the
 * device checks.
 */
public class Utilities {

	/**
	 * A queue of finished downloads.
	 */
	public static class FileRequestQueue extends ArrayList<AppsBuilderApplication.DownloadData> {
	}

	/**
	 * GET when data is null, else a POST of the fields. Runs on a new thread unless wait is set;
	 * the listener gets the body as _result, or null on failure.
	 */
	public static void getRemoteFile(Context context,final String url,final HashMap<String,String> data,final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener,boolean wait){
		// Built once so that the same work can run either on the calling thread or on a new one.
		Runnable download=new Runnable() {
			@Override
			public void run() {
				AppsBuilderApplication.DownloadData response=new AppsBuilderApplication.DownloadData();
				try{
					HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
					// A non-null map turns the request into a POST: setDoOutput and the body are
					// both written before getResponseCode.
					if (data!=null){
						StringBuilder body=new StringBuilder();
						for (Map.Entry<String,String> field:data.entrySet()){
							// Fields are joined as form data in the map's order, which HashMap
							// leaves unspecified; {a=1, b=x y} becomes a=1&b=x+y. A null value is
							// sent as the text null.
							body.append(body.length()==0?"":"&").append(URLEncoder.encode(field.getKey(),"UTF-8"))
								.append('=').append(URLEncoder.encode(String.valueOf(field.getValue()),"UTF-8"));
						}
						conn.setDoOutput(true);
						conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// Only a 200 reply sets _result. Other codes and exceptions leave it as
					// DownloadData created it, and the listener is still called.
					if (conn.getResponseCode()==HttpURLConnection.HTTP_OK)
						response._result=read(conn.getInputStream());
				}catch(Exception e){
					e.printStackTrace();
				}
				// With wait false the listener runs on the download thread, so it must not touch
				// views directly.
				if (listener!=null)
					listener.onAsyncDownloadComplete(response);
			}
		};
		if (wait) download.run();
		else new Thread(download).start();
	}

	private static String read(InputStream in){
		// The \A delimiter matches only the start of input, so the single token is the whole
		// stream; an empty stream gives "".
		Scanner s=new Scanner(in,"UTF-8").useDelimiter("\\A");
		String result=s.hasNext()?s.next():"";
		s.close();
		return result;
	}

	private static String url(Context context,int path){
		AppsBuilderApplication app=(AppsBuilderApplication)context.getApplicationContext();
		// The path resource is a format string that receives the app id and is appended to the
		// server address.
		return app.getServer()+String.format(context.getString(path),AppsBuilderApplication.getAppId());
	}

	/**
	 * When no id is stored, posts the device to the server and stores the id that it returns.
	 */
	public static void registerDevice(final Activity activity){
		// A stored id makes this a no-op, so the device registers only while no id is stored.
		if (!AppsBuilderApplication.getAppsBuilderId(activity).isEmpty()) return;
		HashMap<String,String> data=new HashMap<String,String>();
		data.put("platform","android");
		data.put("model",Build.MODEL);
		getRemoteFile(activity,url(activity,R.string.register_device),data,new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
				try{
					// A failed request, or a reply without id, is only logged and nothing is
					// stored, so the next call tries again.
					AppsBuilderApplication.setAppsBuilderId(activity,new JSONObject(response._result).getString("id"));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		},false);
	}

	/**
	 * Reports the id that a push service gave this device.
	 */
	public static void setServiceEvent(Context context,String service,String id){
		HashMap<String,String> data=new HashMap<String,String>();
		data.put("service",service);
		data.put("id",id);
		// The stored id is sent along; it is empty if registerDevice has not yet stored one.
		data.put("appsbuilderid",AppsBuilderApplication.getAppsBuilderId(context));
		getRemoteFile(context,url(context,R.string.service_event),data,null,false);
	}

	public static File getCacheJsonPath(Context context){
		// The path is the cache directory, then the path_cache format filled with app_id, then
		// app.json.
		return new File(context.getCacheDir(),String.format(context.getString(R.string.path_cache),context.getString(R.string.app_id))+"/app.json");
	}

	public static void setCacheJsonFile(Context context,String json){
		File file=getCacheJsonPath(context);
		// The folder may not exist on the first write; a failed write is only logged.
		file.getParentFile().mkdirs();
		try{
			FileOutputStream out=new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The cached app JSON, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context){
		try{
			// A missing file throws and yields "", the same result as an empty file.
			return read(new FileInputStream(getCacheJsonPath(context)));
		}catch(Exception e){
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Context context){
		// Null when the app JSON has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(context).optJSONObject("mailing_list");
	}

	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network, which counts as unavailable.
		return info!=null&&info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity){
		InputMethodManager imm=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token lets this work whichever field has focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(),0);
	}

	/**
	 * The login view, added to the activity's content on the first call.
	 */
	public static View inflateLoginView(Activity activity){
		// Looking up the id first keeps a second call from adding another copy.
		View view=activity.findViewById(R.id.login);
		if (view==null){
			ViewGroup content=(ViewGroup)activity.findViewById(android.R.id.content);
			view=activity.getLayoutInflater().inflate(R.layout.login,content).findViewById(R.id.login);
		}
		return view;
	}

	/**
	 * Shows the view as a dialog over the screen.
	 */
	public static void prepareDialogStyle(Activity activity,View view){
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * Binds "yes" and "no"; "no" also closes the view. The password field shows only for auth.
	 */
	public static void prepareRunnableAuth(Activity activity,final View view,final Runnable yes,final Runnable no,boolean auth){
		// With the password hidden, the same form serves prompts that need only an e-mail.
		view.findViewById(R.id.password).setVisibility(auth?View.VISIBLE:View.GONE);
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// yes does not close the view; its runnable decides when, so a wrong entry can
				// leave the form open.
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden before the runnable runs, so the runnable may show something in its
				// place.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * SUCCESS at once when a user profile is stored; else the login form, whose credentials the
	 * server checks.
	 */
	public static void checkForAppAuth(final Activity activity,View parent,final AppsBuilderApplication.OnABAuthListener listener,final boolean home){
		final AppsBuilderApplication app=(AppsBuilderApplication)activity.getApplication();
		// A stored profile skips the form, so a signed-in user passes every protected category at
		// once.
		if (app.enabledUserProfile(activity)){
			listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
			return;
		}
		final View view=inflateLoginView(activity);
		prepareDialogStyle(activity,view);
		((TextView)view.findViewById(R.id.message)).setText("Sign in to continue.");
		final EditText email=(EditText)view.findViewById(R.id.email);
		final EditText password=(EditText)view.findViewById(R.id.password);
		Runnable yes=new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String,String> data=new HashMap<String,String>();
				data.put("email",email.getText().toString());
				data.put("password",password.getText().toString());
				getRemoteFile(activity,url(activity,R.string.app_login),data,new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
						JSONObject result=null;
						try{
							// Any reply without a user_profile object, including an unparsable or
							// null body, leaves profile null and counts as wrong credentials.
							result=new JSONObject(response._result).optJSONObject("user_profile");
						}catch(Exception e){
							e.printStackTrace();
						}
						final JSONObject profile=result;
						// The reply arrives on the download thread, so all view changes are posted
						// to the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity,new Runnable() {
							@Override
							public void run() {
								if (profile==null){
									// The form stays visible so the user can try again.
									app.getAbMessageBar(activity,true).show("Wrong e-mail or password, please retry.","OK",-1,null);
									return;
								}
								// Stores the profile, starts its auth timeout and enables the
								// logout button (passing home through), then hides the form and
								// reports SUCCESS.
								app.setUserProfile(activity,profile.toString());
								app.setTimeoutAuthentication(activity);
								app.setButtonLogout(activity,true,home);
								view.setVisibility(View.GONE);
								listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
							}
						});
					}
				},false);
			}
		};
		Runnable no=new Runnable() {
			@Override
			public void run() {
				// Declining reports FAILED; prepareRunnableAuth has already hidden the form.
				listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity,view,yes,no,true);
	}

	/**
	 * Clears the stored profile and logout flags, and posts the logout to the server.
	 */
	public static void logout(Activity activity,AppsBuilderApplication.OnAsyncDownloadCompleteListener callback){
		AppsBuilderApplication app=(AppsBuilderApplication)activity.getApplication();
		HashMap<String,String> data=new HashMap<String,String>();
		// The id is read before local state is cleared.
		data.put("appsbuilderid",AppsBuilderApplication.getAppsBuilderId(activity));
		// Local sign-out takes effect at once, whatever the server replies; a null callback means
		// nothing is told when the request ends.
		app.setUserProfile(activity,"");
		app.setButtonLogout(activity,false,false);
		getRemoteFile(activity,url(activity,R.string.app_logout),data,callback,false);
	}

	/**
	 * Tells the listener whether Bluetooth is there and on; when it is not, says so in the
	 * message bar.
	 */
	public static void verifyBluetooth(Activity activity,AppsBuilderApplication.OnSuccessListener listener){
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter is null on devices without Bluetooth, which counts as off.
		boolean enabled=adapter!=null&&adapter.isEnabled();
		if (!enabled)
			((AppsBuilderApplication)activity.getApplication()).getAbMessageBar(activity,true).show("Turn Bluetooth on to receive beacon notifications.","OK",-1,null);
		// The listener is called in both cases, so the caller always goes on.
		listener.callback(enabled);
	}
}
