/*
 * Shows a full-screen picker for taking a photo, choosing a gallery image or entering a link, then
 * passes the chosen media to MediaUploadActivity and returns that screen's result to the caller.
 * Callers start it with actionPickUploadMultimediaForResult, and parseIntent picks the option list
 * from the extras. Button clicks and dialog rows both go through onClick(DialogInterface, int),
 * which maps a row index through itemsOp to a dispatch method that starts another activity.
 * onActivityResult routes each reply by request code until REQ_UPLOAD ends in onMediaPickSuccess.
 * The static mCurrentPhotoPath temp file is shared between the camera dispatch and its result, and
 * it is deleted on cancel and when this activity finishes.
 */
package com.ll.ui.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.ll.App;
import com.ll.R;
import com.soldavio.cloud.MediaType;
import com.soldavio.ui.QueryActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaPickPopActivity extends FragmentActivity implements DialogInterface.OnClickListener, View.OnClickListener {
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String DATA_KEY = "key";
    public static final String DATA_HASH = "hash";
    public static final String DATA_DESCRIPTION = "description";
    /**
     * Holds the same string as EXTRA_MEDIA_TYPE: one names the incoming extra, the other the type
     * field of the result intent.
     */
    public static final String DATA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_NEED_COMMENT = "need_comment";
    public static final String DATA_TAG = "tag";
    public static final String EXTRA_NEED_CROP = "need_crop";

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which child activity replied.
     */
    private static final int REQ_PICK = 1;
    private static final int REQ_REC = 2;
    private static final int REQ_TAKE_PHOTO = 3;
    private static final int REQ_CROP = 4;
    private static final int REQ_UPLOAD = 5;
    private static final int REQ_LINK = 6;

    private static final String EXTRA_TITLE = "title";

    /**
     * Stays null when no media_type extra is given, which makes parseIntent choose the multimedia
     * option list.
     */
    private MediaType mediaType = null;
    //是否需要编辑评论
    private boolean needComment = true;
    //裁剪开关
    private boolean needCrop = ENABLE_CROP;
    /**
     * Holds the last URI returned by a gallery or recording result, and REQ_UPLOAD hands it back
     * as the result data.
     */
    private Uri mediaUri;
    private String title;
    private AlertDialog dialog;

    /**
     * Each label array has a parallel op array at the same positions, and onClick switches on the
     * op. For example, ITEMS_MULTIMEDIA position 1 ("拍视频") maps to op 0, which records video, and
     * -1 maps to the cancel branch.
     */
    private static final String[] ITEMS_MULTIMEDIA = {"拍照", "拍视频", "上传照片", "输入链接地址", "取消"};
    private static final int[] ITEMS_MULTIMEDIA_OP = {1, 0, 2, 3, -1};

    private static final String[] ITEMS_IMAGE = {"拍照", "从手机相册选择", "取消"};
    private static final int[] ITEMS_IMAGE_OP = {1, 2, -1};

    private static final String[] ITEMS_VIDEO_IMAGE = {"拍照", "拍视频", "上传照片", "取消"};
    private static final int[] ITEMS_VIDEO_IMAGE_OP = {1, 0, 2, -1};

    public static final boolean ENABLE_CROP = false;

    /**
     * Always assigned in parseIntent, so they are set before onCreate wires any click listener.
     */
    String[] items;
    int[] itemsOp;

    /**
     * Sets no media type extra, so the picker shows the multimedia list, and it swaps the window
     * animation for a fade.
     */
    public static void actionPickUploadMultimediaForResult(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, MediaPickPopActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Keeps the new file in the static field as well, because the camera result carries no path
     * and REQ_TAKE_PHOTO reads it back from there.
     */
    public static File createImageFile() throws IOException {
        mCurrentPhotoPath = App.getOutputMediaTempFile(1);
        return mCurrentPhotoPath;
    }

    /**
     * Deletes the temp file if one exists and resets the field, so a later call finds nothing to
     * remove.
     */
    private static void clearCurrentPhotoFile() {
        if (mCurrentPhotoPath != null && mCurrentPhotoPath.exists()) {
            mCurrentPhotoPath.delete();
        }
        mCurrentPhotoPath = null;
    }

    /**
     * Static, so every instance shares it: createImageFile overwrites it and clearCurrentPhotoFile
     * deletes whatever it currently points to.
     */
    private static File mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires window features to be requested before any content is set, so this
        // comes ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Runs before the listeners are attached, so items and itemsOp exist before the first
        // click.
        parseIntent();

        setContentView(R.layout.media_pick_pop_activity);
        // These buttons carry numeric view tags; onClick(View) parses each tag as a row index into
        // itemsOp.
        findViewById(R.id.camcorder).setOnClickListener(this);
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.pick).setOnClickListener(this);
        findViewById(R.id.link).setOnClickListener(this);
        // A tap on the surrounding layout behaves like Back and closes the picker with no result.
        findViewById(R.id.gridLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Warns only when mobile data is connected and Wi-Fi is not, because uploads may follow.
        if (isMobileConnected(this) && !isWifiConnected(this)) {
            toast("注意: 您正在使用移动数据，请留意您的网络流量");
        }
    }

    private void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false for a null context or when the device reports no mobile network, so a missing
     * network type means not connected.
     */
    public boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Reads the media type, comment flag and title, keeping the defaults for any extra that is
     * absent. It then picks the labels: image gives three rows, video gives four, and any other or
     * missing type gives the five multimedia rows.
     */
    private void parseIntent() {
        if (getIntent().hasExtra(EXTRA_MEDIA_TYPE)) {
            String typeName = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);
            mediaType = MediaType.valueOf(typeName);
        }
        if (getIntent().hasExtra(EXTRA_NEED_COMMENT)) {
            needComment = getIntent().getBooleanExtra(EXTRA_NEED_COMMENT, needComment);
        }
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            title = getIntent().getStringExtra(EXTRA_TITLE);
        }
        if (MediaType.image.equals(mediaType)) {
            items = ITEMS_IMAGE;
            itemsOp = ITEMS_IMAGE_OP;
        } else if (MediaType.video.equals(mediaType)) {
            items = ITEMS_VIDEO_IMAGE;
            itemsOp = ITEMS_VIDEO_IMAGE_OP;
        } else {
            items = ITEMS_MULTIMEDIA;
            itemsOp = ITEMS_MULTIMEDIA_OP;
        }
    }

    /**
     * Runs only if some app handles image capture; otherwise nothing happens and the picker stays
     * open. The photo goes to the temp file given as EXTRA_OUTPUT, so the result is later read
     * from that file.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQ_TAKE_PHOTO);
            } else {
                toast("创建文件失败，请检查SD卡");
                finish();
            }
        }
    }

    /**
     * First asks for a picker that accepts the crop extra. If none resolves, it drops the extra
     * and retries, and it finishes with a toast only when no picker exists at all.
     */
    private void dispatchPickLocalPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // 设置为可裁剪
        if (needCrop)
            intent.putExtra("crop", "true");
        ComponentName pickResolve = intent.resolveActivity(getPackageManager());
        if (pickResolve != null) {
            startActivityForResult(intent, REQ_PICK);
        } else {
            intent.removeExtra("crop");
            pickResolve = intent.resolveActivity(getPackageManager());
            if (pickResolve != null) {
                startActivityForResult(intent, REQ_PICK);
            } else {
                toast("获取本地文件失败");
                finish();
            }
        }
    }

    private void dispatchRecordVideo() {
    }

    /**
     * Asks a crop activity to cut mediaUri to a 1:1 square scaled to 400×400 and write it into a
     * fresh temp file, which replaces mCurrentPhotoPath.
     */
    private void dispatchCrop() {
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        if (photoFile != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setData(mediaUri);
            // 设置为可裁剪
            intent.putExtra("crop", "true");
            // aspectX , aspectY :宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX , outputY : 裁剪图片宽高
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile));
            // An empty list means no installed activity handles this crop action, so the picker
            // toasts and closes instead of starting it.
            List<ResolveInfo> cropResolve = getPackageManager().queryIntentActivities(intent, 0);
            if (!cropResolve.isEmpty()) {
                startActivityForResult(intent, REQ_CROP);
            } else {
                toast("不能crop");
                finish();
            }
        } else {
            toast("创建文件失败, 请检查SD卡");
            finish();
        }
    }

    /**
     * Both branches open MediaUploadActivity under REQ_UPLOAD; needComment only chooses between
     * the comment-editing screen and a direct upload.
     */
    private void dispatchMediaUpload(Uri uri, MediaType type) {
        if (needComment)
            MediaUploadActivity.actionEditComment(this, uri, type, REQ_UPLOAD);
        else
            MediaUploadActivity.actionUpload(this, uri, type, REQ_UPLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PICK:
                // A cancelled pick closes the picker. An OK reply without a URI leaves it open so
                // another option can be chosen.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    mediaUri = data.getData();
                    if (null != mediaUri) {
                        dispatchMediaUpload(mediaUri, MediaType.image);
                    }
                } else
                    finish();
                break;
            case REQ_REC:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    mediaUri = data.getData();
                    if (null != mediaUri) {
                        dispatchMediaUpload(mediaUri, MediaType.video);
                    }
                } else
                    finish();
                break;
            // The camera's returned data is ignored because the photo was written to the
            // EXTRA_OUTPUT file; the file must exist before it is uploaded.
            case REQ_TAKE_PHOTO:
                // 本地拍照返回需要处理currentPhotoPath
                if (null != mCurrentPhotoPath) {
                    //照相成功
                    if (resultCode == Activity.RESULT_OK) {
                        if (mCurrentPhotoPath.exists()) {
                            dispatchMediaUpload(Uri.fromFile(mCurrentPhotoPath), MediaType.image);
                        }
                    } else //放弃拍照, 删除临时文件
                    {
                        // Cancelling the camera deletes the empty temp file before closing, so no
                        // stray file is left behind.
                        clearCurrentPhotoFile();
                        finish();
                    }
                }
                break;
            case REQ_CROP:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                }
                break;
            // Forwards the upload screen's key, type, description and tag with a null hash. A
            // reply without a type does nothing, and a failed or cancelled upload deletes the temp
            // photo and closes.
            case REQ_UPLOAD:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    String key = data.getStringExtra(DATA_KEY);
                    String type = data.getStringExtra(DATA_MEDIA_TYPE);
                    String description = data.getStringExtra(DATA_DESCRIPTION);
                    String tag = data.getStringExtra(DATA_TAG);
                    // For a type string such as "image", MediaType.valueOf gives the type that
                    // onMediaPickSuccess writes back by name.
                    if (type != null && MediaType.valueOf(type) != null) {
                        onMediaPickSuccess(MediaType.valueOf(type), key, null, description, mediaUri, tag);
                    }
                } else {
                    clearCurrentPhotoFile();
                    finish();
                }
                break;
            case REQ_LINK:
                if (resultCode == Activity.RESULT_OK) {
                    if (null != data) {
                        // QueryActivity returns the typed text in the intent action. It is wrapped
                        // as a Uri with scheme "link", the text as the scheme-specific part and an
                        // empty fragment.
                        dispatchMediaUpload(Uri.fromParts("link", data.getAction(), ""), MediaType.link);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Builds the list dialog once and reuses it on later calls. A list with a single row runs that
     * row directly instead of showing a dialog.
     */
    private void showDialog() {
        if (!isFinishing()) {
            if (items.length > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (dialog == null) {
                    if (!TextUtils.isEmpty(title))
                        builder.setTitle(title);
                    dialog = builder
                            .setItems(items, this)
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        // Cancelling the dialog, whether by Back or by the cancel
                                        // row, closes the whole picker through onBackPressed.
                                        public void onCancel(DialogInterface dialog) {
                                            onBackPressed();
                                        }
                                    }).create();
                    dialog.setOwnerActivity(this);
                }
                dialog.show();
            } else if (items.length == 1) {
                onClick(null, 0);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes itemsOp, so it must lie within the current list. For example, with the
        // image list, which=1 looks up op 2 and opens the gallery.
        switch (itemsOp[which]) {
            case 0:
                dispatchRecordVideo();
                break;
            case 1:
                dispatchTakePictureIntent();
                break;
            case 2:
                dispatchPickLocalPhoto();
                break;
            case 3:
                QueryActivity.actionMessageForResult(this,
                        "输入网址",
                        "发布",
                        "输入网址",
                        REQ_LINK);
                break;
            default:
                // Handles op -1, the cancel row. From a button click the dialog is null, so this
                // does nothing.
                if (dialog != null)
                    dialog.cancel();
                break;
        }
    }

    /**
     * Collects a URL in an inline text field and uploads it as a link-scheme Uri. An empty entry
     * toasts and closes, and Cancel closes the picker through the cancel listener.
     */
    private void showLinkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        builder.setTitle("输入网址")
                .setView(editText)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Editable editable = editText.getText();
                        if (!TextUtils.isEmpty(editable)) {
                            dispatchMediaUpload(Uri.fromParts("link", editable.toString(), ""), MediaType.link);
                        } else {
                            toast("请输入网址");
                            finish();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                onBackPressed();
                            }
                        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade-out replaces the default exit animation for this closing.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    protected void onDestroy() {
        // Deletes the shared temp photo once this activity finishes, whatever the outcome; a
        // destroy for recreation (the camera may turn the screen) keeps it for the camera's result.
        if (isFinishing()) {
            clearCurrentPhotoFile();
        }
        super.onDestroy();
    }

    /**
     * A null type finishes without calling setResult, so the caller gets the default cancelled
     * result. Otherwise every field goes into the reply intent, with the type stored by name.
     */
    public void onMediaPickSuccess(MediaType type, String key, String hash, String description, Uri mediaUri, String tag) {
        if (type == null)
            finish();
        else {
            Intent intent = new Intent();
            intent.putExtra(DATA_MEDIA_TYPE, type.name());
            intent.putExtra(DATA_KEY, key);
            intent.putExtra(DATA_HASH, hash);
            intent.putExtra(DATA_DESCRIPTION, description);
            intent.putExtra(DATA_TAG, tag);
            intent.setData(mediaUri);
            userlog("key %s, type %s, description %s", key, type.name(), description);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Logs at info level under the class's simple name after applying String.format to the
     * arguments.
     */
    private void userlog(String format, Object... args) {
        Log.i(getClass().getSimpleName(), String.format(format, args));
    }

    @Override
    public void onClick(View view) {
        // A tag such as "2" becomes row index 2. A tag that is not a number is logged and ignored,
        // and an untagged view does nothing.
        Object obj = view.getTag();
        if (obj != null) {
            try {
                onClick(null, Integer.valueOf(String.valueOf(obj)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
