/*
 * Bundles an optional image URL and a message into one value for SharingAgent.share.
 */
package com.alterel.utility.social;

public class ShareableEntity
{
	private String mImageUrl;
	private String mMessage;
	
	public ShareableEntity(final String imageUrl, final String message)
	{
		this(message);
		mImageUrl = imageUrl;
	}
	
	public ShareableEntity(final String message)
	{
		mMessage = message;
	}

	public String getImageUrl() { return mImageUrl; }
	public String getMessage() { return mMessage; }
}
