/*
 * Renders job positions as list rows: publisher name, title, salary, city, publish time, distance,
 * a logo from the company's first carousel image, a verified badge and up to three tags. getView
 * inflates layoutRes only when no view is recycled and caches the children in a Holder; bindView
 * then rewrites every field it shows. Static helpers turn a position's tag array, whose elements
 * may be Strings, HashMaps or JSONObjects carrying a "name", into plain strings for the
 * TagController or into a coloured SpannableString.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.model.WorkPosition;
import com.ll.ui.controllers.TagController;
import com.ll.ui.frameworks.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;
import com.soldavio.widget.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPositionArrayAdapter extends BaseArrayAdapter<WorkPosition> {
    protected class Holder {
        public TextView textViewPublisher;
        public TextView textViewPublishTime;
        public ImageView imageViewRenZheng;
        public ImageView imageViewPhoto;
        public TextView textViewTitle;
        public TextView textViewSalary;
        public TextView textViewExtra;
        public TextView textViewCity;
        public TagController tagController;

        public TextView textViewSubTitle;
        public TextView textViewRequirement;
        public LinearLayout viewImageRightPart;
        public TextView textViewDistance;
        public TextView textViewLine;
    }

    /**
     * Row layout to inflate; a layout passed to the second constructor must hold all the ids
     * getView looks up.
     */
    private int layoutRes = R.layout.ll_work_list_item;

    public WorkPositionArrayAdapter(Context context) {
        super(context);
    }

    public WorkPositionArrayAdapter(Context context, int layoutRes) {
        super(context);
        this.layoutRes = layoutRes;
    }

    /**
     * Returns the "name" entry as text, or "" when a HashMap has none, and null for any other
     * type. JSONObject.get throws JSONException on a missing key, so a JSONObject without "name"
     * is logged and yields null, not "".
     */
    public static String parseTagJson(Object tag) {
        try {
            if (tag instanceof HashMap) {
                return ((HashMap) tag).get("name") == null ? "" : ((HashMap) tag).get("name").toString();
            } else if (tag instanceof JSONObject) {
                return ((JSONObject) tag).get("name") == null ? "" : ((JSONObject) tag).get("name").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Appends each tag followed by two spaces and paints only the tag text with the next
     * TagController colour. For example "A" plus a map with name "B" gives "A  B  " with spans
     * over A and B; a tag that parses to null adds an empty span.
     */
    public static SpannableString bindTags(Object[] tags) {
        if (tags == null) return null;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (Object tag : tags) {

            if (tag instanceof String) {
                int startTag = builder.length();
                builder.append((String) tag);
                int endTag = builder.length();
                builder.setSpan(new BackgroundColorSpan(TagController.getNextColor()), startTag, endTag, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("  ");
            } else {
                int startTag = builder.length();
                String returnTag = parseTagJson(tag);
                Log.w("returnTag:", String.valueOf(returnTag));
                builder.append(returnTag == null ? "" : returnTag);
                int endTag = builder.length();
                builder.setSpan(new BackgroundColorSpan(TagController.getNextColor()), startTag, endTag, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("  ");
            }
        }
        return SpannableString.valueOf(builder);
    }


    /**
     * Strings are kept as they are, even empty, while parsed names that are null or empty are
     * dropped; at most the first three survive, so five usable tags become the first three.
     */
    public static String[] positionTags(Object[] tags) {


        if (tags == null) return null;
        ArrayList<String> tagsList = new ArrayList<String>();
        for (Object tag : tags) {
            if (tag instanceof String) {
                tagsList.add((String) tag);
            } else {
                String returnTag = parseTagJson(tag);
                if (returnTag != null && !"".equals(returnTag)) {
                    tagsList.add(returnTag);
                }
            }

        }
        if (tagsList.size() <= 3) {
            return tagsList.toArray(new String[tagsList.size()]);
        }
        // subList is only a view, so its three elements are copied into a new array.
        return tagsList.subList(0, 3).toArray(new String[3]);

    }


    /**
     * Stable ids hold because getItemId derives from each position's _id, not from its index.
     */
    public boolean hasStableIds() {
        return true;
    }

    public long getItemId(int position) {
        WorkPosition item = getItem(position);
        String id = item._id;
        return DataUtils.mapStringIdtoLong(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(layoutRes, parent, false);
            Holder holder = new Holder();

            holder.imageViewRenZheng = (ImageView) convertView.findViewById(R.id.imageViewRenZheng);
            holder.textViewPublisher = (TextView) convertView.findViewById(R.id.textViewPublisher);

            holder.imageViewPhoto = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.textViewSalary = (TextView) convertView.findViewById(R.id.textViewSalary);
            holder.textViewExtra = (TextView) convertView.findViewById(R.id.textViewExtra);
            holder.textViewCity = (TextView) convertView.findViewById(R.id.textViewCity);
            holder.textViewPublishTime = (TextView) convertView.findViewById(R.id.textViewPublishTime);
            holder.tagController = new TagController((FlowLayout) convertView.findViewById(R.id.flowLayoutExtra));

            holder.textViewSubTitle = (TextView) convertView.findViewById(R.id.textViewSubTitle);
            holder.textViewRequirement = (TextView) convertView.findViewById(R.id.textViewRequirement);
            holder.viewImageRightPart = (LinearLayout) convertView.findViewById(R.id.imageRightPartView);
            holder.textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
            holder.textViewLine = (TextView) convertView.findViewById(R.id.textViewLine);


            convertView.setTag(holder);
        }

        // No reset is needed here because bindView sets text or visibility on every view it uses.
        Holder holder = (Holder) convertView.getTag();

        WorkPosition item = getItem(position);
        bindView(holder, item);

        return convertView;
    }

    protected void bindView(Holder holder, WorkPosition item) {
        String publisherName = null;
        String publisherLogoUrl = null;
        String status = null;
        // A non-empty short name wins over the full company name; with no company both the name
        // and the verification status stay null.
        if (item.company != null) {
            status = item.company.authenticate_status;
            if (item.company.company_shortname != null && !"".equals(item.company.company_shortname)) {
                publisherName = item.company.company_shortname;
            } else {

                publisherName = item.company.company_name;
            }
        }

        if ((item.company != null) && (item.company.carousel != null) && (item.company.carousel.length >= 1)) {
            publisherLogoUrl = item.company.carousel[0].url;
        }

        BaseActivity.populateText(holder.textViewPublisher, publisherName, "");

        BaseActivity.populateText(holder.textViewTitle, item.position_name, "");
        // The salary goes through the "%s" format, with an empty fallback.
        BaseActivity.populateTextFormat(holder.textViewSalary, "%s", "", item.position_salary);
        BaseActivity.populateText(holder.textViewCity, item.position_location, "不限");
        BaseActivity.populateText(holder.textViewPublishTime, item.parsePublishTimeRelative(), "");
        BaseActivity.populateText(holder.textViewSubTitle, item.position_short_name);
        BaseActivity.populateText(holder.textViewRequirement, item.position_requirement);
        BaseActivity.populateText(holder.textViewDistance, item.distance, "");

        // textViewLine is visible only when a non-empty distance is shown.
        if (item.distance == null || "".equals(item.distance)) {

            holder.textViewLine.setVisibility(View.GONE);
        } else {
            holder.textViewLine.setVisibility(View.VISIBLE);
        }


// 离线解析标签
        holder.textViewExtra.setVisibility(View.GONE);
        // textViewExtra is always hidden; tags are shown through the TagController, at most three
        // from positionTags.
        holder.tagController.populate(positionTags(item.position_tags));


        // Hiding the photo when there is no logo keeps a recycled row from showing the previous
        // item's logo.
        if (publisherLogoUrl == null) {
            holder.imageViewPhoto.setVisibility(View.GONE);
        } else {
            holder.imageViewPhoto.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(
                    CloudManager.makePreviewUrlUsingImageMogr2(publisherLogoUrl, holder.imageViewPhoto),
                    holder.imageViewPhoto,
                    App.getDisplayImageOptionForPosition());

        }

        // The badge appears only when authenticate_status is the string "3"; a missing company
        // gives null and hides it.
        if ("3".equals(status)) {
            holder.imageViewRenZheng.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewRenZheng.setVisibility(View.GONE);
        }
    }
}
