/*
 * Shows a form for one work experience (a title picked in a separate chooser, years, company and a
 * current-job flag) and sends it to the server as either a new entry or an update. The mode is
 * fixed in onCreate by whether the launching intent carries an experienceId. When it is null the
 * form starts empty and the add endpoint is used; otherwise the form is prefilled from the locally
 * stored user and the update endpoint is used. The title-bar save button goes through onClick to
 * performSave, which validates the form, serializes it with Jackson and posts it. On success the
 * returned user replaces the stored one and the activity finishes with RESULT_OK.
 */
package com.ll.ui.tab.setting.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.ll.App;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.model.FriendUser.WorkExperiences;
import com.ll.ui.frameworks.BaseActivity;
import com.soldavio.model.BaseModule;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.FormEditText;
import com.soldavio.widget.FormTextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;

public class AddExperienceActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout formContainer;
	private FormTextView form_title;
	private FormEditText form_year;
	private FormEditText form_company;
	private CheckBox checkBox;
	
	public static final String  DATA_SCROLL = "scroll";
	/**
	 * Null when started through actionAddExperienceForResult, because that launcher sets no
	 * experienceId extra. The null value selects add mode for the title text, the prefill and the
	 * endpoint.
	 */
	private String experienceId;
	/**
	 * Default suffix for the title text, used only when the intent has no buttonLabel extra.
	 */
	private String buttonLabel = "某某方向";

	/**
	 * Starts the form in add mode. After a successful save the caller gets its request code back
	 * with RESULT_OK and DATA_SCROLL set to true.
	 */
	public static void actionAddExperienceForResult(Activity activity, int requestCode){
		Intent intent = new Intent(activity, AddExperienceActivity.class);
		intent.putExtra("buttonLabel", "工作经历");
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void actionEditExperienceForResult(Activity activity, String experienceId, int requestCode){
		Intent intent = new Intent(activity, AddExperienceActivity.class);
		intent.putExtra("buttonLabel", "工作经历");
		intent.putExtra("experienceId", experienceId);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		experienceId = getIntent().getStringExtra("experienceId");
		
		if (getIntent().hasExtra("buttonLabel")) {
			buttonLabel = getIntent().getStringExtra("buttonLabel");
		}
		
		setContentView(R.layout.add_experience_activity);
		// Registers this activity as the save button's listener; onClick tells it apart by the
		// titleBtnRight id.
		getTitleController().setTitleRight("保存",this);
		getTitleController().setTitleText(((experienceId == null) ? "添加" : "修改") + buttonLabel);
		
		formContainer = findView(R.id.formContainer);
		
		
		
		form_title = new FormTextView(getContext(), formContainer, "职位名称", "请选择职位名称");
		// The title field keeps both the shown text and a separate value (the title id), so it is
		// given the name/value mapper from UserDetailEditActivity.
		form_title.setNameValueMapper(UserDetailEditActivity.getNameValueMapperForTitle(App.getInstance()));
		form_title.getWidgetContainer().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title row opens the chooser. Its answer comes back in
				// onActivityResult under REQ_CHOOSE_TITLE.
				ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "选择职位名称");
			}
		});
		form_year = new FormEditText(getContext(), formContainer, "工作年限", "");
		// Digits only, and at most two characters because of the length filter, so the years value
		// is an empty string or something like "12".
		form_year.getWidgetView().setInputType(InputType.TYPE_CLASS_NUMBER);
		form_year.getWidgetView().setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
		// A grey label added after the years field inside its container. Its right padding is 8
		// dp, converted to pixels with App.getDip1().
		TextView textViewSalaryLabel = new TextView(this);
		textViewSalaryLabel.setText("年");
		textViewSalaryLabel.setGravity(Gravity.CENTER_VERTICAL);
		textViewSalaryLabel.setTextColor(Color.parseColor("#999999"));
		textViewSalaryLabel.setTextSize(16);
		textViewSalaryLabel.setPadding(0, 0, (int)(8*App.getDip1()), 0);
		textViewSalaryLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		form_year.getWidgetContainer().addView(textViewSalaryLabel);
		
		
		form_company = new FormEditText(getContext(), formContainer, "公司名称", "请填写公司名称（选填）");
		checkBox = findView(R.id.checkBox);
		
		// Must run after every form view exists, because the prefill writes into them.
		loadInitialValues();
	}
	
	/**
	 * Does anything only in edit mode. It filters the stored user's work_experiences for the entry
	 * whose _id equals experienceId, skipping null entries, and copies the first match into the
	 * form. If nothing matches, the form stays empty.
	 */
	public void loadInitialValues(){
		if (experienceId != null) {
			User user = UserStorage.get().loadUser();
			Collection<FriendUser.WorkExperiences> selected = Collections2.filter(Arrays.asList(user.work_experiences), new Predicate<FriendUser.WorkExperiences>() {
				
				@Override
				public boolean apply(FriendUser.WorkExperiences input) {
					return (input != null) && (experienceId.equals(input._id));
				}
			});
			if (selected != null && (!selected.isEmpty())) {
				WorkExperiences existingExp = selected.iterator().next();
				checkBox.setChecked(existingExp.isCurrent());
				populateItem(existingExp);
			}
		}
	}
	
	private void populateItem(WorkExperiences existingExp) {
		form_title.setText(existingExp.title);
		form_title.setValue(existingExp.title_id);
		form_year.setText(existingExp.year);
		form_company.setText(existingExp.company);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.titleBtnRight:
			performSave();
			break;
		}
		
	}

	public void performSave(){
		// Builds a fresh entry from the current form instead of changing the stored one. The
		// checkbox becomes is_current 1 when checked and 0 otherwise.
		FriendUser.WorkExperiences workExperience = new FriendUser.WorkExperiences();
		workExperience.title = form_title.getText();
		workExperience.title_id = form_title.getValue();
		workExperience.year = form_year.getText();
		workExperience.company = form_company.getText();
		workExperience.is_current = checkBox.isChecked()?1:0;
		
		if(validate(workExperience)){
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("user_id", UserStorage.get().getUserId());
			// Only update requests carry experience_id. The endpoint below is chosen by the same
			// null test.
			if(experienceId != null){
			param.put("experience_id", experienceId);
			}
			String experience = null;
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				experience = objectMapper.writeValueAsString(workExperience);
				// The Jackson JSON goes through removeMetadata before it is sent. If serialization
				// throws, experience stays null and that null is put into the parameters.
				experience = BaseModule.removeMetadata(experience);
			} catch (IOException e) {
				e.printStackTrace();
			}
			param.put("work_experience", experience);
			
			getSpiceManager().execute(new SimpleRequest((experienceId == null) ? "/user/add_work_experience" : "/user/update_work_experience", param, UserResponse.class), new BaseListener<UserResponse>(this) {

				@Override
				protected void onSuccess(UserResponse userResponse) {
					// A user in the response, when present, replaces the stored one so later loads
					// see the change. The time is stamped and the caller gets DATA_SCROLL true
					// whether or not a user came back.
					if (userResponse.user != null)
						UserStorage.get().saveUser(userResponse.user);
					Intent intent = new Intent();
					intent.putExtra(DATA_SCROLL, true);
					UserStorage.setLastUpdateTime(System.currentTimeMillis());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			
		}
		
	}
	
	/**
	 * Request code for the title chooser. It is the only code handled here; others go to the
	 * superclass.
	 */
	private static final int REQ_CHOOSE_TITLE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CHOOSE_TITLE:
			if (resultCode == RESULT_OK && data != null) {
				// Only the first selection is used: its name becomes the shown text and its id the
				// field value.
				ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));
				if (selections != null && selections.length > 0) {
					ChooseTitleWebActivity.Selection selection = selections[0];
					form_title.setText(selection.name);
					form_title.setValue(selection.id, false);
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Title and years are required and checked in that order, so only the first missing one is
	 * toasted. Company may be empty.
	 */
	private boolean validate(WorkExperiences workExperience) {
		boolean ret = false;
		if(TextUtils.isEmpty(workExperience.title_id)){
			toast("职位名称不能为空");
		}else if(TextUtils.isEmpty(workExperience.year)){
			toast("工作年限不能为空");
		}else {
			ret = true;
		}
		return ret;
	}
	
	HashMap<String, String> formTitleNameOverride = new HashMap<String, String>();
	
}
