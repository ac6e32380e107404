package com.dorlatra.lanterio.mobile.android.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests through NetworkQueueHandler's queue; initContext must have been called first.
 * The listener gets the response body parsed as a JSONObject, on the main thread.
 */
public class NetworkWorker {

	/**
	 * GET with the params URL-encoded in the query string. The json argument is not sent.
	 */
	public static void authGet(Context context, String url, String tag, Map<String, String> params, JSONObject json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(Request.Method.GET, urlBuilder(url, params), tag, null, listener, errorListener);
	}

	/**
	 * POST with the params as a form body (application/x-www-form-urlencoded). The json argument is
	 * not sent.
	 */
	public static void authPost(Context context, String url, String tag, Map<String, String> params, JSONObject json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(Request.Method.POST, url, tag, params, listener, errorListener);
	}

	private static void send(int method, String url, String tag, final Map<String, String> params,
			final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		Request<JSONObject> request = new Request<JSONObject>(method, url, errorListener) {

			@Override
			protected Map<String, String> getParams() {
				// Java nulls are sent as empty values.
				Map<String, String> body = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					body.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
				return body;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				try {
					String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
					return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(JSONObject response) {
				NetworkQueueHandler.requestFinished();
				listener.onResponse(response);
			}

			@Override
			public void deliverError(VolleyError error) {
				NetworkQueueHandler.requestFinished();
				super.deliverError(error);
			}
		};
		request.setTag(tag);
		// Each request delivers exactly once: no cached copy first and no retry after a timeout.
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		NetworkQueueHandler.addToRequestQueue(request);
	}

	/**
	 * Appends the params as URL-encoded k=v pairs joined by "&", after "?" or, when the url
	 * already has a query, after "&". A Java null value is sent as empty.
	 */
	public static String urlBuilder(String url, Map<String, String> params) {
		StringBuilder builder = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = "&";
		}
		return builder.toString();
	}

	public static String urlBuilder(String url) {
		return url;
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
