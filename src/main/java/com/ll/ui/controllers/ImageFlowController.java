/*
 * Shows a wall of photo thumbnails in a FlowLayout, backed by an ordered list of (file key, media
 * type) pairs. The putListAndPopulate overloads, onActivityResult and the delete dialog change
 * that list and then call updateButtons, which clears the container and rebuilds the thumbnails,
 * delete labels, upload tile and empty placeholder from the list and the public flags. Thumbnail
 * taps open a pager over all items. The same list feeds generateFilesJson and generateFile, which
 * turn keys into remote URIs.
 */
package com.ll.ui.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ll.App;
import com.ll.R;
import com.ll.ui.PhotoPagerActivity;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.media.MediaPickActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.response.TimelineResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片流
 */
public class ImageFlowController {
    private final Context context;
    @InjectView(R.id.imageFlowContainer)
    FlowLayout imageContainer;
    @InjectView(R.id.imageButtonUpload)
    View imageButtonUpload;
    private BaseActivity activity;
    private Callback callback;

    /**
     * Supplies the request code for the media picker started by performUpload.
     */
    public interface Callback {
        public int getRequest();
    }

    /**
     * Each pair holds the key or URL first and the MediaType name second; list order is the
     * on-screen order.
     */
    protected List<Pair<String, String>> fileKeyTypeList = new LinkedList<Pair<String, String>>();
    /**
     * maxImgs 0 means no limit on when the upload tile is shown; delImg and addImg are read during
     * each rebuild or upload tap, so set them before populating.
     */
    public int maxImgs = 0;
    public boolean delImg = true;
    public boolean addImg = true;

    private boolean showEmptyView = true;

    /**
     * isMyself is set after its true initializer has run, so walls built from this constructor
     * show no delete labels and no upload tile; activity and callback stay null.
     */
    public ImageFlowController(Context context, FlowLayout imageContainer) {
        this.context = context;
        this.imageContainer = imageContainer;
        imageButtonUpload = this.imageContainer.findViewById(R.id.imageButtonUpload);
        isMyself = false;
    }

    public ImageFlowController(BaseActivity activity, Callback callback) {
        this.context = activity;
        this.activity = activity;
        this.callback = callback;
        // Binds the container and upload button from the activity's views; isMyself keeps its
        // initial true.
        ButterKnife.inject(this, activity);
    }

    public void putListAndPopulate(ArrayList<Pair<String, String>> fileKeyTypeList) {
        this.fileKeyTypeList.clear();
        this.fileKeyTypeList.addAll(fileKeyTypeList);
        updateButtons();
        // When deleting is off the upload button is also hidden, though it keeps its space.
        if (!delImg) {
            imageButtonUpload.setVisibility(View.INVISIBLE);
        }
    }

    public String generateFilesJson() {
        JSONArray jsonArray = new JSONArray();
        for (Pair<String, String> pair : fileKeyTypeList) {
            try {

                JSONObject object = new JSONObject();
                // A JSONException skips only that entry; the rest still go into the array.
                object.put("file_url", CloudManager.generateRemoteUri(pair.first, MediaType.valueOf(pair.second)));
                object.put("file_type", pair.second);
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public String generateFile(int index) {
        String fileJson = null;
        // Returns null for an empty list; otherwise the index must be in range.
        if (fileKeyTypeList == null || fileKeyTypeList.size() == 0) {

        } else {
            Pair<String, String> pair = fileKeyTypeList.get(index);
            fileJson = CloudManager.generateRemoteUri(pair.first, MediaType.valueOf(pair.second));
        }
        return fileJson;
    }

    public void putListAndPopulate(TimelineResponse.SuperObject.Post.CloudFile[] files) {
        putListAndPopulate(convert(files));
    }

    public void putListAndPopulate(TimelineResponse.SuperObject.Post.CloudFile[] files, boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
        putListAndPopulate(convert(files));
    }

    private ArrayList<Pair<String, String>> convert(TimelineResponse.SuperObject.Post.CloudFile[] files) {
        // Collections2.transform gives a lazy view, copied here into an ArrayList; first holds
        // file_url, second file_type.
        return new ArrayList<Pair<String, String>>(Collections2.transform(Arrays.asList(files), new Function<TimelineResponse.SuperObject.Post.CloudFile, Pair<String, String>>() {
            @Override
            public Pair<String, String> apply(TimelineResponse.SuperObject.Post.CloudFile input) {
                return new Pair<String, String>(input.file_url, input.file_type);
            }
        }));
    }


    public void clear() {
        imageContainer.removeAllViews();
        imageContainer.setVisibility(View.GONE);
    }

    @OnClick(R.id.imageButtonUpload)
    public void performUpload() {
        if (addImg) {
            MediaPickActivity.actionPickAvatarForResult(activity, callback.getRequest(), false);
        }
    }

    public void onActivityResult(int result, Intent data) {
        if (result == Activity.RESULT_OK && data != null) {
            String mediaKey = data.getStringExtra("key");
            String mediaType = data.getStringExtra("media_type");
            Pair<String, String> fileKeyTypePair = new Pair<String, String>(mediaKey, mediaType);
            // Pair equality compares both members, so a re-picked item moves to the end: [A, B]
            // plus A becomes [B, A].
            if (fileKeyTypeList.contains(fileKeyTypePair)) {
                fileKeyTypeList.remove(fileKeyTypePair);
            }
            fileKeyTypeList.add(fileKeyTypePair);
            BaseActivity.toast("上传成功");
            updateButtons();
        }
    }

    // 照片墙图片的点击事件
    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            // A tapped view without a Pair tag opens the pager at index 0.
            if (v.getTag() instanceof Pair) {
                Pair<String, String> fileKeyPair = (Pair<String, String>) v.getTag();
                index = fileKeyTypeList.indexOf(fileKeyPair);
            }
            String[] uris = new String[fileKeyTypeList.size()];
            for (int i = 0; i < uris.length; i++) {
                Pair<String, String> pair = fileKeyTypeList.get(i);
                uris[i] = CloudManager.makePreviewUrl(pair.first, pair.second);
            }

            PhotoPagerActivity.actionView(getContext(), uris, index);
        }
    };
    private boolean isMyself = true;
    // 照片墙删除事件
    private View.OnClickListener onImageDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Deletion needs isMyself; the pair is removed only after the user confirms, and
            // List.remove drops the first equal pair.
            if (isMyself == false) {
                return;
            }
            new AlertDialog.Builder(v.getContext()).setMessage("确认删除").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (v.getTag() instanceof Pair) {
                        Pair<String, String> tag = (Pair<String, String>) v.getTag();
                        fileKeyTypeList.remove(tag);
                        updateButtons();
                    }
                }
            }).setNegativeButton("取消", null).show();
        }
    };

    private void updateButtons() {
        // Thumbnail side is a quarter of the inner width minus 24 dip: 1080 px wide, no padding
        // and a dip of 3 give (1080 - 72) / 4 = 252 px. The width is the container's size as
        // currently laid out.
        int imgWidth = imageContainer.getWidth() - imageContainer.getPaddingLeft() - imageContainer.getPaddingRight();
        int imgSize = (int) ((imgWidth - App.getDip1() * (12 * 2)) / 4);

        // clear also detaches the upload button, which is re-added below after the thumbnails so
        // it stays last.
        clear();
        for (Pair<String, String> fileKeyTypePair : fileKeyTypeList) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.com_photo_text_layout, imageContainer, false);
            imageContainer.addView(root);

            ImageView img = (ImageView) root.findViewById(android.R.id.icon1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgSize, imgSize);
            img.setLayoutParams(params);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String fileKey = fileKeyTypePair.first;
            MediaType fileType = MediaType.valueOf(fileKeyTypePair.second);
            // Thumbnails preview the remote URI built from key and type, while the pager's
            // previews use key and type directly.
            String previewUrl = CloudManager.makePreviewUrl(CloudManager.generateRemoteUri(fileKey, fileType), img);
            img.setTag(fileKeyTypePair);
            img.setOnClickListener(onImageClickListener);
            ImageLoader.getInstance().displayImage(previewUrl, img);

            TextView text = (TextView) root.findViewById(android.R.id.text1);
            if (delImg) {
                text.setText("删除");
                text.setTag(fileKeyTypePair);
                text.setOnClickListener(onImageDeleteClickListener);
            } else {
                text.setVisibility(View.GONE);
                text.setClickable(false);
            }

            // This overrides delImg: on another user's wall the label is hidden even when deletion
            // is allowed.
            if (isMyself == false) {
                text.setVisibility(View.GONE);
                text.setClickable(false);
            }
        }
        // The child count here holds only thumbnails, so with maxImgs 4 and three photos the tile
        // is added, and with four it is not.
        if (isMyself && (maxImgs == 0 || imageContainer.getChildCount() < maxImgs)) {
            android.view.ViewGroup.LayoutParams layoutParams = imageButtonUpload.getLayoutParams();
            layoutParams.height = imgSize;
            layoutParams.width = imgSize;
            imageButtonUpload.setLayoutParams(layoutParams);

            imageContainer.addView(imageButtonUpload);
        }
        // Only for another user's empty wall, a 48 dip grey placeholder 暂无照片 (no photos yet) is
        // shown.
        if (showEmptyView && !isMyself && (fileKeyTypeList == null || fileKeyTypeList.isEmpty())) {
            TextView child = new TextView(getContext());
            child.setText("暂无照片");
            child.setGravity(Gravity.CENTER);
            child.setTextColor(Color.parseColor("#999999"));
            child.setTextSize(14);
            child.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (App.getDip1() * 48)));
            imageContainer.addView(child);

            imageContainer.setVisibility(View.VISIBLE);
        }

        // The container is hidden only when nothing, not even the upload tile, was added.
        if (imageContainer.getChildCount() == 0) {
            imageContainer.setVisibility(View.GONE);
        } else {
            imageContainer.setVisibility(View.VISIBLE);
        }
    }

    private Context getContext() {
        return context;
    }
}
