/*
 * Sends blocking HTTP requests with a new Apache DefaultHttpClient for each call and returns the
 * response body as one string. get, delete, put and post build the request, with put and post
 * sending their name-value pairs as a UTF-8 form body, then share executeRequest. That helper sets
 * User-Agent from the http.agent system property, runs the request through New Relic's
 * HttpInstrumentation, joins the body lines and shuts down the client's connections. I/O and
 * argument errors are printed, and the text read so far is returned, which may be empty.
 */
package com.calmevo.orderahead.lib;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpUtils {

	public static HttpClient createClient() {
		return new DefaultHttpClient();
	}
	
	private static String executeRequest(HttpUriRequest request) {
		request.setHeader("User-Agent", System.getProperty("http.agent"));
		
		StringBuilder builder = new StringBuilder();
		HttpClient client = createClient();
		try {
			HttpResponse response;
			if(client instanceof HttpClient) {
				response = HttpInstrumentation.execute((HttpClient)client, request);
			} else
				response = client.execute(request);
			
			InputStream content = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			// readLine strips line breaks and they are not added back, so a multi-line body comes
			// back as one line.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the per-call client even when the
			// request failed.
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}

	public static String get(String url) {
		HttpGet httpGet = new HttpGet(url);
		return executeRequest(httpGet);
	}

	public static String delete(String url) {
		HttpDelete httpDelete = new HttpDelete(url);
		return executeRequest(httpDelete);
	}

	public static String put(String url, List<NameValuePair> nameValuePairs) {
		HttpPut httpPut = new HttpPut(url);

		try {
			// If the encoding is unsupported, the request is sent without a body.
			httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return executeRequest(httpPut);
	}

	public static String post(String url, List<NameValuePair> nameValuePairs) {
		HttpPost httpPost = new HttpPost(url);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return executeRequest(httpPost);
	}

}
