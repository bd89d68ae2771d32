/*
 * Keeps the user's list of expected job titles, each row pairing the title text with its title id.
 * Starting rows come from the stored user's expected_works. New rows come from the title chooser
 * that showDialog opens, whose answer passes through onActivityResult into onChosen. Save posts
 * the whole list as a JSON array of ExpectedWork objects; a response with a user replaces the
 * stored one and finishes with RESULT_OK.
 */
package com.ll.ui.tab.setting.profile;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ll.model.FriendUser;
import com.ll.model.FriendUser.ExpectedWork;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

public class ChooseExpectWorkActivity extends ChoiceActivity {
	
	 /**
	  * Puts the arrays, prefixes and maxCount into the extras that ChoiceActivity reads in
	  * onCreate. The label extra is always the fixed string written here.
	  */
	 public static void actionChooseForResult(Activity activity, String[] names, String[] values, String subNameIdPrefix, String subValueIdPrefix,int maxCount, String initialFieldName, 
			 String buttonLabel, int requestCode) {
		Intent intent = new Intent(activity, ChooseExpectWorkActivity.class);
		intent.putExtra("names", names);
		intent.putExtra("values", values);
		intent.putExtra("subNameIdPrefix", subNameIdPrefix);
		intent.putExtra("subValueIdPrefix", subValueIdPrefix);
		intent.putExtra("maxCount", maxCount);
		intent.putExtra("buttonLabel", "求职方向");
		activity.startActivityForResult(intent, requestCode);
		
	}
	 @Override
	public void showDialog() {
		 // Shows no dialog itself. It starts the chooser, and the pick arrives later in
		 // onActivityResult.
		 ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "求职方向");
	}
	 @Override
	public List<BasicNameValuePair> loadInitialValues() {
		User user = UserStorage.get().loadUser();
		ArrayList<BasicNameValuePair> namePairs = new ArrayList<BasicNameValuePair>();
		 if (user.expected_works != null) 
			for (FriendUser.ExpectedWork expectedWork : user.expected_works) {
				// Name is the shown title and value its id; convert maps them back the same way.
				namePairs.add(new BasicNameValuePair(expectedWork.title, expectedWork.title_id));
			}
		return namePairs;
	}
	 
	 
	 @Override
	public void performSave(ArrayList<BasicNameValuePair> pairs) {
		// An empty list is never sent; at least one title is required.
		if (pairs.isEmpty()) {
			toast("至少选择1个" + buttonLabel);
		} else {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("user_id", UserStorage.get().getUserId());
			String expectedWorksJson = null;
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				expectedWorksJson = objectMapper.writeValueAsString(convert(pairs));
				// If serialization throws, the parameter is put as null.
				expectedWorksJson = BaseModule.removeMetadata(expectedWorksJson);
			} catch (IOException e) {
				e.printStackTrace();
			}
			param.put("expected_works", expectedWorksJson);
			
			getSpiceManager().execute(new SimpleRequest("/user/update_expected_works", param, UserResponse.class), new BaseListener<UserResponse>() {

				@Override
				protected void onSuccess(UserResponse userResponse) {
					// A response without a user only shows a toast and leaves the screen open.
					if (userResponse.user != null) {
						UserStorage.get().saveUser(userResponse.user);
						UserStorage.setLastUpdateTime(System.currentTimeMillis());
						setResult(RESULT_OK);
						finish();
					} else {
						toast("数据错误");
					}
				}
			});
		}
	}

	/**
	 * A direct mapping with no parsing: a row (title, id) becomes an ExpectedWork with title and
	 * title_id, so a save sends exactly what the rows show.
	 */
	private ExpectedWork[] convert(ArrayList<BasicNameValuePair> namePairs) {
		Collection<FriendUser.ExpectedWork> collection = Collections2.transform(namePairs, new Function<BasicNameValuePair, FriendUser.ExpectedWork>() {
			
			@Override
			public ExpectedWork apply(BasicNameValuePair namePair) {
				ExpectedWork expectedWork = new ExpectedWork();
				expectedWork.title = namePair.getName();
				expectedWork.title_id = namePair.getValue();
				return expectedWork;
			}
		});
		return collection.toArray(new ExpectedWork[0]);
	}
	

	private static final int REQ_CHOOSE_TITLE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result with data is read as a chooser answer, whatever the request code. Only the
		// first selection is added, and onChosen rejects it if the same title and id are already
		// listed.
		if (resultCode == RESULT_OK && data != null) {
			ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));
			if (selections != null && selections.length > 0) {
				ChooseTitleWebActivity.Selection selection = selections[0];
				onChosen(selection.name, selection.id);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
