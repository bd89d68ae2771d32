/*
 * Binds a User profile to a list item showing name, degree, experience, location, salary, avatar
 * and a GenderAgeView badge. fillData is the only method that writes to the views. Its text goes
 * through three formatting helpers that match those in JobView, except that this salary helper
 * also blanks a salary of "0".
 */
package com.ll.ui.enterprise.tab.talents.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.model.User;

public class TalentsView extends RelativeLayout {

    private TextView name;

    private TextView degree;

    private TextView experience;

    private TextView location;

    private TextView salary;

    private ImageView avatar;

    private GenderAgeView genderAgeView;

    public TalentsView(Context context) {
        super(context);
        init();
    }

    public TalentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TalentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listview_item_talents_view, this);
        name = (TextView) findViewById(R.id.name);
        degree = (TextView) findViewById(R.id.degree);
        experience = (TextView) findViewById(R.id.experience);
        location = (TextView) findViewById(R.id.currentLocation);
        salary = (TextView) findViewById(R.id.salary);
        avatar = (ImageView) findViewById(R.id.avatar);
        genderAgeView = (GenderAgeView) findViewById(R.id.genderAge);
    }

    public void fillData(User data) {
        // A null user leaves every view showing whatever the previous binding set.
        if (data != null) {
            name.setText(data.fullname);
            degree.setText(data.degree);
            experience.setText(getReadableExperience(data.experience));
            location.setText("居住地：" +  getReadableLocation(data.current_location));
            salary.setText(getReadableSalary(data.salary));
            // Unlike JobView, the avatar load passes display options from
            // App.getDisplayImageOptionForUser(0).
            ImageLoader.getInstance().displayImage(data.photo, avatar, App.getDisplayImageOptionForUser(0));
            // data.gender must be non-null, since GenderAgeView.fillData calls equals on it.
            genderAgeView.fillData(data.gender,data.getAge());
        }
    }

    public String getReadableLocation(String location) {
        if (location == null || location.trim().equals(""))
            return "未填写";
        else
            return location;
    }


    public String getReadableExperience(String experience) {
        if ("0".equals(experience)) {
            experience = "无经验";
        } else if (experience == null || experience.equals("")) {
            experience = "";
        } else {
            if (!experience.equals("无经验") && !experience.equals("应届生")) {
                if (!experience.contains("年")) {
                    experience += "年经验";
                } else {
                    experience += "经验";
                }
            }
        }
        return experience;
    }

    public String getReadableSalary(String salary) {
        // A salary of exactly "0" also yields empty text, so it never becomes "0元以上".
        if (salary == null || salary.trim().equals("") || salary.toString().equals("0")) {
            return "";
        }
        if (salary.equals("面议")) {
            return "面议";
        } else {
            if (!salary.contains("元")) {
                return salary + "元以上";
            } else {
                return salary + "以上";
            }
        }
    }
}
