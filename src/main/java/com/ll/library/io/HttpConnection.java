/*
 * Performs one HTTP request per call through the shared Apache HttpClient and reports the outcome
 * as an HttpStatus instead of throwing. Callers add parameters, choose GET or POST, then call
 * requestJSON, requestResponse or requestFile. Each of these goes through request, which copies a
 * 200 response body into a resettable stream. requestJSON parses that body into mResponse, and
 * requestResponse hands the status and that object to the subclass's onResponse.
 */
package com.ll.library.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ll.library.LibraryInit;
import com.ll.library.runtime.RuntimeTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class HttpConnection {
	@SuppressWarnings("hiding")
	private static final String TAG = "HttpRequest";
	private URL mUrl;
	private Parameter mParameter;//用户添加的参数
	private boolean mUseGet = true;//默认使用Get方法
	private boolean mNeedBaseParameter;//是否需要基础参数
	private JSONObject mResponse;

	private HashMap<String, String> base;

	/**
	 * 注意直接使用url参数作为请求
	 */
	public HttpConnection(String urlstring) {
		URL url = null;
		try {
			url = new URL(urlstring);
		} catch (MalformedURLException e) {

		}
		// init sets the method to POST, so a request uses GET only after setUseGet(true).
		init(url);
		base = initBaseHttpParams();
	}

	public HttpConnection(URL url, Context context) {
		init(url);
		base = initBaseHttpParams();
	}

	public static String connect(String baseUrlString, String appendUrlString) {
		if (TextUtils.isEmpty(baseUrlString)) {
			baseUrlString = appendUrlString;
		} else if (!TextUtils.isEmpty(appendUrlString)) {
			// 先处理baseUrlString，若有/，则去除
			if (baseUrlString.charAt(baseUrlString.length() - 1) == '/') {
				baseUrlString = baseUrlString.substring(0, baseUrlString.length() - 1);
			}
			appendUrlString = appendUrlString.charAt(0) == '/' ? appendUrlString.substring(1) : appendUrlString;

			baseUrlString += '/' + appendUrlString;
		}
		return baseUrlString;
	}

	private void init(URL url) {
		mNeedBaseParameter = false;
		mUseGet = false;
		mUrl = url;
	}

	public JSONObject getResponse() {
		return mResponse;
	}

	public void addParameter(String name, String value) {
		// The Parameter is created lazily and copies the base parameters only if
		// mNeedBaseParameter is already true at this moment. Calling setNeedBaseParameter(true)
		// afterwards does not add them.
		if (mParameter == null) {
			mParameter = new Parameter();
		}
		mParameter.add(name, value);
	}

	public Parameter getParameter() {
		return mParameter;
	}

	public void setUseGet(boolean use) {
		mUseGet = use;
	}

	public void setNeedBaseParameter(boolean need) {
		mNeedBaseParameter = need;
	}

	public HttpStatus requestResponse() {
		HttpStatus code = requestJSON();
		return onResponse(code, mResponse);
	}

	public HttpStatus requestJSON() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpStatus code = request(new MemoryResetableOutputStream(baos));
		try {
			// mResponse changes only on a 200 whose body parses; otherwise it keeps whatever an
			// earlier request left. A body that is not a JSON object turns HTTP_OK into
			// HTTP_RESPONSE_ERROR.
			if (code == HttpStatus.HTTP_OK)
				mResponse = new JSONObject(baos.toString());
		} catch (Exception e) {
			code = HttpStatus.HTTP_RESPONSE_ERROR;
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				if (e != null) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}

	public HttpStatus requestFile(File file) throws FileNotFoundException {
		if (file == null) {
			return null;
		}
		FileResetableOutputStream fos = null;
		HttpStatus code;
		try {
			fos = new FileResetableOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + e);
			throw e;
		}
		code = request(fos);
		try {
			fos.close();
			// Any status other than HTTP_OK deletes the file, so an error or partial body is not
			// left on disk.
			if (code != HttpStatus.HTTP_OK) {
				file.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;
	}

	private HttpStatus request(ResetableOutputStream outputStream) {
		// Requests must run off the main thread; a call from the main thread throws.
		if (RuntimeTools.RunInMainThread(LibraryInit.getAppContext())) {
			throw new IllegalStateException("");
		}
		// 如果连接网络都没有，直接返回HTTP_NETWORK_NOT_READY
		if (!RuntimeTools.isNetworkAvailable(LibraryInit.getAppContext())) {
			return HttpStatus.HTTP_NETWORK_NOT_READY;
		}
		HttpStatus code = HttpStatus.HTTP_NONE;
		HttpRequestBase http = null;
		HttpResponse response = null;
		URL tempUrl = mUrl;
		BufferedInputStream input = null;
		try {
			if (mParameter == null) {
				mParameter = new Parameter();
			}
			HttpClient httpClient = HttpConnectionManager.getHttpClient();

			if (mUseGet) {
				// 使用GET
				if (!mParameter.isEmpty()) {
					String urlParams = tempUrl.getQuery();
					String urlStr = mUrl.toString();
					// If the URL already has a query, as in ".../list?page=2", parameters are
					// joined with "&" to give ".../list?page=2&a=1"; otherwise "?" starts the
					// query.
					String open = TextUtils.isEmpty(urlParams) ? "?" : "&";
					urlStr = urlStr + open + mParameter.toString();
					tempUrl = new URL(urlStr);
				}

				http = new HttpGet(tempUrl.toString());
			} else {
				// 使用POST
				http = new HttpPost(tempUrl.toString());
				// The POST body is the same url-encoded "name=value&..." string that GET would
				// append to the URL.
				http.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
				((HttpPost) http).setEntity(new StringEntity(mParameter
						.toString()));
			}

			// 建立连接
			response = httpClient.execute(http);
			// 读取状态码
			code = handleResponseCode(response.getStatusLine().getStatusCode());

			if (code == HttpStatus.HTTP_OK && outputStream != null) {
				input = new BufferedInputStream(response.getEntity()
						.getContent(), 8192);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer, 0, buffer.length)) > 0) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// After an I/O failure the output stream is reset, so a partly written body is
			// discarded, and the request is aborted.
			code = HttpStatus.HTTP_IO_EXCEPTION;
			// 重置为原来的状态
			outputStream.reset();
			try {
				http.abort();
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			code = HttpStatus.HTTP_UNKNOWN_EXCEPTION;
			try {
				http.abort();
			} catch (Exception e1) {
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			try {
				// Consuming the entity lets the shared client reuse the connection; when there was
				// no response, the resulting failure is ignored.
				response.getEntity().consumeContent();
			} catch (Exception e) {
			}
		}
		return code;
	}

	private HttpStatus handleResponseCode(int responseCode) {
		// Only exactly 200 counts as success; any other final code, such as 204, maps to
		// HTTP_RESPONSE_ERROR.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return HttpStatus.HTTP_OK;
		} else {
			return HttpStatus.HTTP_RESPONSE_ERROR;
		}
	}

	public final class Parameter {
		private Map<String, String> params;

		public Parameter() {
			params = new HashMap<String, String>();
			// Base parameters are copied in at construction, so a later entry with the same name
			// overwrites the base value.
			if (mNeedBaseParameter) {
				params.putAll(base);
			}
		}

		public Parameter add(String name, String value) {
			params.put(name, value);
			return this;
		}

		public String get(String name) {
			return params.get(name);
		}

		public boolean isEmpty() {
			return params.isEmpty();
		}

		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			// Iteration follows HashMap order, so parameter order is not fixed. Values are UTF-8
			// url-encoded, so "a b" becomes "a+b". A null value makes encode throw; that exception
			// is caught and leaves "name=".
			for (String name : params.keySet()) {
				stringBuilder.append(name);
				stringBuilder.append("=");
				try {
					stringBuilder.append(URLEncoder.encode(params.get(name),
							"UTF-8"));
				} catch (Exception e) {
					stringBuilder.append("");
				}
				stringBuilder.append("&");
			}
			// 去掉末尾多余的"&"
			if (stringBuilder.length() > 0) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
			return stringBuilder.toString();
		}
	}

	protected abstract HashMap<String, String> initBaseHttpParams();

	protected abstract HttpStatus onResponse(HttpStatus code, JSONObject respJson);
}
