/*
 * An Android screen that takes a media URI and type from its launch intent, prepares a file to
 * upload, sends it through CloudManager and returns the upload key, hash, type, description and
 * tag to the caller. For images, the picked picture is decoded off the main thread and saved as a
 * JPEG no larger than 600 pixels per side. For videos, an external ffmpeg process crops a square
 * copy. For links, only text is shown. When no comment is needed, the upload starts as soon as the
 * file is ready; otherwise it waits for the title button. Progress dialog 0 is shared by all
 * steps, and cancelling it sets the cancled flag that later callbacks check.
 */
package com.ll.ui.media;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.BaseUploadCallback;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.ffmpeg.ProcessRunnable;
import com.soldavio.storage.DetailConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the title and pick buttons, and its own cancel
 * listener for the progress dialog.
 */
public class MediaUploadActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Longest allowed image side in pixels; any larger image is scaled and cropped to a square of
	 * this size before upload.
	 */
	public static final int IMAGE_MAX_SIZE_LENGTH = 600;
	private static final String TAG = MediaUploadActivity.class.getSimpleName();

	private static final String EXTRA_MEDIA_URI = "media_uri";
	private static final String EXTRA_MEDIA_TYPE = "media_type";
	private static final String EXTRA_NEED_COMMENT = "need_comment";
	private static final String EXTRA_CROP_IMAGE = "extra_crop_image";
	/**
	 * Request code whose result sets the tag in onActivityResult.
	 */
	private static final int REQ_PICK_TALENT = 1;

	/**
	 * Keys of the result intent that onFinishOK fills.
	 */
	public static final String DATA_KEY = "key";
	public static final String DATA_HASH = "hash";
	public static final String DATA_MEDIA_TYPE = "media_type";
	public static final String DATA_DESCRIPTION = "description";
	public static final String DATA_TAG = "tag";

	private ImageView imageView;
	private EditText editText;
	private Uri mediaUri;

	private MediaType mediaType;
	private boolean needComment;
	private File outputFile;
	/**
	 * Set only by onCancel; the image task, onConvertSuccess, the upload callbacks and onFinishOK
	 * all test it, so after cancelling none of them sends a result or moves on.
	 */
	private boolean cancled = false;
	private boolean busy;
	private Button buttonPick;
	/**
	 * Display value found for the picked talent; it is returned as DATA_TAG and stays null if
	 * nothing was picked.
	 */
	private String tag;

	public MediaUploadActivity() {
		super();
	}

	/**
	 * needComment is true here, so the text box and preview are visible and the upload waits until
	 * the title button is pressed.
	 */
	public static void actionEditComment(Activity context, Uri mediaUri, MediaType mediaType, int requestCode) {
		Intent intent = new Intent(context, MediaUploadActivity.class);
		intent.putExtra(EXTRA_MEDIA_URI, mediaUri);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType.name());
		intent.putExtra(EXTRA_NEED_COMMENT, true);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * 上传，没有预览，没有评论
	 *
	 * @param context
	 * @param mediaUri
	 * @param mediaType
	 * @param requestCode
	 */
	public static void actionUpload(Activity context, Uri mediaUri, MediaType mediaType, int requestCode) {
		// Starts MediaUploadOnlyActivity rather than this class, with the same extras and
		// needComment false.
		Intent intent = new Intent(context, MediaUploadOnlyActivity.class);
		intent.putExtra(EXTRA_MEDIA_URI, mediaUri);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType.name());
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * 是否截取媒体
	 *
	 * @param context
	 * @param mediaUri
	 * @param mediaType
	 * @param requestCode
	 * @param isCropMedia
	 */
	public static void actionUpload(Activity context, Uri mediaUri, MediaType mediaType, int requestCode, boolean isCropMedia) {
		Intent intent = new Intent(context, MediaUploadOnlyActivity.class);
		intent.putExtra(EXTRA_MEDIA_URI, mediaUri);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType.name());
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_CROP_IMAGE, isCropMedia);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Decodes the whole stream into a bitmap and writes it as a JPEG at quality 100; it returns
	 * false if the stream cannot be decoded or compress fails, and IOException escapes from
	 * opening or writing.
	 */
	public static boolean copyUriToThumbnailFile(Context context, Uri uri, File thumbnailFile) throws IOException {
		ContentResolver cr = context.getContentResolver();
		InputStream in = cr.openInputStream(uri);
		Bitmap img = BitmapFactory.decodeStream(in);
		if (in != null) {
			in.close();
		}
		if (img != null) {
			Bitmap thumbnail = img;
			// For example, 1200x800 has longest side 1200 > 600, so it becomes a 600x600 centre
			// crop; 500x400 is written unchanged.
			if (Math.max(img.getHeight(), img.getWidth()) > IMAGE_MAX_SIZE_LENGTH) {
				thumbnail = ThumbnailUtils.extractThumbnail(img, IMAGE_MAX_SIZE_LENGTH, IMAGE_MAX_SIZE_LENGTH);
			}
			if (thumbnail != null) {
				OutputStream out = new FileOutputStream(thumbnailFile);
				boolean saved = thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				return saved;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ll.ui.frameworks.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so mediaUri, mediaType and needComment are already set when
		// BaseActivity.onCreate runs.
		parseIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline_upload_activity);

		editText = findView(R.id.editText);
		imageView = findView(R.id.imageView);

		// INVISIBLE keeps the views' layout space when no comment is wanted.
		editText.setVisibility(needComment ? View.VISIBLE : View.INVISIBLE);
		imageView.setVisibility(needComment ? View.VISIBLE : View.INVISIBLE);

		buttonPick = findView(R.id.button);
		buttonPick.setOnClickListener(this);

		// The default branch covers audio and any other type, which closes the screen.
		switch (mediaType) {
			case video:

				startCropVideo(mediaUri);

				break;
			case image:
				ImageLoader.getInstance().displayImage(mediaUri.toString(), imageView);

				try {
					// An IOException here is treated like a null file: a toast is shown and the
					// screen finishes.
					outputFile = MediaPickActivity.createImageFile();
				} catch (IOException e) {
					e.printStackTrace();
					outputFile = null;
				}
				if (outputFile == null) {
					toast("无法创建缓存文件，请检查SD卡");
					finish();
				} else {
					// Decoding and compressing run in the background. onPostExecute dismisses the
					// dialog, and a successful copy goes on to onOutputFileUriReady.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							showProgress(0, "处理中", true);
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								return copyUriToThumbnailFile(getContext(), mediaUri, outputFile);
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean ok) {
							showProgress(100, "处理中", true);
							if (!cancled) {
								if (ok) {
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

			// No file is prepared for links; the send button returns the URI's scheme-specific
			// part as the key.
			case link:
				imageView.setVisibility(View.GONE);
				TextView textView = findView(R.id.textViewMobile);
				textView.setVisibility(View.VISIBLE);
				textView.setText(mediaUri.getSchemeSpecificPart());
				break;
			default:
				toast("没有指定媒体类型");
				finish();
				break;
		}

	}

	/**
	 * With a comment required, the user starts the upload with the title button instead.
	 */
	private void onOutputFileUriReady() {
		if (!needComment) {
			performSend();
		}
	}

	/**
	 * 从 intent extra 中恢复数据
	 */
	private void parseIntent() {
		final Intent intent = getIntent();

		mediaUri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
		String mediaTypeName = intent.getStringExtra(EXTRA_MEDIA_TYPE);

		// MediaType.valueOf throws IllegalArgumentException for a name that is not an enum
		// constant.
		if (mediaTypeName != null)
			mediaType = MediaType.valueOf(mediaTypeName);

		// Defaults to true when the extra is absent.
		needComment = intent.getBooleanExtra(EXTRA_NEED_COMMENT, true);
	}

	/**
	 * Builds and runs an ffmpeg command that crops the top-left square whose side is the shorter
	 * dimension, re-encodes video at 600k and copies audio; for 1280x720 the filter is
	 * crop=720:720:0:0. Any exception goes to the catch block, which dismisses progress and calls
	 * onConvertSuccess, and that falls back to the original file when the cropped one is missing.
	 */
	protected void startCropVideo(Uri videoUri) {
		try {
			showProgress(0, "视频处理中", true);

			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Uses the URI path, so the URI must point to a local file.
			retriever.setDataSource(videoUri.getPath());

			int height;
			int width;
			// From ICE_CREAM_SANDWICH on, size comes from metadata; before that, one decoded frame
			// gives it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				String hStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String wStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

				height = Integer.parseInt(hStr);
				width = Integer.parseInt(wStr);
			} else {
				// 早期安卓版本，取一帧判断大小
				Bitmap bmp = retriever.getFrameAtTime();
				height = bmp.getHeight();
				width = bmp.getWidth();
				bmp.recycle();
			}

			int shorter = Math.min(height, width);

			// Must run before the command is built, because it sets mFfmpegInstallPath, the first
			// command element.
			installFfmpeg();

			// ffmpeg -y -i input -vf crop=200:200:210:100 -b:v 600k -acodec copy output
			List<String> cmd = new LinkedList<String>();
			cmd.add(mFfmpegInstallPath);
			cmd.add("-y");
			cmd.add("-i");
			cmd.add(videoUri.getPath());
			cmd.add("-vf");
			cmd.add(String.format("crop=%s:%s:%s:%s", shorter, shorter, 0, 0));
			cmd.add("-b:v");
			cmd.add("600k");
			cmd.add("-acodec");
			cmd.add("copy");
			final File inFile = new File(videoUri.getPath());
			final String name = inFile.getName();
			final String path = inFile.getParent();
			// For /a/b/v.mp4 this gives /a/b/sq_v.mp4; -y overwrites an existing file of that
			// name.
			final String filePath = path + File.separator + "sq_" + name;

			cmd.add(filePath);

			// Set before the process starts so that onConvertSuccess can check the result.
			outputFile = new File(filePath);

			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Only one conversion runs at a time; runningProcess is cleared in onExit when the
			// activity was not stopped.
			if (runningProcess != null) {
				toast("错误: 正在运行");
			} else {
				runningProcess = new ProcessRunnable(pb);
				runningProcess.setProcessListener(new ProcessRunnable.ProcessListener() {
					public static final int EXIT_CODE_SUCCESS = 0; // success exit code
					public static final int EXIT_CODE_FAIL = 1; // failure exit code
					// Shared by both reader threads: whichever reaches end of stream first ends
					// both loops.
					public boolean run = true;

					@Override
					public void stdOut(final InputStream stream) {
						// Draining the process output into the log keeps the child process from
						// blocking on a full pipe.
						final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						new Thread(new Runnable() {
							public void run() {
								// read from process
								String line;
								try {
									while (run) {
										line = reader.readLine();
										// The null line is still logged once before the loop ends.
										if (line == null) {
											run = false;
										}
										Log.d(TAG, ">>> " + line);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}, "p_stdout").start();
					}

					@Override
					public void stdErr(final InputStream stream) {
						final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						new Thread(new Runnable() {
							public void run() {
								// read from process
								String line;
								try {
									while (run) {
										line = reader.readLine();
										if (line == null) {
											run = false;
										}
										Log.e(TAG, ">>> " + line);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}, "p_stdin").start();

					}

					@Override
					public void onExit(final int exitCode) {
						// Moves the result handling to the main thread, where views and dialogs
						// are touched.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showProgress(100, "视频处理中", true);

								// While stopped, this runnable is kept in convertedWhileStopped;
								// onStart clears stopped first, so the replay takes this branch.
								if (!stopped) {
									stopped = false;
									final StringBuilder sb = new StringBuilder();
									sb.append("Ffmpeg job ");
									sb.append(exitCode == EXIT_CODE_SUCCESS ? "complete" : "failed");
									userlog(sb.toString());
									// Only a zero exit code leads to upload; any other code shows
									// a toast and uploads nothing.
									if (exitCode == EXIT_CODE_SUCCESS) {
										onConvertSuccess();
									} else {
										toast("剪裁" + (exitCode == EXIT_CODE_SUCCESS ? "成功" : "失败"));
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
				// ProcessRunnable runs on its own thread, keeping the main thread free.
				new Thread(runningProcess).start();
			}
		} catch (Exception e) {
			toast("视频剪裁失败");
			showProgress(100, "视频处理中", true);
			onConvertSuccess();
			e.printStackTrace();
		}

	}

	/**
	 * Non-null while a conversion is running.
	 */
	private ProcessRunnable runningProcess;
	/**
	 * True between onStop and the next onStart.
	 */
	private boolean stopped;
	/**
	 * Completion of an ffmpeg run deferred while stopped, replayed once in onStart.
	 */
	private Runnable convertedWhileStopped;
	private String mFfmpegInstallPath;

	/**
	 * If the cropped file is missing or empty, it is deleted and the original video path is used
	 * instead. A thumbnail is then built from that file, and the upload starts when no comment is
	 * needed.
	 */
	private void onConvertSuccess() {
		if (!cancled) {
			if (outputFile == null || !outputFile.exists() || outputFile.length() == 0) {
				if (outputFile != null && outputFile.exists()) {
					outputFile.delete();
					outputFile = null;
				}
				outputFile = null;
				outputFile = new File(mediaUri.getPath());
			}

			new CreateThumbnailTask().execute(Uri.fromFile(outputFile));
			onOutputFileUriReady();
		}
	}

	/**
	 * 在 app cache dir 中创建 ffmpeg 文件并设为可执行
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
	 * Resolves the ffmpeg path in the cache directory and marks it executable. If no file exists,
	 * it tries to create one and finishes the activity when the file still does not exist (length
	 * is 0 for a missing file).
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

	/*
	 * (non-Javadoc)
	 * @see com.ll.ui.frameworks.BaseActivity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The right title button reports clicks to onClick through this activity, under the id
		// titleBtnRight.
		getTitleController().setTitleRight("发送", this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titleBtnRight:

				// Links skip the upload: the hash is null and the key is the URI's scheme-specific
				// part.
				if (MediaType.link.equals(mediaType)) {
					final String desc = retrieveText(editText);
					onFinishOK(null, mediaUri.getSchemeSpecificPart(), mediaType, desc);
				} else {
					performSend();
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_PICK_TALENT:
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						// The picked talent comes back as the result intent's action string and is
						// looked up in the paired DetailConstants arrays.
						final String talent = data.getAction();
						if (!TextUtils.isEmpty(talent)) {
							this.tag = City3Storage.findValue(DetailConstants.TALENT_NAMES, DetailConstants.TALENT_VALUES, talent);
							updateButton();
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void updateButton() {
		// The tag is appended after a space only when it is not empty.
		buttonPick.setText("选择才艺类别" + (TextUtils.isEmpty(tag) ? "" : " " + tag));
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
		if (convertedWhileStopped != null) {
			convertedWhileStopped.run();
			convertedWhileStopped = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ll.ui.frameworks.BaseActivity#onStop()
	 */
	@Override
	protected void onStop() {
		// Set before super.onStop, so an ffmpeg exit arriving from now on is deferred.
		stopped = true;

		super.onStop();
	}

	/**
	 * Reports upload progress to dialog 0. Success returns the result through onFinishOK; failure
	 * finishes only when no comment is needed, so a comment screen stays open and the user can
	 * press the button again.
	 */
	private class UploadCallback extends BaseUploadCallback {

		@Override
		public void onSuccess(JSONObject response, String hash, String key) {
			showProgress(100, "上传中", false);
			userlog("upload success:" + response.toString());
			if (!cancled) {
				onFinishOK(hash, key, mediaType, retrieveText(editText));
			}
		}

		@Override
		public void onFailure(Exception exception) {
			showProgress(100, "上传中", false);
			toast("上传失败");
			userlog(exception.getLocalizedMessage());
			if (!cancled) {
				if (!needComment) {
					finish();
				}
			}
		}

		@Override
		public void onProcess(long current, long total) {
			// Percent is current*100/total; 512 of 2048 bytes gives 25.
			showProgress((int) (current * 100 / total), String.format("上传中 %d/100", (int) (current * 100 / total)), true);
		}

	}

	/**
	 * Needs an existing outputFile; link and audio only show a toast, and the dialog at 0 is shown
	 * right after the upload call.
	 */
	private void performSend() {
		if (outputFile == null || !outputFile.exists()) {
			toast("没有可上传的视频");
		} else {
			final String desc = retrieveText(editText);
			switch (mediaType) {
				case video:
					CloudManager.getInstance().uploadVideo(Uri.fromFile(outputFile), new UploadCallback());
					break;
				case link:
					toast("还不支持link");
					break;
				case image:
					CloudManager.getInstance().uploadImage(Uri.fromFile(outputFile), new UploadCallback());
					break;
				case audio:
					toast("还不支持audio");
					break;
			}
			showProgress(0, "上传中", false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Dialog id 0 is the only one used; its range of 0 to 100 matches showProgress.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMax(100);
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog, android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);

		// Progress and message come from the bundle built in showProgress; with no message, a
		// default text is used.
		if (dialog != null) {
			if (args != null) {
				int progress = args.getInt("progress", 0);
				String reason = args.getString("reason");

				if (dialog instanceof ProgressDialog) {
					ProgressDialog d = (ProgressDialog) dialog;
					// Cancelling this dialog calls onCancel, which aborts the flow.
					d.setOnCancelListener(this);
					d.setProgress(progress);
					if (reason == null) {
						reason = "加载中";
					}
					d.setMessage(reason);
				}
			}
		}

	}

	/**
	 * A value below 100 shows or updates dialog 0, while 100 or more dismisses it; nothing happens
	 * once the activity is destroyed.
	 */
	private void showProgress(int progress, String reason, boolean cancel) {
		if (isActivityDestroyed())
			return;
		if (progress < 100) {
			Bundle args = new Bundle();
			args.putString("reason", reason);
			args.putInt("progress", progress);
			showDialogSafely(0, args);
		} else {
			dismissDialogQuietly(0);
			busy = false;
		}
	}

	/**
	 * 组装结果并返回调用者
	 *
	 * @param hash
	 * @param key
	 * @param mediaType
	 * @param description
	 */
	public void onFinishOK(String hash, String key, MediaType mediaType, String description) {
		// Returns RESULT_OK with all five extras; hash and tag may be null.
		if (!cancled) {
			final Intent data = new Intent();
			data.putExtra(DATA_KEY, key);
			data.putExtra(DATA_HASH, hash);
			data.putExtra(DATA_MEDIA_TYPE, mediaType.name());
			data.putExtra(DATA_DESCRIPTION, description);
			data.putExtra(DATA_TAG, tag);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Background work keeps running, but each later callback sees cancled and stops.
		cancled = true;
		finish();
	}

	/**
	 * Builds a MINI_KIND video thumbnail from the file path in the background; a null bitmap
	 * leaves the preview as it was.
	 */
	class CreateThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Uri... params) {
			final String filePath = params[0].getPath();
			return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

}
