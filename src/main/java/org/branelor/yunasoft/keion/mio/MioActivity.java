/*
 * Shows the account's data-usage page in a WebView and runs the token sign-in that fetching it
 * needs. The access token comes from stored settings or from the redirect URI read in
 * handleIntent, which accepts it only when the returned state equals the one saved before
 * showErrorDialog opened the browser. fetchUsage runs one MioponFetchTask at a time behind a
 * progress dialog. The task reports back through onResult, which either stores fresh HTML in
 * pageState and usage.html or falls back to that cached file. Settings are copied into
 * MyApplication statics on create and after the settings screen returns, and lifecycle callbacks
 * open and close the MyApplication session.
 */
package org.branelor.yunasoft.keion.mio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class MioActivity extends AppCompatActivity implements PageCallback {
	private static final String tag = MioActivity.class.getSimpleName();
	
	private WebView webView;
	/**
	 * Created by the first fetchUsage and reused after that; onResult and onPause dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Checked by the refresh menu item, which shows a busy toast instead of fetching while this is
	 * true.
	 */
	private boolean busy = false;
	/**
	 * Read timeout in milliseconds passed to each fetch; loadSettings replaces the 30000 default
	 * with the configured value.
	 */
	private int timeout = 30000;
	/**
	 * An empty string means no session. onResult empties it on 403, and handleIntent looks at a
	 * redirect only while it is empty.
	 */
	private String accessToken = "";
	/**
	 * Random state sent with the authorization request and persisted as the CSRF token; it is
	 * cleared once a matching redirect is accepted.
	 */
	private String authState = "";
	private boolean useIntent = false;
	private String intentPassword = "";
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private LinearLayout drawerLinear;
	private String[] drawerItems;
	/**
	 * Holds the current page HTML under the key text, shared by onResult, loadCachedPage and the
	 * share action.
	 */
	private Bundle pageState;
	private int tapCount = 0;
	private AdView adView;
	private float scrollOffset = 0;
	/**
	 * Non-null while a fetch is running; fetchUsage starts no other fetch until onResult sets this
	 * back to null.
	 */
	private MioponFetchTask usageTask = null;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		// Loads the AsyncTask class here, on the UI thread, before any task is created; a missing
		// class is ignored.
		try {
		    Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		getDelegate().setSupportActionBar(toolbar);
		
		webView = (WebView)findViewById(R.id.webView1);
		// Software layering is applied only on API 11 and up, where setLayerType exists, and only
		// when the setting asks for it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(Settings.isDisableHardwareAcceleration(this)) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			}
		}
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		// Pages loaded from file URLs may not reach other file or remote origins; these setters
		// exist from API 16 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		// Page scripts reach JsBridge as the global object app.
		webView.addJavascriptInterface(new JsBridge(this), "app");
		
		// Hide the zoom buttons while keeping pinch zoom
		try {
		    Field field = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
		    field.setAccessible(true);
		    field.set(webView.getSettings(), false);
		} catch (Exception e) {
			// If the private field is missing or cannot be set, the public setter turns built-in
			// zoom off entirely, so pinch zoom goes too.
			webView.getSettings().setBuiltInZoomControls(false);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished load moves focus into the WebView.
				webView.requestFocus(View.FOCUS_DOWN);
			}
		});
		webView.setWebChromeClient (new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Returning true marks every console message as handled, so page logs are dropped.
				return true;
			}
			
		});
		
		// A stored account or password forces a clean start: both are wiped and any saved session
		// is ignored, so a new authorization is needed.
		if(!Settings.getAccount(this).equals("") || !Settings.getPassword(this).equals("")) {
			Settings.clearAccount(this);
			accessToken = "";
		}else{
			accessToken = Settings.getSessionId(this);
		}
		// Restores the pending state saved before the browser was opened, so a redirect can still
		// be matched after the process restarts.
		authState = Settings.getCsrfToken(this);
		loadSettings();
		
		pageState = new Bundle();
		
		adView = (AdView)findViewById(R.id.adView);
		// With ads disabled, the banner is hidden and no ad request is made.
		if(Settings.isDisableAds(this)) {
			adView.setVisibility(View.GONE);
		}else{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Menu visibility is rebuilt whenever the drawer opens or closes.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}
			@Override
			public void onDrawerOpened(View view) {
				invalidateOptionsMenu();
			}
		};
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);
		
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
		
		drawerLinear = (LinearLayout) findViewById(R.id.drawerLinear);
		drawerItems = getResources().getStringArray(R.array.left_drawer_array);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, drawerItems));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// The launching intent may itself be the authorization redirect, so it goes through the
		// same path as onNewIntent.
		handleIntent(getIntent());
	}
	
	final class JsBridge {
		private Context context;
		public JsBridge(Context context) {
			this.context = context;
		}
		
		@JavascriptInterface
		public void log(String str) {
		}
		
		@JavascriptInterface
		public void taphold() {
			// Work that touches the WebView is posted to the UI thread. It runs only when tapCount
			// is not 1 and scrollOffset is 0; for example, tapCount 0 with offset 0 vibrates for
			// 50 ms and calls tapholdCallback in the page.
			MioActivity.this.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(tapCount != 1 && scrollOffset == 0) {
		        		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    			vibrator.vibrate(50);
		    			webView.loadUrl("javascript:tapholdCallback();");
		        	}
		        }
		    });
		}
		
		@JavascriptInterface
		public void vibrate() {
			// Runs directly on the bridge thread because it touches no views.
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Completion callback from the fetch task. It clears usageTask so the next fetch can start,
	 * then chooses between fresh HTML, the cache and an error dialog.
	 */
	@Override
	public void onResult(int result, String text, boolean isCouponError, boolean useCache) {
		if(usageTask != null) {
			usageTask = null;
		}
		
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		// A 403 status and a coupon error both drop the saved session; the dialog's OK button then
		// leads to a new authorization.
		if(result == 403 || isCouponError) {
			accessToken = "";
			Settings.setSessionId(this, accessToken);
			
			showErrorDialog(403);
		}else{
			// Any non-200 status falls back to the cache even if the task asked for live data. For
			// example, 503 loads usage.html and then shows the 503 message.
			boolean fallback = useCache;
			if(result != 200) {
				fallback = true;
			}

			boolean isRefreshing = false;
			// The refreshing flag is consumed here, once per result.
			if(MyApplication.isRefreshing()) {
				MyApplication.setRefreshing(false);
				isRefreshing = true;
			}
			if(fallback) {
				// During a refresh, a page already on screen is kept rather than replaced by the
				// cache; if there is no text yet, the cache is still loaded.
				if(!isRefreshing || pageState.getString("text") == null) {
					loadCachedPage();
				}
			}else{
				pageState.putString("text", text);
				// Writes the HTML to the private usage.html that loadCachedPage reads; write
				// errors are ignored and the page is still shown.
				try {
					FileOutputStream fileOutputStream = null;
					fileOutputStream = openFileOutput("usage.html", MODE_PRIVATE);
					PrintWriter osw = new PrintWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
					osw.append(pageState.getString("text"));
					osw.close();
				}catch (IOException e) {
				}
				// The asset base URL lets relative references in the HTML resolve to the app's
				// bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", pageState.getString("text"), "text/html", "UTF-8", null);
			}
			
			// For every status other than 200, the error dialog appears after the cached or fresh
			// page has been loaded.
			if(result != 200) {
				showErrorDialog(result);
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer indicator to the drawer's restored open state once the layout is
		// ready.
		drawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reload the toggle's indicator unless it was set explicitly, then re-sync it
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Decides how the fetch runs. With an empty token it tries to take one from an authorization
	 * redirect; with a token it fetches with autologin set.
	 */
	private void handleIntent(Intent intent) {
		if(accessToken.equals("")) {
			accessToken = "";
			
			if(Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri receivedUri = intent.getData();
				String receivedToken = "";
				String receivedState = "";
				// Only URIs that start with the app's callback scheme and host cb are parsed; any
				// other URI leaves receivedToken empty.
				if(receivedUri != null && receivedUri.toString().startsWith("org.branelor.yunasoft.keion.mio://cb")) {
					String frg = receivedUri.getFragment();
					if(frg == null || frg.equals("")) {
					} else {
						// Fragment pairs are split on & and then on =. A pair must give exactly
						// two parts, so a=b=c and a= are skipped, and a later duplicate overwrites
						// an earlier one. For example, access_token=abc&state=9f1c gives token abc
						// and state 9f1c.
						String[] elements = frg.split("&");
						for (String element : elements) {
							String[] details = element.split("=");
							if(details.length != 2) continue;
							if(details[0].equals("access_token")) {
								receivedToken = details[1];
							}
							if(details[0].equals("state")) {
								receivedState = details[1];
							}
						}
					}
					// Accept the token only when the returned state matches the one sent
					if(receivedState.equals("") || !receivedState.equals(authState)) {
						receivedToken = "";
					}else{
						// A matched state works only once: it is cleared in memory and in
						// settings, so the same redirect cannot be accepted a second time.
						authState = "";
						Settings.setCsrfToken(this, authState);
					}
				}
				
				accessToken = receivedToken;
			}else{
				accessToken = "";
			}
			// A new token is saved and fetched with autologin false; with no token, the fetch
			// passes autologin true.
			if(!accessToken.equals("")) {
				Settings.setSessionId(this, accessToken);
				fetchUsage(false);
			}else{
				fetchUsage(true);
			}
		} else {
			fetchUsage(true);
		}
	}
	
	/**
	 * The OK button starts a fetch with autologin false even when no token is set.
	 */
	private void showSettingsDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.require_settings_dialog);
		if(Settings.isUseMioIcon(this)) {
			builder.setIcon(R.drawable.icon_mio);
		}else{
			builder.setIcon(R.drawable.ic_launcher);
		}
		builder.setMessage(getString(R.string.require_settings_message));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fetchUsage(false);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Maps a status to a message. 403, 429, 503, 500, 998 and 0 each have their own text; any
	 * other code uses the 400 text with the code appended, so 404 gives that text followed by
	 * (404).
	 */
	private void showErrorDialog(final int status) {
		String message = null;
		if(status == 403) {
			message = getString(R.string.error_message_403);
		}else if(status == 429){
			message = getString(R.string.error_message_429);
		}else if(status == 503){
			message = getString(R.string.error_message_503);
		}else if(status == 500){
			message = getString(R.string.error_message_500);
		}else if(status == 998){
			message = getString(R.string.error_message_998);
		}else if(status == 0){
			message = getString(R.string.error_message_0);
		}else{
			message = getString(R.string.error_message_400);
			message += "(" + status + ")";
		}
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.error_dialog);
		if(Settings.isUseMioIcon(this)) {
			builder.setIcon(R.drawable.icon_mio);
		}else{
			builder.setIcon(R.drawable.ic_launcher);
		}
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(status == 403) {
					// For 403, a new state is generated and saved before the browser opens, so
					// handleIntent can check the redirect against it.
					authState = generateState();
					Settings.setCsrfToken(MioActivity.this, authState);
					String url = null;
					try {
						// The redirect URI is URL-encoded as a query value and must match the
						// prefix that handleIntent checks.
						url = "https://api.iijmio.jp/mobile/d/v1/authorization/?response_type=token&client_id=YOUR_CLIENT_ID&state=" + authState + "&redirect_uri=" + URLEncoder.encode("org.branelor.yunasoft.keion.mio://cb", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * ArrayAdapter item ids equal positions, so ids 0, 1 and 2 are the first three drawer entries:
	 * refresh, settings and close.
	 */
	class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	// Unchecks the tapped row and closes the drawer before acting on it.
        	drawerList.setItemChecked(position, false);
        	drawerLayout.closeDrawer(drawerLinear);
        	switch((int)id) {
        	case 0:
        		if(accessToken.equals("")) {
        			showSettingsDialog();
        		}else{
        			fetchUsage(false);
        		}
        		break;
        	case 1:
        		Intent settingsActivity = new Intent(MioActivity.this, Settings.class);
        		// onActivityResult matches request code 64999 to reload settings.
        		startActivityForResult(settingsActivity, 64999);
        		break;
        	case 2:
        		finish();
        		break;
        	}
        }
    }
	
	/**
	 * Starts at most one fetch; while usageTask is non-null, calls do nothing. The task gets its
	 * inputs as strings: the token, the timeout in ms, the autologin flag and a fixed false.
	 */
	private void fetchUsage(boolean autologin) {
		
		if(usageTask == null) {
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(R.string.progress_dialog);
			progressDialog.setMessage(getString(R.string.progress_message));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			if(Settings.isUseMioIcon(this)) {
				progressDialog.setIcon(R.drawable.icon_mio);
			}else{
				progressDialog.setIcon(R.drawable.ic_launcher);
			}
			// Cancelling the dialog cancels the running task, with thread interruption allowed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	if(usageTask != null) {
	            		if(!usageTask.isCancelled()) usageTask.cancel(true);
	            	}
	            }
			});
			progressDialog.show();
			
			usageTask = new MioponFetchTask(this);
			usageTask.execute(accessToken, Integer.toString(timeout), Boolean.toString(autologin), Boolean.toString(false));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		// The refresh icon is looked up first among the platform's private drawables, then among
		// the app's own; if both lookups return 0, the item keeps its default icon.
		int resId = getResources().getIdentifier("@*android:drawable/ic_menu_refresh", null, null);
		if(resId == 0) {
			resId = getResources().getIdentifier("ic_menu_refresh", "drawable", getPackageName());
		}
		if(resId != 0) {
			menu.findItem(R.id.menu_refresh).setIcon(resId);
		}
		
	    // The companion app's icon goes on its menu item when that package is installed; otherwise
	    // the item is hidden.
	    PackageManager pm = this.getPackageManager();
	    Drawable d = null;
	    try {
	      d = pm.getApplicationIcon("jp.ad.iij.couponswitch");
	    } catch (NameNotFoundException e) {
	    }
	    if (d != null)
	      menu.findItem(R.id.menu_miopon).setIcon(d);
	    else
	      menu.findItem(R.id.menu_miopon).setVisible(false);
	    
	    // The vendor service-menu item stays visible only if an activity resolves for that
	    // explicit component.
	    Intent intent = new Intent();
		intent.setClassName("com.sonyericsson.android.servicemenu", "com.sonyericsson.android.servicemenu.ServiceMainMenu");
		intent.setAction(Intent.ACTION_MAIN);
		List<ResolveInfo> resolveList=pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveList.size()<=0) {
			menu.findItem(R.id.menu_servicemenu).setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Home starts MainActivity with CLEAR_TOP and then toggles the drawer.
		case android.R.id.home:
			Intent nextActivity = new Intent(MioActivity.this, MainActivity.class);
			nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextActivity);
			if (drawerLayout.isDrawerOpen(drawerLinear)) {
				drawerLayout.closeDrawer(drawerLinear);
			}else{
				drawerLayout.openDrawer(drawerLinear);
			}
			break;
		case R.id.menu_refresh:
			if(busy) {
				Toast.makeText(this, R.string.busy, Toast.LENGTH_LONG).show();
			}else{
				// The token is re-read from settings on each refresh, so an empty stored session
				// opens the settings prompt instead of fetching.
				accessToken = Settings.getSessionId(this);
				if(accessToken.equals("")) {
					showSettingsDialog();
				}else{
					fetchUsage(false);
				}
			}
	        break;
		case R.id.menu_share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Shares the current page HTML as plain text; before any page is loaded, the extra is
			// null. A missing share target is ignored.
			intent.putExtra(Intent.EXTRA_TEXT, pageState.getString("text"));
			try {
				startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
			}catch(ActivityNotFoundException e) {
			}
			break;
		case R.id.menu_preferences:
			Intent settingsActivity = new Intent(MioActivity.this, Settings.class);
			startActivityForResult(settingsActivity, 64999);
			break;
		case R.id.menu_charge:
			Uri uri = Uri.parse("https://www.iijmio.jp/service/setup/hdd/charge/");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			break;
		case R.id.menu_miopon:
			Intent intent2 = new Intent();
			intent2.setClassName("jp.ad.iij.couponswitch", "jp.ad.iij.couponswitch.MainActivity");
			try {
				startActivity(intent2);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.miopon_not_found, Toast.LENGTH_LONG).show();
			}
			break;
		// Both hidden system screens are started by explicit component, and any failure to start
		// shows a toast.
		case R.id.menu_radioinfo:
			Intent intent3 = new Intent();
			intent3.setClassName("com.android.settings", "com.android.settings.RadioInfo");
			intent3.setAction(Intent.ACTION_MAIN);
			try {
				startActivity(intent3);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_start_intent, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_servicemenu:
			Intent intent4 = new Intent();
			intent4.setClassName("com.sonyericsson.android.servicemenu", "com.sonyericsson.android.servicemenu.ServiceMainMenu");
			intent4.setAction(Intent.ACTION_MAIN);
			try {
				startActivity(intent4);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_start_intent, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_close:
			finish();
			break;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		// Ends the MyApplication session, hides the dialog and cancels any running fetch, so no
		// dialog or task outlives the pause.
		adView.pause();
		super.onPause();
		MyApplication.endSession();
		
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		if(usageTask != null) {
    		if(!usageTask.isCancelled()) usageTask.cancel(true);
    	}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.markStarted();
	}
	
	@Override
	protected void onStop() {
		MyApplication.markStopped();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// Registers this activity in MyApplication until onPause ends the session.
		MyApplication.beginSession(this);
	}
	
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the settings screen (request 64999) reload settings, whatever the
		// result code.
		if(requestCode == 64999) {
			loadSettings();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the authorization state from 16 SecureRandom bytes as 32 lowercase hex digits. %02x
	 * prints a byte as 00 to ff, so bytes 10 and -1 give 0aff. If SHA1PRNG is unavailable the
	 * result is empty, and handleIntent rejects an empty state.
	 */
	private static String generateState() {
		byte[] randomArray = new byte[16];
		
		StringBuffer stateBf = new StringBuffer();
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(randomArray);
			for(int i = 0; i < 16; i++)
				stateBf.append(String.format("%02x", randomArray[i]));
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return stateBf.toString();
	}
	
	private void loadSettings() {
		// Settings hold the read timeout in seconds, so 20 becomes 20000 ms. The values are then
		// mirrored into MyApplication statics, and the application is marked initialized.
		timeout = Settings.getReadTimeout(this) * 1000;
		useIntent = Settings.isUseIntent(this);
		intentPassword = Settings.getIntentPassword(this);
		
		MyApplication.setTimeoutMillis(timeout);
		MyApplication.setUseIntent(useIntent);
		MyApplication.setIntentPassword(intentPassword);
		MyApplication.markInitialized();
	}
	
	/**
	 * Reads usage.html line by line and joins the lines without their line breaks. If the file is
	 * missing or unreadable, whatever was read, possibly nothing, becomes the page. The result
	 * replaces the pageState text and is shown with the asset base URL.
	 */
	public void loadCachedPage() {
		StringBuffer pageText = new StringBuffer();
		try
		{
			FileInputStream fileInputStream = null;
			fileInputStream = openFileInput("usage.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
			String readStr;
			while((readStr=reader.readLine()) != null){
				pageText.append(readStr);
			}
			reader.close();
		}catch (IOException e) {
		}
		pageState.putString("text", pageText.toString());
		
		webView.loadDataWithBaseURL("file:///android_asset/", pageState.getString("text"), "text/html", "UTF-8", null);
	}
}
