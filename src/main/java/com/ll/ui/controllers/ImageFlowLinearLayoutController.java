/*
 * Shows cloud files, held as key and type pairs, as thumbnails in a fixed set of image slots
 * already inside a LinearLayout. The constructor collects the slots once. Each putListAndPopulate
 * overload replaces the stored list and calls updateButtons, which clears the slots, loads one
 * preview per slot and sets the container's visibility. Tapping a thumbnail opens a photo pager
 * over every stored file. generateFilesJson serializes that same list.
 */
package com.ll.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ll.App;
import com.ll.ui.PhotoPagerActivity;
import com.ll.ui.frameworks.BaseActivity;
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

public class ImageFlowLinearLayoutController {
    /**
     * The first item of each pair is the file key and the second is the media type name. The list
     * is refilled in place, so the click listener reads the current files at click time.
     */
    protected List<Pair<String, String>> fileKeyTypeList = new LinkedList<Pair<String, String>>();
    public int maxImgs = 0;
    public boolean delImg = true;
    public boolean addImg = true;

    /**
     * Only the two-argument CloudFile overload changes this flag. Later calls without the flag
     * reuse the last value given.
     */
    private boolean showEmptyView=true;
    /**
     * This is the placeholder text added when there are no files. It is null while no placeholder
     * is shown, and clear removes it.
     */
    private TextView emptyView;
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to the first page when the tapped view has no Pair tag. indexOf matches
            // by Pair equality, so a tag set by updateButtons gives that file's position.
            int index = 0;
            if (v.getTag() instanceof Pair) {
                Pair<String, String> fileKeyPair = (Pair<String, String>) v.getTag();
                index = fileKeyTypeList.indexOf(fileKeyPair);
            }
            // Every stored file is passed to the pager, including files beyond the slot count.
            // With five files and three slots the pager still has five pages.
            String[] uris = new String[fileKeyTypeList.size()];
            for (int i = 0; i < uris.length; i++) {
                Pair<String, String> pair = fileKeyTypeList.get(i);
                uris[i] = CloudManager.makePreviewUrl(pair.first, pair.second);
            }
            PhotoPagerActivity.actionView(getContext(), uris, index);
        }
    };
    private final Context context;
    LinearLayout imageContainer;
    private BaseActivity activity;
    private Callback callback;

    public ImageFlowLinearLayoutController(Context context, LinearLayout imageContainer) {
        this.context = context;
        this.imageContainer = imageContainer;
        findViews(imageContainer);
        // Field initializers run before this body, so objects built here end with isMyself false
        // and may show the empty placeholder.
        isMyself=false;
    }

    /**
     * A slot is the first child of a direct ViewGroup child of the container, and only when that
     * first child is an ImageView. For example, the children FrameLayout(ImageView), TextView and
     * FrameLayout(ImageView) give two slots.
     */
    private void findViews(LinearLayout imageContainer) {
        imageViews.clear();
        for (int i = 0, N = imageContainer.getChildCount(); i < N; i++) {
            View child = imageContainer.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                if (viewGroup.getChildCount() > 0) {
                    View view = viewGroup.getChildAt(0);
                    if (view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        imageViews.add(imageView);
                    }
                }
            }
        }
    }

    public void putListAndPopulate(ArrayList<Pair<String, String>> fileKeyTypeList) {
        this.fileKeyTypeList.clear();
        this.fileKeyTypeList.addAll(fileKeyTypeList);
        updateButtons();
    }

    /**
     * Builds one JSON object per stored file with its remote URI and type. A file whose object
     * fails to build is left out, and the rest are still returned.
     */
    public String generateFilesJson() {
        JSONArray array = new JSONArray();
        for (Pair<String,String> pair:fileKeyTypeList) {
            try {
                JSONObject value = new JSONObject();
                value.put("file_url", CloudManager.generateRemoteUri(pair.first, MediaType.valueOf(pair.second)));
                value.put("file_type", pair.second);
                array.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return array.toString();
    }

    public void putListAndPopulate(TimelineResponse.SuperObject.Post.CloudFile[] files) {
        putListAndPopulate(convert(files));
    }
    public void putListAndPopulate(TimelineResponse.SuperObject.Post.CloudFile[] files, boolean showEmptyView) {
        this.showEmptyView=showEmptyView;
        putListAndPopulate(convert(files));
    }

    /**
     * Maps each CloudFile to a pair of file_url and file_type. The Guava transform is a lazy view,
     * so copying it into the ArrayList is what fixes the values.
     */
    private ArrayList<Pair<String, String>> convert(TimelineResponse.SuperObject.Post.CloudFile[] files) {
        return new ArrayList<Pair<String, String>>(
                Collections2.transform(Arrays.asList(files), new Function<TimelineResponse.SuperObject.Post.CloudFile, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> apply(TimelineResponse.SuperObject.Post.CloudFile input) {
                        return new Pair<String, String>(input.file_url, input.file_type);
                    }
                }));
    }

    /**
     * Cancelling pending loads stops an image requested for an earlier list from landing in a slot
     * that has since been reused.
     */
    public void clear() {
        for (ImageView imageView : imageViews) {
            imageView.setImageDrawable(null);
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
        if (emptyView != null) {
            imageContainer.removeView(emptyView);
            emptyView = null;
        }
        imageContainer.setVisibility(View.GONE);
    }

    private boolean isMyself=true;
    /**
     * Files beyond the slot count are not shown, because the loop breaks. Slots past the end of
     * the list become INVISIBLE so they keep their space. For example, three slots and one file
     * leave slot 0 visible and slots 1 and 2 invisible.
     */
    private void updateButtons() {
        clear();
        for (int i = 0, len = fileKeyTypeList.size(); i < len; i++) {
            Pair<String, String> fileKeyTypePair = fileKeyTypeList.get(i);
            String fileKey;
            String fileType;
            String imageUri;
            ImageView img;
            if (i < imageViews.size())
                img = imageViews.get(i);
            else
                break;
            img.setTag(fileKeyTypePair);
            img.setOnClickListener(onImageClickListener);
            fileKey = fileKeyTypePair.first;
            fileType = fileKeyTypePair.second;
            // The key is first turned into a remote URI for its media type, then into a preview
            // URL for this slot.
            imageUri = CloudManager.generateRemoteUri(fileKey, MediaType.valueOf(fileType));
            imageUri = CloudManager.makePreviewUrl(imageUri, img);
            ImageLoader.getInstance().displayImage(imageUri, img);
        }
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView img = imageViews.get(i);
            if (i < fileKeyTypeList.size())
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.INVISIBLE);
        }
        if (showEmptyView && !isMyself && (null == fileKeyTypeList || fileKeyTypeList.isEmpty())) {
            TextView child = new TextView(getContext());
            child.setText("暂无照片");
            child.setGravity(Gravity.CENTER);
            child.setTextColor(Color.parseColor("#999999"));
            child.setTextSize(14);
            child.setLayoutParams(new FlowLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (App.getDip1() * 48)));
            imageContainer.addView(child);
            emptyView = child;
            imageContainer.setVisibility(View.VISIBLE);
        }
        // The slot wrappers count as children, so a container that has slots ends up visible even
        // with no files.
        if (imageContainer.getChildCount() == 0) {
            imageContainer.setVisibility(View.GONE);
        } else {
            imageContainer.setVisibility(View.VISIBLE);
        }
    }

    private Context getContext() {
        return context;
    }

    public static interface Callback {

        public int getRequest();
    }
}
