/*
 * Serves one lazily built HttpClient whose doExecute turns each Apache request into an
 * HttpURLConnection. It resolves the URI, then copies the method, the headers and any body. It
 * wraps the status line and the response stream in a response whose close() disconnects that
 * connection. HttpClient's own connection pooling and parameter classes are never used.
 */
package com.ll.library.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * 共享的HttpClient.
 * 基于HttpURLConnection(自带连接复用), 不使用HttpClient的连接管理和参数类:
 * Android框架自带的旧版org.apache.http.conn/params类会与新版httpclient冲突.
 */
public final class HttpConnectionManager {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private static HttpClient httpClient;

	private HttpConnectionManager() {
	}

	/**
	 * Synchronized so that concurrent first calls build only one client; every later call returns
	 * that same instance.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new UrlConnectionHttpClient();
		}
		return httpClient;
	}

	private static final class UrlConnectionHttpClient extends CloseableHttpClient {

		@Override
		protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
				throws IOException {
			// A relative URI is resolved against the target host's URI; an absolute one is used as
			// it is.
			URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI()
					: URI.create(request.getRequestLine().getUri());
			if (!uri.isAbsolute() && target != null) {
				uri = URI.create(target.toURI()).resolve(uri);
			}
			URL url = uri.toURL();

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Connecting may take up to 15 s and each read up to 30 s before a timeout exception
			// is thrown.
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod(request.getRequestLine().getMethod());
			for (Header header : request.getAllHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}

			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity != null) {
					connection.setDoOutput(true);
					// A Content-Type header already copied from the request wins over the entity's
					// own type.
					if (connection.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
						connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					}
					// The whole body is written and the stream closed before the response is read,
					// so an entity that cannot be repeated is consumed here.
					OutputStream out = connection.getOutputStream();
					try {
						entity.writeTo(out);
					} finally {
						out.close();
					}
				}
			}

			// getResponseCode sends the request if it has not been sent yet, and blocks until the
			// status line arrives.
			int code = connection.getResponseCode();
			String reason = connection.getResponseMessage();
			UrlConnectionResponse response = new UrlConnectionResponse(connection, code, reason);
			InputStream body;
			// HttpURLConnection throws from getInputStream for error statuses such as 404 or 500,
			// so the error stream is tried to still hand the body to the caller; when that is null
			// too, the response has no entity.
			try {
				body = connection.getInputStream();
			} catch (IOException e) {
				body = connection.getErrorStream();
			}
			if (body != null) {
				// The length is -1 when the server sent none, which InputStreamEntity treats as
				// unknown.
				InputStreamEntity entity = new InputStreamEntity(body, connection.getContentLength());
				entity.setContentType(connection.getContentType());
				response.setEntity(entity);
			}
			return response;
		}

		@Override
		public void close() {
		}

		@Override
		@Deprecated
		public HttpParams getParams() {
			return null;
		}

		@Override
		@Deprecated
		public ClientConnectionManager getConnectionManager() {
			return null;
		}
	}

	private static final class UrlConnectionResponse extends BasicHttpResponse implements CloseableHttpResponse {

		private final HttpURLConnection connection;

		UrlConnectionResponse(HttpURLConnection connection, int code, String reason) {
			super(new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason));
			this.connection = connection;
		}

		@Override
		public void close() {
			connection.disconnect();
		}
	}
}
