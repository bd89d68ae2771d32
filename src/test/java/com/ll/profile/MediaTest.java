/*
 * Walks media flows end to end. Most tests open the media picker from a screen, answer its choice
 * dialog, let a device app registered by the test reply, and pass each screen's result back with
 * returnResult. What the server then stores is checked by image size, by user fields or by the
 * picker's result extras. The tests cover a timeline photo with a comment, a video and a link, a
 * video converted while the screen is stopped, failures, the full-screen viewer, a cropped avatar,
 * a picker recreated during capture, and album photos.
 */
package com.ll.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.Config;
import com.ll.R;
import com.ll.ui.PhotoPagerActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.media.MediaUploadActivity;
import com.ll.ui.media.MediaUploadOnlyActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.QueryActivity;
import com.soldavio.ui.photo.PhotoViewActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3 own avatar, P4 album, P13 photo viewer; M1 pick, take, crop, M2 video or link, M3 upload with a comment, M4 upload only, M6 full-screen photo. */
public class MediaTest extends ProfileTestCase {

    /**
     * Starts the main screen and switches to the timeline by clicking its tab label.
     */
    private static TabActivity timelineTab() {
        TabActivity tab = start(TabActivity.class, new Intent());
        clickText(tab.findViewById(R.id.tabBar), "公社");
        return tab;
    }

    /**
     * The picker's choice dialog must offer five entries, and the picker is returned with that
     * dialog still open for chooseInDialog.
     */
    private static MediaPickActivity multimediaMenu(TabActivity tab) {
        click(tab, R.id.imageViewTakePhoto);
        MediaPickActivity pick = follow(tab, MediaPickActivity.class);
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        return pick;
    }

    /** A gallery photo on the comment screen, made ready for upload, with a comment. */
    private static MediaUploadActivity commentScreen(MediaPickActivity pick) throws Exception {
        // Running AsyncTask work inline on the calling thread makes the picker's background work
        // finish before the comment screen is followed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A gallery app answers image picks with an 800 by 400 photo, which the server later holds
        // as 600 by 600.
        deviceApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
        chooseInDialog("上传照片");
        deviceAnswers(pick, Activity.RESULT_OK, galleryPhoto(800, 400));
        MediaUploadActivity upload = follow(pick, MediaUploadActivity.class);
        type(upload, R.id.editText, "今天的工地");
        return upload;
    }

    @Test
    public void photoWithACommentIsUploadedAndReturnedToTheTimeline() throws Exception {
        signInUser("周九");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        MediaUploadActivity upload = commentScreen(pick);
        click(upload, R.id.titleBtnRight);
        // The comment screen's result goes back to the picker, whose own result then carries the
        // type, the description and the server key.
        returnResult(pick, upload);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("image 今天的工地", result.getStringExtra("media_type") + " " + result.getStringExtra("description"));
        assertEquals("600x600", size(Config.SERVER_URL + "/media/" + result.getStringExtra("key"))); // cut to 600 px
        returnResult(tab, pick);
        // Once the picker's result reaches the timeline, a progress dialog shows the publishing
        // message.
        assertEquals("发布中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void videoOrLinkIsChosen() throws Exception {
        signInUser("吴十");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        deviceApp(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        chooseInDialog("拍视频");
        Uri video = Uri.parse("file:///sdcard/DCIM/v.mp4");
        // deviceAnswers gives back the intent the picker had started, here the video capture
        // request.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, deviceAnswers(pick, Activity.RESULT_OK, new Intent().setData(video)).getAction());
        Intent comment = shadowOf(pick).getNextStartedActivity(); // the comment screen, for the video
        // The video goes to the comment screen with media type video and the captured URI as
        // media_uri.
        assertEquals(MediaUploadActivity.class.getName() + " video " + video, comment.getComponent().getClassName()
                + " " + comment.getStringExtra("media_type") + " " + comment.getParcelableExtra("media_uri"));

        // A new menu on the same tab: the link entry opens a query screen, and the typed URL
        // becomes both the text shown on the comment screen and the result's key.
        pick = multimediaMenu(tab);
        chooseInDialog("输入链接地址");
        QueryActivity query = follow(pick, QueryActivity.class);
        type(query, R.id.editTextContent, "http://app.example/work");
        click(query, R.id.imageButtonSubmit);
        returnResult(pick, query);
        MediaUploadActivity upload = follow(pick, MediaUploadActivity.class);
        assertEquals("http://app.example/work", ((TextView) upload.findViewById(R.id.textViewMobile)).getText().toString());
        type(upload, R.id.editText, "招工信息");
        click(upload, R.id.titleBtnRight);
        returnResult(pick, upload);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("link http://app.example/work 招工信息", result.getStringExtra("media_type") + " "
                + result.getStringExtra("key") + " " + result.getStringExtra("description"));
    }

    @Test
    public void videoConvertedWhileTheScreenIsAwayIsSentOnReturn() throws Exception {
        signInUser("陈八");
        TabActivity tab = timelineTab();
        MediaPickActivity pick = multimediaMenu(tab);
        deviceApp(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        chooseInDialog("拍视频");
        // A four-byte file whose metadata reports 640 by 480.
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        // the converter stand-in ends when told to, and leaves no square copy behind
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
        File go = new File(ffmpeg.getPath() + ".go");
        // The script in the cache directory checks every 0.05 s for a file at its own path plus
        // .go, so the conversion ends only when the test creates that file.
        Files.write(ffmpeg.toPath(), "#!/bin/sh\nwhile [ ! -e \"$0.go\" ]; do sleep 0.05; done\n".getBytes());
        try {
            deviceAnswers(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
            ActivityController<MediaUploadActivity> screen = Robolectric.buildActivity(MediaUploadActivity.class,
                    started(pick, MediaUploadActivity.class)).setup();
            // The converting dialog must be up while the script still waits.
            Dialog converting = ShadowDialog.getLatestDialog();
            assertTrue(converting.isShowing());
            screen.pause().stop(); // the user leaves while the video is converted
            // This releases the script while the screen is stopped, and the dialog must close
            // without the screen in front.
            assertTrue(go.createNewFile());
            waitFor(() -> !converting.isShowing());
            // Back in front, the converted video must be sendable with a comment.
            screen.restart().resume();
            MediaUploadActivity upload = screen.get();
            type(upload, R.id.editText, "工地视频");
            click(upload, R.id.titleBtnRight);
            returnResult(pick, upload);
            Intent result = shadowOf(pick).getResultIntent();
            assertEquals("video 工地视频", result.getStringExtra("media_type") + " " + result.getStringExtra("description"));
        } finally {
            // Both files are removed even on failure, so no later run finds the script.
            ffmpeg.delete();
            go.delete();
        }
    }

    /**
     * Binds a free port and closes it when the try block ends, giving a URL where nothing listens
     * at that moment.
     */
    private static String deadServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void aMissingGalleryAndFailedUploadsAreReported() throws Exception {
        signInUser("郑一");
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageButtonUpload);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("从手机相册选择"); // no gallery app on this device
        waitForToast("获取本地文件失败");
        // Without a gallery app, the picker finishes cancelled after the toast.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());

        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        click(edit, R.id.imageButtonUpload);
        pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        // The server URL is switched to the dead one just before the camera answers, so the photo
        // upload fails.
        Config.SERVER_URL = deadServer();
        cameraAnswers(pick, 40, 20, ExifInterface.ORIENTATION_NORMAL);
        MediaUploadOnlyActivity only = follow(pick, MediaUploadOnlyActivity.class);
        waitForToast("上传失败");
        returnResult(pick, only); // the upload-only screen gives up
        // The failed upload leaves the picker cancelled as well.
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timelinePhotoOpensFullScreen() throws Exception {
        User me = signInUser("王二");
        List<Map<String, Object>> events = (List<Map<String, Object>>) post("/activity/list").get("activities");
        String url = (String) ((Map<String, Object>) events.get(0).get("banner")).get("url"); // a picture the server keeps
        // Publishes an image entry for the user, built as a JSON string around that URL.
        post("/timeline/publish", "activity", "{\"actor\":{\"id\":\"" + me._id + "\"},\"object\":{\"objectType\":\"image\","
                + "\"description\":\"新宿舍\",\"urls\":[\"" + url + "\"]}}");
        TabActivity tab = timelineTab();
        ListView list = list(tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_TIMELINE).getView());
        waitFor(() -> item(list, 0) != null);
        // The view for the first real item is built straight from the adapter at the header count,
        // not taken from the laid-out children.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.imageViewPreview).performClick();
        PhotoViewActivity viewer = follow(tab, PhotoViewActivity.class);
        // The viewer's data is the published URL with the fixed image-view suffix appended.
        assertEquals(url + "?imageView2/2/w/640", viewer.getIntent().getDataString());
        PhotoView photo = (PhotoView) viewer.findViewById(R.id.photoView);
        waitFor(() -> photo.getDrawable() != null);
        // A tap on the photo closes the viewer.
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertTrue(viewer.isFinishing());
    }


    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndSaved() throws Exception {
        User me = signInUser("李四");
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageViewAvatar);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        deviceApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
        chooseInDialog("从手机相册选择");
        // The gallery answers with a 40 by 20 photo, which ends up on the server as the 16 by 16
        // square.
        assertEquals(Intent.ACTION_PICK, deviceAnswers(pick, Activity.RESULT_OK, galleryPhoto(40, 20)).getAction());
        CropImageActivity crop = follow(pick, CropImageActivity.class);
        // Done is clicked until the crop screen both handles the click and finishes; isFinishing
        // is read only once performClick reports a listener.
        waitFor(() -> crop.findViewById(R.id.btn_done).performClick() && crop.isFinishing());
        returnResult(pick, crop);
        // The upload-only screen's result reaches the picker, whose result must be OK with the new
        // file's key.
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        String url = Config.SERVER_URL + "/media/" + shadowOf(pick).getResultIntent().getStringExtra("key");
        returnResult(edit, pick);
        waitForToast("头像上传成功");
        // The avatar URL must reach both the server's user record and the locally stored user.
        waitFor(() -> url.equals(serverUser(me._id).get("photo")));
        assertEquals(url, UserStorage.get().loadUser().photo);
        assertEquals("16x16", size(url)); // the square the crop screen proposes
    }

    /**
     * Takes one photo through the camera answer, marked EXIF rotate 90, and waits for the success
     * toast after the results pass back to the edit screen.
     */
    private static void takePhoto(UserDetailEditActivity edit, int w, int h) throws Exception {
        click(edit, R.id.imageButtonUpload);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        cameraAnswers(pick, w, h, ExifInterface.ORIENTATION_ROTATE_90);
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        returnResult(edit, pick);
        waitForToast("上传成功");
    }

    @Test
    public void photoTakenWhileThePickerIsMadeAnewIsUploaded() throws Exception {
        signInUser("钱七");
        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageButtonUpload);
        ActivityController<MediaPickActivity> picker = Robolectric.buildActivity(MediaPickActivity.class,
                started(edit, MediaPickActivity.class)).setup();
        chooseInDialog("拍照");
        // The camera intent is kept from the first instance: its output URI says where to write
        // the photo, and the recreated picker must still upload from there.
        Intent camera = shadowOf(picker.get()).getNextStartedActivity();
        // the camera turns the screen: the picker behind it is destroyed and made anew
        picker.pause().stop().recreate().restart();
        photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20, ExifInterface.ORIENTATION_NORMAL);
        MediaPickActivity pick = picker.get();
        // The result is delivered to the recreated instance before it resumes.
        shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, null);
        picker.resume();
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        returnResult(edit, pick);
        waitForToast("上传成功");
        // Exactly one photo shows on the edit screen.
        assertEquals(1, photos(edit).size());
    }

    /**
     * The album's photo views, found by the icon id inside the photo container.
     */
    private static List<View> photos(Activity a) {
        return all(a.findViewById(R.id.imageFlowContainer), android.R.id.icon1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumPhotosFromTheCameraAreTurnedUploadedAndSaved() throws Exception {
        User me = signInUser("王五");
        // The user gets a title and a location on the server before the edit screen opens.
        post("/user/update", "user_id", me._id, "title", "100101", "location", "北京 北京");
        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        UserDetailEditActivity edit = ownProfile();
        // Two camera shots, 40 by 20 and 60 by 30, both marked rotate 90.
        takePhoto(edit, 40, 20);
        takePhoto(edit, 60, 30);
        assertEquals(2, photos(edit).size());
        // Deleting one after confirming leaves a single photo.
        clickText(edit.findViewById(R.id.imageFlowContainer), "删除");
        answer("确认删除", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, photos(edit).size());

        photos(edit).get(0).performClick();
        PhotoPagerActivity pager = follow(edit, PhotoPagerActivity.class);
        // The pager receives the one remaining photo URL.
        String[] uris = pager.getIntent().getStringArrayExtra("uris");
        assertEquals(1, uris.length);
        PhotoView page = (PhotoView) ((ViewGroup) pager.findViewById(R.id.viewPager)).getChildAt(0);
        page.getOnViewTapListener().onViewTap(page, 1, 1);
        assertTrue(pager.isFinishing());

        // After choosing the 想看机会 option, saving closes the screen and the server lists the one
        // image file.
        clickText(decor(edit), "想看机会");
        click(edit, R.id.titleBtnRight);
        waitFor(edit::isFinishing);
        List<Map<String, Object>> files = (List<Map<String, Object>>) serverUser(me._id).get("files");
        assertEquals(1, files.size());
        assertEquals("image " + uris[0], files.get(0).get("file_type") + " " + files.get(0).get("file_url"));
        // The remaining photo is the 60 by 30 shot: turned a quarter turn, it is stored as 30 by
        // 60.
        assertEquals("30x60", size(uris[0])); // turned upright from EXIF "rotate 90"
    }
}
