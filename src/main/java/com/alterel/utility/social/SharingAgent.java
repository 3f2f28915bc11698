/*
 * Base for platform sharing agents. It keeps the hosting activity and the caller's response
 * handler, checks share inputs, and builds the ShareResponse objects that subclasses report
 * through. Subclasses call super.share first, so the handler is stored before any report is sent.
 */
package com.alterel.utility.social;

import android.app.Activity;
import android.util.Log;

public abstract class SharingAgent
{
	private Activity mActivity;
	private ShareResponseHandler mResponseHandler;
	
	public SharingAgent(Activity activity)
	{
		mActivity = activity;
	}

	public final void share(final ShareableEntity entity, final ShareResponseHandler responseHandler)
	{
		share(entity.getImageUrl(), entity.getMessage(), responseHandler);
	}

	public void share(final String imageUrl, final String message, final ShareResponseHandler responseHandler)
	{
		// Either value alone may be null; only both null is rejected.
		if (imageUrl == null && message == null)
		{
			throw new RuntimeException("imageUrl and messaage cannot BOTH be null!");
		}
		
		mResponseHandler = responseHandler;
	}

	protected void sendSuccessResponse(final String message, final Object responseObj)
	{
		// With no handler, the result is only logged and the caller never hears of it.
		if (mResponseHandler == null)
		{
			Log.e("TourApp", "Sharing response handler not set.");
		}
		else
		{
			ShareResponse sr = new ShareResponse(true);
			// A null message is stored as empty text.
			sr.setMessage(message == null ? "" : message);
			sr.setResponseObj(responseObj);

			mResponseHandler.onCompleted(sr);
		}
	}

	protected void sendFailureResponse(final String message, final Object responseObj, final Exception exception)
	{
		if (mResponseHandler == null)
		{
			Log.e("TourApp", "Sharing response handler not set.");
		}
		else
		{
			ShareResponse sr = new ShareResponse(false);
			sr.setMessage(message == null ? "" : message);
			sr.setResponseObj(responseObj);
			sr.setException(exception);

			mResponseHandler.onCompleted(sr);
		}
	}

	public void setResponseHandler(final ShareResponseHandler responseHandler)
	{
		// Replaces the handler for later reports; the next share call overwrites it again.
		mResponseHandler = responseHandler;
	}

	protected Activity getActivity()
	{
		return mActivity;
	}	
}
