package com.soldavio.request;

import java.util.Map;

/**
 * A request whose path and params are given by the caller; params may be null.
 */
public class SimpleRequest<T> extends BaseRequest<T> {

	private final String url;

	public SimpleRequest(String url, Map<String, ?> params, Class<T> resultType) {
		super(resultType);
		this.url = url;
		setParam(params);
	}

	@Override
	public String getUrl() {
		return url;
	}
}
