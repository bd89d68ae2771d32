package com.ll.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.Config;
import com.ll.R;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.media.MediaUploadActivity;
import com.ll.ui.media.MediaUploadOnlyActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.ui.QueryActivity;
import com.soldavio.ui.photo.PhotoViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M2 video or link, M3 upload with a comment, M6 full-screen photo, failed uploads; reached from the 公社 tab and the profile. */
public class MediaTest extends ProfileTestCase {

    private static TabActivity timelineTab() {
        TabActivity tab = start(TabActivity.class, new Intent());
        clickText(tab.findViewById(R.id.tabBar), "公社");
        return tab;
    }

    private static MediaPickActivity multimediaMenu(TabActivity tab) {
        click(tab, R.id.imageViewTakePhoto);
        MediaPickActivity pick = follow(tab, MediaPickActivity.class);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(5, menu.getListView().getAdapter().getCount());
        return pick;
    }

    /** The picked photo waits on the comment screen, made ready for upload. */
    private static MediaUploadActivity commentScreenWithPhoto(TabActivity tab, MediaPickActivity pick) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        deviceApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
        chooseInDialog("上传照片");
        Intent gallery = shadowOf(pick).getNextStartedActivity();
        Uri picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 800, 400, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        MediaUploadActivity upload = follow(pick, MediaUploadActivity.class);
        assertTrue(texts(root(upload)).contains("发送"));
        type(upload, R.id.editText, "今天的工地");
        return upload;
    }

    @Test
    public void photoWithACommentIsUploadedAndReturnedToTheTimeline() throws Exception {
        login("周九");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        MediaUploadActivity upload = commentScreenWithPhoto(tab, pick);
        click(upload, R.id.titleBtnRight);
        returnResult(pick, upload);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("image", result.getStringExtra("media_type"));
        assertEquals("今天的工地", result.getStringExtra("description"));
        // the picture is cut down to 600 px before upload
        assertEquals("600x600", size(Config.SERVER_URL + "/media/" + result.getStringExtra("key")));
        returnResult(tab, pick);
        assertEquals("发布中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void videoOrLinkIsChosen() throws Exception {
        login("吴十");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        deviceApp(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        chooseInDialog("拍视频");
        Intent recorder = shadowOf(pick).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        Uri video = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4"));
        shadowOf(pick).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(video));
        Intent comment = shadowOf(pick).getNextStartedActivity();
        assertEquals(MediaUploadActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("video", comment.getStringExtra("media_type"));
        assertEquals(video, comment.getParcelableExtra("media_uri"));

        pick = multimediaMenu(tab);
        chooseInDialog("输入链接地址");
        QueryActivity query = follow(pick, QueryActivity.class);
        assertTrue(texts(root(query)).contains("输入网址"));
        type(query, R.id.editTextContent, "http://app.example/work");
        click(query, R.id.imageButtonSubmit);
        returnResult(pick, query);
        MediaUploadActivity upload = follow(pick, MediaUploadActivity.class);
        assertEquals("http://app.example/work", ((TextView) upload.findViewById(R.id.textViewMobile)).getText().toString());
        type(upload, R.id.editText, "招工信息");
        click(upload, R.id.titleBtnRight);
        returnResult(pick, upload);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("link", result.getStringExtra("media_type"));
        assertEquals("http://app.example/work", result.getStringExtra("key"));
        assertEquals("招工信息", result.getStringExtra("description"));
    }

    private static String deadServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Test
    public void failedUploadsAreReported() throws Exception {
        login("郑一");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        MediaUploadActivity upload = commentScreenWithPhoto(tab, pick);
        String server = Config.SERVER_URL;
        Config.SERVER_URL = deadServer();
        click(upload, R.id.titleBtnRight);
        waitForToast("上传失败");
        assertFalse(upload.isFinishing());

        // the upload-only screen gives up, and the picker answers cancelled
        Config.SERVER_URL = server;
        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageButtonUpload);
        pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        Intent camera = shadowOf(pick).getNextStartedActivity();
        photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20, ExifInterface.ORIENTATION_NORMAL);
        Config.SERVER_URL = deadServer();
        shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, null);
        MediaUploadOnlyActivity only = follow(pick, MediaUploadOnlyActivity.class);
        waitForToast("上传失败");
        returnResult(pick, only);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timelinePhotoOpensFullScreen() throws Exception {
        User me = login("王二");
        String url = Config.SERVER_URL + "/media/" + upload(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.jpg"));
        post("/timeline/publish", "activity", "{\"actor\":{\"id\":\"" + me._id + "\"},\"object\":{\"objectType\":\"image\","
                + "\"description\":\"新宿舍\",\"urls\":[\"" + url + "\"]}}");
        TabActivity tab = timelineTab();
        Fragment timeline = tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TIMELINE);
        ListView list = ((PullToRefreshListView) timeline.getView().findViewById(R.id.refreshListView)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.imageViewPreview).performClick();
        Intent full = shadowOf(tab).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(url + "?imageView2/2/w/640", full.getDataString());
        PhotoViewActivity viewer = start(PhotoViewActivity.class, full);
        PhotoView photo = (PhotoView) viewer.findViewById(R.id.photoView);
        waitFor(() -> photo.getDrawable() != null);
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertTrue(viewer.isFinishing());
    }
}
