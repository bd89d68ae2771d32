/*
 * Caches child views of one root view by id, so repeated lookups skip findViewById.
 */
package com.soldavio.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewHolder {
	private final Map<Integer, View> viewCache = new HashMap<Integer, View>();
	private View rootView;

	ViewHolder(final View rootView) {
		this.rootView = rootView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(final int id) {
		// A miss stores null in the map, so the next call for that id searches the tree again.
		View view = viewCache.get(id);

		if (view == null) {
			view = rootView.findViewById(id);
			viewCache.put(id, view);
		}

		return (T) view;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findViewAs(final Class<T> viewClass, final int id) {
		return (T) findView(id);
	}

}
