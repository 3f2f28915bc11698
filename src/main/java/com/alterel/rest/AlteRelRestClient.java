package com.alterel.rest;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * RestClient for the backend: every request carries the API key credentials and the app version.
 * The backend answers 426 to an outdated version.
 */
public class AlteRelRestClient extends RestClient {
	private String mUser;
	private String mPassword;
	private String mAppVersion;

	public AlteRelRestClient(Context context, String user, String password, String appVersion) {
		mUser = user;
		mPassword = password;
		mAppVersion = appVersion;
	}

	@Override
	protected void executeRequest(HttpUriRequest request, String url) throws Exception {
		request.setHeader("Authorization", "ApiKey " + mUser + ":" + mPassword);
		request.setHeader("X-App-Version", "Android-" + mAppVersion);
		super.executeRequest(request, url);
	}
}
