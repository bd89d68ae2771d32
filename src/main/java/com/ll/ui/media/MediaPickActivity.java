/*
 * Shows a chooser dialog whose options depend on the launch extras, starts the camera, the gallery
 * picker or a link-entry screen, then hands the chosen media to MediaUploadActivity and passes its
 * key, type, description and tag back to the caller through setResult. Taken photos are turned
 * upright from their EXIF orientation and, when cropping is requested, cut to a square with Crop
 * before upload. The static files mCurrentPhotoPath and mCurrentCropPhotoPath carry state
 * between the dispatch methods and onActivityResult, so each must be created before the activity
 * that writes to it is started. onActivityResult returns early only when it has launched a
 * follow-up activity; every other path ends in finish().
 */
package com.ll.ui.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.ll.App;
import com.soundcloud.android.crop.Crop;
import com.soldavio.cloud.MediaType;
import com.soldavio.ui.QueryActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaPickActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Keys of the result intent built in onMediaPickSuccess; DATA_MEDIA_TYPE and EXTRA_MEDIA_TYPE
	 * share the same string, and the code reads and writes the type through EXTRA_MEDIA_TYPE.
	 */
	public static final String DATA_TAG = "tag";
	public static final String DATA_DESCRIPTION = "description";
	public static final String DATA_HASH = "hash";
	public static final String DATA_KEY = "key";
	public static final String DATA_MEDIA_TYPE = "media_type";
	public static final String EXTRA_MEDIA_TYPE = "media_type";
	public static final String EXTRA_NEED_COMMENT = "need_comment";
	public static final String EXTRA_NEED_CROP = "need_crop";
	/**
	 * Stays null when the caller sends no type extra, and parseIntent then picks the full
	 * multimedia menu.
	 */
	private MediaType mediaType = null;
	/**
	 * Compile-time switch checked in dispatchPickLocalPhoto before the crop output file is
	 * prepared.
	 */
	public static final boolean ENABLE_CROP = true;
	/**
	 * Defaults to true, so launchers that omit EXTRA_NEED_COMMENT send media through
	 * MediaUploadActivity.actionEditComment rather than actionUpload.
	 */
	private boolean needComment = true;
	private boolean needCrop = false;


	/**
	 * onActivityResult also matches Crop.REQUEST_CROP in the same switch, so these codes must stay
	 * distinct from it.
	 */
	private static final int REQ_PICK = 1;

	private static final int REQ_REC = 2;
	private static final int REQ_TAKE_PHOTO = 3;
	private static final int REQ_CROP = 4;
	private static final int REQ_UPLOAD = 5;
	private static final int REQ_LINK = 6;
	/**
	 * Static, so it outlives any single instance; set by createImageFile and deleted and nulled by
	 * clearCurrentPhotoFile.
	 */
	private static File mCurrentPhotoPath;// 拍摄的照片
	private static File mCurrentCropPhotoPath;// 截取要输出到的文件
	/**
	 * Each label array is parallel to the op array below it: tapping index i runs op itemsOp[i] in
	 * onClick, where 0 records video, 1 takes a photo, 2 picks a local photo, 3 asks for a link
	 * and -1 cancels; for example, the second multimedia label maps to op 0.
	 */
	private static final String[] ITEMS_MULTIMEDIA = { "拍照", "拍视频", "上传照片", "输入链接地址",
			"取消" };
	private static final int[] ITEMS_MULTIMEDIA_OP = { 1, 0, 2, 3, -1 };

	private static final String[] ITEMS_IMAGE = { "拍照", "从手机相册选择", "取消" };
	private static final int[] ITEMS_IMAGE_OP = { 1, 2, -1 };

	private static final String[] ITEMS_VIDEO_IMAGE = { "拍照", "拍视频", "上传照片", "取消" };
	private static final int[] ITEMS_VIDEO_IMAGE_OP = { 1, 0, 2, -1 };
	/**
	 * Built once in showDialog and reused if showDialog runs again; dismissed in onDestroy.
	 */
	private AlertDialog dialog;// 弹出的dialog
	/**
	 * Last URI received from the picker or recorder; it is the URI returned to the caller after a
	 * successful upload.
	 */
	private Uri mediaUri;
	private String title;
	String[] items;// dialog中选择的内容
	int[] itemsOp;// 内容对应的操作

	/**
	 * Image-only menu with no comment step; the zero transition animations make this activity
	 * appear on top of the caller without a visible switch.
	 */
	public static void actionPickUploadPictureForResult(Fragment fragment,
			int requestCode, String imageTitle) {
		Intent intent = new Intent(fragment.getActivity(),
				MediaPickActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, MediaType.image.name());
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_TITLE, imageTitle);
		fragment.startActivityForResult(intent, requestCode);
		fragment.getActivity().overridePendingTransition(0, 0);
	}

	public static void actionPickUploadPictureForResult(Activity activity,
			int requestCode, String imageTitle) {
		Intent intent = new Intent(activity, MediaPickActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, MediaType.image.name());
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_TITLE, imageTitle);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Sends no media type, so the full multimedia menu is shown, with title used as the dialog
	 * title.
	 */
	public static void actionPickUploadMultimediaForResult(
			Fragment fragment, String title, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				MediaPickActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		fragment.startActivityForResult(intent, requestCode);
		fragment.getActivity().overridePendingTransition(0, 0);
	}

	public static void actionPickUploadMultimediaForResult(Activity activity,
			String title, int requestCode) {
		Intent intent = new Intent(activity, MediaPickActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Avatar flow: image menu, square crop enabled, no comment step.
	 */
	public static void actionPickAvatarForResult(Fragment fragment,
			int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				MediaPickActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, MediaType.image.name());
		intent.putExtra(EXTRA_NEED_CROP, true);
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_TITLE, "上传照片");
		fragment.startActivityForResult(intent, requestCode);
		fragment.getActivity().overridePendingTransition(0, 0);
	}

	public static void actionPickAvatarForResult(Activity activity,
			int requestCode) {
		Intent intent = new Intent(activity, MediaPickActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, MediaType.image.name());
		intent.putExtra(EXTRA_NEED_CROP, true);
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_TITLE, "上传照片");
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Same as the avatar launcher above, but the caller decides whether the square crop runs.
	 */
	public static void actionPickAvatarForResult(Activity activity,
			int requestCode, boolean isCrop) {
		Intent intent = new Intent(activity, MediaPickActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, MediaType.image.name());
		intent.putExtra(EXTRA_NEED_CROP, isCrop);
		intent.putExtra(EXTRA_NEED_COMMENT, false);
		intent.putExtra(EXTRA_TITLE, "上传照片");
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Video menu (photo, video, local photo) with the comment step turned off.
	 */
	public static void actionRecordUploadVideoForResult(Activity activity,
			int requestCode) {
		Intent recordIntent = new Intent(activity, MediaPickActivity.class);
		recordIntent.putExtra(EXTRA_MEDIA_TYPE, MediaType.video.name());
		recordIntent.putExtra(EXTRA_TITLE, "上传才艺");
		recordIntent.putExtra(EXTRA_NEED_COMMENT, false);
		activity.startActivityForResult(recordIntent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	private static final String EXTRA_TITLE = "title";

	/**
	 * Stores the file in the static field so onActivityResult can find it after the camera
	 * returns.
	 */
	public static File createImageFile() throws IOException {
		mCurrentPhotoPath = App.getOutputMediaTempFile(1);
		return mCurrentPhotoPath;
	}

	/**
	 * Target the Crop screen writes into; handleCrop later uploads this same file.
	 */
	public static File createCropImageFile() throws IOException {
		mCurrentCropPhotoPath = App.getOutputMediaTempFile(3);
		return mCurrentCropPhotoPath;
	}

	/**
	 * Called when a capture or upload is cancelled and when this activity finishes, so a leftover
	 * temp photo is deleted and a later result cannot reuse a stale path.
	 */
	private static void clearCurrentPhotoFile() {
		if (mCurrentPhotoPath != null && mCurrentPhotoPath.exists()) {
			mCurrentPhotoPath.delete();
		}
		mCurrentPhotoPath = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this stays ahead of
		// super.onCreate; parseIntent must run before showDialog because showDialog reads items
		// and title.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		parseIntent();
		// Warns only when mobile data is connected and Wi-Fi is not; with both connected no toast
		// appears.
		if (isMobileConnected(this) && !isWifiConnected(this)) {
			toast("注意: 您正在使用移动数据，请留意您的网络流量");
		}
		showDialog();
	}

	private void toast(String content) {
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Returns false for a null context or when the device reports no mobile network info.
	 */
	public boolean isMobileConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				return mMobileNetworkInfo.isConnected();
			}
		}
		return false;
	}

	public boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * MediaType.valueOf throws on a name it does not know, so callers must pass a MediaType name;
	 * image selects ITEMS_IMAGE, video selects ITEMS_VIDEO_IMAGE, and anything else, including no
	 * extra, selects the multimedia list.
	 */
	private void parseIntent() {
		if (getIntent().hasExtra(EXTRA_MEDIA_TYPE)) {
			mediaType = MediaType.valueOf(getIntent().getStringExtra(
					EXTRA_MEDIA_TYPE));
		}
		if (getIntent().hasExtra(EXTRA_NEED_COMMENT)) {
			needComment = getIntent().getBooleanExtra(EXTRA_NEED_COMMENT,
					needComment);
		}
		if (getIntent().hasExtra(EXTRA_NEED_CROP)) {
			needCrop = getIntent().getBooleanExtra(EXTRA_NEED_CROP, needCrop);
		}
		if (getIntent().hasExtra(EXTRA_TITLE)){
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
	 * When no camera app resolves the intent, the method returns without starting anything or
	 * finishing. The crop target is created up front so a square crop can follow the capture.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
				createCropImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (photoFile != null) {
				// With EXTRA_OUTPUT set, the camera writes the full image to the file, which is
				// why the REQ_TAKE_PHOTO branch reads mCurrentPhotoPath instead of the returned
				// intent.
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
	 * The crop output file is prepared only when both ENABLE_CROP and needCrop hold; a failure
	 * only shows a toast, and the picker still opens.
	 */
	private void dispatchPickLocalPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		if (ENABLE_CROP){
			if (needCrop){
				try {
					createCropImageFile();
				} catch (IOException e) {
					toast("不能裁剪图片");
				}
			}
		}
		ComponentName componentName = photoPickerIntent.resolveActivity(getPackageManager());
		if (componentName != null){
			startActivityForResult(photoPickerIntent, REQ_PICK);
		} else {
			// Second attempt: the "crop" extra is removed and the intent is resolved again; only
			// when that also fails does the activity toast and finish.
			photoPickerIntent.removeExtra("crop");
			ComponentName componentNameWithoutCrop = photoPickerIntent.resolveActivity(getPackageManager());
			if (componentNameWithoutCrop != null){
				startActivityForResult(photoPickerIntent, REQ_PICK);
			} else {
				toast("获取本地文件失败");
				finish();
			}
		}
	}

	private void dispatchRecordVideo() {
		Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (recordVideoIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(recordVideoIntent, REQ_REC);
		}
	}

	private void dispatchCrop() {
		File croped = null;
		try {
			croped = createImageFile();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (croped != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setData(mediaUri);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 400);
			intent.putExtra("outputY", 400);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(croped));
			List<ResolveInfo> cropIntents = getPackageManager().queryIntentActivities(intent, 0);
			if (!cropIntents.isEmpty()) {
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
	 * Both branches reply with REQ_UPLOAD; the comment screen is used when needComment is set,
	 * otherwise a direct upload that is also told whether cropping was requested.
	 */
	private void dispatchMediaUpload(Uri mediaUri, MediaType mediaType) {
		if (needComment) {
			MediaUploadActivity.actionEditComment(this, mediaUri, mediaType,
					REQ_UPLOAD);
		} else {
			MediaUploadActivity.actionUpload(this, mediaUri, mediaType,
					REQ_UPLOAD, needCrop);
		}
	}

	/**
	 * Branches that launch a follow-up activity return; any cancelled or empty result breaks out
	 * to finish() with no result set, so the caller sees RESULT_CANCELED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_PICK:
			if (resultCode == RESULT_OK && data != null) {
				mediaUri = data.getData();
				if (mediaUri != null) {
					if (needCrop) {
						// The square crop writes into mCurrentCropPhotoPath, and its result
						// comes back as Crop.REQUEST_CROP and is handled by handleCrop.
						new Crop(mediaUri)
								.output(Uri.fromFile(mCurrentCropPhotoPath))
								.asSquare().start(this);
					} else {
						dispatchMediaUpload(mediaUri, MediaType.image);
					}
					return;
				}
			}
			break;
		case REQ_REC:
			if (resultCode == RESULT_OK && data != null) {
				mediaUri = data.getData();
				if (mediaUri != null) {
					dispatchMediaUpload(mediaUri, MediaType.video);
					return;
				}
			}
			break;
		case REQ_TAKE_PHOTO:
			// The photo file is rotated in place before cropping or uploading, so both steps see
			// an upright image.
			if (mCurrentPhotoPath != null) {
				if (resultCode == RESULT_OK) {
					if (mCurrentPhotoPath.exists()) {
						Uri mediaPath = Uri.fromFile(mCurrentPhotoPath);
						int degree = readPictureDegree(mCurrentPhotoPath.getAbsolutePath()); // 获取图片被旋转的角度
						rotateImageFile(mCurrentPhotoPath, degree); // 按该角度旋转图片文件
						if (needCrop){
							new Crop(mediaPath)
									.output(Uri.fromFile(mCurrentCropPhotoPath))
									.asSquare().start(this);
						} else {
							dispatchMediaUpload(mediaPath, MediaType.image);
						}
						return;
					}
				} else {
					// A cancelled capture deletes the empty or partial file the camera was told to
					// write.
					clearCurrentPhotoFile();
				}
			}
			break;
		case REQ_CROP:
			break;
		case REQ_UPLOAD:
			if (resultCode == RESULT_OK && data != null) {
				String key = data.getStringExtra(DATA_KEY);
				String mediaTypeString = data
						.getStringExtra(EXTRA_MEDIA_TYPE);
				String description = data
						.getStringExtra(DATA_DESCRIPTION);
				String tag = data.getStringExtra(DATA_TAG);
				// valueOf throws on an unknown name rather than returning null, so this check only
				// filters out a missing extra; the hash is not read from the reply and is passed
				// on as null.
				if (mediaTypeString != null
						&& MediaType.valueOf(mediaTypeString) != null) {
					MediaType type = MediaType.valueOf(mediaTypeString);
					onMediaPickSuccess(type, key, null, description, mediaUri,
							tag);
					return;
				}
			} else {
				// A failed or cancelled upload also deletes the captured photo file.
				clearCurrentPhotoFile();
			}
			break;
		case REQ_LINK:
			if (resultCode == RESULT_OK && data != null) {
				dispatchMediaUpload(
						Uri.fromParts("link", data.getAction(), ""),
						MediaType.link);
				return;
			}
			break;
		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			if (resultCode == RESULT_OK) {
				// the upload started by handleCrop answers under REQ_UPLOAD
				return;
			}
			// falls through to the default handling
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}

	/**
	 * RESULT_OK uploads the cropped file; Crop.RESULT_ERROR shows the crop error message; any
	 * other code, such as a cancel, does nothing here.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			dispatchMediaUpload(Uri.fromFile(mCurrentCropPhotoPath),
					MediaType.image);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A degree of 0 leaves the file untouched. Otherwise the full bitmap is decoded, rotated by
	 * the Matrix and written back over the same file as JPEG at quality 100. Bitmap.compress
	 * writes no EXIF orientation tag, so the rotation is not applied a second time.
	 */
	private void rotateImageFile(File photoFile, int degree) {
		if (degree != 0) {

			Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);

			// 创建新的图片
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true); 

			try {
				BufferedOutputStream bos = new BufferedOutputStream(  
			        new FileOutputStream(photoFile));  
			    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);    
			    bos.flush();  
			    bos.close();  
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the EXIF orientation to a clockwise angle: ORIENTATION_ROTATE_90 gives 90, 180 gives
	 * 180, and 270 gives 270. A missing tag (read as -1), any other value, or an unreadable file
	 * gives 0, so rotateImageFile does nothing.
	 */
	public static int readPictureDegree(String path) {
        int degree = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        degree = 180;
                }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        degree = 270;
                }
        } catch (IOException e) {
                e.printStackTrace();
        }
    return degree;
}


	/**
	 * Does nothing once the activity is finishing. A one-item list runs that op at once without a
	 * dialog. The title is set only when it is non-empty, and a cancel (back key or a tap outside)
	 * goes through onBackPressed, which closes this activity.
	 */
	private void showDialog() {
		if (!isFinishing()) {
			if (items.length > 1) {
				Builder b = new AlertDialog.Builder(this);
				if (dialog == null) {
					if(!TextUtils.isEmpty(title)){
						b.setTitle(title);
					}
					dialog = b
							.setItems(items, this)
							.setOnCancelListener(new OnCancelListener() {

								@Override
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
			// The URL entry screen replies with REQ_LINK, handled in onActivityResult.
			QueryActivity.actionMessageForResult(this, "输入网址", "发布", "输入网址",
					REQ_LINK);
			break;
		default:
			dialog.cancel();
		}
	}

	private void showLinkDialog() {
		Builder b = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		b.setTitle("输入网址")
				.setView(editText)
				.setPositiveButton("保存", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editable link = editText.getText();
						// Empty input toasts and finishes instead of uploading; the negative
						// button cancels, and the cancel listener finishes the activity.
						if (!TextUtils.isEmpty(link)) {
							dispatchMediaUpload(
									Uri.fromParts("link", link.toString(), ""),
									MediaType.link);
						} else {
							toast("请输入网址");
							finish();
						}
					}
				})
				.setNegativeButton("取消", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		b.show();
	}

	private void dismissDialog() {
		// Dismissing before destroy keeps a showing dialog from outliving its window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Matches the zero animations used by the launchers, so closing is also instant.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		// Deletes any captured photo file once this activity finishes; a destroy for recreation
		// (the camera may turn the screen) keeps it for the camera's result.
		if (isFinishing()) {
			clearCurrentPhotoFile();
		}
		super.onDestroy();
	}

	public void onMediaPickSuccess(MediaType mediaType, String key,
			String hash, String description, Uri mediaUri, String tag) {
		// A null type finishes with no result set; otherwise type, key, hash, description and tag
		// go into extras, the media URI becomes the intent data, and the caller receives
		// RESULT_OK.
		if (mediaType == null) {
			finish();
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_MEDIA_TYPE, mediaType.name());
			data.putExtra(DATA_KEY, key);
			data.putExtra(DATA_HASH, hash);
			data.putExtra(DATA_DESCRIPTION, description);
			data.putExtra(DATA_TAG, tag);
			data.setData(mediaUri);
			userlog("key %s, type %s, description %s", key, mediaType.name(),
					description);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private void userlog(String format, Object... args) {
		// Uses the runtime simple class name as the log tag and String.format with the varargs, so
		// the format string must have one specifier per argument.
		Log.i(this.getClass().getSimpleName(), String.format(format, args));
	}

}
