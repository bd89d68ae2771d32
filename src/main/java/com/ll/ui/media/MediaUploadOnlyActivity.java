/*
 * Prepares one media item from the launching intent and uploads it, then returns the upload's key
 * and hash as the activity result. Images are decoded, cut down to at most 600 pixels a side and
 * saved as JPEG on a background task. Videos are cropped to a square by an external ffmpeg process
 * whose exit is handled on the UI thread. Both paths store the prepared file in outputFile, which
 * performSend later reads. When needComment is false the upload starts on its own once the file is
 * ready; otherwise it waits for the title bar's send button. The cancled flag, set when the
 * progress dialog is cancelled, stops any late callback from continuing the flow.
 */
package com.ll.ui.media;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.R;
import com.ll.storage.City3Storage;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.setting.profile.OnUploadSuccessEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.BaseUploadCallback;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.ffmpeg.ProcessRunnable;
import com.soldavio.storage.DetailConstants;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as click listener for the title bar's right button. It is also the cancel listener that
 * onPrepareDialog attaches to the progress dialog.
 */
public class MediaUploadOnlyActivity extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Result extras filled by onFinishOK and read by whoever started this activity for a result.
     */
    public static final String DATA_KEY = "key";
    public static final String DATA_HASH = "hash";
    public static final String DATA_DESCRIPTION = "description";
    public static final String DATA_MEDIA_TYPE = "media_type";
    public static final String DATA_TAG = "tag";

    /**
     * Launch extras read by parseIntent. The media type extra holds a MediaType constant's name,
     * which is parsed with valueOf.
     */
    private static final String EXTRA_MEDIA_URI = "media_uri";
    private static final String EXTRA_MEDIA_TYPE = "media_type";
    private static final String EXTRA_NEED_COMMENT = "need_comment";
    private static final String EXTRA_CROP_IMAGE = "extra_crop_image";
    private static final String TAG = MediaUploadOnlyActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult. The returned intent's action string is looked up
     * as a talent tag.
     */
    private static final int REQ_PICK_TALENT = 1;

    /**
     * Set by installFfmpeg to the ffmpeg path in the cache directory. It becomes the first element
     * of the crop command.
     */
    private String mFfmpegInstallPath;
    private String tag;
    private EditText editText;
    private ImageView imageView;
    private Button buttonPick;

    /**
     * Set only by onCancel. It is checked before each follow-up step so that work finishing after
     * the user cancelled delivers no result.
     */
    private boolean cancled = false;
    private boolean needComment;
    private Uri mediaUri;
    private Uri outputFileUri;
    private MediaType mediaType;
    /**
     * Picks the crop image file in onCreate and makes onFinishOK post the sticky upload event.
     */
    private boolean isCorpedImage;
    /**
     * True between onStop and onStart. While it is set, the ffmpeg exit handler is parked in
     * convertedWhileStopped instead of running.
     */
    private boolean stopped;
    private Runnable convertedWhileStopped;

    /**
     * Decodes the whole image, then uses ThumbnailUtils.extractThumbnail to scale and centre-crop
     * it to a 600 by 600 square if its longer side exceeds 600. A 1200x800 picture becomes
     * 600x600, while a 500x300 one is written unchanged. The result is saved as JPEG at quality
     * 100. Returns false when the stream cannot be decoded.
     */
    public static boolean copyUriToThumbnailFile(Context context, Uri photoUri, File outputFile) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(photoUri);
        Bitmap bitmapOrigin = BitmapFactory.decodeStream(input);
        // The input stream is closed right after decoding, because the bitmap no longer needs it.
        if (input != null) {
            input.close();
        }
        Bitmap bitmapThumb = null;
        boolean saved = false;
        if (bitmapOrigin != null) {
            if (Math.max(bitmapOrigin.getHeight(), bitmapOrigin.getWidth()) > IMAGE_MAX_SIZE_LENGTH) {//缩小图片
                bitmapThumb = ThumbnailUtils.extractThumbnail(bitmapOrigin, IMAGE_MAX_SIZE_LENGTH,
                        IMAGE_MAX_SIZE_LENGTH);
            } else {
                bitmapThumb = bitmapOrigin;
            }
            if (bitmapThumb != null) {
                FileOutputStream output = new FileOutputStream(outputFile);
                saved = bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
            }
        }
        return saved;
    }

    /**
     * Used as both the width and the height of the thumbnail, so large images always end up
     * square.
     */
    public static final int IMAGE_MAX_SIZE_LENGTH = 600;
    private File outputFile;
    /**
     * Non-null while a conversion is running, and startCropVideo refuses to start a second one.
     * onExit clears it once the exit is handled.
     */
    private ProcessRunnable runningProcess;
    /**
     * Mirrors whether showProgress currently has the dialog shown.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent fields are read before super.onCreate, so any base-class work done during it
        // already sees needComment and mediaType.
        parseIntent();
        super.onCreate(savedInstanceState);

        if (needComment) {
            setContentView(R.layout.timeline_upload_activity);
            editText = findView(R.id.editText);
            imageView = findView(R.id.imageView);
            editText.setVisibility(needComment ? View.VISIBLE : View.INVISIBLE);
            imageView.setVisibility(needComment ? View.VISIBLE : View.INVISIBLE);
            buttonPick = findView(R.id.button);
            buttonPick.setOnClickListener(this);
        } else {
            // Without comment mode there is no layout, so detached views are created. Later calls
            // such as retrieveText, setImageBitmap and setText then still have real objects to act
            // on.
            editText = new EditText(getContext());
            imageView = new ImageView(getContext());
            buttonPick = new Button(getContext());
        }

        switch (mediaType) {
            case image: {
                ImageLoader.getInstance().displayImage(mediaUri.toString(), imageView);
                try {
                    if (isCorpedImage) {
                        outputFile = MediaPickActivity.createCropImageFile();
                    } else {
                        outputFile = MediaPickActivity.createImageFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    outputFile = null;
                }
                if (outputFile == null) {
                    toast("无法创建缓存文件，请检查SD卡");
                    finish();
                } else {
                    // The dialog is shown in onPreExecute and dismissed in onPostExecute. The
                    // decode and file write run off the UI thread.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            showProgress(0, "处理中", true);
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean result = false;
                            try {
                                result = copyUriToThumbnailFile(getContext(), mediaUri, outputFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = false;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            showProgress(100, "处理中", true);
                            // After the user cancelled, the result is dropped and the activity is
                            // already finishing.
                            if (!cancled) {
                                if (success) {
                                    onOutputFileUriReady();
                                } else {
                                    toast("无法读取选择的图片或创建缓存文件，请尝试选择本地图片");
                                    finish();
                                }
                            }
                        }
                    }.execute();
                }
                break;
            }
            case video: {
                // A video does not reach onOutputFileUriReady until the ffmpeg process exits, or
                // the crop attempt throws.
                startCropVideo(mediaUri);
                break;
            }
            case link: {
                // A link has no file to prepare. It shows the Uri's scheme-specific part instead,
                // so "tel:12345" displays "12345".
                imageView.setVisibility(View.GONE);
                TextView mobile = findView(R.id.textViewMobile);
                mobile.setVisibility(View.VISIBLE);
                mobile.setText(mediaUri.getSchemeSpecificPart());
                break;
            }
            default: {
                toast("没有指定媒体类型");
                finish();
                break;
            }
        }
    }

    @Override
    protected void prepareTitleController() {
        if (needComment) {
            super.prepareTitleController();
        }
    }

    /**
     * Called once the file is prepared. In comment mode the upload waits for the title bar's send
     * button.
     */
    private void onOutputFileUriReady() {
        if (!needComment) {
            performSend();
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mediaUri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
        String mediaTypeStr = intent.getStringExtra(EXTRA_MEDIA_TYPE);
        mediaType = mediaTypeStr == null ? null : MediaType.valueOf(mediaTypeStr);
        // needComment defaults to true, so an intent without this extra gets the full editing
        // screen.
        needComment = intent.getBooleanExtra(EXTRA_NEED_COMMENT, true);
        isCorpedImage = intent.getBooleanExtra(EXTRA_CROP_IMAGE, false);
    }

    /**
     * Reads the video's size and crops the top-left square whose side is the shorter edge, at 600k
     * video bitrate with the audio stream copied. The output goes next to the input with an "sq_"
     * prefix. For example, 1920x1080 gives crop=1080:1080:0:0, and /sdcard/a.mp4 is written to
     * /sdcard/sq_a.mp4.
     */
    protected void startCropVideo(Uri mediaUri) {
        try {
            showProgress(0, "视频处理中", true);
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(mediaUri.getPath());
            int videoHeight;
            int videoWidth;
            // The width and height metadata keys are read only on ICE_CREAM_SANDWICH and later.
            // Older versions decode a frame and take its size, then recycle it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                videoHeight = Integer.parseInt(height);
                videoWidth = Integer.parseInt(width);
            } else {
                Bitmap bmp = metaRetriever.getFrameAtTime();
                videoHeight = bmp.getHeight();
                videoWidth = bmp.getWidth();
                bmp.recycle();
            }
            int min = Math.min(videoHeight, videoWidth);
            installFfmpeg();
            List<String> cmd = new LinkedList<String>();
            cmd.add(mFfmpegInstallPath);
            cmd.add("-y"); //Overwrite output files without asking.
            cmd.add("-i");
            cmd.add(mediaUri.getPath());

            //user args: crop="out_w:out_h:x:y"
            cmd.add("-vf");
            cmd.add(String.format("crop=%s:%s:%s:%s", min, min, 0, 0));
            cmd.add("-b:v");
            cmd.add("600k");
            cmd.add("-acodec");
            cmd.add("copy");//audio codec or copy or disable(-an)

            File inFile = new File(mediaUri.getPath());
            String name = inFile.getName();
            String path = inFile.getParent();
            String filePath = path + File.separator + "sq_" + name;
            cmd.add(filePath);
            // outputFile points at the target before the process starts. onConvertSuccess then
            // checks whether ffmpeg really wrote it.
            outputFile = new File(filePath);

            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            if (runningProcess != null) {
                toast("错误: 正在运行");
            } else {
                runningProcess = new ProcessRunnable(processBuilder);
                runningProcess.setProcessListener(new ProcessRunnable.ProcessListener() {
                    // Shared by both reader threads and onExit. When either stream reaches its
                    // end, this flag is cleared, and the other loop stops after its next line.
                    public boolean run = true;


                    @Override
                    public void stdOut(InputStream stream) {

                        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        // stdout and stderr are drained on their own threads, so the child process
                        // does not block on a full pipe.
                        Thread stdout = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    while (run) {
                                        String line = reader.readLine();
                                        if (line == null)
                                            run = false;
                                        Log.d(TAG, ">>> " + line);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, "p_stdout");
                        stdout.start();
                    }

                    @Override
                    public void stdErr(InputStream stream) {

                        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        Thread stderr = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    while (run) {
                                        String line = reader.readLine();
                                        if (line == null)
                                            run = false;
                                        Log.e(TAG, ">>> " + line);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, "p_stdin");
                        stderr.start();
                    }

                    public static final int EXIT_CODE_SUCCESS = 0;
                    public static final int EXIT_CODE_FAIL = 1;

                    @Override
                    public void onExit(int exitCode) {
                        // onExit is called off the UI thread, so the dialog and flow updates are
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showProgress(100, "视频处理中", true);
                                if (!stopped) {
                                    stopped = false;
                                    userlog("Ffmpeg job " + ((exitCode == EXIT_CODE_SUCCESS) ? "complete" : "failed"));
                                    if (exitCode == EXIT_CODE_SUCCESS) {
                                        onConvertSuccess();
                                    } else {
                                        toast("剪裁" + ((exitCode == EXIT_CODE_SUCCESS) ? "成功" : "失败"));
                                    }
                                    run = false;
                                    runningProcess = null;
                                } else {
                                    // The screen was left during the conversion: onStart takes its end.
                                    convertedWhileStopped = this;
                                }
                            }
                        });
                    }
                });
                // ProcessRunnable runs on its own thread and reports back through the listener
                // above.
                new Thread(runningProcess).start();
            }
        } catch (Exception e) {
            // Any failure here dismisses the progress dialog and still calls onConvertSuccess.
            // That method then falls back to the original video, because the "sq_" file was never
            // written. A missing height or width makes parseInt throw and takes this path.
            toast("视频剪裁失败");
            showProgress(100, "视频处理中", true);
            onConvertSuccess();
            e.printStackTrace();
        }
    }

    private void onConvertSuccess() {
        if (!cancled) {
            // A missing or empty crop result is discarded and replaced by the original video path,
            // so the upload still has a file.
            if (outputFile == null || !outputFile.exists()
                    || outputFile.length() == 0
                    ) {

                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                    outputFile = null;
                }
                outputFile = null;
                outputFile = new File(mediaUri.getPath());
            }
            // The thumbnail is only shown in imageView. The upload uses outputFile itself.
            new CreateThumbnailTask().execute(Uri.fromFile(outputFile));
            onOutputFileUriReady();
        }
    }

    /**
     * Points mFfmpegInstallPath at the cache-directory file and creates an empty file if none
     * exists. It then marks the file executable.
     */
    private void installFfmpegDirectFile() {
        File ffmpegFile = new File(getCacheDir(), "ffmpeg");
        mFfmpegInstallPath = ffmpegFile.toString();
        Log.d(TAG, "ffmpeg install path: " + mFfmpegInstallPath);

        if (!ffmpegFile.exists()) {
            try {
                ffmpegFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Failed to create new file!", e);
            }
        }
        ffmpegFile.setExecutable(true);
    }

    /**
     * Does the same as installFfmpegDirectFile, but finishes the activity when the file is still
     * absent after the create attempt.
     */
    private void installFfmpeg() {
        File ffmpegFile = new File(getCacheDir(), "ffmpeg");
        mFfmpegInstallPath = ffmpegFile.toString();
        Log.d(TAG, "ffmpeg install path: " + mFfmpegInstallPath);

        if (!ffmpegFile.exists()) {
            try {
                ffmpegFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Failed to create new file!", e);
            }
            if (!ffmpegFile.exists() && ffmpegFile.length() == 0) {
                toast("FFMPEG 安装失败");
                finish();
                return;
            }
        }
        ffmpegFile.setExecutable(true);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TitleController titleController = getTitleController();
        if (titleController != null) {
            // Adds the right-hand title button, whose click arrives in onClick under
            // R.id.titleBtnRight.
            titleController.setTitleRight("发送", this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBtnRight: {
                // Links skip the upload: the scheme-specific part is returned as the key with a
                // null hash, along with the typed description.
                if (MediaType.link.equals(mediaType)) {
                    String description = retrieveText(editText);
                    onFinishOK(null, mediaUri.getSchemeSpecificPart(), mediaType, description);
                } else {
                    performSend();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_PICK_TALENT == requestCode) {
            if (resultCode == RESULT_OK && data != null) {
                String tag = data.getAction();
                // An empty action leaves the current tag unchanged. Otherwise the action is mapped
                // through the talent name and value tables before the label is refreshed.
                if (!TextUtils.isEmpty(tag)) {
                    this.tag = City3Storage.findValue(DetailConstants.TALENT_NAMES, DetailConstants.TALENT_VALUES, tag);
                    updateButton();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateButton() {
        // The label gets the tag after a space when one is set, and stays bare otherwise.
        buttonPick.setText("选择才艺类别" + (TextUtils.isEmpty(tag) ? "" : " " + tag));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the parked exit handler runs, so the handler takes its
        // normal, non-deferred path.
        stopped = false;
        if (convertedWhileStopped != null) {
            convertedWhileStopped.run();
            convertedWhileStopped = null;
        }
    }

    @Override
    protected void onStop() {
        // The flag is set before super.onStop, so an exit posted from here on is parked.
        stopped = true;
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Marks the flow as cancelled before finishing, so late conversion or upload callbacks
        // deliver nothing.
        this.cancled = true;
        finish();
    }

    private void performSend() {
        // Needs an existing prepared file. Each upload gets a fresh UploadCallback, which reports
        // back to this activity.
        if (outputFile != null && outputFile.exists()) {
            retrieveText(editText);
            switch (mediaType) {
                case image: {
                    CloudManager.getInstance().uploadImage(Uri.fromFile(outputFile), new UploadCallback());
                    break;
                }
                case video: {
                    CloudManager.getInstance().uploadVideo(Uri.fromFile(outputFile), new UploadCallback());
                    break;
                }
                case audio: {
                    toast("还不支持audio");
                    break;
                }
                case link: {
                    toast("还不支持link");
                    break;
                }
            }
            // The upload dialog is requested with cancel set to false. Its percentage is then
            // refreshed by onProcess.
            showProgress(0, "上传中", false);
        } else {
            toast("没有可上传的视频");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only dialog id 0 is used, and it always has a 0 to 100 scale.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMax(100);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        // args come from showProgress. When no reason is given, a default loading message is
        // shown.
        if (dialog != null && args != null) {
            final int progress = args.getInt("progress", 0);
            String reason = args.getString("reason");
            if (dialog instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setOnCancelListener(this);
                progressDialog.setProgress(progress);
                if (reason == null) {
                    reason = "加载中";
                }
                progressDialog.setMessage(reason);
            }
        }
    }

    /**
     * Below 100 the dialog is shown or updated with the new values. At 100 or more it is
     * dismissed. The same call is used both to open the dialog and to close it.
     */
    private void showProgress(int progress, String reason, boolean cancel) {
        if (progress < 100) {
            Bundle args = new Bundle();
            args.putString("reason", reason);
            args.putInt("progress", progress);
            showDialogSafely(0, args);
            busy = true;
        } else {
            dismissDialogQuietly(0);
            busy = false;
        }
    }

    public void onFinishOK(String hash, String key, MediaType mediaType, String description) {
        if (!cancled) {
            Intent intent = new Intent();
            intent.putExtra(DATA_KEY, key);
            intent.putExtra(DATA_HASH, hash);
            intent.putExtra(DATA_MEDIA_TYPE, mediaType.name());
            intent.putExtra(DATA_DESCRIPTION, description);
            intent.putExtra(DATA_TAG, this.tag);
            // The result is set before finish, so the caller receives it.
            setResult(RESULT_OK, intent);
            finish();
            if (isCorpedImage) {
                // The event is posted as sticky, so a subscriber that registers after this
                // activity closes still receives it.
                EventBus.getDefault().postSticky(new OnUploadSuccessEvent(mediaType.name(), key));
            }
        }
    }

    /**
     * Every callback first updates or dismisses the shared progress dialog, then acts only if the
     * user has not cancelled.
     */
    private class UploadCallback extends BaseUploadCallback {
        @Override
        public void onSuccess(JSONObject obj, String hash, String key) {
            showProgress(100, "上传中", false);
            userlog("upload success:" + obj.toString());
            if (!cancled) {
                // The description is read again here, so text typed while uploading is included.
                onFinishOK(hash, key, mediaType, retrieveText(editText));
            }
        }

        @Override
        public void onFailure(Exception ex) {
            showProgress(100, "上传中", false);
            toast("上传失败");
            userlog(ex.getLocalizedMessage());
            if (!cancled) {
                // In comment mode the screen stays open after a failure, so the user can press
                // send again.
                if (!needComment) {
                    finish();
                }
            }
        }

        @Override
        public void onProcess(long cur, long total) {
            // The multiplication is done in long before the cast to avoid overflow. For example,
            // cur 512 and total 2048 give 25, shown as "25/100".
            showProgress((int) (cur * 100 / total), String.format("上传中 %d/100", (int) (cur * 100 / total)), true);
        }
    }

    /**
     * Builds a MINI_KIND video thumbnail from the file path in the background. If none can be
     * made, imageView is left unchanged.
     */
    class CreateThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {
            return ThumbnailUtils.createVideoThumbnail(params[0].getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmapThumb) {
            if (bitmapThumb != null) {
                imageView.setImageBitmap(bitmapThumb);
            }
        }
    }

}
