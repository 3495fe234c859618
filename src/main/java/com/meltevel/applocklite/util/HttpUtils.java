/*
 * Sends HTTP requests through the Apache client bundled with Android and returns either the reply
 * body as text or a JSON object wrapped in Response. Both public methods build a request and hand
 * it to execute. execute runs it on a new DefaultHttpClient, turns any status other than 200 into
 * an IOException naming that status, and reads the body as UTF-8. A body that does not parse as a
 * JSON object also comes out as an IOException, so callers deal with a single exception type.
 */
package com.meltevel.applocklite.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {

	// the body of a GET, as text
	public static String getString(Context context, String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/**
	 * A GET, or a form POST when params are given, whose reply is a JSON object.
	 */
	public static Response request(Context context, String url, Map<String, String> params) throws IOException {
		HttpUriRequest request;
		// Only a null map selects GET; an empty map still sends a POST, just with an empty form
		// body.
		if (params == null) {
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			request = post;
		}
		try {
			return new Response(new JSONObject(execute(request)));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String execute(HttpUriRequest request) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(request);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public static class Response {
		private final JSONObject json;

		Response(JSONObject json) {
			this.json = json;
		}

		// "" for a key the reply lacks
		public String getValue(String key) {
			return json.optString(key, "");
		}
	}
}
