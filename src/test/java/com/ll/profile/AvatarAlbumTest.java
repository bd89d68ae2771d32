package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.ll.Config;
import com.ll.R;
import com.ll.ui.PhotoPagerActivity;
import com.ll.ui.media.MediaPickActivity;
import com.ll.ui.media.MediaUploadOnlyActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;

import uk.co.senab.photoview.PhotoView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3 own avatar (M1 gallery and crop, M4), P4 album photos (M1 camera with the EXIF turn), P13 photo viewer. */
public class AvatarAlbumTest extends ProfileTestCase {

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndSaved() throws Exception {
        User me = login("李四");
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageViewAvatar);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        deviceApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
        chooseInDialog("从手机相册选择");
        Intent gallery = shadowOf(pick).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg"), 40, 20, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        final CropImageActivity crop = follow(pick, CropImageActivity.class);
        waitFor(() -> {
            crop.findViewById(R.id.btn_done).performClick();
            return crop.isFinishing();
        });
        returnResult(pick, crop);
        MediaUploadOnlyActivity upload = follow(pick, MediaUploadOnlyActivity.class);
        returnResult(pick, upload);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        String url = Config.SERVER_URL + "/media/" + shadowOf(pick).getResultIntent().getStringExtra("key");
        returnResult(edit, pick);
        waitForToast("头像上传成功");
        waitFor(() -> url.equals(serverUser(me._id).get("photo")));
        assertEquals(url, UserStorage.get().loadUser().photo);
        assertEquals("16x16", size(url));
    }

    private static void takePhoto(UserDetailEditActivity edit, int w, int h) throws Exception {
        click(edit, R.id.imageButtonUpload);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        Intent camera = shadowOf(pick).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(out.getPath()), w, h, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, null);
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        returnResult(edit, pick);
        waitForToast("上传成功");
    }

    private static List<View> photos(Activity a) {
        ViewGroup flow = (ViewGroup) a.findViewById(R.id.imageFlowContainer);
        List<View> list = new java.util.ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            View icon = flow.getChildAt(i).findViewById(android.R.id.icon1);
            if (icon != null) {
                list.add(icon);
            }
        }
        return list;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumPhotosFromTheCameraAreTurnedUploadedAndSaved() throws Exception {
        User me = login("王五");
        post("/user/update", "user_id", me._id, "title", "100101", "location", "北京 北京");
        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        final UserDetailEditActivity edit = ownProfile();
        waitFor(() -> find(root(edit), "餐饮") != null);
        takePhoto(edit, 40, 20);
        takePhoto(edit, 60, 30);
        assertEquals(2, photos(edit).size());

        clickText(edit.findViewById(R.id.imageFlowContainer), "删除");
        confirm("确认删除");
        assertEquals(1, photos(edit).size());

        photos(edit).get(0).performClick();
        PhotoPagerActivity pager = follow(edit, PhotoPagerActivity.class);
        String[] uris = pager.getIntent().getStringArrayExtra("uris");
        assertEquals(1, uris.length);
        PhotoView page = (PhotoView) ((ViewGroup) pager.findViewById(R.id.viewPager)).getChildAt(0);
        page.getOnViewTapListener().onViewTap(page, 1, 1);
        assertTrue(pager.isFinishing());

        clickText(root(edit), "想看机会");
        click(edit, R.id.titleBtnRight);
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        List<Map<String, Object>> files = (List<Map<String, Object>>) serverUser(me._id).get("files");
        assertEquals(1, files.size());
        assertEquals("image", files.get(0).get("file_type"));
        assertArrayEquals(new String[]{(String) files.get(0).get("file_url")}, uris);
        assertEquals("30x60", size(uris[0]));
    }

    @Test
    public void pickerWithoutGalleryOrCameraAnswersCancelled() throws Exception {
        login("赵六");
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageButtonUpload);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("从手机相册选择");
        waitForToast("获取本地文件失败");
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());

        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        click(edit, R.id.imageButtonUpload);
        pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        Intent camera = shadowOf(pick).getNextStartedActivity();
        File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(pick).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        assertTrue(!out.exists());
        assertNull(shadowOf(pick).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
    }
}
