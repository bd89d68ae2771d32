/*
 * Composes and publishes a new topic to the timeline. An optional position JSON passed through the
 * intent shows its title as a link, prefills the body and hides image upload. Its title and
 * content are removed, and the rest rides along as the post's extra field. Publishing validates
 * the inputs, builds an activity JSON with actor, post object, location and GPS in MakeJsonString,
 * and sends it to /timeline/publish. Success posts a sticky NewtopicEvent and closes the screen.
 */
package com.soldavio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ll.R;
import com.ll.manager.BaseLocationManager;
import com.ll.ui.controllers.ImageFlowController;
import com.ll.ui.frameworks.BaseActivity;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.SimpleResponse;
import com.soldavio.response.TimelineResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class NewtopicActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBtnLeft:
			onBackPressed();
			break;
		// The right title button is set to the publish action in onCreate, with this activity as
		// listener.
		case R.id.titleBtnRight:
			performSubmit();
			break;
		}
	}

	private EditText editTopicContent;
	private EditText editTextContent;
	private ImageFlowController imageFlowController;
	/**
	 * Request code given to ImageFlowController and matched in onActivityResult to pass picker
	 * results back.
	 */
	private static final int REQ_PICK = 1;
	private String dataPosition;
	/**
	 * Parsed from dataPosition; after onCreate it lacks title and content and is sent as the
	 * post's extra.
	 */
	private JSONObject posJson;
	public static final String EXTRA_POSITION = "extra_position";

	/**
	 * Opens the composer tied to a position; dataPosition must be a JSON object string with title
	 * and content.
	 */
	public static void actionNewtopic(Activity activity, String dataPosition) {
		Intent intent = new Intent(activity, NewtopicActivity.class);
		intent.putExtra(EXTRA_POSITION, dataPosition);
		activity.startActivity(intent);
	}
	
	public static void actionNewtopic(Activity activity) {
		Intent intent = new Intent(activity, NewtopicActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newtopic_activity);

		editTopicContent = findView(R.id.editTopicContent);
		editTextContent = findView(R.id.editTextContent);
		editTopicContent.setHint("标题（选填）");
		getTitleController().setTitleText("发起话题");


		TextView textView_link = findView(R.id.textView_link);
		ImageView imageView = findView(R.id.imageView);
		// position data passed in through the intent, if any
		Intent intent = getIntent();
		dataPosition = "";
		// Branches on whether the extra exists; a present extra must parse to an object with a
		// content string for the length check below.
		if (intent.hasExtra(EXTRA_POSITION)) {
			dataPosition = intent.getStringExtra(EXTRA_POSITION);
			posJson = JSONObject.parseObject(dataPosition);
			
			String title = posJson.getString("title");
			String content = posJson.getString("content");
			textView_link.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			
			textView_link.setText(title);
			// Empty passed content falls back to a fixed request for opinions on the job.
			if(content.length() > 0){
				editTextContent.setText(content);
			} else {
				editTextContent.setText("大伙帮我看看这个工作怎么样？给点意见呗。");
			}
			
			// Removed once shown, so only the remaining fields are sent as extra in
			// MakeJsonString.
			posJson.remove("title");
			posJson.remove("content");
			
			TextView textViewUploadPic = findView(R.id.textViewUploadPic);
			FlowLayout imageFlowContainer = findView(R.id.imageFlowContainer);
			ImageView imageButtonUpload = findView(R.id.imageButtonUpload);
			// Image upload controls are hidden for position posts, so their files list stays empty
			// unless set elsewhere.
			textViewUploadPic.setVisibility(View.INVISIBLE);
			imageFlowContainer.setVisibility(View.INVISIBLE);
			imageButtonUpload.setVisibility(View.INVISIBLE);
		} else {
			editTextContent.setHint("在这里 说出你的困惑，分享你的经验，寻找你的伙伴吧，我们和你在一起！禁止在这里发布广告、中介、色情、政治等内容。");
			textView_link.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.INVISIBLE);
		}
		
		
		editTextContent.requestFocusFromTouch();

		// Clears the default left title item before setting the cancel text and handler.
		getTitleController().setTitleLeft(0,null);
		getTitleController().setTitleLeft("取消", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		getTitleController().setTitleRight("发表", this);

		imageFlowController = new ImageFlowController(this,
				new ImageFlowController.Callback() {
					@Override
					public int getRequest() {
						return REQ_PICK;
					}
				});
		// Caps the picker at three images; the list passed next starts it with no files.
		imageFlowController.maxImgs = 3;
		@SuppressWarnings("unchecked")
		ArrayList<Pair<String, String>> fileKeyTypeList = new ArrayList<Pair<String, String>> ();
		fileKeyTypeList.clear();
		imageFlowController.putListAndPopulate(fileKeyTypeList);
	}

	/**
	 * Sticky event posted after a successful publish; count is never set here and stays 0.
	 */
	public static class NewtopicEvent {
		public int count = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_PICK:
			imageFlowController.onActivityResult(resultCode, data);
			break;
		}
	}

	/**
	 * Returns the publish payload as a JSON string, or null after a login toast when no user is
	 * stored.
	 */
	protected String MakeJsonString(String topic, String content) {

		User user = UserStorage.get().loadUser();

		if (user == null) {
			toast("请先登录");
			return null;
		} else {

			Map<String, String> actor = new HashMap<String, String>();
			actor.put("name", user.fullname);
			actor.put("location", user.location);
			actor.put("current_location", user.current_location);
			actor.put("photo", user.photo);
			actor.put("id", user._id);
			actor.put("objectType", "person");

			ArrayList<Map<String, String>> filesArr = new ArrayList<Map<String, String>>();
			// Files come from the image controller as a JSON array; each element is added as a map
			// into the post's files list.
			String imgJson =  imageFlowController.generateFilesJson();
			JSONArray jsonArr = JSONObject.parseArray(imgJson);
			
			for(Object obj:jsonArr){
				@SuppressWarnings("unchecked")
				Map<String,String> fileTemp = (Map<String,String>)obj;
				
				filesArr.add(fileTemp);
			}		
			
			Map<String, Object> object = new HashMap<String, Object>();
			object.put("files", filesArr);
			object.put("title", topic);
			object.put("description", content);
			object.put("objectType", TimelineResponse.SuperObject.Post.OBJECT_TYPE);
			// Checked on the intent rather than posJson, matching the branch in onCreate that set
			// posJson.
			if(getIntent().hasExtra(EXTRA_POSITION)){
				object.put("extra", posJson);
			}

			// params for gps
			Map<String, String> gps = new HashMap<String, String>();
			// Blocks until the location manager returns a coordinate pair; values are formatted to
			// eight decimals, e.g. 31.2 gives "31.20000000".
			Pair<Double, Double> pair = BaseLocationManager
					.getInstance().getCurrentLocationSync();
			gps.put("latitude", String.format("%.8f", pair.first));
			gps.put("longitude", String.format("%.8f", pair.second));

			// activity params
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("actor", actor);
			param.put("verb", TimelineResponse.Activitie2.VERB_PUBLISH);
			param.put("object", object);
			param.put("location", user.current_location);
			param.put("gps", gps);
			// create json object and convert to string
			JSONObject paramJson = (JSONObject) JSONObject.toJSON(param);
			return paramJson.toString();

		}
	}

	/**
	 * Checks run in order and the first failure toasts and focuses its field: empty content, title
	 * over 20 characters, then content under 5.
	 */
	private void performSubmit() {
		String topic = retrieveText(R.id.editTopicContent);
		String content = retrieveText(R.id.editTextContent);

		if (TextUtils.isEmpty(content)) {
			toast("亲，多写几个字吧");
			editTextContent.requestFocusFromTouch();
		} else if (topic.length() > 20) {
			toast("请输入少于20个字的标题");
			editTopicContent.requestFocusFromTouch();
		} else if (content.length() < 5) {
			toast("请输入不少于5个字的内容");
			editTextContent.requestFocusFromTouch();
		} else {
			String paramStr = MakeJsonString(topic, content);
			if (paramStr == null) {
				return;
			}
			// Disabled before sending so repeated taps don't publish twice; the listener's
			// callbacks turn it back on.
			findView(R.id.titleBtnRight).setEnabled(false);

			Map<String, String> paramPost = new HashMap<String, String>();
			// The whole activity JSON is one form parameter named activity.
			paramPost.put("activity", paramStr);

			getSpiceManager().execute(new SimpleRequest("/timeline/publish",
					paramPost, SimpleResponse.class),
					new BaseListener<SimpleResponse>(this) {

						@Override
						protected void onSuccess(SimpleResponse s) {
							toast("提交成功");
							// Sticky so a screen registering later still receives the publish
							// notice.
							EventBus.getDefault().postSticky(new NewtopicEvent());
							NewtopicActivity.this.finish();
						}

						@Override
						public void onFail(String errorMessage) {
							findView(R.id.titleBtnRight).setEnabled(true);
							toast("提交失败：" + errorMessage);
						}

						@Override
						public void onFinish(String result) {
							// Runs after a result as well, so the button ends enabled after a
							// failure too.
							findView(R.id.titleBtnRight).setEnabled(true);
						}
					});
		}
	}
}
