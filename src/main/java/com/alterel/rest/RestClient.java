/*
 * Sends one HTTP request per Execute call through Apache HttpClient and stores the status code,
 * reason phrase and body text in public fields for the caller to read afterwards. The first
 * Execute overload sends a ready-made string body with POST and PUT. The second builds the request
 * from name/value pairs: a query string for GET, a JSON object for POST and PUT, or a multipart
 * form with a scaled JPEG for POST when a photo is given. Every branch with a non-null header list
 * passes it through addCommonHeaderField, then hands the request to executeRequest.
 */
package com.alterel.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RestClient {
	// Handles http requests

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Filled by executeRequest from the last response. responseCode stays 0 until some request
	 * gets a response.
	 */
	public String response;
	public String message;
	public int responseCode = 0;

	/**
	 * params becomes a UTF-8 string body for POST and PUT only; GET and DELETE ignore it. A null
	 * headers list sends no headers at all, not even the default Content-Type.
	 */
	public void Execute(RequestMethod method, String url,
			ArrayList<NameValuePair> headers, String params) throws Exception {

		StringEntity myEntity = params == null ? null : new StringEntity(params, "UTF-8");

		switch (method) {
		case GET: {
			HttpGet request = new HttpGet(url);
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			executeRequest(request, url);
			break;
		}
		case POST: {
			HttpPost request = new HttpPost(url);
			if (params != null) {
				// add the string parameters to the Entity
				request.setEntity(myEntity);
			}

			// add headers
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			executeRequest(request, url);
			break;
		}
		case PUT: {
			HttpPut request = new HttpPut(url);
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			if (params != null) {
				request.setEntity(myEntity);
			}
			
			executeRequest(request, url);
			break;
		}
		case DELETE: {
			HttpDelete request = new HttpDelete(url);
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			executeRequest(request, url);
			break;
		}
		}
	}
	
	/**
	 * A photo is used only by POST and only when params is also non-null. A photo with null params
	 * falls through to the JSON path, which then sends no body.
	 */
	public void Execute(RequestMethod method, String url,
			ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params,
			File photo) throws Exception {		

		switch (method) {
		case GET: {
			// add parameters
			String combinedParams = "";
			if (params != null) {
				// Only values are URL-encoded; names are appended as given. A length above 1 means
				// a pair already follows the "?", so later pairs get "&". Example: a=1 and q="x y"
				// give "?a=1&q=x+y". A non-null empty list leaves a bare "?" on the URL.
				combinedParams += "?";
				for (NameValuePair p : params) {
					String paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams += paramString;
					}
				}
			}

			HttpGet request = new HttpGet(url + combinedParams);

			// add headers
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			executeRequest(request, url);
			break;
		}
		case POST: {
			HttpPost request = new HttpPost(url);
			if (params != null && photo != null) {

				try {
					// decodeFile returns null for a file it cannot decode, so getHeight then
					// throws and the catch below rethrows.
					Bitmap b = BitmapFactory.decodeFile(photo.getPath());

					// scale large photos down to at most 960 px on the longer side
					int pxlength = 960;
					int height = b.getHeight();
					int width = b.getWidth();
					if (height > pxlength || width > pxlength) {
						int destHeight;
						int destWidth;

						// Keeps the aspect ratio by scaling the longer side to 960. Example: 1920
						// wide by 1080 high gives 960 by (1080/1920)*960 = 540. A 3000-wide,
						// 4000-high portrait gives 720 by 960. Square images take the landscape
						// branch, and the int cast drops fractions.
						if (height > width) { // portrait
							destHeight = pxlength;
							destWidth = (int) (((float) width / height) * pxlength);
						} else { // landscape
							destWidth = pxlength;
							destHeight = (int) (((float) height / width) * pxlength);
						}

						b = Bitmap.createScaledBitmap(b, destWidth, destHeight,
								false);
					}

					ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 75, byteArray);
					byte[] data = byteArray.toByteArray();

					// The boundary passed here must match the one in the Content-Type header added
					// below, or the body cannot be split into its parts.
					MultipartEntity myEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE,
							"--YCzmwuiREWzZzHodnJQWQXB-l5BlxpYs0x-DW",
							Charset.defaultCharset());

					// add the string parameters to the Entity
					for (NameValuePair p : params) {
						myEntity.addPart(p.getName(),
								new StringBody(p.getValue(), Charset.forName("UTF-8")));
					}

					ByteArrayBody photoPart = new ByteArrayBody(data,
							"upload.jpg");
					myEntity.addPart("photo", photoPart);

					// set the content type to multipart
					request.setEntity(myEntity);
					// Adding Content-Type here, before addCommonHeaderField, stops the
					// application/json default from being added. This also adds the header to the
					// caller's list; a null list is replaced by a new one.
					if (headers == null) {
						headers = new ArrayList<NameValuePair>();
					}
					headers.add(new BasicNameValuePair("Content-Type",
							"multipart/form-data; boundary=--YCzmwuiREWzZzHodnJQWQXB-l5BlxpYs0x-DW"));

					for (NameValuePair h : addCommonHeaderField(headers)) {
						request.addHeader(h.getName(), h.getValue());
					}
				} catch (Exception e) {
					// A failure while decoding, scaling or building the parts is passed to the
					// caller, and no request is sent.
					e.printStackTrace();
					throw e;
				}
			} else {

				if (params != null) {
					// add the string parameters to the Entity
					JSONObject json = new JSONObject();
					for (NameValuePair p : params) {

						// These keys go out as JSON numbers or booleans instead of strings.
						// Integer.parseInt throws NumberFormatException on non-numeric text, and
						// Boolean.parseBoolean gives false for anything but "true" in any case. A
						// repeated name keeps only its last value, since put replaces.
						if ("current_question_order".equals(p.getName())) {
							json.put(p.getName(),
									Integer.parseInt(p.getValue()));

						} else if ("score".equals(p.getName())) {
							json.put(p.getName(),
									Integer.parseInt(p.getValue()));

						} else if ("zone_is_completed".equals(p.getName())) {
							json.put(p.getName(),
									Boolean.parseBoolean(p.getValue()));
						} else if ("register_new".equals(p.getName())) {
							json.put(p.getName(),
									Boolean.parseBoolean(p.getValue()));
						} else if ("accepted_tos".equals(p.getName())) {
							json.put(p.getName(),
									Boolean.parseBoolean(p.getValue()));
						} else if ("register_new".equals(p.getName())) {
							json.put(p.getName(),
									Boolean.parseBoolean(p.getValue()));
						} else {
							json.put(p.getName(), p.getValue());
						}
					}

					StringEntity myEntity = new StringEntity(json.toString(),
							"UTF-8");

					// add the string parameters to the Entity
					request.setEntity(myEntity);
				}

				// With a null list no header is added, so the JSON body goes out without an
				// explicit Content-Type header.
				if (headers != null) {
					for (NameValuePair h : addCommonHeaderField(headers)) {
						request.addHeader(h.getName(), h.getValue());
					}
				}
			}

			executeRequest(request, url);
			break;
		}
		case PUT: {
			HttpPut request = new HttpPut(url);
			if (headers != null) {
				for (NameValuePair h : addCommonHeaderField(headers)) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			// PUT uses its own key list. customer_id is numeric here, while register_new and
			// accepted_tos are sent as strings.
			if (params != null) {
				JSONObject json = new JSONObject();
				for (NameValuePair p : params) {
					if ("current_question_order".equals(p.getName())) {
						json.put(p.getName(), Integer.parseInt(p.getValue()));

					} else if ("score".equals(p.getName())) {
						json.put(p.getName(), Integer.parseInt(p.getValue()));

					} else if ("zone_is_completed".equals(p.getName())) {
						json.put(p.getName(), Boolean.parseBoolean(p.getValue()));
					} else if ("customer_id".equals(p.getName())) {
						json.put(p.getName(), Integer.parseInt(p.getValue()));
					} else {
						json.put(p.getName(), p.getValue());
					}
				}
				StringEntity myEntity = new StringEntity(json.toString(),
						"UTF-8");
				request.setEntity(myEntity);
			}
			executeRequest(request, url);
			break;
		}
		case DELETE: {
				HttpDelete request = new HttpDelete(url);
				if (headers != null) {
					for (NameValuePair h : addCommonHeaderField(headers)) {
						request.addHeader(h.getName(), h.getValue());
					}
				}
	
				executeRequest(request, url);
				break;
			}
		}
	}

	/**
	 * Changes and returns the caller's list. The name match is exact and case-sensitive, so a
	 * "content-type" entry does not stop the JSON default. A second call on the same list adds
	 * nothing.
	 */
	private ArrayList<NameValuePair> addCommonHeaderField(
			ArrayList<NameValuePair> _header) {
		boolean isContentTypeSet = false;
		for (int i=0; i<_header.size(); i++) {
			if (_header.get(i).getName().equals("Content-Type")) {
				isContentTypeSet = true;
				break;
			}
		}
		if (!isContentTypeSet) {
			_header.add(new BasicNameValuePair("Content-Type", "application/json"));
		}
		
		return _header;
	}

	/**
	 * A new DefaultHttpClient is created per call and shut down when it returns. If execute throws,
	 * the result fields keep their previous values.
	 */
	protected void executeRequest(HttpUriRequest request, String url)
			throws IOException, ClientProtocolException, Exception {
		HttpClient client = new DefaultHttpClient();
		HttpResponse httpResponse;

		try {
			// Code and reason are stored before the body is read, so they stay set even if the
			// read then throws.
			httpResponse = client.execute(request);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();

			HttpEntity entity = httpResponse.getEntity();

			// With no entity, response keeps the text from an earlier call.
			if (entity != null) {
				InputStream instream = entity.getContent();
				response = convertStreamToString(instream);
				// Closing the input stream will trigger connection release
				instream.close();
			}
		} finally {
			// Runs in finally, so connections are released whether execute or the body read threw.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Decodes with the platform default charset. Every line, including the last, gets "\n"
	 * appended, so CRLF endings become "\n". An IOException mid-read is thrown to the caller.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		is.close();
		return sb.toString();
	}
}
