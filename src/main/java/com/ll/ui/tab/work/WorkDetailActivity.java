/*
 * Shows one job position as a web page and turns taps on in-page links into native actions. Static
 * launchers build an Intent with the position id, a page URL carrying a type query value, and a
 * title. ensureIntent reads these back and closes the activity when no id arrived. initMatcher
 * maps "api" URIs to view ids, and onWebCallback turns a matched URI into a synthetic View with
 * that id and hands it to onClick, which picks share, favorite, apply or query. Favorite and apply
 * send requests through the spice manager after a login check, and their listeners show a toast on
 * success.
 */
package com.ll.ui.tab.work;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ll.R;
import com.ll.manager.ShareManager;
import com.ll.model.WorkPosition;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.WebActivity;
import com.soldavio.request.BaseListener;
import com.soldavio.request.PositionFavRequest;
import com.soldavio.request.WorkPositionApplyRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;

public class WorkDetailActivity extends WebActivity {
    /**
     * Key under which the offered-position launchers store the WorkPosition object itself.
     */
    private static final String EXTRA_DATA = "extra_data";
    private static final String EXTRA_ID = "extra_id";

    /**
     * Position id taken from EXTRA_ID; it is null until ensureIntent runs, and it is the id sent
     * by the favorite, apply and query actions.
     */
    private String dataId;

    public static final String POSITION_DETAIL_BASE = "/position/";

    /**
     * apply_id and dataId pass through Uri.encode but type is appended as given, so it must
     * already be a valid query value; e.g. type "2", apply_id "a b", id "7" ends in
     * ?type=2&apply_id=a%20b&id=7.
     */
    public static void actionShowDetail(Activity context, String apply_id, String dataId, String title, String type) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=" + type + "&apply_id=" + Uri.encode(apply_id) + "&id=" + Uri.encode(dataId));
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void actionShowDetail(Activity context, String dataId, String title, String type) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=" + type + "&id=" + Uri.encode(dataId));
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Same as the four-argument launcher with type fixed to 1.
     */
    public static void actionShowDetail(Activity context, String dataId, String title) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=1&id=" + Uri.encode(dataId));
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The title comes from data.position_name, so data must not be null; application_id is
     * appended unencoded and must already be URL-safe.
     */
    public static void actionShowDetailAsOffered(Activity context, String dataId, WorkPosition data, String application_id) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=2&id=" + Uri.encode(dataId) + "&apply_id=" + application_id);
        intent.putExtra("title", data.position_name);
        context.startActivity(intent);
    }

    /**
     * Type 3 page with no apply id; the title again comes from position_name.
     */
    public static void actionShowDetailAsOfferedType3(Activity context, String dataId, WorkPosition data) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=3&id=" + Uri.encode(dataId));
        intent.putExtra("title", data.position_name);
        context.startActivity(intent);
    }

    /**
     * Differs from the type 3 launcher only in type=4.
     */
    public static void actionShowDetailAsOfferedType4(Activity context, String dataId, WorkPosition data) {
        Intent intent = new Intent(context, WorkDetailActivity.class);
        intent.putExtra(EXTRA_ID, dataId);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra("url", "http://mobile.jobs.example/position/?type=4&id=" + Uri.encode(dataId));
        intent.putExtra("title", data.position_name);
        context.startActivity(intent);
    }

    @Override
    public void ensureIntent() {
        super.ensureIntent();
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ID)) {
            dataId = intent.getStringExtra(EXTRA_ID);
        }
        if (intent.hasExtra("title")) {
            // A title extra replaces whatever title the controller already shows.
            getTitleController().setTitleText(getIntent().getStringExtra("title"));
        }

        // Without an id the actions would send a null id, so the activity finishes instead.
        if (dataId == null) {
            finish();
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.work_detail_activity;
    }

    @Override
    public void initMatcher(UriMatcher matcher) {
        // UriMatcher matches authority and path and ignores the scheme, so any link to
        // api/positionApply yields R.id.buttonApply. positionShare reuses the title bar button id,
        // which leads to share, and buttonQuery has no URI mapping.
        super.initMatcher(matcher);
        matcher.addURI("api", "positionRecommend", R.id.buttonInvite);
        matcher.addURI("api", "positionApply", R.id.buttonApply);
        matcher.addURI("api", "positionFavorite", R.id.buttonFav);
        matcher.addURI("api", "positionShare", R.id.titleBtnRight);
    }

    @Override
    public boolean onWebCallback(WebView view, Uri uri) {
        // The base class gets the first chance; only URIs it leaves unhandled are matched here.
        boolean handled = super.onWebCallback(view, uri);
        if (!handled) {
            UriMatcher matcher = getMatcher();
            int code = matcher.match(uri);
            if (code != UriMatcher.NO_MATCH) {
                // A throwaway View only carries the matched id, so web links and real button
                // clicks go through the same switch, and the URI is then reported as consumed.
                View v = new View(this);
                v.setId(code);
                onClick(v);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Dispatches by view id for both real clicks and synthetic views; ids with no case are
     * ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonApply:
                performApply();
                break;
            case R.id.buttonFav:
                performFav();
                break;
            case R.id.buttonInvite:
                performInvite();
                break;
            case R.id.buttonQuery:
                performQuery();
                break;
            case R.id.titleBtnRight:
                performShare();
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets a new ProgressDialog.
        return new ProgressDialog(this);
    }

    private void performShare() {
        // Sharing needs a logged-in user; without one nothing is shared.
        if (!ensureLogin()) {
            return;
        }
        String title = getIntent().getStringExtra("title");
        // The title extra is used as both share title and text, with the page URL as the link.
        ShareManager.get().share(this, title, title, getIntent().getStringExtra("url"));
    }


    private void performQuery() {
        QueryActivity.actionQuery(this, dataId);
    }

    private void performFav() {
        if (ensureLogin()) {
            // Sends the logged-in user's id with dataId; the listener handles the reply.
            getSpiceManager().execute(new PositionFavRequest(UserStorage.get().getUserId(), dataId), new PositionFavListener(this));
        }
    }

    private void performApply() {
        if (ensureLogin()) {
            getSpiceManager().execute(new WorkPositionApplyRequest(UserStorage.get().getUserId(), dataId), new PositionApplyListener(this));
        }
    }

    private void performInvite() {

    }

    //////////////////////////////////////     Callback     //////////////////////////////////////

    private class PositionFavListener extends BaseListener<BaseResponse> {

        public PositionFavListener(ActionBarAware activity) {
            super(activity);
        }

        /**
         * Only success is handled here, with a toast; other outcomes are left to BaseListener.
         */
        @Override
        protected void onSuccess(BaseResponse baseResponse) {
            toast("关注成功");
        }
    }

    private class PositionApplyListener extends BaseListener<BaseResponse> {

        public PositionApplyListener(ActionBarAware activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(BaseResponse baseResponse) {
            toast("申请成功");
        }
    }

    //////////////////////////////////////     Callback   END    //////////////////////////////////////

}
