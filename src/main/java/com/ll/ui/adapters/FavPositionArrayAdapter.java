/*
 * Adapter for WorkPositionApplies rows that overrides getView to build its own rows instead of
 * using the base newView/bindView hooks. It keeps each row's child views in a Holder stored as the
 * row's tag. A row shows the company name and its first carousel image, and the position's title,
 * salary, city, relative publish time, subtitle, requirement and distance. It also shows up to
 * three tags through a TagController. The static helpers turn tag arrays holding Strings, HashMaps
 * or JSONObjects into names: parseTagJson reads the "name" entry, positionTags keeps the first
 * three usable names, and bindTags builds one styled string.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.text.Spannable;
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
import com.ll.model.WorkPositionApplies;
import com.ll.ui.controllers.TagController;
import com.ll.ui.frameworks.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;
import com.soldavio.widget.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class FavPositionArrayAdapter extends BaseArrayAdapter<WorkPositionApplies>
{
    /**
     * Row layout, which the two-argument constructor replaces; the layout must contain every id
     * that getView looks up.
     */
    private int layoutRes = R.layout.ll_work_list_item;

    public FavPositionArrayAdapter(Context context)
    {
        super(context);
    }

    public FavPositionArrayAdapter(Context context, int layoutRes)
    {
        super(context);
        this.layoutRes = layoutRes;
    }

    /**
     * Returns "" when the "name" value is null and null for any other type of input. It also
     * returns null when JSONObject.get throws, which happens when the "name" key is missing.
     */
    public static String parseTagJson(Object json)
    {
        try
        {
            if (json instanceof HashMap)
            {
                return ((HashMap<?, ?>) json).get("name") == null ? "" : ((HashMap<?, ?>) json)
                        .get("name").toString();

            } else if (json instanceof JSONObject)
            {

                return ((JSONObject) json).get("name") == null ? "" : ((JSONObject) json).get(
                        "name").toString();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each tag gets its own BackgroundColorSpan from TagController.getNextColor and is followed by
     * two spaces. Example: ["a", {"name":"bc"}] gives "a  bc  " with spans over 0–1 and 3–5. A
     * null array returns null, and a non-string tag whose name cannot be read adds an empty span.
     */
    public static SpannableString bindTags(Object[] tags)
    {
        if (tags == null)
            return null;
        SpannableStringBuilder result = new SpannableStringBuilder();

        for (Object json : tags)
        {
            if (json instanceof String == false)
            {
                int currentOffset = result.length();
                String returnTag = parseTagJson(json);
                if (returnTag == null)
                    returnTag = "";
                Log.w("returnTag:", returnTag);
                result.append(returnTag);
                // The span ends at the length after appending and starts that many characters
                // back, so it covers exactly the tag just added.
                currentOffset = result.length();
                result.setSpan(new BackgroundColorSpan(TagController.getNextColor()),
                        currentOffset - returnTag.length(),
                        currentOffset,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.append("  ");
            } else
            {
                int currentOffset = result.length();
                result.append((String) json);
                currentOffset = result.length();
                result.setSpan(new BackgroundColorSpan(TagController.getNextColor()),
                        currentOffset - ((String) json).length(),
                        currentOffset,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.append("  ");
            }
        }

        return SpannableString.valueOf(result);
    }

    /**
     * String entries are kept as they are, even empty ones, while parsed names that are null or
     * empty are dropped. Example: ["x", a map without a name, {"name":"y"}, "z", "w"] gives {"x",
     * "y", "z"}.
     */
    public static String[] positionTags(Object[] tags)
    {
        if (tags == null)
            return null;
        ArrayList<String> result = new ArrayList<String>();

        for (Object json : tags)
        {
            if (json instanceof String == false)
            {
                String tagName = parseTagJson(json);
                if (tagName == null || "".equals(tagName))
                    continue;
                else
                    result.add(tagName);
            } else
            {
                result.add((String) json);
            }
        }
        // Results with more than three entries are cut to their first three.
        if (result.size() <= 3)
        {
            String[] dest = new String[result.size()];
            return result.toArray(dest);
        } else
        {
            String[] dest = new String[3];
            List<String> list = result.subList(0, 3);
            return list.toArray(dest);
        }
    }

    /**
     * Ids are stable because getItemId derives each one from the item's _id.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        WorkPositionApplies item = getItem(position);
        String id = item._id;
        return DataUtils.mapStringIdtoLong(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View convertedView = convertView;
        // Child lookups and the TagController are created only once per inflated row; recycled
        // rows reuse the Holder taken from the tag.
        if (convertedView == null)
        {
            convertedView = LayoutInflater.from(parent.getContext()).inflate(
                    layoutRes, parent, false);
            Holder holder = new Holder();
            holder.imageViewRenZheng = (ImageView) convertedView
                    .findViewById(R.id.imageViewRenZheng);
            holder.textViewPublisher = (TextView) convertedView
                    .findViewById(R.id.textViewPublisher);
            holder.imageViewPhoto = (ImageView) convertedView
                    .findViewById(R.id.imageViewPhoto);
            holder.textViewTitle = (TextView) convertedView
                    .findViewById(R.id.textViewTitle);
            holder.textViewSalary = (TextView) convertedView
                    .findViewById(R.id.textViewSalary);
            holder.textViewExtra = (TextView) convertedView
                    .findViewById(R.id.textViewExtra);
            holder.textViewCity = (TextView) convertedView.findViewById(R.id.textViewCity);
            holder.textViewPublishTime = (TextView) convertedView
                    .findViewById(R.id.textViewPublishTime);
            holder.tagController = new TagController(
                    (FlowLayout) convertedView.findViewById(R.id.flowLayoutExtra));
            holder.textViewSubTitle = (TextView) convertedView
                    .findViewById(R.id.textViewSubTitle);
            holder.textViewRequirement = (TextView) convertedView
                    .findViewById(R.id.textViewRequirement);

            holder.viewImageRightPart = (LinearLayout) convertedView
                    .findViewById(R.id.imageRightPartView);

            holder.textViewDistance = (TextView) convertedView.findViewById(R.id.textViewDistance);

            holder.textViewLine = (TextView) convertedView.findViewById(R.id.textViewLine);
            convertedView.setTag(holder);
        }
        Holder holder = (Holder) convertedView.getTag();
        WorkPositionApplies item = getItem(position);
        bindView(holder, item);

        return convertedView;
    }

    /**
     * companyName stays null when there is no company, and companyLogo also stays null without a
     * first carousel entry; item.position is read without a check, so it must be non-null.
     */
    protected void bindView(Holder holder, WorkPositionApplies item)
    {
        String companyName = null;
        String companyLogo = null;
        if (item.company != null)
        {
            companyName = item.company.company_name;
        }
        if (item.company != null && item.company.carousel != null
                && item.company.carousel.length >= 1)
        {
            companyLogo = item.company.carousel[0].url;
        }

        BaseActivity.populateText(holder.textViewPublisher, companyName, "");
        BaseActivity.populateText(holder.textViewTitle, item.position.position_name, "");
        BaseActivity
                .populateTextFormat(holder.textViewSalary, "%s", "", item.position.position_salary);
        BaseActivity.populateText(holder.textViewCity, item.position.position_location, "不限");
        BaseActivity
                .populateText(holder.textViewPublishTime, item.position.parsePublishTimeRelative(),
                        "");
        BaseActivity.populateText(holder.textViewSubTitle, item.position.position_short_name);
        BaseActivity.populateText(holder.textViewRequirement, item.position.position_requirement);
        BaseActivity.populateText(holder.textViewDistance, item.position.distance, "");

        if(item.position.distance == null || "".equals(item.position.distance)){
            holder.textViewLine.setVisibility(View.GONE);
        } else {
            holder.textViewLine.setVisibility(View.VISIBLE);
        }

        // textViewExtra is always hidden; tags are shown in the flow layout through the
        // TagController instead.
        holder.textViewExtra.setVisibility(View.GONE);
        holder.tagController.populate(positionTags(item.position.position_tags));
        // Without a logo the photo view is hidden; otherwise ImageLoader loads a preview URL that
        // CloudManager builds from the logo URL and the photo view.
        if (companyLogo == null)
        {
            holder.imageViewPhoto.setVisibility(View.GONE);

        } else
        {
            holder.imageViewPhoto.setVisibility(View.VISIBLE);
            ImageLoader
                    .getInstance()
                    .displayImage(
                            CloudManager.makePreviewUrlUsingImageMogr2(companyLogo,
                                    holder.imageViewPhoto),
                            holder.imageViewPhoto,
                            App.getDisplayImageOptionForPosition());
        }

        // The badge is shown only when source equals the empty string; a null or any other source
        // hides it.
        if ("".equals(item.position.source))
        {
            holder.imageViewRenZheng.setVisibility(View.VISIBLE);
        } else
        {
            holder.imageViewRenZheng.setVisibility(View.GONE);
        }
    }

    /**
     * Per-row cache of child views, filled once when getView inflates a row and stored as that
     * row's tag.
     */
    protected class Holder
    {
        public ImageView imageViewRenZheng;
        public TextView textViewPublisher;
        public TextView textViewTitle;
        public TextView textViewSalary;
        public TextView textViewCity;
        public TextView textViewPublishTime;
        public TextView textViewExtra;
        public ImageView imageViewPhoto;
        public TextView textViewSubTitle;
        public TextView textViewRequirement;
        public TagController tagController;

        public LinearLayout viewImageRightPart;

        public TextView textViewDistance;
        public TextView textViewLine;
    }
}
