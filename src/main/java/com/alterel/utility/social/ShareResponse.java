/*
 * Holds the result of one share attempt: a success flag, an optional message and exception, and
 * the service's raw response.
 */
package com.alterel.utility.social;

public class ShareResponse
{
	private boolean mWasSuccessful = false;
	private Exception mException = null;
	private String mMessage = null;
	private Object mResponseObject = null;

	public ShareResponse(boolean wasSuccessful)
	{
		mWasSuccessful = wasSuccessful;
	}

	public ShareResponse(boolean wasSuccessful, Exception e)
	{
		mWasSuccessful = wasSuccessful;
		mException = e;
	}

	public boolean wasSuccessful()
	{
		return mWasSuccessful;
	}

	public void setWasSuccessful(boolean val)
	{
		mWasSuccessful = val;
	}

	public void setException(Exception val)
	{
		mException = val;
	}

	public Exception getException()
	{
		return mException;
	}

	public String getMessage()
	{
		// Combines the message and exception text. With neither, it returns "". With only one, it
		// returns that text. With both, they are joined by a space, e.g. "Your post failed." and
		// "timeout" give "Your post failed. timeout".
		return mMessage == null && mException == null ? "" : mMessage == null ? mException.getMessage()  : mException != null ? String.format("%s %s", mMessage, mException.getMessage()) : mMessage;
	}

	public void setMessage(String val)
	{
		mMessage = val;
	}

	public Object getResponseObject()
	{
		return mResponseObject;
	}

	public void setResponseObj(Object val)
	{
		mResponseObject = val;
	}

}
