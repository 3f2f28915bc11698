/*
 * Shows the user's account page in a WebView that needs an auth token sent as a request header.
 * onCreate shows a progress dialog and asks RestIntentService for a token; when the token
 * broadcast arrives, the receiver sets a one-day client-side expiry, installs the WebView clients
 * and loads the account page. The WebViewClient fetches a fresh token for account-host links once
 * that expiry has passed, passes client_refresh requests on to the service and turns alterel:
 * links into app screens. A play link for a zone play not yet stored locally waits for a customer
 * refresh, whose broadcast then opens the zone start screen.
 */
package com.alterel.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.AlteRel;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestClient;
import com.alterel.rest.RestIntentService;
import com.alterel.rest.AlteRelRestClient;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.Utility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityMyAccount extends SbActivity {
	private WebView webView;
	private CustomIndeterminate progressDialog;
	/**
	 * Zone play id that is waiting on a customer refresh, or null when none is pending.
	 * refreshZonePlayData sets it, and mRefreshCustomerReceiver clears it once it opens the
	 * screen.
	 */
	private Integer zonePlayPendingRefresh;
	/**
	 * Client-side estimate of when the token lapses; shouldOverrideUrlLoading compares against it
	 * to decide whether to fetch a fresh token.
	 */
	private Date authTokenExpiration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sb = (AlteRel) getApplicationContext();
		setContentView(R.layout.activity_my_account);
		
		webView = (WebView) findViewById(R.id.webView_my_account);
		webView.getSettings().setJavaScriptEnabled(true);
		
		startIndeterminateProgress();
		// Registered until onDestroy, not just while resumed, so a token that arrives while the
		// screen is paused still dismisses the dialog and loads the page.
		IntentFilter authTokenFilter = new IntentFilter("com.alterel.gotAuthToken");
		authTokenFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mGetAuthTokenReceiver, authTokenFilter);
		Intent getAuthTokenIntent = new Intent("com.alterel.getAuthToken", null, this.getApplicationContext(), RestIntentService.class);
		startService(getAuthTokenIntent);
	}
	
	private final BroadcastReceiver mGetAuthTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String restReturnMessage = intent.getStringExtra("restReturnMessage");
        	// The expiry must be set before the WebViewClient below is installed, because its
        	// Date.after check would throw on a null expiry.
        	refreshClientAuthTokenExpiration();
        	cancelIndeterminateProgressIfRunning();
			
            webView.setWebChromeClient(new WebChromeClient() {
                  public void onProgressChanged(WebView view, int progress) {
                	  
                  }
                });
            webView.setWebViewClient(new WebViewClient() {
           	 	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
           	 	{
           	 		// Any load error sends the user back to the mode choice screen and clears the
           	 		// activities above it.
           	 		Intent i = new Intent();
					i.setClass(view.getContext(), ActivityModeChoice.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					view.getContext().startActivity(i);
				}
			   
            	// Fetches a token synchronously with the stored credentials by POSTing customer_id
            	// to the auth-token endpoint and reading the token field from the JSON reply. It
            	// returns an empty string when the request fails, the status is not HTTP_OK or the
            	// reply does not parse.
            	private String fetchAuthToken() {
            		AlteRelRestClient sbc = new AlteRelRestClient(getApplicationContext(),
							sb.getUname(), sb.getPassword(),
							getString(R.string.app_version_name) + getString(R.string.environment));
            		
					try {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("customer_id", "" + AlteRel.getInstance().getCurrentUserId()));

						String authTokenUrl = getString(R.string.sb_rest_url) + "auth-token/";
						sbc.Execute(RestClient.RequestMethod.POST, authTokenUrl, null, params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (sbc.responseCode == RestIntentService.HTTP_OK) {
						try {
							JSONObject obj = (JSONObject) new JSONTokener(sbc.response).nextValue();
							return obj.getString("token");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return "";
            	}
            	
                public boolean shouldOverrideUrlLoading (WebView view, String url){
                	String authToken;
                	Boolean handled = false;
                	if (null == url) {
                		handled = false;
                	}
                	else {
                		Uri uri = Uri.parse(url);

    					Date now = new Date();
                		// Once the expiry has passed, a new token is fetched for any URL. It is
                		// only sent, and the expiry only moved forward, for non-alterel links on
                		// the account host; other URLs fall through to the handling below, and the
                		// next link fetches again.
                		if (now.after(authTokenExpiration)) {
        					startIndeterminateProgress();
        					authToken = fetchAuthToken();
        					cancelIndeterminateProgressIfRunning();

                			if (!uri.getScheme().equals("alterel") && isAccountHost(uri)) {
                    			// Refresh the expiration now so we don't keep fetching new auth tokens
                    			refreshClientAuthTokenExpiration();
                				Map<String, String> extraHeaders = new HashMap<String, String>();
                				extraHeaders.put("X-SB-Auth-Token", authToken);
        				    	view.loadUrl(url, extraHeaders);
        				    	return true;
                			}
                		}
                		try {
                			// client_refresh holds semicolon-separated requests with the name
                			// before a colon: refresh_customer:1;x:2 yields refresh_customer and
                			// x, and only refresh_customer starts a service call. A URL without
                			// the parameter makes split throw, and the empty catch lets handling
                			// go on.
                			String clientRefresh = uri.getQueryParameter("client_refresh");
                			String clientRefreshPieces[] = clientRefresh.split(";");
                			for (String clientRefreshPiece : clientRefreshPieces) {
                				String clientRequest = clientRefreshPiece.split(":")[0];
                				if(clientRequest.equals("refresh_customer")) {
                					Intent refreshCustomer = new Intent("com.alterel.refreshCustomer", null, getApplicationContext(), RestIntentService.class);
                					startService(refreshCustomer);
                				}
                			}
                		} catch (Exception e){}
						// Only alterel: URLs are handled inside the app; returning false for all
						// others lets the WebView load them itself.
						if (uri.getScheme().equals("alterel")) {
							Intent i = new Intent();

							uri.toString();
							String host = uri.getHost();

							if (host.equals("tours")) {
								Utility u = new Utility();
								i = u.chooseCitiesOrTours();
							} else if (host.equals("index")) {
								i.setClass(view.getContext(), ActivityModeChoice.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							} else if (host.equals("external_url")) {
								Uri externalUrl = Uri.parse(uri.getQueryParameter("url"));
								i = new Intent(Intent.ACTION_VIEW, externalUrl);
							} else if (host.equals("play_zoneplay")) {
								int zoneplay = Integer.parseInt(uri.getQueryParameter("zoneplay_id"));
								
								// A true result means the zone play is not stored yet and a
								// refresh has been started, so the screen opens later from
								// mRefreshCustomerReceiver rather than now.
								boolean refreshed = refreshZonePlayData(zoneplay);
								if (refreshed) {
									return true;
								}
								i.setClass(view.getContext(), ActivityZoneStart.class);
								i.putExtra("zoneplay_id", zoneplay);
							} else if (host.equals("follow_zoneplay")) {
								// Unlike play_zoneplay, both ids are passed on as strings taken
								// straight from the query.
								String zonePlayId = uri.getQueryParameter("zoneplay_id");
								String zoneId = uri.getQueryParameter("zone_id");
								i.setClass(getApplicationContext(), ActivityFollowerZoneStart.class);
								i.putExtra("zoneplay_id", zonePlayId);
								i.putExtra("zone_id", zoneId);
							}

							view.getContext().startActivity(i);
							handled = true;
						}
					}
					
                	return handled;
                }
             });
            
            Map<String, String> extraHeaders = new HashMap<String, String>();
        	extraHeaders.put("X-SB-Auth-Token", restReturnMessage);
        	// The first load uses the token from the broadcast, in the same header that
        	// shouldOverrideUrlLoading sends with refreshed tokens.
        	webView.loadUrl(getString(R.string.my_account_weblink), extraHeaders);
        }
	};
	
	
	private void startIndeterminateProgress() {
    	progressDialog = CustomIndeterminate.show(this);
	}
	
	private boolean isAccountHost(Uri uri) {
		String accountHost = Uri.parse(getString(R.string.my_account_weblink)).getHost();
		// The host match ignores case, and an account link with no host matches nothing.
		return accountHost != null && accountHost.equalsIgnoreCase(uri.getHost());
	}
	
	private void cancelIndeterminateProgressIfRunning() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onPause() {
        super.onPause();  
        // Pairs with onResume; only the customer-refresh receiver is tied to the resumed state.
        unregisterReceiver(mRefreshCustomerReceiver);
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mGetAuthTokenReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
        super.onResume();
        IntentFilter refreshCustomerFilter = new IntentFilter("com.alterel.refreshedCustomer");
        refreshCustomerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mRefreshCustomerReceiver, refreshCustomerFilter);
	}
	
	/**
	 * Go back in the webview if it is able to.
	 * Otherwise, go to the main activity.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), ActivityMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	private boolean refreshZonePlayData(int zoneplay) {
		// Returns true only when the row is missing and a refresh has been started; an existing
		// row or a query error returns false, so the caller opens the screen directly.
		boolean refreshed = true;
		try {
			ZonePlay zp = sb.getDb().getZonePlayDao().queryForId(zoneplay);
			
			if (zp == null) {
				zonePlayPendingRefresh = zoneplay;
				Intent refreshCustomer = new Intent("com.alterel.refreshCustomer", null, this.getApplicationContext(), RestIntentService.class);
				startService(refreshCustomer);
			} else {
				refreshed = false;
			}
		} catch (SQLException e) {
			Toast.makeText(this, "Error retrieving zoneplay." + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			refreshed = false;
		}
		
		return refreshed;
	}
	
	private final BroadcastReceiver mRefreshCustomerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int[] newTours = intent.getIntArrayExtra("newTours");
        	// Refreshes started from client_refresh links also arrive here, but they do nothing
        	// unless a play link is waiting.
        	if (zonePlayPendingRefresh != null) {
            	Intent i = new Intent();
            	i.setClass(getApplicationContext(), ActivityZoneStart.class);
            	i.putExtra("zoneplay_id", zonePlayPendingRefresh);
        		if (newTours != null) {
            		i.putExtra("newTours", newTours);
        		}
    			webView.getContext().startActivity(i);
    			zonePlayPendingRefresh = null;
        	}
        }
    };
    
    private Date refreshClientAuthTokenExpiration() {
    	Date currentTime = new Date();
    	Calendar c = Calendar.getInstance(); 
    	c.setTime(currentTime); 
    	// Adds one calendar day, so a token set at 09:30 counts as valid until 09:30 the next day.
    	c.add(Calendar.DATE, 1);

    	authTokenExpiration = c.getTime();
    	
    	return authTokenExpiration;
    }
}
