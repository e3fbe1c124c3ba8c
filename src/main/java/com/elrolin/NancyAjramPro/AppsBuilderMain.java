/*
 * Drives app start-up as a chain. init picks the launch mode, downloadApp fetches and caches the
 * app JSON, and callback then moves a step counter through auth, mailing list, promo popup,
 * beacons and finally the root category list. Each step's helper reports back through callback,
 * which moves on only after SUCCESS. Navigation keeps the path of list indexes to the shown
 * category in positions. A tap extends that path once the category's auth check passes.
 */
package com.elrolin.NancyAjramPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrolin.NancyAjramPro.AppsBuilderApplication.ABMode;
import com.elrolin.NancyAjramPro.AppsBuilderApplication.ABResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: downloads the app JSON, runs the start steps one after another and lists the
 * categories; a tapped category lists its children.
 */
public class AppsBuilderMain extends Activity implements AppsBuilderApplication.OnJobCompleteListener {
	/**
	 * Receives the launch mode chosen by app.init.
	 */
	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	private AppsBuilderApplication app;
	private ListView list;
	/**
	 * Path of list indexes from the root to the category now shown; an empty path means the root.
	 */
	private ArrayList<Integer> positions=new ArrayList<Integer>();
	/**
	 * Index of the next start-up step run by callback; it grows by one per successful step.
	 */
	private int step=0;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		app=(AppsBuilderApplication)getApplication();
		list=new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				// A copy leaves the shown path unchanged until auth succeeds; with positions [1]
				// and a tap on row 0, child becomes [1, 0].
				final ArrayList<Integer> child=new ArrayList<Integer>(positions);
				child.add(position);
				app.checkAuthApp(AppsBuilderMain.this,list,AppsBuilderApplication.getABCategory(AppsBuilderMain.this,child),new AppsBuilderApplication.OnABAuthListener() {
					@Override
					public void onAuthListener(ABResult result) {
						if (result==ABResult.SUCCESS) showCategories(child);
					}
				},false);
			}
		});
		app.init(this,new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				// A push launch only shows the notification text; the download and every start-up
				// step are skipped.
				if (mode==ABMode.PUSH)
					app.getAbMessageBar(AppsBuilderMain.this,true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),"OK",-1,null);
				else
					downloadApp();
			}
		});
	}

	private void downloadApp(){
		String url=app.getServer()+String.format(getString(R.string.app_json),AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(this,url,null,new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
				// A body that fails to parse, null included, leaves json null, and that null is
				// what checkForIntegrity receives.
				JSONObject json=null;
				try{
					json=new JSONObject(response._result);
				}catch(Exception e){
					e.printStackTrace();
				}
				// The listener runs on the download thread, so nothing here touches views;
				// callback hops to the UI thread. Any result but SUCCESS means callback is never
				// called and start-up stops here.
				if (app.checkForIntegrity(AppsBuilderMain.this,json)==ABResult.SUCCESS){
					AppsBuilderApplication.setJsonApp(AppsBuilderMain.this,json);
					// The same JSON is written to the file that Utilities.getCacheJsonFile reads.
					Utilities.setCacheJsonFile(AppsBuilderMain.this,json.toString());
					callback(ABResult.SUCCESS);
				}
			}
		},false);
	}

	/**
	 * Each start step begins on the UI thread once the one before it reports SUCCESS.
	 */
	@Override
	public void callback(final ABResult result){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed step returns before step is incremented, so no later step ever runs.
				if (result!=ABResult.SUCCESS) return;
				// Post-increment: the case run is the old value. Values past 4 match no case, so
				// extra callbacks do nothing.
				switch (step++){
				case 0:
					// Step 0 reports through the auth listener. Steps 1 to 3 pass this activity as
					// the OnJobCompleteListener, whose callback starts the next step.
					app.checkForAuth(AppsBuilderMain.this);
					app.checkAuthApp(AppsBuilderMain.this,list,AppsBuilderApplication.getJsonApp(AppsBuilderMain.this),new AppsBuilderApplication.OnABAuthListener() {
						@Override
						public void onAuthListener(ABResult result) {
							callback(result);
						}
					},true);
					break;
				case 1: app.mailingList(AppsBuilderMain.this,AppsBuilderMain.this); break;
				case 2: app.promoPopup(AppsBuilderMain.this,AppsBuilderMain.this); break;
				case 3: app.beacons(AppsBuilderMain.this,AppsBuilderMain.this); break;
				case 4: showCategories(new ArrayList<Integer>()); break;
				}
			}
		});
	}

	private void showCategories(ArrayList<Integer> positions){
		this.positions=positions;
		JSONObject category=AppsBuilderApplication.getABCategory(this,positions);
		// The root keeps its entries under "categories", and every deeper level uses "child"; a
		// missing array gives an empty list.
		JSONArray children=category.optJSONArray(positions.isEmpty()?"categories":"child");
		ArrayList<String> titles=new ArrayList<String>();
		for (int i=0;children!=null&&i<children.length();i++)
			titles.add(children.optJSONObject(i).optString("title"));
		list.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,titles));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt each time it is prepared, so Logout appears only while the stored
		// flag is set.
		menu.clear();
		if (app.getButtonLogoutEnabled(this))
			menu.add(Menu.NONE,AppsBuilderApplication.MENU_LOGOUT,Menu.NONE,"Logout");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId()==AppsBuilderApplication.MENU_LOGOUT){
			app.logout(this,null);
			// The list is reset to the root categories, so opening any category again goes through
			// its auth check.
			showCategories(new ArrayList<Integer>());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
