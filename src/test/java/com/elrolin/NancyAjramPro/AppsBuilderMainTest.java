/*
 * Runs the app under Robolectric, with BackendServer's recorded events and e-mails checked where a
 * test needs the server side. The tests cover start-up, navigation, sign-in, logout, mailing list,
 * promo popup, Facebook sign-in, the content tree, beacon sync and the image cache. Background
 * downloads are awaited with waitFor, which keeps running the main looper so that posted UI work
 * happens. Views are found by id in the activity's content: the list stays the first child, and
 * the login form, message bar and popup are added after it. Most tests begin with start, which
 * leaves only the promo popup between launch and the root list.
 */
package com.elrolin.NancyAjramPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elrolin.NancyAjramPro.AppsBuilderApplication.ABResult;
import com.facebook.Session;
import com.parse.ParseInstallation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {
	private AppsBuilderApplication app;
	/**
	 * Collects the results of listeners passed as results::add, in call order.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Before
	public void setUp() {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds, each advancing the main looper by 20 ms and sleeping 10 ms so download
		// threads can run; that is at least three seconds of real time before the final assert
		// fails the test.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// An absent view counts as hidden.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private static String bar(Activity activity) {
		return ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
	}

	private static ListView list(AppsBuilderMain activity) {
		// setContentView made the list the first child; later overlays are appended after it, so
		// index 0 stays the list.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<String> titles(AppsBuilderMain activity) {
		ListView list = list(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add((String) list.getAdapter().getItem(i));
		return titles;
	}

	private static void tap(AppsBuilderMain activity, int position) {
		// ArrayAdapter uses the position as the id, so the same number is passed for both;
		// AppsBuilderMain's listener ignores the view.
		list(activity).performItemClick(null, position, position);
	}

	/** Starts the app with the mailing list already answered and closes the promo popup. */
	private AppsBuilderMain start() throws Exception {
		app.setMailingListRegistered(true);
		final AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shown(activity, R.id.promopopupContainer));
		// The popup's OK button is looked up inside its container, because the message bar uses
		// the same button id.
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		// Three root titles mean step 4 has run.
		waitFor(() -> titles(activity).size() == 3);
		return activity;
	}

	@Test
	public void startListsCategoriesAndRegistersDevice() throws Exception {
		// Cleared first, so the connected client checked below must have been made during this
		// start.
		AppsBuilderApplication.mLocationClient = null;
		final AppsBuilderMain activity = start();
		System.out.println("Categories listed: " + titles(activity));
		assertEquals("[News, Fan club, Songs]", titles(activity).toString());
		// Registration runs on its own thread, so the id is awaited rather than read at once.
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		// The downloaded JSON has also been cached on disk.
		assertTrue(Utilities.getCacheJsonFile(app).contains("Fan club"));
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(app).isConnected());
		tap(activity, 0);
		// Tapping the first category lists its children through the path [0].
		assertEquals("[Latest, Archive]", titles(activity).toString());
	}

	@Test
	public void pushLaunchShowsMessageWithoutSetup() throws Exception {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New song!");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// The push text appears, and with no download no device is registered.
		assertEquals("New song!", bar(activity));
		assertEquals("", AppsBuilderApplication.getAppsBuilderId(app));
	}

	@Test
	public void storedParseKeysReportInstallationAtNextStart() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		// Running onCreate again acts as the next start, which reads the stored keys; the server
		// records the report as parse: followed by the installation id.
		app.onCreate();
		final String installation = "parse:" + ParseInstallation.getCurrentInstallation().getInstallationId();
		waitFor(() -> BackendServer.events.contains(installation));
	}

	@Test
	public void mailingListRejectsBadEmailThenRegisters() throws Exception {
		// No mailing-list flag is set, so start-up stops at the mailing-list form, shown in the
		// login view.
		final AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shown(activity, R.id.login));
		assertEquals("Join the mailing list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		EditText email = (EditText) activity.findViewById(R.id.email);
		email.setText("not-an-email");
		activity.findViewById(R.id.yes).performClick();
		// An invalid address keeps the form open and shows the reason in the bar.
		assertEquals("Please insert a valid email.", bar(activity));
		assertTrue(shown(activity, R.id.login));
		email.setText("new.fan@example.com");
		activity.findViewById(R.id.yes).performClick();
		assertFalse(shown(activity, R.id.login));
		assertEquals("Thanks for joining!", bar(activity));
		// Dismissing the thanks bar lets start-up go on to the promo popup.
		activity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
		waitFor(() -> shown(activity, R.id.promopopupContainer));
		// The server has received the address.
		assertTrue(BackendServer.emails.contains("new.fan@example.com"));
	}

	@Test
	public void promoPopupShowsServerHtmlAndOkCallsBack() throws Exception {
		// promoPopup is called directly on a plain Activity, with an empty app JSON and app id
		// 1234.
		AppsBuilderApplication.setJsonApp(app, new JSONObject());
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.setAppId(activity, 1234);
		app.promoPopup(activity, results::add);
		waitFor(() -> shown(activity, R.id.promopopupContainer));
		WebView web = (WebView) activity.findViewById(R.id.content);
		// The popup loads the server's HTML as data into the WebView whose id is content.
		assertEquals("<h1>New album</h1><p>Out now.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Nothing is reported until the popup's button is pressed.
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertFalse(shown(activity, R.id.promopopupContainer));
		assertEquals(ABResult.SUCCESS, results.get(0));
	}

	@Test
	public void categorySignInRetriesWrongPassword() throws Exception {
		final AppsBuilderMain activity = start();
		// Row 1 is a category that needs sign-in, so the form opens with its password field.
		tap(activity, 1);
		assertTrue(shown(activity, R.id.login) && shown(activity, R.id.password));
		((EditText) activity.findViewById(R.id.email)).setText("fan@example.com");
		((EditText) activity.findViewById(R.id.password)).setText("wrong");
		activity.findViewById(R.id.yes).performClick();
		// A wrong password keeps the form open and shows the error in the bar.
		waitFor(() -> bar(activity).startsWith("Wrong e-mail or password"));
		assertTrue(shown(activity, R.id.login));
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.yes).performClick();
		// After the right password the category opens and lists its one child.
		waitFor(() -> titles(activity).toString().equals("[Members]"));
		assertFalse(shown(activity, R.id.login));
		assertTrue(app.getUserProfile(app).contains("Fan"));
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		// A successful sign-in enables the logout menu item.
		assertEquals("Logout", menu.findItem(AppsBuilderApplication.MENU_LOGOUT).getTitle());
	}

	@Test
	public void logoutClearsProfileSoCategoryAsksAgain() throws Exception {
		// A stored profile and logout flag stand for an earlier sign-in, so start reaches the list
		// without asking.
		app.setUserProfile(app, "{\"name\":\"Fan\"}");
		app.setButtonLogout(app, true, false);
		AppsBuilderMain activity = start();
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Logout clears both the profile and the logout flag.
		assertFalse(app.enabledUserProfile(app) || app.getButtonLogoutEnabled(app));
		tap(activity, 1);
		// Without a profile the protected category asks again.
		assertTrue(shown(activity, R.id.login));
	}

	@Test
	public void facebookSignInNeedsNetworkAndStoresProfile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With the active network removed, sign-in is refused before Facebook is reached.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fbapp", null, results::add);
		// The bar explains, and the listener is not called.
		assertEquals("Check your internet connection", bar(activity));
		assertTrue(results.isEmpty());
		shadowOf(cm).setActiveNetworkInfo(network);
		app.facebookLoginClicked(activity, "fbapp", null, results::add);
		// With the network back, the listener reports SUCCESS at once; the profile arrives later,
		// hence the wait.
		assertEquals(ABResult.SUCCESS, results.get(0));
		waitFor(() -> app.getUserProfile(app).contains("token-fbapp"));
		app.onClickLogout(activity);
		// onClickLogout closes the active Facebook session.
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void contentTreeIntegrityAndFeeds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The static jsonApp field is cleared by reflection and the cache file is emptied, so
		// getJsonApp has nothing to load and returns null.
		Field loaded = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		loaded.setAccessible(true);
		loaded.set(null, null);
		app.setAppId(activity, 1234);
		Utilities.setCacheJsonFile(app, "");
		assertNull(AppsBuilderApplication.getJsonApp(app));
		// A tree with no categories fails the integrity check.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject().put("categories", new JSONArray())));
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{\"child\":[{\"title\":\"B\"}]}]}"));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		// Appends C under the first child of the first category, so the path [0, 0, 0] reaches it.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 0)), new JSONArray().put(new JSONObject().put("title", "C")));
		assertEquals("C", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0, 0))).optString("title"));
		// An index past the end gives null rather than an exception.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(5))));
		// The test tree has no beacons key.
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
		String id = app.setNextFeed(activity, new JSONObject().put("n", 1));
		assertEquals(1, app.getFeed(activity, id).optInt("n"));
		// The feed comes back by its id, yet nothing is stored in the shared preferences under
		// that id.
		assertEquals("", app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(id, ""));
	}

	private static JSONObject beacon(int id, int major) throws Exception {
		// Holds only the fields the sync test needs; major changes between syncs so that an update
		// shows.
		return new JSONObject().put("id", id).put("enabled", true).put("uuid", "u" + id).put("major", major).put("minor", 0);
	}

	private String beaconRows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getInt(c.getColumnIndex("_id"))).append(':').append(c.getInt(c.getColumnIndex("major")))
					.append(c.getInt(c.getColumnIndex("enabled")) == 1 ? "+ " : "- ");
		c.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsSyncUpdatesInsertsAndDisables() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1, 1)).put(beacon(2, 2))));
		app.beacons(activity, results::add);
		// The first sync inserts both beacons, enabled.
		assertEquals("1:1+ 2:2+ ", beaconRows());
		AppsBuilderApplication.setJsonApp(app, new JSONObject().put("beacons", new JSONArray().put(beacon(1, 5)).put(beacon(3, 3))));
		app.beacons(activity, results::add);
		// The second sync updates beacon 1 to major 5, disables beacon 2 because it is no longer
		// listed, and inserts beacon 3.
		assertEquals("1:5+ 2:2- 3:3+ ", beaconRows());
		assertEquals(2, results.size());
		// Bluetooth is found off, so the bar asks for it, while the listener is still called each
		// time.
		assertTrue(bar(activity).contains("Bluetooth"));
		AppsBuilderApplication.setJsonApp(app, new JSONObject());
		app.beacons(activity, results::add);
		// With no beacons at all, the listener is still called.
		assertEquals(3, results.size());
	}

	@Test
	public void imageLoaderFetchesThenServesFromCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = app.getString(R.string.baseurl) + "images/placeholder.png";
		final Bitmap[] loaded = new Bitmap[1];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) loaded[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				throw new AssertionError(error);
			}
		};
		// The first get finds nothing cached, so its container has no bitmap yet.
		assertNull(AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap());
		waitFor(() -> loaded[0] != null);
		// The served image is 16 by 8 pixels.
		assertEquals(16, loaded[0].getWidth());
		assertEquals(8, loaded[0].getHeight());
		// The second get returns the very same object straight from the memory cache.
		assertTrue(AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap() == loaded[0]);
	}
}
