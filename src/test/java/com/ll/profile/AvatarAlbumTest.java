package com.ll.profile;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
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

import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3 own avatar (M1 gallery and crop, M4), P4 album photos (M1 camera and the EXIF turn), P13 photo viewer. */
public class AvatarAlbumTest extends ProfileTestCase {

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndSaved() throws Exception {
        User me = login("李四");
        UserDetailEditActivity edit = ownProfile();
        click(edit, R.id.imageViewAvatar);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        deviceApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
        chooseInDialog("从手机相册选择");
        assertEquals(Intent.ACTION_PICK, deviceAnswers(pick, Activity.RESULT_OK, galleryPhoto(40, 20)).getAction());
        CropImageActivity crop = follow(pick, CropImageActivity.class);
        waitFor(() -> crop.findViewById(R.id.btn_done).performClick() && crop.isFinishing());
        returnResult(pick, crop);
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        String url = Config.SERVER_URL + "/media/" + shadowOf(pick).getResultIntent().getStringExtra("key");
        returnResult(edit, pick);
        waitForToast("头像上传成功");
        waitFor(() -> url.equals(serverUser(me._id).get("photo")));
        assertEquals(url, UserStorage.get().loadUser().photo);
        assertEquals("16x16", size(url)); // the square the crop screen proposes
    }

    private static void takePhoto(UserDetailEditActivity edit, int w, int h) throws Exception {
        click(edit, R.id.imageButtonUpload);
        MediaPickActivity pick = follow(edit, MediaPickActivity.class);
        chooseInDialog("拍照");
        cameraAnswers(pick, w, h, ExifInterface.ORIENTATION_ROTATE_90);
        returnResult(pick, follow(pick, MediaUploadOnlyActivity.class));
        returnResult(edit, pick);
        waitForToast("上传成功");
    }

    private static List<View> photos(Activity a) {
        return all(a.findViewById(R.id.imageFlowContainer), android.R.id.icon1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void albumPhotosFromTheCameraAreTurnedUploadedAndSaved() throws Exception {
        User me = login("王五");
        call("/user/update", "user_id", me._id, "title", "100101", "location", "北京 北京");
        deviceApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        UserDetailEditActivity edit = ownProfile();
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
        List<Map<String, Object>> files = (List<Map<String, Object>>) serverUser(me._id).get("files");
        assertEquals(1, files.size());
        assertEquals("image " + uris[0], files.get(0).get("file_type") + " " + files.get(0).get("file_url"));
        assertEquals("30x60", size(uris[0])); // turned upright from EXIF "rotate 90"
    }
}
