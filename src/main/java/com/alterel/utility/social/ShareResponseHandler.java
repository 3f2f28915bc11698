/*
 * Callback that receives the ShareResponse when a share attempt finishes.
 */
package com.alterel.utility.social;

public interface ShareResponseHandler
{
	public void onCompleted(ShareResponse result);
}
