package com.soldavio.request;

import com.ll.Config;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * A call to the API: POSTs the params as an application/x-www-form-urlencoded UTF-8 form to
 * {@code Config.SERVER_URL + getUrl()} and reads the JSON reply into the result type. The
 * status of the reply is not checked here (BaseListener does it).
 */
public abstract class BaseRequest<T> extends SpringAndroidSpiceRequest<T> {

	/**
	 * Kept by reference: subclasses change it inside loadDataFromNetwork before the form is
	 * built.
	 */
	private Object param;

	private static final MediaType FORM_UTF8 = new MediaType("application", "x-www-form-urlencoded", Charset.forName("UTF-8"));

	public BaseRequest(Class<T> resultType) {
		super(resultType);
	}

	/**
	 * @return the API path, beginning with "/"
	 */
	public abstract String getUrl();

	public void setParam(Object param) {
		this.param = param;
	}

	public Object getParam() {
		return param;
	}

	@Override
	public T loadDataFromNetwork() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(FORM_UTF8);
		HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(toForm(param), headers);
		return getRestTemplate().postForObject(URI.create(joinUrl(Config.SERVER_URL, getUrl())), entity, getResultType());
	}

	/**
	 * Every value becomes a string field: a Map gives its entries, any other object its public
	 * instance fields; null values and a null param give no field.
	 */
	static MultiValueMap<String, String> toForm(Object param) throws IllegalAccessException {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		if (param instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) param).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
		} else if (param != null) {
			for (Field field : param.getClass().getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				Object value = field.get(param);
				if (value != null) {
					form.add(field.getName(), String.valueOf(value));
				}
			}
		}
		return form;
	}

	/**
	 * Joins base and path with exactly one "/" between them.
	 */
	static String joinUrl(String base, String path) {
		if (base == null || base.length() == 0) {
			return path;
		}
		if (path == null || path.length() == 0) {
			return base;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return path.startsWith("/") ? base + path : base + "/" + path;
	}
}
