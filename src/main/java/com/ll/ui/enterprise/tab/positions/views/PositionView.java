/*
 * A list-item view that shows one job position and exposes its three action buttons through a
 * Callback. After inflation, findViews caches the child views and wraps the tag FlowLayout in a
 * TagController. fillData then writes the text fields, loads the logged-in company's first
 * carousel image as the avatar, and shows at most three tags via the static positionTags helper. It
 * also picks the visible buttons and audit notice from position_status. Clicks are forwarded with
 * the bound Position to whichever Callback is set at click time, so setCallback works before or
 * after fillData.
 */
package com.ll.ui.enterprise.tab.positions.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.controllers.TagController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.model.Position;
import com.soldavio.storage.UserStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionView extends RelativeLayout {

    private TextView positionName;
    private TextView shortName;
    private ImageView avatar;
    private TextView location;
    private TextView salary;
    private FlowLayout flowLayout;
    private TextView time;
    private TextView requirement;
    private Button left;
    private Button right;
    private Button middle;
    private TextView auditing;
    private ColorStateList auditingColors;

    private TagController tagController;

    public PositionView(Context context) {
        // Both shorter constructors delegate to the three-argument one, so init runs once per
        // instance.
        this(context, null, 0);
    }

    public PositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listview_item_jobs_position_view, this);
        findViews();
    }

    private void findViews() {
        positionName = (TextView) findViewById(R.id.positionName);
        shortName = (TextView) findViewById(R.id.shortName);
        avatar = (ImageView) findViewById(R.id.avatar);
        location = (TextView) findViewById(R.id.location);
        salary = (TextView) findViewById(R.id.salary);
        flowLayout = (FlowLayout) findViewById(R.id.flowLayoutExtra);
        requirement = (TextView) findViewById(R.id.requirement);
        left = (Button) findViewById(R.id.left);
        middle = (Button) findViewById(R.id.middle);
        right = (Button) findViewById(R.id.right);
        time = (TextView) findViewById(R.id.time);
        auditing = (TextView) findViewById(R.id.textView_auditing);
        auditingColors = auditing.getTextColors();

        tagController = new TagController(flowLayout);
    }

    public static String parseTagJson(Object tag){
        try {
            if (tag instanceof HashMap) {
                // Returns the "name" entry of a map tag as text, or "" when the map has no such
                // key. Any type other than map or JSONObject gives null.
                return ((HashMap) tag).get("name") == null ? "" : ((HashMap) tag).get("name").toString();
            }
            else if (tag instanceof JSONObject) {
                // JSONObject.get throws JSONException for a missing key, so a JSON tag without
                // "name" ends up returning null, not "".
                return ((JSONObject) tag).get("name") == null ? "" : ((JSONObject) tag).get("name").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String[] positionTags(Object[] tags) {
        // A null array returns null, not an empty array.
        String[] result = null;
        if (tags != null) {
            List<String> temp = new ArrayList<String>();
            for(Object t :tags){
                // Strings are kept as they are. Other tags go through parseTagJson, and null or
                // empty names are dropped. Example: {"a", map{name=b}, map{}, "c", "d"} gives
                // ["a", "b", "c"].
                if (t instanceof String) {
                    temp.add((String) t);
                }
                else {
                    String ts = parseTagJson(t);
                    if (ts != null && !"".equals(ts)){
                        temp.add(ts);
                    }
                }
            }
            if (temp.size() <= 3) {
                result = new String[temp.size()];
                result = temp.toArray(result);
            } else {
                // subList keeps the original order, so the first three surviving tags are shown
                // and the rest are discarded.
                result = new String[3];
                result = temp.subList(0, 3).toArray(result);
            }
        }
        return result;
    }

    public void fillData(final Position data) {
        positionName.setText(data.position_name);
        shortName.setText(data.position_short_name);

        // Long.valueOf requires position_refresh to hold a decimal long; anything else throws
        // NumberFormatException out of fillData.
        time.setText(App.formatDateFromNow(Long.valueOf(data.position_refresh)));
        // The avatar comes from the company's first carousel image, not from the position. When
        // there are no images, an empty URI is passed instead.
        if (UserStorage.get().getCompany().carousel.length > 0) {   //有图片才加载
        ImageLoader.getInstance().displayImage(UserStorage.get().getCompany().carousel[0].url, avatar);
        } else {
            ImageLoader.getInstance().displayImage("", avatar);
        }
        location.setText(data.position_location);
        salary.setText(data.position_salary);
        requirement.setText(data.position_requirement.trim());
        tagController.populate(positionTags(data.position_tags));

        // A status matching none of the four branches leaves the buttons, texts and notice exactly
        // as an earlier binding set them.
        if (data.position_status.equals("CHECK_SUCCESS")) {
            // Approved state: all three buttons shown, the middle and right ones relabelled; left
            // keeps its layout text.
            left.setVisibility(VISIBLE);
            middle.setVisibility(VISIBLE);
            right.setVisibility(VISIBLE);
            auditing.setVisibility(GONE);
            middle.setText("刷新");
            right.setText("下线");

        }
        else if (data.position_status.equals("PAUSE")) {
            left.setVisibility(VISIBLE);
            middle.setVisibility(VISIBLE);
            right.setVisibility(VISIBLE);
            auditing.setVisibility(GONE);
            middle.setText("上线");
            right.setText("删除");
        }
        else if (data.position_status.equals("WAIT_CHECK")) {
            // Awaiting review: no action buttons, only the audit notice.
            left.setVisibility(GONE);
            middle.setVisibility(GONE);
            right.setVisibility(GONE);
            auditing.setVisibility(VISIBLE);
            auditing.setText("职位正在审核中，请耐心等待");
            auditing.setTextColor(auditingColors);
        }
        else if (data.position_status.equals("CHECK_FAILED")) {
            left.setVisibility(VISIBLE);
            // INVISIBLE hides the middle button but keeps its space in the layout, unlike GONE.
            middle.setVisibility(INVISIBLE);
            right.setVisibility(VISIBLE);
            auditing.setVisibility(VISIBLE);
            if (data.remark != null) {
                auditing.setText("没有通过审核：" + data.remark);
            } else {
                auditing.setText("没有通过审核");
            }
            // The orange colour is set here; WAIT_CHECK puts back the layout's notice and colour.
            auditing.setTextColor(Color.parseColor("#f36611"));
            right.setText("删除");
        }
        // Listeners are rebound on every fillData so each one captures the current Position.
        // callback is read when the click happens, and a click with no callback set does nothing.
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickLeft(data);
                }
            }
        });
        middle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickMiddle(data);
                }
            }
        });
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickRight(data);
                }
            }
        });
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Each method receives the Position bound at the time of the click. What the click means
     * depends on the status-specific labels set in fillData.
     */
    public interface Callback {
        void onClickLeft(Position position);
        void onClickMiddle(Position position);
        void onClickRight(Position position);
    }

}
