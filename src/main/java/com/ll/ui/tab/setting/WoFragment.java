package com.ll.ui.tab.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.friend.FriendFragment;
import com.ll.ui.tab.friend.MessageConversationsActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.ll.ui.tab.work.WorkPositionApplyListActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.HashMap;
import java.util.Map;

public class WoFragment extends BaseFragment implements View.OnClickListener {
    private static final int REQ_PICK = 1;
    @InjectView(R.id.completePercentage)
    TextView completePercentage;
    @InjectView(R.id.completePercentageNum)
    TextView completePercentageNum;
    @InjectView(R.id.imageView_private_message)
    ImageView imageViewPrivateMessage;
    @InjectView(R.id.credit)
    TextView credit;
    private TitleController titleController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_fragment, container, false);
        setContentView(view);

        ButterKnife.inject(this,view);
        populateAvatar();
        populateUserCredit();

        for (int id : new int[]{R.id.buttonMyPosition, R.id.creditLayout, R.id.buttonMyJiFen, R.id.myProfileContainer, R.id.buttonWoDetail,
                R.id.buttonFavPositions, R.id.buttonMyTopic, R.id.buttonMyFollowing, R.id.buttonMyPrivateMessage, R.id.buttonConfig}) {
            view.findViewById(id).setOnClickListener(this);
        }

        return view;
    }

    private void populateUserCredit() {
        credit.setText(UserStorage.get().loadUser().credit);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        populateAvatar();
        populateNewPrivateMessage();
        loadData();
    }

    private void loadData() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("user_id", UserStorage.get().getUserId());
        getSpiceManager().execute(new SimpleRequest("/user/get", param, UserResponse.class), new BaseListener<UserResponse>(this) {
            @Override
            protected void onSuccess(UserResponse response) {
                if (response.user != null) {
                    UserStorage.get().saveUser(response.user);
                    populateUserCredit();
                } else {
                    toast("用户信息不存在");
                }
            }

            @Override
            public void onFail(String errorMessage) {
                toast("用户信息获取失败");
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                super.onRequestFailure(e);
            }

            @Override
            public void onFinish(UserResponse response, SpiceException e) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        switch (v.getId()) {
            case R.id.buttonMyPosition:
                WorkPositionApplyListActivity.actionMyPosition(getContext());
                break;
            case R.id.creditLayout:
            case R.id.buttonMyJiFen:
                String userId = UserStorage.get().getUserId();
                if(userId != null)
                    WebActivity.actionViewUrl(getContext(),"http://mobile.app.example/credit/index?user_id=" + userId,"我的积分");
                break;
            case R.id.myProfileContainer:
            case R.id.buttonWoDetail:
                UserDetailEditActivity.actionEdit(getActivity(), null);
                break;
            case R.id.buttonFavPositions:
                Intent it = new Intent(getActivity(), FavouritePositionsActivity.class);
                getActivity().startActivity(it);
                break;
            case R.id.buttonMyTopic:
                TopicActivity.actionMyTopic(getContext());
                break;

            case R.id.buttonMyFollowing:
                MyFollowingsActivity.actionShow(getContext());
                break;

            case R.id.buttonMyPrivateMessage:
                imageViewPrivateMessage.setVisibility(View.INVISIBLE);
                MessageConversationsActivity.actionShow(getContext());
                break;

            case R.id.buttonConfig:
                SettingActivity.actionSetting(getContext());
                break;
        }
    }

    @Override
    public TitleController getTitleController() {
        if (titleController == null) {
            titleController = new TitleController(getActivity(), findView(R.id.titleBar));
            titleController.setTitleText("个人中心");
        }

        return titleController;
    }

    private void performUploadAvatar() {
        MediaPickActivity.actionPickAvatarForResult(this, REQ_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PICK:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String fileKey = data.getStringExtra("key");
                    String fileType = data.getStringExtra("media_type");
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("photo", CloudManager.generateRemoteUri(fileKey, MediaType.valueOf(fileType)));
                    params.put("user_id", UserStorage.get().getUserId());
                    getSpiceManager().execute(new SimpleRequest("/user/update_photo", params, UserResponse.class), new BaseListener<UserResponse>(null) {
                        @Override
                        protected void onSuccess(UserResponse response) {
                            toast("头像上传成功");
                            UserStorage.get().saveUser(response.user);
                            populateAvatar();
                        }
                    });
                }
                break;
        }
    }

    private void populateAvatar() {
        if (UserStorage.get().isLoginValid()) {
            User user = UserStorage.get().loadUser();
            ImageView imageViewAvatar = findView(R.id.imageViewAvatar);
            ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(user.photo, imageViewAvatar), imageViewAvatar, App.getDisplayImageOptionForUser(0));
            int completeCount = 15;
            if(TextUtils.isEmpty(user.photo) || "null".equals(user.photo)){
                completeCount = completeCount -1;
            }
            if(TextUtils.isEmpty(user.fullname)){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.sig)){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.birthday) || "null".equals(user.birthday)){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.location)){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.title) || "null".equals(user.title)){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.hobby) || "null".equals(user.hobby)){
                completeCount = completeCount-1;
            }
            if(user.mobile == null || user.mobile.length() == 0){
                completeCount = completeCount-1;
            }
            if(TextUtils.isEmpty(user.degree) || "null".equals(user.degree)){
                completeCount = completeCount-1;
            }
            if(user.current_location == null || user.current_location.length() == 0){
                completeCount = completeCount-1;
            }
            if(user.expected_works == null || user.expected_works.length == 0){
                completeCount = completeCount-1;
            }
            if(user.expected_locations == null || user.expected_locations.length == 0){
                completeCount = completeCount-1;
            }
            if(user.experience == null || user.experience.length() == 0){
                completeCount = completeCount-1;
            }
            if(user.work_experiences == null || user.work_experiences.length == 0){
                completeCount = completeCount-1;
            }

            int percentage = Math.round(completeCount*100/15);
            completePercentage.setText("已完成");
            completePercentageNum.setText(percentage+"%");
        }
    }

    private void populateNewPrivateMessage() {
        if (UserStorage.get().isLoginValid()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", UserStorage.get().getUserId());
            getSpiceManager().execute(new SimpleRequest("/message/unread", params, FriendFragment.MessageUnreadResponse.class), new BaseListener<FriendFragment.MessageUnreadResponse>(null) {
                @Override
                protected void onSuccess(FriendFragment.MessageUnreadResponse response) {
                    int unread = response.unread;
                    if (unread > 0) {
                        imageViewPrivateMessage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
