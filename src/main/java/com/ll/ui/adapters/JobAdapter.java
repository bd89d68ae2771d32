/*
 * Adapter for Apply items whose rows are JobView instances created in code; each bind passes the
 * item to JobView.fillData, with the tag given at construction and the type set through setType.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ll.model.Apply;
import com.ll.ui.enterprise.tab.talents.views.JobView;

public class JobAdapter extends BaseArrayAdapter<Apply> {

	/**
	 * Null until setType is called; a change reaches only rows bound afterwards.
	 */
	private String type;
	private String tag;
	
	public JobAdapter(Context context,String tag) {
		super(context);
		this.tag = tag;
	}
	
	@Override
	protected View newView(LayoutInflater inflater, int position, Apply item,
			ViewGroup parent) {
		return new JobView(getContext());
	}
	
	@Override
	protected void bindView(int position, Apply item, View view) {
		super.bindView(position, item, view);
		((JobView)view).fillData(item,tag,type);
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
