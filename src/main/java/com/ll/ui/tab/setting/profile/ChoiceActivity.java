/*
 * Shared base for screens where the user builds a short list of chosen items and then saves the
 * whole list. Each item is a name/value pair shown as a row with a remove icon. Subclasses supply
 * the starting rows (loadInitialValues), the way to pick a new item (showDialog) and the save
 * action (performSave), and they report each pick back through onChosen. All rows live in
 * namePairs, and every change to it is followed by notifyDataSetChanged so the list redraws.
 */
package com.ll.ui.tab.setting.profile;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class ChoiceActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;

	String[] names;
	String[] values;
	
	String subNameIdPrefix;
	String subValueIdPrefix;
	private BaseAdapter adapter;

	 /**
	  * Limit on the number of rows: 5 unless the intent gives maxCount. It is checked before the
	  * picker is opened, both at start-up and when the add row is tapped.
	  */
	 private int maxCount;
	
	 /**
	  * Backing list for the adapter, kept in insertion order. Pair equality (name and value both)
	  * decides duplicate rejection in onChosen and which row remove deletes.
	  */
	 ArrayList<BasicNameValuePair> namePairs = new ArrayList<BasicNameValuePair>();
	
	String buttonLabel = "某某方向";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		names = getIntent().getStringArrayExtra("names");
		values = getIntent().getStringArrayExtra("values");
		subNameIdPrefix = getIntent().getStringExtra("subNameIdPrefix");
		subValueIdPrefix = getIntent().getStringExtra("subValueIdPrefix");
		maxCount = getIntent().getIntExtra("maxCount", 5);
		if (getIntent().hasExtra("buttonLabel")) {
			buttonLabel = getIntent().getStringExtra("buttonLabel");
		}
		setContentView(R.layout.choice_activity);
		getTitleController().setTitleRight("保存", this);
		getTitleController().setTitleText("选择" + buttonLabel);
		((TextView)findView(R.id.textViewAdd)).setText("添加" + buttonLabel);

		listView = findView(R.id.listView);
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] { 
						Color.parseColor("#e9e9e9"),
						Color.parseColor("#e9e9e9"),
				}));
		listView.setDividerHeight((int)(2*App.getDip1()));
		adapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return namePairs.size();
			}
			
			@Override
			public Object getItem(int position) {
				return namePairs.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				// Ids come from the pair's hashCode, so two equal pairs share an id.
				return namePairs.get(position).hashCode();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.choice_activity_list_item, parent, false);
				}
				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);
				// Every row's icon shares the activity as listener. The pair stored as the icon's
				// tag tells onClick which row to remove.
				imageView.setOnClickListener(ChoiceActivity.this);
				BasicNameValuePair namePair = (BasicNameValuePair) getItem(position);
				textView.setText(namePair.getName());
				imageView.setTag(namePair);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		namePairs.addAll(loadInitialValues());
		// Only the screen started with this label, the one ChooseExpectLocationActivity launches,
		// opens the picker straight away, and only while there is room for another row.
		if("目标地点".equals(buttonLabel)){
			if(namePairs.size() < maxCount){
				showDialog();
			}
		}
	}
	
	public abstract List<BasicNameValuePair> loadInitialValues();
	public abstract void showDialog();
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBtnRight:
			performSave(namePairs);
			break;
		case android.R.id.icon:
			if (v.getTag() instanceof BasicNameValuePair) {
				BasicNameValuePair namePair = (BasicNameValuePair) v.getTag();
				// Removes the first pair equal to the tagged one.
				namePairs.remove(namePair);
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.textViewAdd:
			// With maxCount 5 and five rows the picker is refused and a toast shows the limit;
			// with four rows it opens.
			if (namePairs.size() >= maxCount) {
				toast("最多选择 " + maxCount + " 个" + buttonLabel);
			} else {
				showDialog();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Entry point for subclass picker results. A pair equal in both name and value to an existing
	 * row is rejected with a toast. A pair that differs only in value is added as a separate row.
	 */
	protected void onChosen(String subName, String subValue) {
		if (!namePairs.contains(new BasicNameValuePair(subName, subValue))) {
			namePairs.add(new BasicNameValuePair(subName, subValue));
			adapter.notifyDataSetChanged();
		} else {
			toast("不能选择重复项");
		}
	}
	
	public abstract void performSave(ArrayList<BasicNameValuePair> pairs);
	
}
