/*
 * Adapter base that splits list rows into section headers and normal entries. An item counts as a
 * header only if it implements SectionAware and reports true. getView sends each position to the
 * matching abstract builder. Headers also get their own view type and are not clickable.
 */
package com.soldavio.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSectionAdapter extends BaseAdapter {

	protected abstract View getEntryView(int position, View convertView,
			ViewGroup parent);

	protected abstract View getSectionView(int position, View convertView,
			ViewGroup parent);

	/**
	 * Final, so subclasses supply rows only through the two abstract methods, and the section
	 * check cannot be bypassed.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (isSection(position)) {
			return getSectionView(position, convertView, parent);
		}
		return getEntryView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers use type 0 and entries type 1. With the count of 2 above, a recycled convertView
		// only reaches the builder of its own kind.
		return isSection(position) ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position);
	}

	/**
	 * getItem is called twice for a section item, so it should return the same object for a given
	 * position.
	 */
	boolean isSection(int position) {
		return (getItem(position) instanceof SectionAware) ? ((SectionAware) getItem(position))
				.isSection() : false;
	}

	public interface SectionAware {
		boolean isSection();
	}
}
