/*
 * Runs the app's network calls on the IntentService worker thread: onHandleIntent picks a branch
 * by the intent's action, calls the app's REST API or a places search URL through a rest client,
 * saves parsed results through the data classes' createOrUpdate methods, and reports back with a
 * broadcast limited to this package whose action is the matching RECEIVER_ constant. Most of those
 * broadcasts carry restReturnCode and restReturnMessage, where code 0 with RESULT_OK means
 * success. Static tables shared by all intents record which actions are in flight. They also queue
 * progress updates and photo uploads, so an entry left by a failed or offline attempt is sent
 * again by the next intent of the same action. Most calls sign in with the email and api key that
 * the login branch saves on the AlteRel singleton; the cities call uses fixed credentials from
 * string resources instead.
 */
package com.alterel.rest;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.City;
import com.alterel.data.Contact;
import com.alterel.data.Customer;
import com.alterel.data.DatabaseHelper;
import com.alterel.data.FollowerRoot;
import com.alterel.data.Infact;
import com.alterel.data.PlaceCollection;
import com.alterel.data.AlteRel;
import com.alterel.data.Teammate;
import com.alterel.data.Tour;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.data.ZoneQuestionAnswer;
import com.alterel.ui.ActivityMain;
import com.alterel.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * IntentService hands intents to onHandleIntent one at a time on its single worker thread, so the
 * branches below run in sequence and can block on network and database work. The state that must
 * outlive one intent is kept in static fields.
 */
public class RestIntentService extends IntentService {

	/**
	 * Intent actions that choose a branch in onHandleIntent; a caller starts this service with one
	 * of them plus the extras that branch reads.
	 */
	public static final String ACTION_GETCITIES = "com.alterel.getCities";
	public static final String ACTION_LOGINREGISTER = "com.alterel.login";
	public static final String ACTION_REFRESHCUSTOMER = "com.alterel.refreshCustomer";
	public static final String ACTION_GETTOURS = "com.alterel.getTours";
	public static final String ACTION_GETZONEQUESTIONS = "com.alterel.getZoneQuestions";
	public static final String ACTION_POSTFREEZONEPLAY = "com.alterel.postZoneFree";
	public static final String ACTION_POSTPLAYER = "com.alterel.postPlayer";
	public static final String ACTION_SENDPASSWORDRESET = "com.alterel.sendPasswordReset";
	public static final String ACTION_FOLLOWERSYNC = "com.alterel.getFollowerData";
	public static final String ACTION_PUTPROGRESS = "com.alterel.putProgress";
	public static final String ACTION_POSTINVITATION = "com.alterel.postInvitation";
	public static final String ACTION_GETTEAMMATES = "com.alterel.getTeammates";
	public static final String ACTION_GETAUTHTOKEN = "com.alterel.getAuthToken";
	public static final String ACTION_GETPAGE = "com.alterel.getPage";
	public static final String ACTION_GETINFACTS = "com.alterel.getInfacts";
	public static final String ACTION_POSTREFERRAL = "com.alterel.postReferral";
	public static final String ACTION_GETREFERRALSTRINGS = "com.alterel.getReferralStrings";
	public static final String ACTION_POSTPHOTO = "com.alterel.postPhoto";
	public static final String ACTION_REDEEMINVITATION = "com.alterel.RedeemInvitation";
    public static final String ACTION_GETFOOD = "com.alterel.getFood";
    public static final String ACTION_GETSTORE = "com.alterel.getStore";
    public static final String ACTION_GETBAR = "com.alterel.getBar";
	
	/**
	 * Broadcast actions sent when a branch ends. Every handled action except ACTION_PUTPROGRESS
	 * sends exactly one of these, and RECEIVER_UPGRADEREQUIRED may be sent in addition whenever a
	 * response has status 426.
	 */
	public static final String RECEIVER_GOTTOURS = "com.alterel.gotTours";
	public static final String RECEIVER_GOTCITYDATA = "com.alterel.cityDataUpdated";
	public static final String RECEIVER_REFRESHEDCUSTOMER = "com.alterel.refreshedCustomer";
	public static final String RECEIVER_GOTLOGINRESPONSE = "com.alterel.zoneDataUpdated";
	public static final String RECEIVER_GOTZONEQUESTIONDATA = "com.alterel.zoneQuestionDataUpdated";
	public static final String RECEIVER_GOTFREEZONEPLAY = "com.alterel.gotZoneFree";
	public static final String RECEIVER_GOTPOSTPLAYERDATA = "com.alterel.postPlayerDataUpdated";
	public static final String RECEIVER_PASSWORDRESETSENT = "com.alterel.passwordResetSent";
	public static final String RECEIVER_FOLLOWZONEPLAY = "com.alterel.followZoneplay";
	public static final String RECEIVER_GOTFOLLOWERDATA = "com.alterel.followerDataUpdated";
	public static final String RECEIVER_GOTINVITATIONS = "com.alterel.gotInvitations";
	public static final String RECEIVER_GOTTEAMMATES = "com.alterel.gotTeammates";
	public static final String RECEIVER_GOTAUTHTOKEN = "com.alterel.gotAuthToken";
	public static final String RECEIVER_GOTPAGE = "com.alterel.gotPage";
	public static final String RECEIVER_UPLOADEDPHOTO = "com.alterel.photoUploaded";
	public static final String RECEIVER_REDEEMEDINVITATION = "com.alterel.redeemed_invitation";
	public static final String RECEIVER_GOTINFACTS = "com.alterel.gotInfacts";
	public static final String RECEIVER_GOTREFERRALSTRINGS = "com.alterel.gotReferralStrings";
	public static final String RECEIVER_GOTREFERRAL = "com.alterel.gotReferral";
	public static final String RECEIVER_UPGRADEREQUIRED = "com.alterel.updateRequired";

    public static final String RECEIVER_GOTBARDATA = "com.alterel.barDataUpdated";
    public static final String RECEIVER_GOTFOODDATA = "com.alterel.foodDataUpdated";
    public static final String RECEIVER_GOTSTOREDATA = "com.alterel.storeDataUpdated";

    /**
     * Values put in restReturnMessage. RESULT_OK goes with code 0 for success; the others are full
     * sentences, and RESULT_HTTPWAIT goes with code 429 when a branch refuses to start because its
     * action is already pending.
     */
    public static final String RESULT_OK = "OK";
	public static final String RESULT_NODATACONNECTION = "A data connection is needed to get information from AlteRel";
	public static final String RESULT_CACHEERROR = "Error updating your local AlteRel data";
	public static final String RESULT_HTTPERROR = "There was an error contacting AlteRel";
	public static final String RESULT_HTTPWAIT = "Already waiting on a previous request";
	public static final String RESULT_UPGRADEREQUIRED = "An update to the latest version of AlteRel is required";
	
	/**
	 * Extra names: the IN keys are read from request intents and the OUT keys are written to
	 * result broadcasts. PARAM_RADIUS is the exception, a query fragment appended to every places
	 * search URL, which fixes the radius at 500.
	 */
	public static final String PARAM_IN_FB_USER = "PARAM_IN_FB_USER";
	public static final String PARAM_IN_EMAIL = "PARAM_IN_EMAIL";
	public static final String PARAM_IN_PASSWORD = "PARAM_IN_PASSWORD";
	public static final String PARAM_IN_IS_NEW_USER = "PARAM_IN_IS_NEW_USER";
	public static final String PARAM_IN_TOS = "PARAM_IN_TOS";
	public static final String PARAM_IN_EMAILS = "emails";
	public static final String PARAM_IN_ZONECOMPLETED = "zoneIsCompleted";
	public static final String PARAM_IN_QUESTIONORDER = "currentQuestionOrder";
	public static final String PARAM_IN_SCORE = "score";
	public static final String PARAM_IN_ZONEID = "com.alterel.iZoneId";
	public static final String PARAM_OUT_ZONE_ID = "zoneId";
	public static final String PARAM_IN_PHOTO = "iphoto";
	public static final String PARAM_IN_PHOTOURI = "iPhotoUri";
	public static final String PARAM_IN_TICKET = "iticket";
	public static final String PARAM_IN_CHALLENGEID = "iChallengeId";
	public static final String PARAM_IN_ZONEPLAYID = "iZonePlayId";
	public static final String PARAM_IN_TOURID = "com.alterel.iTourId";
	public static final String PARAM_IN_INVITATION_ID = "invitation_id";
	public static final String PARAM_IN_REFERRER_NAME = "referrerName";
	public static final String PARAM_IN_RECIPIENT_NAME = "recipientName";
	public static final String PARAM_IN_RECIPIENT_EMAIL = "recipientEmail";
	public static final String PARAM_IN_PERSONAL_MESSAGE = "personalMessage";
	public static final String PARAM_IN_PAGEID = "pageId";
	public static final String PARAM_OUT_ZONEPLAY_ID_TO_FOLLOW = "zoneplayIdToFollow";
	public static final String PARAM_IN_LATITUDE = "latitude";
	public static final String PARAM_IN_LONGITUDE = "longitude";
	public static final String PARAM_RADIUS = "&radius=500";
	public static final String PARAM_OUT_FOOD = "outFood";
    public static final String PARAM_OUT_STORE = "outStore";
    public static final String PARAM_OUT_BAR = "outBar";
    public static final String PARAM_IN_TOURS = "inTours";
    public static final String PARAM_OUT_NEWTOURS = "newTours";

    public static final String PARAM_JSONZONEPLAY = "jsonZonePlay";
	
	/**
	 * Maps each action with a request in flight to 0 or to the id being worked on (zone, zone
	 * play, question or invitation). Branches put the action before the call and remove it in a
	 * finally block or after their drain loop. The refresh, tours, cities, zone question and free
	 * zone play branches refuse to start while their own key is present.
	 */
	private static Hashtable<String, Integer> pendingRequests = new Hashtable<String, Integer>();
	/**
	 * FIFO of progress uploads. Each entry maps PARAM_IN_ZONEPLAYID to the zone play id and
	 * PARAM_JSONZONEPLAY to the zone play JSON. Entries are appended even when offline, and the
	 * progress branch sends them head first.
	 */
	private static ArrayList<HashMap<String, Object>> pendingProgress = new ArrayList<HashMap<String, Object>>();
	/**
	 * The progress entry being sent right now. The drain loop runs only while this is null and
	 * resets it in a finally block after each entry.
	 */
	private static HashMap<String, Object> activeProgressSync = null;
	/**
	 * Photo uploads waiting to be sent, each holding the zone play id, the challenge id and the
	 * file path. After a network exception the head entry stays queued, so the next photo intent
	 * sends it again before any newer photo.
	 */
	private static ArrayList<HashMap<String, Object>> pendingPhotos = new ArrayList<HashMap<String,Object>>();
	/**
	 * Part of the photo drain loop's condition; each outcome of an upload sets it back to null.
	 */
	private static HashMap<String, Object> activePhotoUpload = null;
	private final String base_mapurl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=";
	
	/**
	 * Statuses that the branches compare with client.responseCode. Success tests differ by branch:
	 * some accept 200 or 201, some only 200, cities any code from 200 up to 299, invitations 200
	 * or 202.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_MULTIPLE_CHOICES = 300;
	public static final int HTTP_MOVED_PERMANENTLY = 301;
	public static final int HTTP_FOUND = 302;
	public static final int HTTP_SEE_OTHER = 303;
	public static final int HTTP_SEE_OTHER_307 = 307;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_FORBIDDEN = 403;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_CONFLICT = 409;
	public static final int HTTP_GONE = 410;
	public static final int HTTP_REQUEST_RANGE_NOT_SATISFIABLE = 416;
	public static final int HTTP_EXPECTATION_FAILED = 417;
	public static final int HTTP_UNPROCESSABLE_ENTITY = 422;
	public static final int HTTP_LOCKED = 423;
	public static final int HTTP_FAILED_DEPENDENCY = 424;
	public static final int HTTP_UPGRADE_REQUIRED = 426;
	public static final int HTTP_TOO_MANY_REQUESTS = 429;
	public static final int HTTP_PRECONDITION_REQUIRED = 428;
	public static final int HTTP_PRECONDITION_FAILED = 412;
	public static final int HTTP_INTERNAL_ERROR = 500;
	
	/**
	 * Codes this class sets itself and that no real HTTP response can carry: -2 for an IOException
	 * while posting a photo, and -1 in the no-connection paths of the facts, follower, invitation
	 * and teammate branches.
	 */
	public static final int HTTP_NETWORK_ERROR = -2;
	public static final int RESPONSE_CODE_NOCONNECTION = -1;
	
	/**
	 * App singleton taken at construction. It supplies the credentials, the current user id, the
	 * customer and the stored zone plays, and it takes the new credentials after a login.
	 */
	private final AlteRel sb;
	
	/**
	 * True between a branch's put and its remove for that action. Because the table is static, the
	 * answer is the same from any caller in the process.
	 */
	public static boolean isRequestPending(String name) {
		return pendingRequests.containsKey(name);
	}
	
	public static boolean isQuestionDataUpdating() {
		return pendingRequests.containsKey(ACTION_GETZONEQUESTIONS);
	}
	
	public static boolean isCityDataUpdating() {
		return pendingRequests.containsKey(ACTION_GETCITIES);
	}
	
	/**
	 * The name passed to the IntentService constructor is used to name its worker thread.
	 */
	public RestIntentService() {
		super("RestIntentService");
		sb = AlteRel.getInstance();
	}
	
	/**
	 * Sends the raw response body under the "json" extra so the receiver can read whatever the
	 * server sent with a 426. setPackage keeps the broadcast inside this app.
	 */
	private void showUpgradeRequired(String json) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(RECEIVER_UPGRADEREQUIRED);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("json", json);
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Message and link read from a response's upgrade_warning object by checkUpdateWarning and
	 * turned into a notification by notifyUpdateWarning. It is a non-static inner class, so each
	 * instance also holds a reference to its service.
	 */
	public class UpdateWarning implements Serializable {

        public String message;
        public String updateLink;

        public UpdateWarning(String message, String upgradeLink) {
            this.message = message;
            this.updateLink = upgradeLink;
        }
	}

	/**
	 * An if-else chain on the intent action; an action that matches no branch does nothing. Each
	 * branch starts from code 0 and RESULT_OK, so a path that never assigns them reports success.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handed to every createOrUpdate call below; the branches that get a 404 wipe it through
		// reset().
		DatabaseHelper db = DatabaseHelper.getInstance(AlteRel.getInstance().getApplicationContext());
		int restReturnCode = 0;
		String restReturnMessage = RESULT_OK;
        // Set only by the cities and zone question branches when a successful response contains
        // upgrade_warning; both post the notification after their request ends.
        RestIntentService.UpdateWarning updateWarning = null;

		String thisAction = intent.getAction();
		
		// Read once for the whole intent. Most branches send nothing without a connection and
		// report RESULT_NODATACONNECTION. Some of them also set the code to -1, while others leave
		// it at 0.
		boolean hasDataConnection = Utility.isConnected(this.getApplicationContext());
		// Asks the server to send a password change token to the given email, then relays the
		// client's own code and message unchanged.
		if (ACTION_SENDPASSWORDRESET.equals(thisAction)) {
			if (hasDataConnection) {
				pendingRequests.put(thisAction, 0);
				String email = intent.getStringExtra(PARAM_IN_EMAIL);
				// Every REST client is created fresh for its request. It is built from the saved
				// email and api key and a version string that joins the app version name and
				// environment resources.
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
		        	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		        	params.add(new BasicNameValuePair("email", email));
		        	String url = getString(R.string.sb_rest_url) + "password-change-token/";
					client.Execute(RestClient.RequestMethod.POST, url, null, params, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        // Read from the client whatever happened in the try block. If Execute threw, these
		        // are whatever the client held at that moment.
		        restReturnMessage = client.message;
		        restReturnCode = client.responseCode;
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_PASSWORDRESETSENT);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_LOGINREGISTER.equals(thisAction)) {
            // Filled only after a successful login. It lists the tours the customer still needs,
            // as returned by toursNeeded(), and goes into the broadcast only when it is non-null.
            int[] newTours = null;

			// A JSON string describing a social sign-in user. When it is present, it replaces the
			// email and password extras as the identity sent to the server.
			String fb_user = intent.getStringExtra(PARAM_IN_FB_USER);

			if (hasDataConnection) {
				pendingRequests.put(thisAction, 0);
				String email = intent.getStringExtra(PARAM_IN_EMAIL);
				String password = intent.getStringExtra(PARAM_IN_PASSWORD);
				// Missing extras default to "not a new user" and "terms accepted". Both are sent
				// as the strings "true" or "false".
				Boolean register_new = intent.getBooleanExtra(PARAM_IN_IS_NEW_USER, false);
				Boolean accepted_tos = intent.getBooleanExtra(PARAM_IN_TOS, true);
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
		        	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// For a social sign-in, the email and id come from the user JSON, and the
					// whole object is also sent as facebook_meta, flagged as a string. get() cast
					// to String throws if either field is missing or is not a string. The catch
					// below only prints that exception, and the code then falls through to the
					// response checks.
					if(fb_user != null) {
						JSONObject fb_user_j = new JSONObject(fb_user);
						String fbEmail = (String)fb_user_j.get("email");
						String fbId = (String)fb_user_j.get("id");
						params.add(new BasicNameValuePair("email", fbEmail));
						params.add(new BasicNameValuePair("facebook_id", fbId));
						params.add(new BasicNameValuePair("facebook_meta", fb_user_j.toString()));
						params.add(new BasicNameValuePair("is_fb_meta_string", "true"));
					} else {
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("password", password));
					}
		        	params.add(new BasicNameValuePair("register_new", register_new.toString()));
		        	params.add(new BasicNameValuePair("accepted_tos", accepted_tos.toString()));
		        	// The ticket goes into the form only when the intent carries one.
		        	if (intent.getStringExtra(PARAM_IN_TICKET) != null) {
		        		params.add(new BasicNameValuePair("ticket", intent.getStringExtra(PARAM_IN_TICKET)));
		        	}
		        	String url = getString(R.string.sb_rest_url) + "login/";
		        	client.Execute(RestClient.RequestMethod.POST, url, null, params, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        
		        // Anything but 200 or 201 is a failure. A 404 means the account is gone: the local
		        // database is wiped, and the code becomes 404 with a fixed message. A 426 also
		        // broadcasts the upgrade notice. Every other status keeps its code and reports
		        // RESULT_HTTPERROR.
		        if (client.responseCode != HTTP_OK && client.responseCode != HTTP_CREATED) {
		        	if (client.responseCode == HTTP_NOT_FOUND) {
		        		try {
		            		DatabaseHelper.getInstance(this.getApplicationContext()).reset();
		        		} catch (SQLException e) {
		        			//do nothing... not much we can do
		        		}
		        		restReturnCode = HTTP_NOT_FOUND;
		        		restReturnMessage = "This user cannot be found";
		        	} else {
			        	if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
	        				showUpgradeRequired(client.response);
				    		restReturnMessage = RESULT_UPGRADEREQUIRED;
			        	} else {
				    		restReturnMessage = RESULT_HTTPERROR;
			        	}
		        		restReturnCode = client.responseCode;
		        	}
		        } else {
		        	try {
		    	    	// The login response is an object that holds the customer under "customer"
		    	    	// next to the email and api_key fields.
		    	    	JSONObject loginResponse = (JSONObject) new JSONTokener(client.response).nextValue();
                        JSONObject customerJson = loginResponse.getJSONObject("customer");
                        // The returned email and api_key become the credentials every later
                        // AlteRelRestClient here is built with.
                        sb.setUname(loginResponse.getString("email"));
                        sb.setPassowrd(loginResponse.getString("api_key"));

                        // Creates or updates the local customer from the server copy. Its
                        // toursNeeded() result is what the result broadcast carries as
                        // PARAM_OUT_NEWTOURS.
                        Customer cust = Customer.createOrUpdate(customerJson, db);
                        newTours = cust.toursNeeded();

                        // Code 0 is set explicitly here, overwriting the 200 or 201 the server
                        // gave, so receivers see success as 0 with RESULT_OK.
                        restReturnCode = 0; restReturnMessage = RESULT_OK;

                    } catch (Exception e) {
						// Any failure while parsing or saving is reported as 500 with
						// RESULT_CACHEERROR, even though the server answered with success.
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_CACHEERROR;
		        	}
		        }
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTLOGINRESPONSE);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			// was_fb_login is added only for social sign-ins, so a receiver can tell the two login
			// paths apart by whether the extra is present.
			if (newTours != null) {
                broadcastIntent.putExtra(PARAM_OUT_NEWTOURS, newTours);
            }
            if (fb_user != null) {
				broadcastIntent.putExtra("was_fb_login", true);
			}
			this.sendBroadcast(broadcastIntent);
		}
        else if (ACTION_GETAUTHTOKEN.equals(thisAction)) {
            if (hasDataConnection) {
                pendingRequests.put(thisAction, 0);
                AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
                try {
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The customer id is sent as a form field; concatenating it with "" turns the
                    // int into its decimal string.
                    params.add(new BasicNameValuePair("customer_id", "" + AlteRel.getInstance().getCurrentUserId()));
                    String url = getString(R.string.sb_rest_url) + "auth-token/";
                    client.Execute(RestClient.RequestMethod.POST, url, null, params, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pendingRequests.remove(thisAction);
                }
                restReturnMessage = client.message;
                restReturnCode = client.responseCode;
                // On 200 the message becomes the "token" field of the response, or null if the
                // body lacks one. On any other status the client's own message is kept.
                if (restReturnCode == HTTP_OK) {
                    restReturnMessage = getAuthTokenFromJSON(client.response);
                }
            } else {
                restReturnMessage = RESULT_NODATACONNECTION;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(RECEIVER_GOTAUTHTOKEN);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("restReturnCode", restReturnCode);
            broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
            this.sendBroadcast(broadcastIntent);
        }
		else if (ACTION_REFRESHCUSTOMER.equals(thisAction)) {
            int[] newTours = null;

			// While a previous refresh is still marked pending, this one sends nothing and reports
			// 429 with RESULT_HTTPWAIT.
			if (isRequestPending(thisAction)) {
	    		restReturnCode = HTTP_TOO_MANY_REQUESTS;
	    		restReturnMessage = RESULT_HTTPWAIT;
			}
			else if (hasDataConnection) {
				pendingRequests.put(thisAction, 0);
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
		        	// Fetches the current user's customer record, addressed by id in the path.
		        	String url = getString(R.string.sb_rest_url) + "customer/" + sb.getCurrentUserId();
					client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        
		        // The failure handling is the same as in login: a 404 wipes the database, a 426
		        // sends the upgrade notice, and any other status reports its code with
		        // RESULT_HTTPERROR.
		        if (client.responseCode != HTTP_OK && client.responseCode != HTTP_CREATED) {
		        	if (client.responseCode == HTTP_NOT_FOUND) {
		        		try {
		            		DatabaseHelper.getInstance(this.getApplicationContext()).reset();
		        		} catch (SQLException e) {
		        			//do nothing... not much we can do
		        		}
		        		restReturnCode = HTTP_NOT_FOUND;
		        		restReturnMessage = "This user cannot be found";
		        	} else {
			        	if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
	        				showUpgradeRequired(client.response);
				    		restReturnMessage = RESULT_UPGRADEREQUIRED;
			        	} else {
				    		restReturnMessage = RESULT_HTTPERROR;
			        	}
		        		restReturnCode = client.responseCode;
		        	}
		        } else {
		        	try {
		    	    	// Here the whole body is the customer object. Login, by contrast, nests it
		    	    	// under "customer".
		    	    	JSONObject customerJson = (JSONObject) new JSONTokener(client.response).nextValue();
						Customer cust = Customer.createOrUpdate(customerJson, db);
                        newTours = cust.toursNeeded();
						restReturnCode = 0; restReturnMessage = RESULT_OK;
                    } catch (Exception e) {
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_CACHEERROR;
		        	}
		        }
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_REFRESHEDCUSTOMER);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			if (newTours != null) {
                broadcastIntent.putExtra(PARAM_OUT_NEWTOURS, newTours);
            }
            this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_GETTOURS.equals(thisAction)) {
			if (isRequestPending(thisAction)) {
	    		restReturnCode = HTTP_TOO_MANY_REQUESTS;
	    		restReturnMessage = RESULT_HTTPWAIT;
			}
			else if (hasDataConnection) {
				pendingRequests.put(thisAction, 0);
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
                    // Builds an optional tours filter from the id array. For [4, 7] the first id
                    // adds "&tours=4" and switches the prefix to ",", and the second adds
                    // ",4"→",7", giving "&tours=4,7". Without the extra the fragment stays empty
                    // and no tracking event is sent.
                    int[] newTours = intent.getIntArrayExtra(PARAM_IN_TOURS);
                    String toursParameter = "";
                    String prefix = "&tours=";

                    if (newTours != null){
                        for (int t : newTours) {
                            toursParameter += prefix+t;
                            prefix = ",";
                        }
                        // Analytics event, through the instance that ActivityMain provides,
                        // recording the filter and customer id before the request goes out.
                        JSONObject trackingObj = new JSONObject();
                        trackingObj.put("tours_param",toursParameter);
                        trackingObj.put("customer_id",sb.getCurrentUserId());
                        ActivityMain.getMixpanelInstance().track("Requesting Private Tours",trackingObj);
                    }

		        	// With the example above the path becomes tours/?customer_id=12&tours=4,7 for
		        	// customer 12; without a filter only the customer id is sent.
		        	String url = getString(R.string.sb_rest_url) + "tours/?customer_id=" + sb.getCurrentUserId()+toursParameter;
					client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        
		        if (client.responseCode != HTTP_OK && client.responseCode != HTTP_CREATED) {
		        	if (client.responseCode == HTTP_NOT_FOUND) {
		        		try {
		            		DatabaseHelper.getInstance(this.getApplicationContext()).reset();
		        		} catch (SQLException e) {
		        			//do nothing... not much we can do
		        		}
		        		restReturnCode = HTTP_NOT_FOUND;
		        		restReturnMessage = "This user cannot be found";
		        	} else {
			        	if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
	        				showUpgradeRequired(client.response);
				    		restReturnMessage = RESULT_UPGRADEREQUIRED;
			        	} else {
				    		restReturnMessage = RESULT_HTTPERROR;
			        	}
		        		restReturnCode = client.responseCode;
		        	}
		        } else {
		        	try {
		    	    	JSONObject toursResponse = (JSONObject) new JSONTokener(client.response).nextValue();
                        // Saves every tour in the response and returns the saved Tour objects;
                        // only their id and short name are used below, for tracking.
                        Tour[] tours = Tour.CreateOrUpdate(toursResponse, db);
                        JSONArray localTourJArray = new JSONArray();
                        int numLocalTours = tours.length;
                        JSONObject jtour;
                        for (int i = 0; i < numLocalTours; i++) {
                            jtour = new JSONObject();
                            jtour.put("tour_id", tours[i].id);
                            jtour.put("tour_short_name", tours[i].short_name);
                            localTourJArray.put(jtour);
                        }
                        // One event either way: the list of saved tours when there is at least
                        // one, or an error event when the response held none. The result stays OK
                        // in both cases.
                        JSONObject trackingObj = null;
                        if (localTourJArray.length() > 0) {
                            trackingObj = new JSONObject();
                            trackingObj.put("local_tours", localTourJArray.toString());
                            trackingObj.put("customer_id", sb.getCurrentUserId());
                            ActivityMain.getMixpanelInstance().track("Saved private tours", trackingObj);
                        } else {
                            trackingObj = new JSONObject();
                            trackingObj.put("customer_id", sb.getCurrentUserId());
                            ActivityMain.getMixpanelInstance().track("ERROR: No private tours retrieved", trackingObj);
                        }
						restReturnCode = 0;
                        restReturnMessage = RESULT_OK;

                    } catch (Exception e) {
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_CACHEERROR;
		        	}
		        }
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}

            // Any result other than RESULT_OK, including 429, a missing connection or a cache
            // error, sends one more tracking event before the broadcast.
            if (!restReturnMessage.equals(RESULT_OK)) {
                JSONObject trackingObj = new JSONObject();
                try {
                    trackingObj.put("customer_id",sb.getCurrentUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityMain.getMixpanelInstance().track("ERROR: Private tours request result NOT_OKAY", trackingObj);
            }
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTTOURS);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_GETINFACTS.equals(thisAction)) {
			// These keep their starting values, -1 and 0, unless a page of facts was parsed. The
			// image list stays empty in the same cases.
			int total_count = -1;
			int batch_size = 0;
			ArrayList<String> prefetch_image_urls = new ArrayList<String>();
			if (hasDataConnection) {
				pendingRequests.put(thisAction, 0);

				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext()
                                                                        , sb.getUname()
                                                                        , sb.getPassword()
                                                                        , getString(R.string.app_version_name) + getString(R.string.environment));

				// Paging window read from the intent. Both default to 0 when absent, and they are
				// passed to the server as given.
				int offset = intent.getIntExtra("offset", 0);
				int limit = intent.getIntExtra("limit", 0);
		        try {
		        	String url = getString(R.string.sb_rest_url) + "facts/?offset=" + Integer.toString(offset) + "&limit=" + Integer.toString(limit) + "&format=json";
					client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        
		        // In this branch any status other than 200 or 201 is reported as 500 with
		        // RESULT_CACHEERROR, not with the server's status.
		        if (client.responseCode != HTTP_OK && client.responseCode != HTTP_CREATED) {
                    restReturnCode = HTTP_INTERNAL_ERROR;
                    restReturnMessage = RESULT_CACHEERROR;
		        } else {
			        try {
			        	JSONObject responseObj = (JSONObject) new JSONTokener(client.response).nextValue();
			        	JSONArray factArray = responseObj.getJSONArray("objects");
			        	// Each fact is saved before its "image" field is read. If a later fact
			        	// fails, the earlier ones stay saved, but the branch reports a cache
			        	// error.
			        	for (int i = 0; i < factArray.length(); i++) {
                            Infact.CreateOrUpdate(factArray.getJSONObject(i), db);
			        		JSONObject jo_f = factArray.getJSONObject(i);
			        		prefetch_image_urls.add(jo_f.getString("image"));
			        	}
			        	// The number of facts in this page. Together with total_count from the
			        	// paging meta, it lets a receiver compare how far the offset has reached.
			        	batch_size = factArray.length();
			        	
			        	JSONObject pagingMeta = responseObj.getJSONObject("meta");
			        	total_count = pagingMeta.getInt("total_count");
			        	// Unlike most branches, success here keeps the server's code (200 or 201)
			        	// instead of setting 0.
			        	restReturnCode = client.responseCode;
			        	restReturnMessage = RESULT_OK;

			        } catch (Exception e) {
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_CACHEERROR;
		        	}
		        }
			} else {
                restReturnCode = RESPONSE_CODE_NOCONNECTION;
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTINFACTS);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// prefetch_image_urls holds one image URL per fact, in response order.
			broadcastIntent.putExtra("total_count", total_count);
			broadcastIntent.putExtra("batch_size", batch_size);
			broadcastIntent.putExtra("prefetch_image_urls", prefetch_image_urls);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
        else if (ACTION_GETPAGE.equals(thisAction)) {
            if (hasDataConnection) {
                pendingRequests.put(thisAction, 0);
                AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
                try {
                    // A missing page id defaults to 0, which requests page/0/.
                    int page_id = intent.getIntExtra(PARAM_IN_PAGEID, 0);
                    String url = getString(R.string.sb_rest_url) + String.format("page/%d/", page_id);
                    client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pendingRequests.remove(thisAction);
                }
                restReturnMessage = client.message;
                restReturnCode = client.responseCode;
                if (restReturnCode == HTTP_OK) {
                    // On 200 the message carries the page's "body" field, or null if the field is
                    // missing; on other statuses it is the client's message.
                    restReturnMessage = getPageFromJSON(client.response);
                }
            } else {
                restReturnMessage = RESULT_NODATACONNECTION;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(RECEIVER_GOTPAGE);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("restReturnCode", restReturnCode);
            broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
            this.sendBroadcast(broadcastIntent);
        }
		else if (ACTION_GETCITIES.equals(thisAction)) {

			if (isRequestPending(thisAction)) {
	    		restReturnCode = HTTP_TOO_MANY_REQUESTS;
	    		restReturnMessage = RESULT_HTTPWAIT;
			}
			else if (hasDataConnection) {
		    	pendingRequests.put(thisAction, 0);
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEd = prefs.edit(); 
				// This request signs in with the credentials from string resources, not with the
				// user's saved email and api key.
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), getString(R.string.rest_user_name), getString(R.string.rest_password), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
		        	String url = getString(R.string.sb_rest_url) + "cities/";
					client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
					
		    		// Any status from 200 up to 299 counts as success.
		    		if (client.responseCode >= HTTP_OK && client.responseCode < HTTP_MULTIPLE_CHOICES) {
		    			// The refresh time is stored before the body is parsed, so it is recorded
		    			// even if City.createOrUpdate later throws.
		    			prefsEd.putLong("lastCityRefresh", System.currentTimeMillis());
						prefsEd.commit();
                        // The upgrade warning is taken from the same body. A parse error there is
                        // only logged and leaves the warning null.
                        updateWarning = checkUpdateWarning(client.response);
						City.createOrUpdate(client.response, db);
			        	restReturnCode = 0;
			        	restReturnMessage = RESULT_OK;
		    		}
		    		else {
		    			if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
		    				showUpgradeRequired(client.response);
		    			}
						// Only a 404, which means the user cannot be found, wipes the whole local
						// database; other failures keep it.
						if (client.responseCode == HTTP_NOT_FOUND) {
							db.reset();
						}
		        		restReturnCode = client.responseCode;
			    		restReturnMessage = RESULT_HTTPERROR;
		    		}
		        } catch (Exception e) {
		        	// Any exception, including one from City.createOrUpdate after a 2xx, shows a
		        	// long toast and reports RESULT_HTTPERROR.
		        	Toast.makeText(AlteRel.getInstance().getApplicationContext(), "Error getting cities " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		        	// A response code still at 0 means no status was recorded, so 500 is reported
		        	// in its place; otherwise the server's status is kept.
		        	if (client.responseCode == 0) {
		        		restReturnCode = HTTP_INTERNAL_ERROR;
		        	} else {
		        		restReturnCode = client.responseCode;
		        	}
		    		restReturnMessage = RESULT_HTTPERROR;
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}

            // Posted after the request and before the broadcast, only when the response carried
            // upgrade_warning.
            if (updateWarning != null) {
                this.notifyUpdateWarning(updateWarning);
            }

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTCITYDATA);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_GETZONEQUESTIONS.equals(thisAction)) {
			
			if (hasDataConnection) {
		    	AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		    	// Both ids default to 0 when absent. The tour id is not sent; it is only passed to
		    	// Zone.createOrUpdate.
		    	int zoneId = intent.getIntExtra(PARAM_IN_ZONEID, 0);
				int tourId = intent.getIntExtra(PARAM_IN_TOURID, 0);
				if (isRequestPending(thisAction)) {
		    		restReturnCode = HTTP_TOO_MANY_REQUESTS;
		    		restReturnMessage = RESULT_HTTPWAIT;
				}
				else {
			        try {
						// The pending marker holds the zone id being fetched. It is removed in
						// finally whether or not Execute throws.
						pendingRequests.put(thisAction, zoneId);
			    		String url = getString(R.string.sb_rest_url) + String.format("zone/%d/?customer_id=%d", zoneId, sb.getCurrentUserId());
						client.Execute(RestClient.RequestMethod.GET, url, null, null, null);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        } finally {
	    				pendingRequests.remove(thisAction);
			        }
			
					// Only 200 counts as success here; 201 falls into the generic error branch.
					if (client.responseCode == HTTP_OK) {
						try {
							JSONObject response = (JSONObject) new JSONTokener(client.response).nextValue();
                            // The warning is parsed from the raw text again, separately from the
                            // object used to save the zone.
                            updateWarning = checkUpdateWarning(client.response);
			        		Zone.createOrUpdate(response, tourId, db);
				        	restReturnCode = 0;
				        	restReturnMessage = RESULT_OK;
				        } catch (Exception e) {
							restReturnCode = HTTP_INTERNAL_ERROR;
				    		restReturnMessage = RESULT_CACHEERROR;
			        	}
					}
					else if (client.responseCode == HTTP_FAILED_DEPENDENCY) {
						restReturnCode = client.responseCode;
			    		restReturnMessage = RESULT_HTTPERROR;
					} else {
						if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
							showUpgradeRequired(client.response);
			    		}
						restReturnCode = client.responseCode;
			    		restReturnMessage = RESULT_HTTPERROR;
			    	}
				}
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}

            if (updateWarning != null) {
                this.notifyUpdateWarning(updateWarning);
            }
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTZONEQUESTIONDATA);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_POSTFREEZONEPLAY.equals(thisAction)) {
			// Stays 0 unless a zone play was created and saved, so receivers get 0 on every
			// failure.
			int zoneplayid = 0;
			if (hasDataConnection) {
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		    	final int zoneId = intent.getIntExtra(PARAM_IN_ZONEID, 0);
				if (isRequestPending(thisAction)) {
		    		restReturnCode = HTTP_TOO_MANY_REQUESTS;
		    		restReturnMessage = RESULT_HTTPWAIT;
				}
				else {
			        try {
						pendingRequests.put(thisAction, zoneId);
			    		// POST with no body; the zone id goes in the path and the customer id in
			    		// the query.
			    		String url = getString(R.string.sb_rest_url) + String.format("zone/%d/free/?customer_id=%d", zoneId, sb.getCurrentUserId());
						client.Execute(RestClient.RequestMethod.POST, url, null, null, null);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        } finally {
	    				pendingRequests.remove(thisAction);
			        }
			        
			        // 200 and 201 both count as success; the response is the new zone play, which
			        // is saved for the current customer.
			        if (client.responseCode == HTTP_OK || client.responseCode == HTTP_CREATED) {
		        		try {
				        	JSONObject response = (JSONObject) new JSONTokener(client.response).nextValue();
                            // A local-store failure goes to the catch below, which reports a
                            // cache error.
				        	Customer customer = sb.getCustomer();
				        	ZonePlay zoneplay = ZonePlay.createOrUpdate(response, customer, db);
				        	zoneplayid = zoneplay.id;
				        	restReturnCode = 0;
				        	restReturnMessage = RESULT_OK;
				        } catch (Exception e) {
							restReturnCode = HTTP_INTERNAL_ERROR;
				    		restReturnMessage = RESULT_CACHEERROR;
			        	}
			        }
			        else if (client.responseCode == HTTP_FAILED_DEPENDENCY) {
						restReturnCode = client.responseCode;
			    		restReturnMessage = RESULT_HTTPERROR;
					} else {
						if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
							showUpgradeRequired(client.response);
			    		}
						restReturnCode = client.responseCode;
			    		restReturnMessage = RESULT_HTTPERROR;
			    	}
				}
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTFREEZONEPLAY);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			// The new zone play's local id is broadcast next to the usual code and message.
			broadcastIntent.putExtra("zoneplay_id", zoneplayid);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_POSTPLAYER.equals(thisAction)) {
			if (hasDataConnection) {
				int zonePlayId = intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0);
				// Only a positive zone play id is sent to the server; 0 or a negative value
				// reports 500 with RESULT_CACHEERROR without a request.
				if (zonePlayId > 0) {
					pendingRequests.put(thisAction, zonePlayId);
					try {
			 			String request = getString(R.string.sb_rest_url) + "player/";
			 			AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
						// JSON built by string concatenation. For customer 12 and zone play 34 it
						// reads {"customer_id" : 12,"zoneplay_id" : 34,"as_captain" : true}.
						String jsonParams =
		                		"{\"customer_id\" : " + AlteRel.getInstance().getCurrentUserId() + "," + 
		                		"\"zoneplay_id\" : " + zonePlayId + "," + "\"as_captain\" : true" + "}"; 
						// This Execute overload gets the JSON text in place of a form parameter
						// list.
						client.Execute(RestClient.RequestMethod.POST, request, null, jsonParams);
						if (client.responseCode == HTTP_OK) {
							try {
			        			JSONObject response = (JSONObject) new JSONTokener(client.response).nextValue();
                                // The player response nests the updated zone play under
                                // "zoneplay", and that object is what is saved.
                                JSONObject jsonZonePlay = response.getJSONObject("zoneplay");
			        			ZonePlay.createOrUpdate(jsonZonePlay, sb.getCustomer(), db);
					        	restReturnCode = 0;
					        	restReturnMessage = RESULT_OK;
			        		} catch (Exception e) {
			        			restReturnCode = HTTP_INTERNAL_ERROR;
					    		restReturnMessage = RESULT_CACHEERROR;
			        		}
			        	}
						else if (client.responseCode == HTTP_SEE_OTHER) {
							Toast.makeText(getApplicationContext(), "An error has occurred while starting your tour, please contact customer service.", Toast.LENGTH_SHORT).show();
						} else if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
							showUpgradeRequired(client.response);
			    		}
						// Any status other than 200 is reported as an error with its code.
						if (client.responseCode != HTTP_OK) {
							restReturnCode = client.responseCode;
							restReturnMessage = RESULT_HTTPERROR;
						}
					} catch (SQLException ex) {
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_CACHEERROR;
					} catch (Exception e) {
						restReturnCode = HTTP_INTERNAL_ERROR;
			    		restReturnMessage = RESULT_HTTPERROR;
					} finally {
	    				pendingRequests.remove(thisAction);
					}
				} else {
					restReturnCode = HTTP_INTERNAL_ERROR;
					restReturnMessage = RESULT_CACHEERROR;
				}
			}

			// Without a data connection this branch sends nothing, so the broadcast carries the
			// starting values, code 0 and RESULT_OK.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTPOSTPLAYERDATA);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_POSTREFERRAL.equals(thisAction)) {
	        if (hasDataConnection) {
	        	pendingRequests.put(thisAction, 0);
	        	AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        try {
		        	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		    		String customerId = Integer.toString(sb.getCurrentUserId());
		    		// A missing zone play id is sent as "0". The names, email and message are
		    		// added as read, including nulls.
		    		String zonePlayId = Integer.toString(intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0));
		    		String referrerName = intent.getStringExtra(PARAM_IN_REFERRER_NAME);
		    		String recipientName = intent.getStringExtra(PARAM_IN_RECIPIENT_NAME);
		    		String recipientEmail = intent.getStringExtra(PARAM_IN_RECIPIENT_EMAIL);
		    		String personalMessage = intent.getStringExtra(PARAM_IN_PERSONAL_MESSAGE);
		        	params.add(new BasicNameValuePair("customer_id", customerId));
		        	params.add(new BasicNameValuePair("zoneplay_id", zonePlayId));
		        	params.add(new BasicNameValuePair("referrer_name", referrerName));
		        	params.add(new BasicNameValuePair("recipient_name", recipientName));
		        	params.add(new BasicNameValuePair("recipient_email", recipientEmail));
		        	params.add(new BasicNameValuePair("personal_message", personalMessage));
		        	String url = getString(R.string.sb_rest_url) + "referral/";
		        	client.Execute(RestClient.RequestMethod.POST, url, null, params, null);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
    				pendingRequests.remove(thisAction);
		        }
		        // The client's code and message are relayed unchanged; this branch does not judge
		        // success itself.
		        restReturnCode = client.responseCode;
		        restReturnMessage = client.message;
	        } else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}
	        
	        Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTREFERRAL);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_PUTPROGRESS.equals(thisAction)) {
			// The answers are turned into JSON right away and queued even without a connection. A
			// zone play id of 0 skips both the queueing and the sending.
			int zonePlayId = intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0);
			if (zonePlayId != 0) {
				ArrayList<ZoneQuestionAnswer> zoneQuestionAnswers = (ArrayList<ZoneQuestionAnswer>)intent.getSerializableExtra("com.alterel.zonequestionanswer");
				HashMap<String, Object> progress = new HashMap<String, Object>();
				progress.put(PARAM_IN_ZONEPLAYID, zonePlayId);
				try {
					// The JSON is built from the locally stored zone play and the answers passed
					// in. If the lookup or the JSON step fails, the id is reset to 0, so nothing
					// is queued or sent.
					ZonePlay zp = sb.getZonePlay(zonePlayId);
					JSONObject jsonZonePlay = zp.getZonePlayJson(zoneQuestionAnswers);
					progress.put(PARAM_JSONZONEPLAY, jsonZonePlay);
					pendingProgress.add(progress);
				} catch (SQLException ex) {
					zonePlayId = 0;
				} catch (JSONException e) {
					zonePlayId = 0;
				}
			}
			// Sending happens only with a connection and a valid entry from this intent. Entries
			// queued while offline are sent by the next intent that meets both conditions.
			if (hasDataConnection && zonePlayId != 0) {
				pendingRequests.put(thisAction, zonePlayId);
		        // Sends the queue head first. Example with [P1, P2]: P1 gets a PUT, is removed,
		        // and P2 follows. The loop stops when the queue is empty or when a pass leaves the
		        // code at 500.
		        while (activeProgressSync == null && pendingProgress.size() > 0) {
		        	boolean hasCompleted = false;
			        try {
				        try {
							activeProgressSync = pendingProgress.get(0);
						
							// Each entry carries its own zone play id, which may differ from this
							// intent's id when older entries are still queued.
							int entryZonePlayId = (Integer) activeProgressSync.get(PARAM_IN_ZONEPLAYID);
							String url = getString(R.string.sb_rest_url) + String.format("zoneplay/%d/", entryZonePlayId);
			        		AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
		        			JSONObject jsonZonePlay = (JSONObject)activeProgressSync.get(PARAM_JSONZONEPLAY);
		        			try {
		        				// Whether this entry marks the zone play completed. That decides
		        				// whether a referral lookup follows and whether an IOException
		        				// clears the whole queue.
		        				hasCompleted = jsonZonePlay.getBoolean("completed");
		        			} catch (JSONException e) { hasCompleted = false; }
			                String jsonParams = jsonZonePlay.toString(); 
							// The entry's JSON replaces the zone play on the server through a PUT.
							client.Execute(RestClient.RequestMethod.PUT, url, null, jsonParams);
							restReturnMessage = client.message;
							restReturnCode = client.responseCode;
                            if (client.responseCode == HTTP_UPGRADE_REQUIRED) {
                                showUpgradeRequired(client.response);
                            }
                            else if (client.responseCode == HTTP_UNPROCESSABLE_ENTITY){
                                Toast.makeText(getApplicationContext(),
                                               "An error has occurred while updating your progress, please contact customer service.",
                                               Toast.LENGTH_SHORT).show();
                            } else if (hasCompleted && (restReturnCode >= HTTP_OK && restReturnCode < HTTP_MULTIPLE_CHOICES)) {
                                JSONObject referralResponse = getReferralStringsFromJSON(client.response);
                                if (referralResponse != null) {
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									// The absolute address is the REST URL's protocol, then "://",
									// then its authority, then the referral path. The part of the
									// REST base URL after the authority is dropped.
									URL restUrl = new URL(getString(R.string.sb_rest_url));
									String referralDetailUrl = String.format("%s://%s%s", restUrl.getProtocol(), restUrl.getAuthority(), referralResponse.getString("referral_detail_url"));
                                    client.Execute(RestClient.RequestMethod.GET, referralDetailUrl, null, params, null);
						        	restReturnMessage = client.message;
									restReturnCode = client.responseCode;
									if (restReturnCode == HTTP_OK) {
										ZonePlay zp = sb.getZonePlay(entryZonePlayId);
										zp.referralStrings = client.response;
										sb.updateZonePlay(zp);
									}
                                }
							}
							// Reached after the PUT returns with any status, so the entry is
							// removed even on an error status. Only an exception keeps it queued.
							pendingProgress.remove(0);
						} catch (IOException e) {
		        			restReturnCode = HTTP_INTERNAL_ERROR;
		        			if (hasCompleted) pendingProgress.clear();
						} catch (SQLException e) {
							restReturnCode = HTTP_INTERNAL_ERROR;
							pendingProgress.clear();
						} catch (Exception e) {
		        			restReturnCode = HTTP_INTERNAL_ERROR;
							pendingProgress.clear();
		        		}
		        	} finally {
		        		activeProgressSync = null;
		        	}
		        	// A 500 returned by the server stops the loop as well, after its entry has
		        	// already been removed.
		        	if (restReturnCode == HTTP_INTERNAL_ERROR) break;
		        }
		        // The marker is removed after the loop; no broadcast follows for progress uploads.
		        pendingRequests.remove(thisAction);
			}
		}
		else if (ACTION_FOLLOWERSYNC.equals(thisAction)) {
			if (hasDataConnection) {
				// The followed zone play id comes from the "zoneplay_id" extra and defaults to 0.
				// It is also the value of the pending marker.
				int zoneplay_id = intent.getIntExtra("zoneplay_id", 0);
				pendingRequests.put(thisAction, zoneplay_id);

				try {
					String url = getString(R.string.sb_rest_url) + String.format("zoneplay-follower/%d?customer_id=%s", zoneplay_id, sb.getCurrentUserId());
					AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));

					// Taken before the request, so the logged time covers both the network call
					// and the local save.
					long startTime = System.currentTimeMillis();
					client.Execute(RestClient.RequestMethod.GET, url, null, "");

					restReturnMessage = client.message;
					restReturnCode = client.responseCode;
					if (restReturnCode == HTTP_OK) {
						// On 200 the raw body is saved for this zone play; other statuses are
						// reported as the client gave them.
						FollowerRoot.CreateOrUpdate(client.response, db, zoneplay_id);
						long endTime = System.currentTimeMillis();
						Log.d("AlteRel", String.format("Total update time (ms): %d", (endTime - startTime)));
					}
				} catch (Exception e) {
					// Any exception, including one from the save, is logged and reported as 500
					// with RESULT_HTTPERROR.
					Log.e("AlteRel", "Problem with follower sync:", e);
					restReturnCode = HTTP_INTERNAL_ERROR;
					restReturnMessage = RESULT_HTTPERROR;
				} finally {
					pendingRequests.remove(thisAction); 
				}
			} else {
				restReturnCode = RESPONSE_CODE_NOCONNECTION;
				restReturnMessage = RESULT_NODATACONNECTION;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTFOLLOWERDATA);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_REDEEMINVITATION.equals(thisAction)) {
			int zoneplayIdToFollow = 0;
			int zoneId = 0;
			if (hasDataConnection) {
				String invitation_id = intent.getStringExtra(PARAM_IN_INVITATION_ID);
				// invitation_id arrives as a string and is parsed to an int for the pending
				// marker. The parse runs before the try block, so the extra must hold a decimal
				// integer.
				pendingRequests.put(thisAction, Integer.parseInt(invitation_id));

				try {
					String url = getString(R.string.sb_rest_url) + String.format("invitation/%s/", invitation_id);
					AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
					String custIdJson = "{\"customer_id\" : " + sb.getCurrentUserId() + "}";

					// The invitation id goes in the path and the current customer id in a small
					// JSON body.
					client.Execute(RestClient.RequestMethod.POST, url, null, custIdJson);

					restReturnMessage = client.message;
					restReturnCode = client.responseCode;
					// 200 and 202 both count as redeemed. The response must then hold integer
					// zoneplay_id and zone_id, which are broadcast for following the play.
					// Otherwise both stay 0.
					if ((restReturnCode == HTTP_OK) || (restReturnCode == HTTP_ACCEPTED)) {
						JSONObject response = (JSONObject) new JSONTokener(client.response).nextValue();
						zoneplayIdToFollow = response.getInt("zoneplay_id");
						zoneId = response.getInt("zone_id");
					}
				} catch (Exception e) {
					restReturnCode = HTTP_INTERNAL_ERROR;
					restReturnMessage = RESULT_HTTPERROR;
				} finally {
       				pendingRequests.remove(thisAction); 
				}
			} else {
				restReturnCode = RESPONSE_CODE_NOCONNECTION;
				restReturnMessage = RESULT_NODATACONNECTION;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_REDEEMEDINVITATION);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PARAM_OUT_ZONEPLAY_ID_TO_FOLLOW, zoneplayIdToFollow);
			broadcastIntent.putExtra(PARAM_OUT_ZONE_ID, zoneId);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_POSTINVITATION.equals(thisAction)) {
			if (hasDataConnection) {
		        pendingRequests.put(thisAction, 0);
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));		        
				try {
		    		String customerId = Integer.toString(sb.getCurrentUserId());
		    		// Both ids are put into the JSON as strings, not numbers. A missing zone play
		    		// id becomes "0".
		    		String zonePlayId = Integer.toString(intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0));
		    		ArrayList<Parcelable> emails = intent.getParcelableArrayListExtra(PARAM_IN_EMAILS);
		    		String personalMessage = intent.getStringExtra(PARAM_IN_PERSONAL_MESSAGE);
	        		JSONObject json = new JSONObject();
	        		json.put("customer_id", customerId);
	        		json.put("zoneplay_id", zonePlayId);
	    			// custom_message is added only when a personal message was given.
	    			if (personalMessage != null)
	    				json.put("custom_message",  personalMessage);
  	
	    			JSONArray jsonEmailArray = new JSONArray();
	    			// Each parcelable in the list must be a Teammate. Its name and email become
	    			// one {name, email} object in the "emails" array.
	    			for (Parcelable email : emails) {
	    				Teammate teammate = (Teammate)email;
						JSONObject teammateJson = new JSONObject();
	    				teammateJson.put("name", teammate.getName());
	    				teammateJson.put("email", teammate.getEmail());							
	    				jsonEmailArray.put(teammateJson);
	    			}
	    			json.put("emails", jsonEmailArray);
	    			String url = getString(R.string.sb_rest_url) + "invitation/";
		        	client.Execute(RestClient.RequestMethod.POST, url, null, json.toString());
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
   				pendingRequests.remove(thisAction); 
		        }
	        		        
		        // The client's code and message are relayed unchanged. If building the JSON threw,
		        // no request was sent and these are the client's values before any call.
		        restReturnCode = client.responseCode;
		        restReturnMessage = client.message;
			} else {
				restReturnCode = RESPONSE_CODE_NOCONNECTION;
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTINVITATIONS);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);			
		}
		else if (ACTION_GETTEAMMATES.equals(thisAction)) {
			// Both lists start empty and are broadcast even when the request fails, so receivers
			// always get the two extras.
			ArrayList<Contact> redeemedList = new ArrayList<Contact>();
    		ArrayList<Contact> openList = new ArrayList<Contact>();

			if (hasDataConnection) {
		        pendingRequests.put(thisAction, 0);
				AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));		        
				try {
					int customerId = sb.getCurrentUserId();
					int zonePlayId = intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0);
					String url = getString(R.string.sb_rest_url) + "invitation?customer_id=%s&zoneplay_id=%s";
					// For customer 12 and zone play 34 the query reads
					// customer_id=12&zoneplay_id=34.
					String fullUrl = String.format(url, customerId, zonePlayId);
					client.Execute(RestClient.RequestMethod.GET, fullUrl, null, "");
					if (client.responseCode == HTTP_OK) {
						// On 200 the same body is parsed twice, once for the "redeemed" array and
						// once for the "open" array.
						redeemedList = getTeammateList(client.response, "redeemed");
						openList = getTeammateList(client.response, "open");
					}
		        } catch (Exception e) {
		        	Log.e("AlteRel", "Problem: ", e);
		        	e.printStackTrace();
		        } finally {
   				pendingRequests.remove(thisAction); 
		        }
	        		        
		        restReturnCode = client.responseCode;
		        restReturnMessage = client.message;
			} else {
				restReturnCode = RESPONSE_CODE_NOCONNECTION;
				restReturnMessage = RESULT_NODATACONNECTION;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_GOTTEAMMATES);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
	     	broadcastIntent.putExtra("com.alterel.activityteammates.teammate_redeemed_list", redeemedList);
	     	broadcastIntent.putExtra("com.alterel.activityteammates.teammate_open_list", openList);
			this.sendBroadcast(broadcastIntent);			
		}
		else if (ACTION_POSTPHOTO.equals(thisAction)) {
			// The new photo is queued before the connection check, so an offline request is still
			// kept for later.
			int zoneQuestionId = intent.getIntExtra(PARAM_IN_CHALLENGEID, 0);
			int zonePlayId = intent.getIntExtra(PARAM_IN_ZONEPLAYID, 0);
			String fileUri = intent.getStringExtra(PARAM_IN_PHOTOURI);
			HashMap<String, Object> newPhoto = new HashMap<String, Object>();
			newPhoto.put(PARAM_IN_ZONEPLAYID, zonePlayId);
			newPhoto.put(PARAM_IN_CHALLENGEID, zoneQuestionId);
			newPhoto.put(PARAM_IN_PHOTOURI, fileUri);
			pendingPhotos.add(newPhoto);
			
			if (hasDataConnection) {
				pendingRequests.put(thisAction, zoneQuestionId);
		        // Sends queued photos head first. Example with [A, B]: A gets 201, is removed, and
		        // the loop continues; B throws an IOException, so its code is -2, B stays queued,
		        // the result is reported as 0 with RESULT_OK, and the loop breaks.
		        while (activePhotoUpload == null && pendingPhotos.size() > 0) {
		        	// The ids and path come from the queued entry, not from this intent, because
		        	// older photos are sent first.
		        	HashMap<String, Object> queuedPhoto = pendingPhotos.get(0);
		        	zonePlayId = (Integer)queuedPhoto.get(PARAM_IN_ZONEPLAYID);
		        	zoneQuestionId = (Integer)queuedPhoto.get(PARAM_IN_CHALLENGEID);
		        	String queuedFileUri = (String) queuedPhoto.get(PARAM_IN_PHOTOURI);
		     
		        	File image = new File(queuedFileUri);
		 	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		 	    	NameValuePair zoneQuestionPair = new BasicNameValuePair("zonequestion_id",Integer.toString(zoneQuestionId));
		 	    	NameValuePair customerPair = new BasicNameValuePair("customer_id",Integer.toString(sb.getCurrentUserId()));
		 	    	NameValuePair zonePlayPair = new BasicNameValuePair("zoneplay_id", Integer.toString(zonePlayId));
		 	    	// The app version is sent as a form field here, prefixed with "Android-".
		 	    	NameValuePair appVersionPair = new BasicNameValuePair("X_APP_VERSION", "Android-" + getString(R.string.app_version_name) + getString(R.string.environment));
		 	    	params.add(zoneQuestionPair);
		 	    	params.add(customerPair);
		 	    	params.add(zonePlayPair);
		 	    	params.add(appVersionPair);
		    		AlteRelRestClient client = new AlteRelRestClient(this.getApplicationContext(), sb.getUname(), sb.getPassword(), getString(R.string.app_version_name) + getString(R.string.environment));
			        try {
			    		String url = getString(R.string.sb_rest_url) + "userphoto/";
			        	// Multipart-style POST: the form fields go with the image file to the user
			        	// photo endpoint.
			        	client.Execute(RestClient.RequestMethod.POST, url, null, params, image);
			    		restReturnCode = client.responseCode;
			        	// On a normal return the message is the response body itself, not the
			        	// client's status message.
			        	restReturnMessage = client.response;
			    	} catch (Exception e) {
			        	e.printStackTrace();
			        	// -2 marks a network exception, as distinct from any real HTTP status; a photo
			        	// that cannot be read or encoded is reported as 500.
			        	restReturnCode = e instanceof IOException ? HTTP_NETWORK_ERROR : HTTP_INTERNAL_ERROR;
			        	restReturnMessage = RESULT_HTTPERROR;
			        }
			    	// 201 or 200 means the head photo is done: it is removed and the next one is
			    	// tried.
			    	if (restReturnCode == HTTP_CREATED || restReturnCode == HTTP_OK) {
			    		restReturnCode = 0; restReturnMessage = RESULT_OK;
			    		pendingPhotos.remove(0);
			    		activePhotoUpload = null;
			    		continue;
			    	}
			    	else
			    	{
			    		// A 426 sends the upgrade notice and drops every queued photo, then the
			    		// loop breaks with code 426.
			    		if (restReturnCode == HTTP_UPGRADE_REQUIRED) {
							showUpgradeRequired(client.response);
							activePhotoUpload = null;
			                pendingPhotos.clear();
			    		}
			    		else {
			    			activePhotoUpload = null;
			    			// Any status other than -2 drops only the failed photo and moves on. A
			    			// network exception keeps it queued and reports success, so the
			    			// failure is not surfaced to the receiver.
			    			if (restReturnCode != HTTP_NETWORK_ERROR) {
			    				pendingPhotos.remove(0);
			    				continue;
			    			} else {
			    				restReturnCode = 0; restReturnMessage = RESULT_OK;
			    			}
			    		}
			    	}
		        	// Reached only after a 426 or a network exception; both end the loop for this
		        	// intent.
		        	break;
		        }
		        pendingRequests.remove(thisAction);
			} else {
				restReturnMessage = RESULT_NODATACONNECTION;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVER_UPLOADEDPHOTO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("restReturnCode", restReturnCode);
			broadcastIntent.putExtra("restReturnMessage", restReturnMessage);
			this.sendBroadcast(broadcastIntent);
		}
        else if (ACTION_GETFOOD.equals(thisAction)) {
            PlaceCollection restaurants = null;

            double latitude = intent.getDoubleExtra(PARAM_IN_LATITUDE,0);
            double longitude = intent.getDoubleExtra(PARAM_IN_LONGITUDE,0);

            // A coordinate of exactly 0.0 is treated as missing. Then no request is made, a toast
            // is shown and a null collection is broadcast.
            if (latitude != 0.0 && longitude != 0.0) {
                String latlng = Double.toString(latitude) + "," + Double.toString(longitude);
                // Place types separated by %7C, the URL-encoded "|", restricted here to food and
                // cafe results.
                String types = "&types=food%7Ccafe";
                // The places URL resource, then "lat,lng", the fixed radius fragment, the type
                // filter, a sensor flag and the API key from resources.
                String location = getString(R.string.places_url) + latlng + RestIntentService.PARAM_RADIUS + types + "&sensor=true" +
                        "&key=" + getString(R.string.gmap_apikey_browser);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlteRel.getInstance());
                SharedPreferences.Editor prefsEd = prefs.edit();
                // Sets a "pending" flag in the default shared preferences before the request; this
                // branch does not clear it.
                prefsEd.putBoolean("pendingFoodLocation", true).commit();

                // A plain RestClient with no AlteRel credentials, since this request goes to the
                // places service and not to the app's API.
                RestClient client = new RestClient();
                try {
                    client.Execute(RestClient.RequestMethod.GET, location, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a 200 is turned into a PlaceCollection; any other status or an exception
                // leaves it null.
                if (client.responseCode == HTTP_OK) {
                    restaurants = new PlaceCollection(client.response);
                }
            } else {
                Toast.makeText(this.getApplicationContext(),
                        "Error: Location is not passed in Intent Service.", Toast.LENGTH_SHORT).show();
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(RECEIVER_GOTFOODDATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast holds only the collection, which may be null, with no code or message
            // extras.
            broadcastIntent.putExtra(PARAM_OUT_FOOD, restaurants);
            this.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_GETSTORE.equals(thisAction)) {
            PlaceCollection stores = null;

            double latitude = intent.getDoubleExtra(PARAM_IN_LATITUDE,0);
            double longitude = intent.getDoubleExtra(PARAM_IN_LONGITUDE,0);
            if (latitude != 0.0 && longitude != 0.0) {
                String latlng = Double.toString(latitude) + "," + Double.toString(longitude);
                // Same flow as the food lookup, filtered to store and mall types.
                String types = "&types=book_store%7Cclothing_store%7Cdepartment_store%7Cfurniture_store%7Cjewelry_store%7Cshoe_store%7Cshopping_mall";
                String location = getString(R.string.places_url) + latlng + RestIntentService.PARAM_RADIUS + types + "&sensor=true" +
                        "&key=" + getString(R.string.gmap_apikey_browser);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlteRel.getInstance());
                SharedPreferences.Editor prefsEd = prefs.edit();
                // The store lookup sets its own pending flag.
                prefsEd.putBoolean("pendingStoreLocation", true).commit();
                RestClient client = new RestClient();
                try {
                    client.Execute(RestClient.RequestMethod.GET, location, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (client.responseCode == HTTP_OK) {
                    stores = new PlaceCollection(client.response);
                }
            } else {
                Toast.makeText(this.getApplicationContext(),
                        "Error: Location is not passed in Intent Service.", Toast.LENGTH_SHORT).show();
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(RECEIVER_GOTSTOREDATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_OUT_STORE, stores);
            this.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_GETBAR.equals(thisAction)) {
            PlaceCollection bars = null;
            double latitude = intent.getDoubleExtra(PARAM_IN_LATITUDE,0);
            double longitude = intent.getDoubleExtra(PARAM_IN_LONGITUDE,0);
            if (latitude != 0.0 && longitude != 0.0) {
                String latlng = Double.toString(latitude) + "," + Double.toString(longitude);
                // Same flow as the food lookup, filtered to bars and night clubs.
                String types = "&types=bar%7Cnight_club";
                String location = getString(R.string.places_url) + latlng + RestIntentService.PARAM_RADIUS + types + "&sensor=true" +
                        "&key=" + getString(R.string.gmap_apikey_browser);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlteRel.getInstance());
                SharedPreferences.Editor prefsEd = prefs.edit();
                // The bar lookup sets its own pending flag.
                prefsEd.putBoolean("pendingBarLocation", true).commit();
                RestClient client = new RestClient();
                try {
                    client.Execute(RestClient.RequestMethod.GET, location, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (client.responseCode == HTTP_OK) {
                    bars = new PlaceCollection(client.response);
                }
            } else {
                Toast.makeText(this.getApplicationContext(),
                        "Error: Location is not passed in Intent Service.", Toast.LENGTH_SHORT).show();
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(RECEIVER_GOTBARDATA);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_OUT_BAR, bars);
            this.sendBroadcast(broadcastIntent);
        }
	}

	/**
	 * Returns the "token" field of a JSON object body, or null when parsing fails or the field is
	 * missing.
	 */
	private String getAuthTokenFromJSON(String json) {
        String token = null;
        try {
            JSONObject jetoken = (JSONObject) new JSONTokener(json).nextValue();
            token = jetoken.getString("token");
        } catch (JSONException jex) {

        }
        return token;
    }

    /**
     * Returns the "body" field of a page response, or null when parsing fails or the field is
     * missing.
     */
    private String getPageFromJSON(String json) {
        String body = null;
        try {
            JSONObject jepage = (JSONObject) new JSONTokener(json).nextValue();
            body = jepage.getString("body");
        } catch (JSONException jex) {

        }
        return body;
    }

	/**
	 * Returns the object at extras.referral in a progress response, or null when either level is
	 * missing; the progress branch skips the referral lookup on null.
	 */
	private JSONObject getReferralStringsFromJSON(String json) {
		JSONObject referralObject = null;
		try {
			JSONObject jsonResponse = (JSONObject) new JSONTokener(json).nextValue();
			referralObject = jsonResponse.getJSONObject("extras").getJSONObject("referral");
		} catch (JSONException jex) {
			
		}
		return referralObject;
	}

	/**
	 * Builds contacts from the array stored under statusString. A missing key or a malformed entry
	 * throws JSONException, which is logged and rethrown unchecked.
	 */
	private ArrayList<Contact> getTeammateList(String json, String statusString) {
		try {
			ArrayList<Contact> list = new ArrayList<Contact>();
			
			JSONObject jo = new JSONObject(json);
			JSONArray ja = jo.getJSONArray(statusString);
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject teammate = ja.getJSONObject(i);
                    String name = teammate.getString("name");
                    if (name == null) {
                        name = "";
                    }
					String email = teammate.getString("email");
					// Contact takes the email first and the name second.
					list.add(new Contact(email, name));
				}
			}
			return list;
		} catch (JSONException e) {
			Log.e("AlteRel", "Problem parsing teammates: ", e);
			throw new RuntimeException(e);
		}
	}

    /**
     * Returns a warning only when the response has an upgrade_warning object with both "message"
     * and "link". Otherwise, or on a parse error, which is only logged, it returns null.
     */
    private UpdateWarning checkUpdateWarning(String response) {
        UpdateWarning warning = null;

        try {
            JSONObject rootJson = (JSONObject) new JSONTokener(response).nextValue();
            if (rootJson.has("upgrade_warning")) {
                JSONObject upgradeWarning = rootJson.getJSONObject("upgrade_warning");
                warning = new UpdateWarning(upgradeWarning.getString("message")
                        , upgradeWarning.getString("link"));
            }

        } catch (JSONException e) {
            Log.e("AlteRel", "Problem occured while parsing response for upgrade_warning", e);
        }

        return warning;
    }

    /**
     * Posts one notification that opens the warning's link when tapped.
     */
    private void notifyUpdateWarning(UpdateWarning updateWarning) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent updateIntent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(updateWarning.updateLink));

        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 and no flags. The content intent carries the link as its data.
        PendingIntent pIntent = PendingIntent.getActivity(this
                , 0
                , updateIntent
                , 0);

        // Expanded style that shows the whole server message, with the same title as the collapsed
        // view.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(updateWarning.message);
        bigStyle.setBigContentTitle("Update Recommended!");

        // The launcher image is decoded from its raw resource for the large icon; the stream is
        // closed right after, and any close error is ignored.
        InputStream is = getResources().openRawResource(R.drawable.ic_launcher_new);
        Bitmap large_icon = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Notification warning = builder.setContentIntent(pIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.small_notification_icon)
                .setLargeIcon(large_icon)
                .setContentTitle("Update Recommended!")
                .setContentText("Tap to update")
                .setTicker("Update Recommended!")
                .setStyle(bigStyle)
                .build();

        // Always id 0, so a later warning replaces the one already shown instead of adding a
        // second notification.
        nm.notify(0, warning);
    }

}
