/*
 * Collects the first-step profile (avatar, name, birthday, gender) for the mobile number supplied
 * by the caller, checks that every collected field is filled, and registers the user through
 * /user/register. Pickers and child activities put the display text in each EditText and the value
 * to send in that view's tag under R.id.content; collectData reads those tags back. The avatar
 * arrives either through onActivityResult or an OnUploadSuccessEvent, which is only received
 * between onStart and onStop. After a successful registration the returned user is stored, the tab
 * screen is restarted and the second step follows; its result is passed on to this one's caller.
 */
package com.ll.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.ll.App;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.setting.profile.OnUploadSuccessEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;

public class ResumeWizardAddActivity extends BaseActivity implements View.OnClickListener {
	private static final int REQ_PICK_AVATAR = 2;
	private static final int REQ_CHOOSE_TITLE = 3;
	/**
	 * Used by next() to open ResumeWizardUpdateActivity; its result code is passed back to this
	 * activity's caller.
	 */
	private static final int REQ_UPDATE_RESUME = 1;
	private ImageView imageViewAvatar;
	private EditText editTextName;
	private ImageView imageViewGender;
	private EditText editTextBirthday;
	private EditText editTextWorkPositionName;
	private EditText editTextHomeTown;
	/**
	 * Uploaded file key plus media type; null until an avatar is picked, which makes makeAvatarUrl
	 * return null and the photo check fail.
	 */
	private Pair<String, MediaType> avatarPair;
	private String mobile;
	private ObjectMapper objectMapper;

	/**
	 * Maps a form parameter name to the toast shown when that field is empty; public because
	 * ResumeWizardUpdateActivity validates against the same map.
	 */
	public static Map<String, String> keyToastOverrideMap = new HashMap<String, String>();
	static {
		keyToastOverrideMap.put("photo", "请上传头像");
		keyToastOverrideMap.put("fullname", "输入您的姓名");
		keyToastOverrideMap.put("birthday", "请输入您的出生日期");
		keyToastOverrideMap.put("title", "请选择所在行业");
		keyToastOverrideMap.put("location", "请选择家乡");

		keyToastOverrideMap.put("current_location", "请选择现居住地");
		keyToastOverrideMap.put("salary", "请输入期望薪资");
		keyToastOverrideMap.put("experience", "请选择工作年限");
		keyToastOverrideMap.put("degree", "请选择学历");
		keyToastOverrideMap.put("expect_title", "请选择目标职位");
		keyToastOverrideMap.put("hobby", "请填写兴趣爱好");
		keyToastOverrideMap.put("sig", "请填写个性签名");
	}
	/**
	 * Keys listed here may be empty at submit time; the list is empty, so every collected field is
	 * required.
	 */
	private List<String> formKeyWhiteList = Arrays.<String>asList();

	/**
	 * Started for a result, so the caller sees what this activity sets with setResult, including
	 * what is forwarded from REQ_UPDATE_RESUME.
	 */
	public static void actionShow(Activity activity, int requestCode, String mobile) {
		Intent intent = new Intent(activity, ResumeWizardAddActivity.class);
		intent.putExtra("mobile", mobile);
		activity.startActivityForResult(intent, requestCode);
	}

	public void parseIntent() {
		mobile = getIntent().getStringExtra("mobile");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent();
		// Without a mobile number nothing can be registered, so the screen closes before any
		// layout or request.
		if (!ensureIntent()) {
			finish();
		} else {
			setContentView(R.layout.resume_wizard_add_activity);
			getTitleController().setTitleRight("完成", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performAddResume();
				}
			});

			findViews();
			// Fire-and-forget action report; both callbacks are empty, so its outcome never
			// affects the form.
			final HashMap<String, String> paramAction = new HashMap<String, String>();
			paramAction.put("user_mobile", mobile);
			paramAction.put("action_type", String.valueOf(3));
			getSpiceManager().execute(
					new SimpleRequest<UserResponse>("/user/user_action", paramAction, UserResponse.class),
					new BaseListener<UserResponse>(this) {
						@Override
						protected void onSuccess(UserResponse response) {
						}

						@Override
						public void onFail(String errorMessage) {
						}
					});
		}
	}

	private boolean ensureIntent() {
		return mobile != null;
	}

	private void findViews() {
		imageViewAvatar = findView(R.id.imageViewAvatar);
		editTextName = findView(R.id.editTextName);
		editTextName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Limits the name to 20 characters and 30 bytes in the platform default charset.
				// On UTF-8, 11 CJK characters are 33 bytes, so the last one is dropped. setText
				// runs this watcher again, so trimming repeats one character at a time until both
				// limits hold.
				if (s.toString().getBytes().length > 30 || s.toString().length() > 20) {
					toast("姓名太长了呀");
					editTextName.setText(s.subSequence(0, s.length() - 1));
				}
			}
		});
		imageViewGender = findView(R.id.imageViewGender);
		// Gender starts selected, which collectData sends as "0"; each tap flips it.
		imageViewGender.setSelected(true);
		editTextBirthday = findView(R.id.editTextBirthday);
		// The field is read-only to the keyboard; a tap opens the date picker instead.
		editTextBirthday.setFocusableInTouchMode(false);
		editTextBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar currentTime = new GregorianCalendar();
				try {
					// On first use the field is empty, parse throws ParseException, and the picker
					// opens on today's date minus 20 years.
					Date editTextTime = getSimpleDateFormatForDisplay().parse(editTextBirthday.getText().toString());
					currentTime.setTime(editTextTime);
				} catch (ParseException e) {
					e.printStackTrace();
					currentTime.add(Calendar.YEAR, -20);
				}
				new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					/**
					 * @param view
					 *            The view associated with this listener.
					 * @param year
					 *            The year that was set.
					 * @param monthOfYear
					 *            The month that was set (0-11) for compatibility
					 *            with {@link Calendar}.
					 * @param dayOfMonth
					 *            The day of the month that was set.
					 */
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar calendar = new GregorianCalendar();
						Date time = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						editTextBirthday.setText(getSimpleDateFormatForDisplay().format(time));
						// The tag holds the value sent as "birthday"; until a date is picked it is
						// null, which collectData turns into the string "null" that
						// performAddResume rejects.
						editTextBirthday.setTag(R.id.content, FriendUser.formatBirthDayToValue(time.getTime()));
					}
				}, currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH))
						.show();
			}
		});
		editTextWorkPositionName = findView(R.id.editTextWorkPositionName);
		editTextWorkPositionName.setFocusableInTouchMode(false);
		editTextWorkPositionName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen industry comes back through onActivityResult under REQ_CHOOSE_TITLE.
				ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "所在行业");
			}
		});
		editTextHomeTown = findView(R.id.editTextHomeTown);
		editTextHomeTown.setFocusableInTouchMode(false);
		editTextHomeTown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				City3Storage.get().pickArea(getActivity(), new City3Storage.Callback() {
					@Override
					public void picked(String name, FriendUser.ExpectedLocation location) {
						editTextHomeTown.setText(name);
						try {
							// The picked location is stored as JSON in the tag; if serialization
							// throws, the text changes but the tag keeps its previous value.
							String locations = getObjectMapper().writeValueAsString(location);
							editTextHomeTown.setTag(R.id.content, locations);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is tied to the visible lifetime so upload events are only handled while the
		// screen is shown.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void performAddResume() {
		final Map<String, String> params = collectData();
		// Fields are checked in collectData's insertion order, so only the first empty one is
		// reported. For example, with no avatar the photo prompt shows even if the name is also
		// blank.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if ("area_id".equals(entry.getKey())) {
				continue;
			}
			String value = entry.getValue();
			// The literal "null" counts as empty because collectData builds values with
			// String.valueOf, which turns a missing tag into that text.
			if (TextUtils.isEmpty(value) || "null".equals(value)) {
				if (formKeyWhiteList.contains(entry.getKey())) {
					continue;
				}
				if (keyToastOverrideMap.containsKey(entry.getKey())) {
					toast(keyToastOverrideMap.get(entry.getKey()));
				} else {
					toast("请全部填写完整");
				}
				return;
			}
		}
		// Checked again here because the watcher only reacts to edits.
		if (editTextName.getText().toString().getBytes().length > 30
				|| editTextName.getText().toString().length() > 20) {
			toast("姓名太长了呀");
		} else {
			final HashMap<String, String> paramAction = new HashMap<String, String>();
			paramAction.put("user_mobile", mobile);
			paramAction.put("action_type", String.valueOf(4));
			getSpiceManager().execute(
					new SimpleRequest<UserResponse>("/user/user_action", paramAction, UserResponse.class),
					new BaseListener<UserResponse>(this) {
						@Override
						protected void onSuccess(UserResponse response) {
						}

						@Override
						public void onFail(String errorMessage) {
						}
					});
			// Runs alongside the action report, not after it; only this response decides what
			// happens next.
			getSpiceManager().execute(new SimpleRequest<UserResponse>("/user/register", params, UserResponse.class),
					new BaseListener<UserResponse>(this) {
						@Override
						protected void onSuccess(UserResponse response) {
							if (response != null) {
								UserStorage.get().saveUser(response.user);
							}
							// Any existing tab screen is closed before a new one starts, so only
							// one stays on the back stack.
							if (TabActivity.instance != null) {
								TabActivity.instance.finish();
							}
							TabActivity.actionStart(getActivity());
							next();
						}

						@Override
						public void onFail(String errorMessage) {
						}
					});
		}

	}

	private void next() {
		ResumeWizardUpdateActivity.actionShow(this, REQ_UPDATE_RESUME, UserStorage.get().getUserId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_UPDATE_RESUME: {
			// Forwards the second step's result code to this activity's caller, and closes this
			// step only when that step reports RESULT_OK.
			setResult(resultCode);
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		}
		case REQ_PICK_AVATAR: {
			if (resultCode == RESULT_OK && data != null) {
				String fileKey = data.getStringExtra("key");
				String fileType = data.getStringExtra("media_type");
				// media_type must name a MediaType constant; Enum.valueOf throws for any other
				// name or for null.
				Pair<String, MediaType> pair = new Pair(fileKey, MediaType.valueOf(fileType));
				setAvatar(pair);
				toast("头像上传成功");
			}
			break;
		}
		// 选择职位
		case REQ_CHOOSE_TITLE: {
			if (resultCode == RESULT_OK && data != null) {
				String json = data.getStringExtra("result");

				ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(json);
				if (selections != null && selections.length > 0) {
					// Only the first selection is used; its id goes into the tag and its name into
					// the text.
					ChooseTitleWebActivity.Selection selection = selections[0];
					editTextWorkPositionName.setText(selection.name);
					editTextWorkPositionName.setTag(R.id.content, selection.id);
				}
			}
			break;
		}
		default: {
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}

	public void onEvent(OnUploadSuccessEvent event) {
		// The event is sticky, so it is removed here to stop it being delivered again on the next
		// register in onStart.
		EventBus.getDefault().removeStickyEvent(event);
		String key = event.getKey();
		String type = event.getMediaType();
		Pair<String, MediaType> pair = new Pair(key, MediaType.valueOf(type));
		setAvatar(pair);
		toast("头像上传成功");
	}

	private void dispatchPickAvatar() {
		MediaPickActivity.actionPickAvatarForResult(this, REQ_PICK_AVATAR);
	}

	private Map<String, String> collectData() {
		// LinkedHashMap keeps insertion order, which sets the order of the empty-field checks in
		// performAddResume.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("photo", makeAvatarUrl());
		params.put("fullname", String.valueOf(editTextName.getText()));
		params.put("mobile", mobile);
		params.put("birthday", String.valueOf(editTextBirthday.getTag(R.id.content)));
		// Selected maps to "0", unselected to "1".
		params.put("gender", imageViewGender.isSelected() ? "0" : "1");
		return params;
	}

	/**
	 * Created on first use and then reused for every hometown pick.
	 */
	private ObjectMapper getObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		return objectMapper;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Handles views whose click listener is this activity; findViews binds none of them.
		case R.id.buttonSubmit: {
			performAddResume();
			break;
		}
		case R.id.imageViewAvatar: {
			dispatchPickAvatar();
			break;
		}
		case R.id.imageViewGender: {
			toggleGender();
			break;
		}

		default:
			break;
		}
	}

	private void toggleGender() {
		imageViewGender.setSelected(!imageViewGender.isSelected());
	}

	private void setAvatar(Pair<String, MediaType> pair) {
		this.avatarPair = pair;
		populateAvatar();
	}

	private void populateAvatar() {
		final String url = makeAvatarUrl();
		// With no avatar yet, the image view is left as it is.
		if (url != null) {
			ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(url, imageViewAvatar), imageViewAvatar,
					App.createDisplayImageOptionsBuilder().build());
		}
	}

	private String makeAvatarUrl() {
		return avatarPair != null ? CloudManager.generateRemoteUri(avatarPair.first, avatarPair.second) : null;
	}

	SimpleDateFormat sdf;

	/**
	 * Built once and reused. It formats dates for display only, and the birthday dialog parses the
	 * field text back with it, so both sides must use this one pattern.
	 */
	private SimpleDateFormat getSimpleDateFormatForDisplay() {
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy年MM月dd日");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		}
		return sdf;
	}
}
