/*
 * Runs the shared behaviour of a pull-to-refresh timeline list. It inflates the subclass's layout,
 * sends pull-down to reloadData and pull-up to loadData, and owns the row adapter plus a second
 * SpiceManager for video that starts and stops with the fragment. Row clicks arrive through
 * onClick, which reads the Activitie2 stored in the clicked view's tag and runs the like, comment,
 * forward, share or detail flow. Those flows send requests through getSpiceManager and, on
 * success, raise a counter on the item and redraw the adapter. Sharing has two stages:
 * performShare registers an EventBus listener and hands off to ShareManager, and later ShareEvents
 * report each pending event to the server.
 */
package com.ll.ui.tab.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.App;
import com.ll.R;
import com.ll.manager.ShareManager;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.octo.android.robospice.SpiceManager;
import com.soldavio.model.User;
import com.soldavio.network.VideoNetworkService;
import com.soldavio.request.BaseListener;
import com.soldavio.request.FollowRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.SimpleResponse;
import com.soldavio.response.TimelineResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseTimelineFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, ActionBarAware {
    /**
     * Request code for the media pick started by dispatchTakePhoto; onActivityResult matches it.
     */
    protected static final int REQ_UPLOAD_MEDIA = 125;
    /**
     * Created in onCreateView only while null, so a fragment whose view is rebuilt keeps its rows;
     * subclasses may swap it for another adapter.
     */
    TimelineArrayAdapter adapter;
    /**
     * 1-based page number for loadData implementations; reloadData sets it back to 1.
     */
    int page = 1;
    ListView listView;
    PullToRefreshListView pullListView;
    /**
     * Bound to VideoNetworkService and handed to row adapters through createTimelineArrayAdapter,
     * so video requests from rows run on the manager that onStart starts.
     */
    protected SpiceManager videoSpiceManager = new SpiceManager(VideoNetworkService.class);
    public PullToRefreshListView getPullListView() {
        return pullListView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run many times over the fragment's life, so the manager is started only when
        // it is not already running.
        if (!videoSpiceManager.isStarted()) {
            videoSpiceManager.start(getContext());
        }
    }

    @Override
    public void onStop() {
        // Only a running manager is asked to stop, matching the guard in onStart.
        if (videoSpiceManager.isStarted()) {
            videoSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain a view with id refreshListView, which is looked up
        // next.
        View view = inflater.inflate(getLayoutResource(), container, false);
        setContentView(view);
        pullListView = findView(R.id.refreshListView);
        pullListView.setOnRefreshListener(this);
        listView = pullListView.getRefreshableView();
        listView.setDivider(null);
        // BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The adapter is created here but not attached; subclasses call bindAdapter once they are
        // ready.
        if (null == adapter) {
            adapter = createTimelineArrayAdapter();
        }
        return view;
    }

    protected abstract int getLayoutResource();

    @Override
    public void onDestroyView() {
        // pullListView stays null if onCreateView never ran; otherwise the adapter and listeners
        // are detached from the old view before it is destroyed.
        if (null != pullListView) {
            unbindAdapter();
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public TitleController getTitleController() {
        return null;
    }

    /**
     * Needs pullListView from onCreateView. Registers this fragment for item clicks and the
     * adapter itself as scroll listener.
     */
    protected void bindAdapter() {
        pullListView.setAdapter(adapter);
        pullListView.setOnItemClickListener(this);
        pullListView.setOnScrollListener(adapter);
    }

    protected void unbindAdapter() {
        pullListView.setAdapter(null);
        pullListView.setOnItemClickListener(null);
        pullListView.setOnScrollListener(null);
    }

    protected void dispatchTakePhoto() {
        // The picked media comes back through onActivityResult under REQ_UPLOAD_MEDIA.
        MediaPickActivity.actionPickUploadMultimediaForResult(this, null, REQ_UPLOAD_MEDIA);
    }

    protected TimelineArrayAdapter createTimelineArrayAdapter() {
        // The anonymous subclass gives each adapter this fragment's videoSpiceManager.
        return new TimelineArrayAdapter(getContext(), this) {
            @Override
            protected SpiceManager getVideoSpiceManager() {
                return videoSpiceManager;
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after the fragment is detached are dropped, because the handlers need
        // getActivity.
        if (!isAdded()) {
            return;
        }
        switch (v.getId()) {
            case R.id.buttonFollow:
                // The follow button stores a Boolean under its own id as tag key; a tag of any
                // other type posts nothing. The event is sticky, so a subscriber that registers
                // later still gets it.
                Object tag = v.getTag(R.id.buttonFollow);
                if (tag instanceof Boolean) {
                    Boolean isPositionOffer = (Boolean) tag;
                    EventBus.getDefault().postSticky(new ShowPositionTabEvent(isPositionOffer));
                }
                break;
            case R.id.buttonLogin:
                LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
                break;
            case R.id.contentFrame:
                // Row views store their Activitie2 as the plain tag; both content frames open the
                // same detail flow.
                DispJobDetail((TimelineResponse.Activitie2) v.getTag());
                break;
            case R.id.contentFramePost:
                DispJobDetail((TimelineResponse.Activitie2) v.getTag());
                break;
            case R.id.buttonForward:
                performForward((TimelineResponse.Activitie2) v.getTag());
                break;
            case R.id.buttonShare:
                performShare((TimelineResponse.Activitie2) v.getTag());
                break;
            case R.id.buttonLike:
                performLike((TimelineResponse.Activitie2) v.getTag());
                break;
            case R.id.buttonComment:
                performComment((TimelineResponse.Activitie2) v.getTag());
                break;
        }
    }

    private void performFollow(TimelineResponse.Activitie2 data) {
        // Uses actor.id and falls back to actor._id; when both are null only a toast is shown.
        String id = data.actor.id != null ? data.actor.id : data.actor._id;
        if (id != null) {
            getSpiceManager().execute(new FollowRequest(UserStorage.get().getUserId(), id, false), new BaseListener<SimpleResponse>(this) {
                @Override
                protected void onSuccess(SimpleResponse simpleResponse) {
                    toast("关注成功");
                }
            });
        } else {
            toast("用户不存在");
        }
    }

    /**
     * 下拉是刷新.
     */
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        reloadData();
    }

    /**
     * 上拉是加载更多.
     */
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    protected void performLike(final TimelineResponse.Activitie2 item) {

        // A stored user is required; otherwise the login screen opens with the current activity's
        // intent.
        if (UserStorage.get() != null && UserStorage.get().loadUser() != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", UserStorage.get().getUserId());
            params.put("activity_id", item._id);
            getSpiceManager().execute(new SimpleRequest("/timeline/support", params, BaseResponse.class), new BaseListener<BaseResponse>(this) {
                @Override
                protected void onSuccess(BaseResponse baseResponse) {
                    // The count is raised locally instead of reloaded, e.g. 4 becomes 5, and the
                    // adapter redraws.
                    item.support_count = item.support_count + 1;
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
        }
    }

    protected void performComment(final TimelineResponse.Activitie2 item) {

        if (UserStorage.get() != null && UserStorage.get().loadUser() != null) {
            // With no _id nothing opens.
            if (item._id != null) {
                WebActivity.actionViewUrl(getActivity(), "http://mobile.app.example/timeline/?activity_id=" + item._id, "话题");
            }

        } else {
            LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
        }
    }

    /**
     * 显示详情
     * */
    protected void DispJobDetail(TimelineResponse.Activitie2 item) {
        // Only Post objects lead anywhere: a Post without extra opens the web topic page for the
        // activity, one with extra opens the work detail of its position. Other object types do
        // nothing.
        if (item.object instanceof TimelineResponse.SuperObject.Post) {
            TimelineResponse.SuperObject.Post object = (TimelineResponse.SuperObject.Post) item.object;
            if (object.extra == null) {
                if (item._id != null) {
                    WebActivity.actionViewUrl(getActivity(), "http://mobile.app.example/timeline/?activity_id=" + item._id, "话题");
                }
            } else {
                // When extra is set, extra.position must be non-null, since its fields are read
                // directly.
                String posName = object.extra.position.position_name;
                String posId = object.extra.position._id;
                WorkDetailActivity.actionShowDetail(getActivity(), posId, posName);
            }
        }

    }

    protected void performForward(final TimelineResponse.Activitie2 item) {
        if (!isAdded()) {
            return;
        }

        Context context = getActivity();
        // The EditText built here is the dialog content; its text is read when the positive button
        // is pressed.
        final EditText input = new EditText(context);


        new AlertDialog.Builder(context)
                .setTitle("此刻的想法...")
                .setView(input)
                .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // Empty input only shows a toast and sends nothing.
                        if (!TextUtils.isEmpty(value)) {
                            performForwardPublish(value, item);
                        } else {
                            toast("请输入感想");
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    protected void performForwardPublish(String thought, final TimelineResponse.Activitie2 item) {
        // The user is loaded again at publish time; with none the login screen opens and nothing
        // is sent.
        User user = UserStorage.get().loadUser();
        if (user == null) {
            LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
            return;
        }
        TimelineResponse.ActorObj actor = new TimelineResponse.ActorObj();
        actor.id = user._id;
        actor.name = user.fullname;
        actor.photo = user.photo;
        actor.location = user.location;
        actor.current_location = user.current_location;
        ObjectMapper mapper = App.getObjectMapper();
        // The whole item is turned into a JSON tree with the app's ObjectMapper. Its objectType is
        // then overwritten with the Activity type and its description set to the typed thought, so
        // the original activity becomes the object of the new one.
        ObjectNode forwarded = mapper.valueToTree(item);
        forwarded.put("objectType", TimelineResponse.SuperObject.Activity.OBJECT_TYPE);
        forwarded.put("description", thought);
        // The new activity combines the current user as actor, the forward verb and the forwarded
        // tree, and is sent as one "activity" parameter holding the JSON text.
        ObjectNode activity = mapper.createObjectNode();
        activity.put("actor", mapper.valueToTree(actor));
        activity.put("verb", TimelineResponse.Activitie2.VERB_FORWARD);
        activity.put("object", forwarded);

        Map<String, String> params = new HashMap<String, String>();
        params.put("activity", activity.toString());
        getSpiceManager().execute(new SimpleRequest("/timeline/publish", params, SimpleResponse.class), new BaseListener<SimpleResponse>(this) {
            @Override
            protected void onSuccess(SimpleResponse simpleResponse) {
                // forward_count is raised locally, e.g. 2 becomes 3, rather than refetched.
                item.forward_count++;
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Item of the latest performShare. tryHandleShareCallback clears it after handling pending
     * events, and onEvent ignores ShareEvents while it is null.
     */
    private TimelineResponse.Activitie2 currentItem;

    void performShare(final TimelineResponse.Activitie2 item) {
        currentItem = item;

        String activityId = item._id;
        String shareContent = null;

        if (item.object instanceof TimelineResponse.SuperObject.PreviewableObject) {
            TimelineResponse.SuperObject.PreviewableObject previewable = (TimelineResponse.SuperObject.PreviewableObject) item.object;
            previewable.makePreviewUrl(0);
        }
        if (item.object instanceof TimelineResponse.SuperObject.Post) {
            TimelineResponse.SuperObject.Post object = (TimelineResponse.SuperObject.Post) item.object;
            shareContent = object.description;
        }

        String urlFormat = "http://mobile.app.example/timeline/index?type=share&activity_id=%s";
        String url = String.format(urlFormat, activityId);
        String fullname = "";
        if (UserStorage.get() != null && UserStorage.get().loadUser() != null) {
            fullname = UserStorage.get().loadUser().fullname;
        }

        // At most one PendingListener is registered: the one from an earlier share is unregistered
        // first.
        if (null != pendingListener) {
            EventBus.getDefault().unregister(pendingListener);
        }
        pendingListener = new PendingListener(item);
        EventBus.getDefault().register(pendingListener);

        ShareManager manager = ShareManager.get();
        // Pending events are cleared before sharing, so tryHandleShareCallback later reports only
        // events from this share.
        manager.getPendingEvents().clear();
        // The first text falls back to show_share_fmt when the description is null or empty. The
        // second is show_share_fmt formatted with the user's full name plus "!", using "" when no
        // user is stored.
        manager.share(getActivity(),
                shareContent == null || "".equals(shareContent) ? getString(R.string.show_share_fmt) : shareContent, getString(R.string.show_share_fmt, fullname) + "!", url);
    }

    /**
     * Delivered only while this fragment is registered with EventBus; events arriving with no
     * current share are ignored.
     */
    public void onEvent(ShareManager.ShareEvent event) {
        if (null != currentItem) {
            tryHandleShareCallback(currentItem);
        }
    }

    private void tryHandleShareCallback(final TimelineResponse.Activitie2 item) {
        // Walks the pending events newest first and sends one /timeline/share request per event,
        // so three pending events mean three requests and up to three added shares.
        LinkedList<ShareManager.ShareEvent> events = ShareManager.get().getPendingEvents();
        if(!events.isEmpty()){
            Iterator<ShareManager.ShareEvent>  iterator = events.descendingIterator();
            while (iterator.hasNext()) {
                ShareManager.ShareEvent event = iterator.next();

                Map<String, String> params = new HashMap<String, String>();
                params.put("activity", item._id);
                final String userId = UserStorage.get().getUserId();
                // user_id is sent only when a non-empty id is stored.
                if (!TextUtils.isEmpty(userId)) {
                    params.put("user_id", userId);
                }
                getSpiceManager().execute(new SimpleRequest("/timeline/share", params, BaseResponse.class), new BaseListener<BaseResponse>(this) {
                    @Override
                    protected void onSuccess(BaseResponse baseResponse) {
                        item.share_count++;
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    @Override
                    public void onFail(String error) {
                        //skip
                    }
                });

                // Each handled event is removed both as a sticky event and from the pending list,
                // so it is not reported twice.
                EventBus.getDefault().removeStickyEvent(event);
                iterator.remove();
            }
            // currentItem is cleared only when events were found; with an empty list it stays set
            // for the next ShareEvent.
            currentItem = null;
        }
    }

    private PendingListener pendingListener;

    /**
     * Bound to one shared item. On a "success" ShareEvent it redraws the adapter, posted through
     * runOnUiThread because the event may arrive on a thread other than the UI thread.
     */
    public class PendingListener {
        private final TimelineResponse.Activitie2 item;

        public PendingListener(TimelineResponse.Activitie2 item) {
            this.item = item;
        }

        public void onEvent(ShareManager.ShareEvent event) {
            // Status values other than "success" are ignored.
            switch (event.status) {
                case "success":
                    if (null != adapter) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    break;
            }
        }
    }

    public static class ShowPositionTabEvent {
        public final Boolean isPositionOffer;

        public ShowPositionTabEvent(Boolean isPositionOffer) {
            this.isPositionOffer = isPositionOffer;
        }
    }

    /**
     * Only one publish dialog is shown at a time; an earlier one is dismissed before a new one is
     * created.
     */
    private AlertDialog publishDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_UPLOAD_MEDIA: {
                // Only RESULT_OK with a non-null Intent is handled; other request codes go to
                // super.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri url = data.getData();
                    String key = data.getStringExtra(MediaPickActivity.DATA_KEY);
                    String mediaType = data.getStringExtra(MediaPickActivity.EXTRA_MEDIA_TYPE);
                    String description = data.getStringExtra(MediaPickActivity.DATA_DESCRIPTION);
                    String tag = data.getStringExtra(MediaPickActivity.DATA_TAG);
                    userlog("已上传 %s, %s, %s, %s, %s", key, mediaType, url, description, tag);
                    performPublishMedia(url, key, mediaType, description, tag);
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Uses getContext, so it must run while the fragment is attached.
     */
    private void performPublishMedia(Uri url, String key, String mediaType, String description, String tag) {
        if (null != publishDialog) {
            publishDialog.dismiss();
        }
        publishDialog = new AlertDialog.Builder(getContext()).setMessage("发布中").create();
        publishDialog.show();
    }

    void reloadData() {
        // The adapter is cleared and page reset before loading, so page 1 replaces the old rows
        // instead of being appended.
        adapter.clear();
        page = 1;
        loadData();
    }

    /**
     * Fetches the next page; pull-up, reloadData and subclasses call it.
     */
    protected abstract void loadData();
}
