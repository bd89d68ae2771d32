/*
 * Opens a single image full screen from a URL and closes it with a fade. actionView passes the URL
 * as the intent data and fades the new screen in. onCreate loads the bitmap asynchronously and
 * puts it into the zoomable view once loading finishes. A tap on the image goes through
 * onBackPressed, and the overridden finish adds the fade-out, so every exit path uses the same
 * animation.
 */
package com.soldavio.ui.photo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ll.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends Activity implements PhotoViewAttacher.OnViewTapListener {

	private PhotoView photoView;
	private View photoViewContainer;

	public static void actionView(Context context, String url) {
		Intent intent = new Intent(context, PhotoViewActivity.class);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
		// overridePendingTransition exists only on Activity, so a non-Activity context starts the
		// screen without the fade-in.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(
					R.anim.abc_fade_in, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoview_activity);

		Uri uri = getIntent().getData();
		photoView = (PhotoView) findViewById(R.id.photoView);
		photoView.setOnViewTapListener(this);

		// The bitmap arrives in the callback after onCreate returns. Only the completion callback
		// is overridden, so on a failed load the view stays empty.
		ImageLoader.getInstance().loadImage(uri.toString(),
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						photoView.setImageDrawable(new BitmapDrawable(
								getResources(), loadedImage));
					}

				});

		// This lets a scrolling parent take the gesture once the zoomed image is dragged to its
		// edge.
		photoView.setAllowParentInterceptOnEdge(true);
		photoViewContainer = findViewById(R.id.photoViewContainer);

		setFinishMethod();
	}

	/**
	 * The method keeps the API-11 call in one place so that only it carries the TargetApi
	 * annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFinishMethod() {
		setFinishOnTouchOutside(true);
	}

	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish() so that the exit animation replaces the default one. Back
		// presses and taps both reach it.
		overridePendingTransition(0, R.anim.abc_fade_out);
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		onBackPressed();
	}
}
