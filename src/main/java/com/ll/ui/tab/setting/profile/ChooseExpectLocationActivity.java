/*
 * Keeps the user's list of expected work locations. In the base list each row pairs the location
 * name with a JSON copy of the whole location object. Starting rows come from the locally stored
 * user and new ones from the area picker. On save the JSON values are parsed back into location
 * objects and posted as one array; a response carrying a user replaces the stored user and
 * finishes with RESULT_OK.
 */
package com.ll.ui.tab.setting.profile;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ll.model.FriendUser;
import com.ll.model.FriendUser.ExpectedLocation;
import com.ll.storage.City3Storage;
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

public class ChooseExpectLocationActivity extends ChoiceActivity {
	 /**
	  * The buttonLabel set here is also what makes ChoiceActivity open the picker as soon as the
	  * screen starts.
	  */
	 public static void actionChooseForResult(Activity activity, int maxCount, int requestCode) {
			Intent intent = new Intent(activity, ChooseExpectLocationActivity.class);
			intent.putExtra("maxCount", maxCount);
			intent.putExtra("buttonLabel", "目标地点");
			activity.startActivityForResult(intent, requestCode);
			
	 }
	 @Override
	 public List<BasicNameValuePair> loadInitialValues() {
			User user = UserStorage.get().loadUser();
			ArrayList<BasicNameValuePair> namePairs = new ArrayList<BasicNameValuePair>();
			if (user.expected_locations != null) {
				for (FriendUser.ExpectedLocation expectedLocation : user.expected_locations) {
					
					String expectedLocationJson = null;
					// The row value is the whole location as JSON so convert can rebuild it in
					// full. If serialization fails, the plain location string is used instead, and
					// convert then keeps only the name.
					try {
						ObjectMapper objectMapper = new ObjectMapper();
						expectedLocationJson = objectMapper.writeValueAsString(expectedLocation);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (expectedLocationJson == null) expectedLocationJson = expectedLocation.location;
					
					namePairs.add(new BasicNameValuePair(expectedLocation.location, expectedLocationJson));
				}
			}
			return namePairs;
	 }
	 
	 @Override
	public void showDialog() {
		 // The callback's id becomes the row name. Picking the same area twice yields the same id
		 // and JSON, so onChosen rejects it as a duplicate.
		 City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {
			
			@Override
			public void picked(String id, ExpectedLocation expectedLocation) {
				String expectedLocationJson = null;
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					expectedLocationJson = objectMapper.writeValueAsString(expectedLocation);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Same fallback as in loadInitialValues: without JSON the value is just the id.
				if (expectedLocationJson == null) expectedLocationJson = id;
				onChosen(id, expectedLocationJson);
			}
		});
	}
	 @Override
	public void performSave(ArrayList<BasicNameValuePair> pairs) {
		 // An empty list is never sent; at least one location is required.
		 if (pairs.isEmpty()) {
			toast("至少选择1个" + buttonLabel);
		} else {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("user_id", UserStorage.get().getUserId());
			String expectedLocationsJson = null;
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				expectedLocationsJson = objectMapper.writeValueAsString(convert(pairs));
				// If serialization throws, the parameter is put as null.
				expectedLocationsJson = BaseModule.removeMetadata(expectedLocationsJson);
			} catch (IOException e) {
				e.printStackTrace();
			}
			param.put("expected_locations", expectedLocationsJson);
			
			getSpiceManager().execute(new SimpleRequest("/user/update_expected_locations", param, UserResponse.class), new BaseListener<UserResponse>() {

				@Override
				protected void onSuccess(UserResponse userResponse) {
					// A response without a user only shows a toast and leaves the screen open.
					// With a user, storage is updated, the time stamped, and the screen finishes.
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
	  * Rebuilds location objects from rows. The name-only object is a fallback: when the value
	  * parses as JSON it is replaced by the parsed object, and otherwise (for example a value that
	  * is only the location string) it carries just location.
	  */
	 public static ExpectedLocation[] convert(ArrayList<BasicNameValuePair> namePairs) {
			// Collections2.transform returns a lazy view; toArray below applies the function once
			// per pair, in list order.
			Collection<FriendUser.ExpectedLocation> collection = Collections2.transform(namePairs, new Function<BasicNameValuePair, FriendUser.ExpectedLocation>() {
				
				@Override
				public ExpectedLocation apply(BasicNameValuePair namePair) {
					ExpectedLocation expectedLocation = new ExpectedLocation();
					expectedLocation.location = namePair.getName();
					ObjectMapper objectMapper = new ObjectMapper();
					try {
						expectedLocation = objectMapper.readValue(namePair.getValue(), ExpectedLocation.class);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return expectedLocation;
				}
			});
			return collection.toArray(new ExpectedLocation[0]);
		}
	}
