/*
 * Shares an image with a caption to Facebook. The image at the given URL is loaded through the
 * shared image loader. The active Facebook session is then opened for reading if needed, publish
 * permission is requested if it is missing, and the photo is uploaded. Each step continues from an
 * asynchronous callback, and each callback replaces mSession with the session it receives.
 * Results, including a failed image load, reach the caller through the base class's success and
 * failure reports. The hosting activity must forward its lifecycle calls and activity results so
 * that login and permission dialogs can report back.
 */
package com.alterel.utility.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookSharingAgent extends SharingAgent
{
	/**
	 * Publish permission to request before uploading, if the session does not have it yet.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Session for the current share; each status callback reassigns it, so later steps use the
	 * latest session object.
	 */
	Session mSession;
	UiLifecycleHelper mLifecycleHelper;

	public FacebookSharingAgent(Activity activity)
	{
		super(activity);
        // Passing null registers no status callback with the helper; the share flow attaches its
        // own callbacks.
        mLifecycleHelper = new UiLifecycleHelper(getActivity(), null);
	}

	public void share(final String imageUrl, final String message, final ShareResponseHandler responseHandler)
	{
		// Validates the inputs and stores the response handler, which every report below relies
		// on.
		super.share(imageUrl, message, responseHandler);
		mSession = Session.getActiveSession();


		// Loading is asynchronous, so the Facebook steps run only once the bitmap arrives.
		ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUrl, View view, final Bitmap loadedImage)
			{
				if (mSession.isOpened())
				{
					shareImageToFacebook(loadedImage, message);
				}
				else
				{
					Session.StatusCallback authorizeCallback = new Session.StatusCallback() {
						@Override
						public void call(Session thisSession, SessionState state, Exception e) {
							mSession = thisSession;
							if (e != null || mSession.isOpened())
							{
								// The login has ended, so this callback is not kept for later
								// state changes.
								thisSession.removeCallback(this);
							}
							if (e != null)
							{
				    			sendFailureResponse("Facebook login failed: ", null, e);
							}
							else if (mSession.isOpened())
							{
								shareImageToFacebook(loadedImage, message);
							}
							else
							{
								// Intermediate states, such as opening, are only logged while the
								// next callback is awaited.
								Log.d("TourApp", String.format("mSession.state: %s", mSession.getState().toString()));
							}
						}
			    		
			    	};

					try
					{
						// A session that is opened or closed cannot be opened again, so a new
						// active session is created with the login UI allowed; otherwise the
						// existing unopened session is opened for reading.
						if (mSession.isOpened() || mSession.isClosed())
						{
							Session.openActiveSession(getActivity(), true, authorizeCallback);
						}
						else
						{
							Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
							List<String> readPermissions = new ArrayList<String>();
							// Login asks only for read permission; publish permission is requested
							// separately once the session is open.
							readPermissions.add("email");
							openRequest.setPermissions(readPermissions);
							// Tries the installed Facebook app first and falls back to a web login
							// dialog.
							openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
							openRequest.setCallback(authorizeCallback);

							mSession.openForRead(openRequest);
						}
					}
					catch (Exception e)
					{
		    			sendFailureResponse("Error sharing to Facebook: ", null, e);
					}

				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
    			// A decoding or memory failure carries no cause, only its type.
    			sendFailureResponse("Error sharing to Facebook: ", null, new RuntimeException(failReason.getCause() != null ? failReason.getCause().toString() : failReason.getType().toString()));
			}
			
		});
	}


	/**
	 * Uploads the bitmap with the caption when the session is open and has publish permission.
	 * Without that permission it asks for it and calls itself again once the token is updated. If
	 * the session is not open, nothing is reported.
	 */
	private void shareImageToFacebook(final Bitmap image, final String message)
	{
		try
		{
			if ( mSession != null && mSession.isOpened() )
			{
				if (!mSession.getPermissions().contains("publish_actions"))
				{
					// Ask for publish permission first, then retry the share once granted
					Session.StatusCallback authorizeCallback = new Session.StatusCallback() {

						@Override
						public void call(Session thisSession, SessionState state, Exception e)
						{
							mSession = thisSession;
							// OPENED_TOKEN_UPDATED is the state reported after the new permissions
							// are granted.
							if (e != null || state == SessionState.OPENED_TOKEN_UPDATED)
							{
								// The permission request has ended, so this callback is not kept
								// for later state changes.
								thisSession.removeCallback(this);
							}
							if (e != null)
							{
				    			sendFailureResponse("Facebook permission failed; ", null, e);
							}
							else if (state == SessionState.OPENED_TOKEN_UPDATED)
							{
								shareImageToFacebook(image, message);
							}
						}
						
					};

					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getActivity(), PERMISSIONS);
					// The callback is attached before the request is made, so it sees the
					// resulting state change.
					mSession.addCallback(authorizeCallback);
					mSession.requestNewPublishPermissions(newPermissionsRequest);
				}
				else
				{
					Request request = Request.newUploadPhotoRequest(mSession, image, new Request.Callback() {
						@Override
						public void onCompleted(Response response)
						{
							Log.d("TourApp", "Facebook share completed");
							FacebookRequestError e = response.getError();
							if (e == null)
							{
								sendSuccessResponse("Your post was successful!", response);
							}
							else
							{
								// The Response is passed as the response object so the caller can
								// inspect the error.
								sendFailureResponse("Your post failed.", response, null);
							}
						}
					});

					// Caption and link are added to the upload request's own parameters, which
					// already carry the photo.
					Bundle params = request.getParameters();
					params.putString("caption", message);
					params.putString("link", "http://www.tour-app.example");
					request.setParameters(params);
					request.executeAsync();
				}
			}
		}
		catch (Exception e)
		{
			sendFailureResponse("Error sharing to Facebook: ", null, e);
		}
	}
	
	// Lifecycle callbacks forwarded from the hosting activity to the Facebook helper
	@SuppressWarnings("unused")
	public void onCreate(Bundle savedInstanceState)
	{
		mLifecycleHelper.onCreate(savedInstanceState);
	}

	@SuppressWarnings("unused")
	public void onResume()
	{
		mLifecycleHelper.onResume();
	}

	@SuppressWarnings("unused")
	public void onPause()
	{
		mLifecycleHelper.onPause();
	}

	@SuppressWarnings("unused")
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the session in the bundle along with the helper's own state.
		Session.saveSession(mSession, outState);
		mLifecycleHelper.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("unused")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}
}
