/*
 * Adapter for FriendUser rows that uses the base class hooks: newView inflates the friend row
 * layout and bindView fills it, looking children up through the cached findView. The
 * textViewPublishDate field first gets the distance. When curType is SAME_TITLE it is overwritten
 * with an experience label, and when curType is SAME_HOMETOWN with a hometown. When a Callback is
 * given, each followed user's row shows an unfollow button whose tag holds the user's _id. A click
 * on that button passes the id to performUnfollow.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.manager.BaseLocationManager;
import com.ll.model.FriendUser;
import com.ll.request.FriendRequest.RequestType;
import com.ll.utils.Ruler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FriendArrayAdapter extends BaseArrayAdapter<FriendUser> implements View.OnClickListener
{
    /**
     * Null for the first two constructors, which hides every unfollow button.
     */
    public Callback callback;
    /**
     * Null unless set through the constructor or directly; only SAME_TITLE and SAME_HOMETOWN
     * change what the date field shows.
     */
    public RequestType curType = null;

    public FriendArrayAdapter(Context context)
    {
        super(context);
    }

    public FriendArrayAdapter(Context context, RequestType type)
    {
        super(context);
        this.curType = type;
    }

    public FriendArrayAdapter(Context context, Callback callback)
    {
        super(context);
        this.callback = callback;
    }


    @Override
    protected View newView(LayoutInflater inflater, int position, FriendUser item, ViewGroup parent)
    {
        return inflater.inflate(R.layout.ll_friend_list_item, parent, false);
    }

    @Override
    protected void bindView(int position, FriendUser item, View view)
    {
        ImageView photoImageView = findView(view, R.id.imageViewAvatar);
        ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(item.photo, photoImageView),
                photoImageView, App.getDisplayImageOptionForUser(0));

        ((TextView) findView(view, R.id.textViewTitle)).setText(item.fullname);
        String distance = item.distance;
        // With no stored distance, it is computed from the current location and the item's gps.
        // 250 m gives "200 米", because 250/100 truncates to 2, and 3700 m gives "3 公里". Under 100
        // m a fixed label is used. With no location or gps the field falls back to "未知".
        if (distance == null)
        {
            Pair<Double, Double> me = BaseLocationManager.getInstance().getCurrentLocation();
            if (me != null && item.gps != null)
            {
                double meter = Ruler.gps2m(me.first, me.second, item.gps.latitude, item.gps.longitude);
                if (meter < 100)
                {
                    distance = "100米内";
                } else if (meter < 1000)
                {
                    distance = ((int) (meter / 100)) * 100 + " 米";
                } else
                {
                    distance = ((int) (meter / 1000)) + " 公里";
                }
            }
        }
        if (distance == null) {
            distance = "未知";
        }
        ((TextView) findView(view, R.id.textViewPublishDate)).setText(distance);

        
        
        if (RequestType.SAME_TITLE.equals(curType)) {
        	String experience = null;
        	if (item.experience != null) {
	        	
	        	// The codes "1" to "6" map to fixed labels; any other code, or a null one, leaves
	        	// the field empty.
	        	switch (item.experience) {
				case "1":
					experience = "应届生";
					break;
				case "2":
					experience = "无经验";
					break;
				case "3":
					experience = "1年以内经验";
					break;
				case "4":
					experience = "1–3年经验";
					break;
				case "5":
					experience = "3–5年经验";
					break;
				case "6":
					experience = "5年以上经验";
					break;
				default:
					break;
				}
        	}
        	if(experience != null) {
                ((TextView) findView(view, R.id.textViewPublishDate)).setText(experience);
        	}else {
                ((TextView) findView(view, R.id.textViewPublishDate)).setText("");
        	}
        }else if(RequestType.SAME_HOMETOWN.equals(curType)){
        	String hometown = null;
        	// Splits on single spaces; one part uses that part, two or three parts use the second,
        	// and a trailing 省 or 市 is removed. For example, "广东省 深圳市" gives "深圳". Any other count
        	// sets null text, and item.location must be non-null here.
        	String[] homeArr = item.location.split(" ");
        	switch (homeArr.length) {
			case 1:
				if (homeArr[0].length() > 0) {
					String str = homeArr[0].substring(homeArr[0].length()-1, homeArr[0].length());
					if (!TextUtils.isEmpty(str)&&(str.equals("省")||str.equals("市"))) {
						hometown = homeArr[0].substring(0,homeArr[0].length()-1);
					}else {
						hometown = homeArr[0];
					}
				}
				break;
			case 2:
			case 3:
				if (homeArr[1].length() > 0) {
					String str = homeArr[1].substring(homeArr[1].length()-1, homeArr[1].length());
					if (!TextUtils.isEmpty(str)&&(str.equals("省")||str.equals("市"))) {
						hometown = homeArr[1].substring(0,homeArr[1].length()-1);
					}else{
						hometown = homeArr[1];
					}
				} 
				break;

			default:
				break;
			}
        	((TextView) findView(view, R.id.textViewPublishDate)).setText(hometown);
        }

        String ageStr = "";
        // Age is the difference of calendar years only, so a birthday later in the current year
        // still counts; a zero or negative result leaves the age empty.
        Long birthTime = item.parseBirthDay();
        if (birthTime != null)
        {
            GregorianCalendar current = new GregorianCalendar();
            int curYear = current.get(Calendar.YEAR);
            current.setTimeInMillis(birthTime);
            int years = curYear - current.get(Calendar.YEAR);
            if (years > 0)
                ageStr = years + "岁";
        }
        ((TextView) findView(view, R.id.textViewMessage))
                .setText(("0".equals(item.gender) ? "男" : "女") + " " + ageStr);
        ((TextView) findView(view, R.id.textViewSubTitle)).setText(item.sig);

        TextView button = findView(view, R.id.buttonUnfollow);
        // Visible only when a callback exists and reports the user as followed; the tag carries
        // the id that onClick reads back.
        button.setVisibility(callback == null ? View.GONE : callback.isFollowing(item._id) ? View.VISIBLE : View.GONE);
        button.setTag(item._id);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The instanceof check skips views whose tag is not a String, such as a button bound to a
        // null id.
        if (callback != null && v.getTag() instanceof String)
            callback.performUnfollow((String) v.getTag());
    }

    public interface Callback
    {
        public boolean isFollowing(String followedId);

        public void performUnfollow(String followedId);
    }
}
