package com.elvavo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Plain HTTP calls. The client follows the JVM's proxy settings (http.proxyHost, http.proxyPort,
 * http.nonProxyHosts). The returned response is complete: its body is held in memory, so it can be
 * read after the call returns.
 * Only http is registered: android-all carries old copies of org.apache.http.conn.ssl classes that
 * break HttpClient's own SSL socket factory, and every URL the app calls is plain http.
 */
public class WebClient {

	static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int SOCKET_TIMEOUT_MS = 60000;

	/**
	 * GET with params (may be null) URL-encoded into the query string.
	 * paramsEncoding is a charset name or a content type carrying one ("text/json; charset=utf-8").
	 */
	public HttpResponse get(String url, Map<String, String> headers, Map<String, String> params, String paramsEncoding)
			throws IOException {
		String target = url;
		if (params != null && !params.isEmpty()) {
			String query = URLEncodedUtils.format(pairs(params), charsetOf(paramsEncoding));
			target = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		HttpGet request = new HttpGet(target);
		setHeaders(request, headers);
		return execute(request);
	}

	/**
	 * POST with params (may be null) sent as an application/x-www-form-urlencoded body.
	 */
	public HttpResponse post(String url, Map<String, String> headers, Map<String, String> params, String paramsEncoding)
			throws IOException {
		HttpPost request = new HttpPost(url);
		setHeaders(request, headers);
		if (params != null)
			request.setEntity(new UrlEncodedFormEntity(pairs(params), charsetOf(paramsEncoding)));
		return execute(request);
	}

	private static List<NameValuePair> pairs(Map<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet())
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		return list;
	}

	private static void setHeaders(HttpRequestBase request, Map<String, String> headers) {
		if (headers == null) return;
		for (Map.Entry<String, String> e : headers.entrySet())
			request.setHeader(e.getKey(), e.getValue());
	}

	/**
	 * "UTF-8" gives UTF-8; "text/json; charset=utf-8" gives utf-8; anything without a usable
	 * charset gives UTF-8.
	 */
	static Charset charsetOf(String encoding) {
		if (encoding == null) return DEFAULT_CHARSET;
		String name = encoding.trim();
		int at = name.toLowerCase(Locale.US).indexOf("charset=");
		if (at >= 0) {
			name = name.substring(at + "charset=".length());
			int end = name.indexOf(';');
			if (end >= 0) name = name.substring(0, end);
			name = name.trim().replace("\"", "").replace("'", "");
		} else if (name.indexOf('/') >= 0 || name.indexOf(';') >= 0) {
			return DEFAULT_CHARSET;
		}
		try {
			return name.length() > 0 && Charset.isSupported(name) ? Charset.forName(name) : DEFAULT_CHARSET;
		} catch (IllegalArgumentException e) {
			return DEFAULT_CHARSET;
		}
	}

	private static HttpResponse execute(HttpRequestBase request) throws IOException {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setSocketTimeout(SOCKET_TIMEOUT_MS)
				.build();
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		CloseableHttpClient client = HttpClientBuilder.create()
				.useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(schemes))
				.build();
		// set on the request itself, so the client never falls back to the legacy HttpParams
		request.setConfig(config);
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					response.setEntity(new BufferedHttpEntity(entity));
			} finally {
				response.close();
			}
			return response;
		} finally {
			client.close();
		}
	}
}
