/*
 * Fetches resources from the configured server over HTTP, with optional disk caching through
 * HttpCache and transparent deflate decoding. getContent does the work: it looks the full URL up
 * in the cache, then, unless the mode is FROM_CACHE_ONLY, issues a GET with a newly built
 * DefaultHttpClient, returns null for a status of 400 or more, and in DOWNLOAD_AND_CACHE mode
 * routes responses carrying an Expires header through the cache. getText, getImage and the JSON
 * helpers all build on getContent, and getUrlWithToken uses getText to fetch an access token when
 * a password is configured.
 */
package com.welvotec.mediastation.android.medialib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvotec.mediastation.android.medialib.model.ServerDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediastationClient is a simple HTTP cached client for Mediastation server. Provides a method to retrieve information from a server.
 * 
 */
public class MediastationClient {
	static final String LOG_TAG = "MediastationClient";
	private ServerDescriptor server;
	private HttpCache cache;

	public enum Mode {
		FROM_CACHE_ONLY, DOWNLOAD_NO_CACHE, DOWNLOAD_AND_CACHE
	};

	public MediastationClient(Context context) {
		server = new ServerDescriptor(context);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference holds megabytes as text; a missing value gives 0, which disables the
		// cache and makes HttpCache purge it. For "50" the cache gets 50 * 1024 * 1024 = 52428800
		// bytes.
		int cacheSize = Integer.parseInt(sharedPrefs.getString("cache_size", "0"));
		cacheSize = cacheSize * 1024 * 1024;
		cache = new HttpCache(context, null, cacheSize);
	}

	public boolean isSetup() {
		// Both a non-empty host and a non-zero port are needed for the client to count as
		// configured.
		return server.getHost().length() != 0 && server.getPort() != 0;
	}

	public ServerDescriptor getServer() {
		return server;
	}

	public String getUrlWithToken(String resource) {
		// The token request is tried up to five times on IOException; the fifth failure returns
		// null.
		if (server.getPass().length() != 0) {
			// Server is password protected. Need to transform url (replace /file by
			// /token) to get the token.
			String url = resource;
			String token = null;
			int tryCount = 0;
			while (true) {
				try {
					Log.d(LOG_TAG, "Getting token");
					// The first "/file" becomes "/token", so "/file?id=7" asks for "/token?id=7".
					url = resource.replaceFirst("/file", "/token");
					token = getText(url);
					break;
				} catch (IOException e) {
					tryCount += 1;
					if (tryCount == 5) {
						Log.e(LOG_TAG, "Unable to get token. Aborting");
						return null;
					}
					Log.w(LOG_TAG, "Unable to get token. Retrying");
				}
			}
			// An error status gives no token, and so no URL
			if (token == null) return null;
			// The token is appended with '&', so "/file?id=7" with token "abc" becomes
			// server.getUrl("/file?id=7&token=abc").
			url = resource;
			url += "&token=";
			return server.getUrl(url + token);
		} else {
			// No password, use the standard URL
			return server.getUrl(resource);
		}
	}

	/**
	 * Joins lines with "\n" and drops the final line end, so "a\nb\n" gives "a\nb"; the stream is
	 * closed in every case and read errors are rethrown.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		boolean first_line = true;
		try {
			while ((line = reader.readLine()) != null) {
				if (!first_line) sb.append("\n");
				first_line = false;
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public BitmapDrawable getImage(String uri, Mode mode) throws IOException {
		Drawable d = null;
		InputStream instream = getContent(uri, mode, false);
		if (instream != null) {
			// A null stream (not cached in FROM_CACHE_ONLY mode, or an error status) leaves the
			// result null.
			d = Drawable.createFromStream(instream, null);
			instream.close();
		}
		return (BitmapDrawable) d;
	}

	public String getText(String uri) throws IOException {
		return getText(uri, false);
	}

	public String getText(String uri, boolean waitLonger) throws IOException {
		String result = null;
		// Text is always requested with DOWNLOAD_NO_CACHE, so it is never written to the cache,
		// though an already cached copy is still served.
		InputStream instream = getContent(uri, Mode.DOWNLOAD_NO_CACHE, waitLonger);
		if (instream != null) {
			result = convertStreamToString(instream);
			instream.close();
		}
		return result;
	}

	/**
	 * A new client is built per request: 3 s to connect, then 5 s per socket read, or 30 s when
	 * waitLonger is set.
	 */
	protected DefaultHttpClient getHttpClient(boolean waitLonger) {
		HttpParams httpParameters = new BasicHttpParams();
		final int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = waitLonger ? 30000 : 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Credentials are scoped to the server's host and port and only set when a password is
		// configured.
		if (server.getPass().length() != 0) {
			AuthScope authScope = new AuthScope(server.getHost(), server.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(server.getUser(), server.getPass());
			httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
		}
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
				// A caller-supplied Accept-Encoding header is kept; otherwise deflate is
				// requested.
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_DEFLATE);
				}
			}
		});
		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				// A reply without a body (204, say) has no entity to decode
				if (entity == null) return;
				final Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (HeaderElement codec : codecs) {
						// Only deflate is decoded; any other content encoding is passed through
						// unchanged.
						if (codec.getName().equalsIgnoreCase(ENCODING_DEFLATE)) {
							response.setEntity(new InflatingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});
		return httpClient;
	}

	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_DEFLATE = "deflate";

	public void postContent(String uri, List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
		String url = server.getUrl(uri);
		HttpPost httppost = new HttpPost(url);
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		formEntity.setContentEncoding("UTF-8");
		httppost.setEntity(formEntity);
		// The response body is never read, and the connection manager is shut down right after the
		// request.
		DefaultHttpClient client = getHttpClient(false);
		client.execute(httppost);
		client.getConnectionManager().shutdown();
	}

	public InputStream getContent(String uri, Mode mode) throws ClientProtocolException, IOException {
		return getContent(uri, mode, false);
	}

	public InputStream getContent(String uri, Mode mode, boolean waitLonger) throws ClientProtocolException, IOException {
		String url = server.getUrl(uri);
		InputStream instream = null;
		// The cache is keyed by the full URL and consulted in every mode, so a valid cached copy
		// wins even for DOWNLOAD_NO_CACHE.
		instream = cache.checkCache(url);
		if (instream == null) {
			if (mode == Mode.FROM_CACHE_ONLY) {
				return null;
			} else {
				// Not in cache, download from host
				HttpGet httpget = new HttpGet(url);
				DefaultHttpClient client = getHttpClient(waitLonger);
				HttpResponse response = client.execute(httpget);
				int status = response.getStatusLine().getStatusCode();
				// Error statuses become null, which getText, getImage and the JSON helpers all
				// report as no content.
				if (status >= 400) {
					client.getConnectionManager().shutdown();
					return null;
				}
				final HttpEntity response_entity = response.getEntity();
				if (response_entity != null) {
					instream = response_entity.getContent();
					// Cache the result if required and an Expires header is present
					if (mode == Mode.DOWNLOAD_AND_CACHE && response.containsHeader("Expires")) {
						String expires = response.getFirstHeader("Expires").getValue();
						instream = cache.storeCache(url, expires, instream);
					}
				}
			}
		}
		return instream;
	}

	protected String getJsonUrl(String url) {
		// "/player/list" becomes "/player/list?format=json", while "/x?id=1" becomes
		// "/x?id=1&format=json".
		url += (url.indexOf('?') == -1) ? "?" : "&";
		url += "format=json";
		return url;
	}

	public JSONArray getJSONArray(String url) throws IOException, JSONException {
		url = getJsonUrl(url);
		String text = getText(url);
		if (text != null) {
			return new JSONArray(text);
		} else {
			return null;
		}
	}

	public JSONObject getJSONObject(String url) throws IOException, JSONException {
		url = getJsonUrl(url);
		String text = getText(url);
		if (text != null) {
			return new JSONObject(text);
		} else {
			return null;
		}
	}

	public JSONObject pollJSONObject(String url) throws IOException, JSONException {
		url = getJsonUrl(url);
		// waitLonger raises the read timeout to 30 s, letting the server hold a polling request
		// open longer.
		String text = getText(url, true);
		if (text != null) {
			return new JSONObject(text);
		} else {
			return null;
		}
	}

	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// InflaterInputStream expects zlib-wrapped deflate data and inflates it as the caller
			// reads.
			return new InflaterInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The inflated size differs from the transferred size, so the length is reported as
			// unknown.
			return -1;
		}
	}
}
