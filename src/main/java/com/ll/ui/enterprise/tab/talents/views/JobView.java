/*
 * Binds one job application record to a list item, showing the applicant's profile plus status
 * lines whose content depends on a tag and a type. With TAG_TALENTS, type "1" shows read state,
 * "2" shows the reply status, and "3" shows interview and call flags. Any other tag shows the
 * interview time with the same kind of interview and call flags. The four status drawables are
 * sized once in init and reused on each fillData call, and the three getReadable helpers turn raw
 * profile strings into display text.
 */
package com.ll.ui.enterprise.tab.talents.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.model.Apply;
import com.nostra13.universalimageloader.core.ImageLoader;

public class JobView extends RelativeLayout {

    /**
     * Values compared against the record's status field in the type "2" branch.
     */
    private static final String STA_WAIT = "WAIT";
    private static final String STA_REFUSED = "REFUSED";
    private static final String STA_ACCEPT = "ACCEPT";  //已接受

    /**
     * Tag values passed to fillData. Only TAG_TALENTS is compared, so any other tag takes the
     * interview branch.
     */
    public static final String TAG_INTERVIEW_MANAGE = "tag.interview.manage";
    public static final String TAG_TALENTS = "tag.talents";

    private TextView jobHunter;

    private TextView degree;

    private TextView experience;

    private GenderAgeView genderAgeView;

    private TextView salary;

    private TextView salary2;

    private TextView currentLocation;

    private TextView position;

    private TextView applyTime;

    private TextView statusLeft;

    private TextView statusRight;

    private TextView readStatus;

    private ImageView avatar;

    private View footerDivider;

    /**
     * Created after the RelativeLayout super constructor returns and before init, which then gives
     * them bounds.
     */
    private Drawable phoneCalled = getResources().getDrawable(R.drawable.ic_phone_called);
    private Drawable interviewNoticeSended = getResources().getDrawable(R.drawable.ic_interview_notice_sended);
    private Drawable wait = getResources().getDrawable(R.drawable.ic_wait);
    private Drawable decline = getResources().getDrawable(R.drawable.ic_decline);

    /**
     * The shorter constructors chain into the three-argument one, so init runs once per instance.
     */
    public JobView(Context context) {
        this(context,null);
    }

    public JobView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.listview_item_talents_job_view, this);
        jobHunter = (TextView) findViewById(R.id.name);
        applyTime = (TextView) findViewById(R.id.applyTime);
        avatar = (ImageView) findViewById(R.id.avatar);
        degree = (TextView) findViewById(R.id.degree);
        experience = (TextView) findViewById(R.id.experience);
        salary = (TextView) findViewById(R.id.salary);
        salary2 = (TextView) findViewById(R.id.salary2);
        currentLocation = (TextView) findViewById(R.id.currentLocation);
        position = (TextView) findViewById(R.id.position);
        statusLeft = (TextView) findViewById(R.id.statusLeft);
        statusRight = (TextView) findViewById(R.id.statusRight);
        footerDivider = findViewById(R.id.dividerFooter);
        genderAgeView = (GenderAgeView) findViewById(R.id.genderAge);
        readStatus = (TextView) findViewById(R.id.readStatus);

        // setCompoundDrawables uses each drawable's existing bounds, so these must be set or the
        // icons draw with zero size.
        phoneCalled.setBounds(0, 0, phoneCalled.getIntrinsicWidth(), phoneCalled.getIntrinsicHeight());
        interviewNoticeSended.setBounds(0, 0, interviewNoticeSended.getIntrinsicWidth(), interviewNoticeSended.getIntrinsicHeight());
        wait.setBounds(0, 0, wait.getIntrinsicWidth(), wait.getIntrinsicHeight());
        decline.setBounds(0, 0, decline.getIntrinsicWidth(), decline.getIntrinsicHeight());
    }

    public void fillData(Apply data, String tag,String type) {
        jobHunter.setText(data.user.fullname);
        // Loads the avatar by URL through the shared ImageLoader instance, with no display options
        // passed.
        ImageLoader.getInstance().displayImage(data.user.photo, avatar);
        degree.setText(data.user.degree);
        experience.setText(getReadableExperience(data.user.experience));
        genderAgeView.fillData(data.user.gender,data.user.getAge());
        currentLocation.setText("居住地：" + getReadableLocation(data.user.current_location));

        if (tag.equals(TAG_TALENTS)) {
            // created is parsed with Long.valueOf, so it must be a numeric string or a
            // NumberFormatException is thrown.
            applyTime.setText("投递时间：" + App.formatDateFromNow(Long.valueOf(data.created)));
            position.setText("应聘：" + data.position.position_name);

            // This branch shows salary and hides salary2, and the interview branch does the
            // opposite, so a reused view ends up with exactly one salary line.
            salary.setVisibility(VISIBLE);
            salary2.setVisibility(GONE);
            salary.setText(getReadableSalary(data.user.salary));

            // A null or empty type defaults to "1". A type other than "1", "2" or "3" leaves the
            // status lines, divider and read label as the previous binding set them.
            if (type == null || type.equals("")) type = "1";

            if(type.equals("1")) {
                statusLeft.setVisibility(GONE);
                statusRight.setVisibility(GONE);
                // is_read 0 shows the unread label and the divider. Otherwise the divider is
                // INVISIBLE, so it keeps its space, and the label is GONE.
                if (data.is_read == 0) {
                    footerDivider.setVisibility(VISIBLE);
                    readStatus.setText("未读");
                    readStatus.setVisibility(VISIBLE);
                } else {
                    footerDivider.setVisibility(INVISIBLE);
                    readStatus.setVisibility(GONE);
                }
            } else if (type.equals("2")) {
                statusLeft.setVisibility(GONE);
                statusRight.setVisibility(VISIBLE);
                // REFUSED and WAIT each get their own text and left icon; any other status, such
                // as ACCEPT, hides the right status line. data.status must be non-null because
                // equals is called on it.
                if (data.status.equals(STA_REFUSED)) {
                    statusRight.setText("对方拒绝了橄榄枝");
                    statusRight.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    // Indices 1 to 3 keep the existing top, right and bottom drawables while only
                    // the left one is replaced. The same pattern is used for each status icon
                    // below.
                    statusRight.setCompoundDrawables(decline, statusRight.getCompoundDrawables()[1], statusRight.getCompoundDrawables()[2], statusRight.getCompoundDrawables()[3]);
                } else if (data.status.equals(STA_WAIT)) {
                    statusRight.setText("对方正在考虑中...");
                    statusRight.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    statusRight.setCompoundDrawables(wait, statusRight.getCompoundDrawables()[1], statusRight.getCompoundDrawables()[2], statusRight.getCompoundDrawables()[3]);
                } else {
                    statusRight.setVisibility(GONE);
                }
                footerDivider.setVisibility(VISIBLE);
            } else if(type.equals("3")) {
                // When interviewed, the right line shows the interview-notice text and icon. The
                // left line shows the phone-called text only if has_called is non-zero.
                if(data.has_interviewed == 1) {
                    if(data.has_called == 0) {
                        statusLeft.setVisibility(GONE);
                    } else {
                        statusLeft.setVisibility(VISIBLE);
                        statusLeft.setText("已打电话联系");
                        statusLeft.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                        statusLeft.setCompoundDrawables(phoneCalled, statusLeft.getCompoundDrawables()[1], statusLeft.getCompoundDrawables()[2], statusLeft.getCompoundDrawables()[3]);
                    }

                    statusRight.setVisibility(VISIBLE);
                    statusRight.setText("已发面试通知");
                    statusRight.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    statusRight.setCompoundDrawables(interviewNoticeSended, statusRight.getCompoundDrawables()[1], statusRight.getCompoundDrawables()[2], statusRight.getCompoundDrawables()[3]);
                    footerDivider.setVisibility(VISIBLE);
                } else {
                    // When not interviewed, the called state moves to the right line. With no
                    // call, the divider becomes INVISIBLE so the row keeps its height.
                    if(data.has_called == 0) {
                        statusRight.setVisibility(GONE);
                        footerDivider.setVisibility(INVISIBLE);
                    } else {
                        statusRight.setVisibility(VISIBLE);
                        statusRight.setText("已打电话联系");
                        statusRight.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                        statusRight.setCompoundDrawables(phoneCalled, statusRight.getCompoundDrawables()[1], statusRight.getCompoundDrawables()[2], statusRight.getCompoundDrawables()[3]);
                        footerDivider.setVisibility(VISIBLE);
                    }
                    statusLeft.setVisibility(GONE);
                }
            }
        } else {
            // This branch uses the interview date instead of the creation time, and a different
            // prefix on the position line.
            applyTime.setText("面试时间：" + App.formatDateFromNow(data.interview.date));
            position.setText("求职：" + data.position.position_name);

            salary.setVisibility(GONE);
            salary2.setVisibility(VISIBLE);
            salary2.setText(getReadableSalary(data.user.salary));

            // Interviewed records get the same left and right lines as type "3". Without an
            // interview, the called state appears on the left line rather than the right.
            if(data.has_interviewed == 1) {
                if(data.has_called == 0) {
                    statusLeft.setVisibility(GONE);
                } else {
                    statusLeft.setVisibility(VISIBLE);
                    statusLeft.setText("已打电话联系");
                    statusLeft.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    statusLeft.setCompoundDrawables(phoneCalled, statusLeft.getCompoundDrawables()[1], statusLeft.getCompoundDrawables()[2], statusLeft.getCompoundDrawables()[3]);
                }

                statusRight.setVisibility(VISIBLE);
                statusRight.setText("已发面试通知");
                statusRight.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                statusRight.setCompoundDrawables(interviewNoticeSended, statusRight.getCompoundDrawables()[1], statusRight.getCompoundDrawables()[2], statusRight.getCompoundDrawables()[3]);
                footerDivider.setVisibility(VISIBLE);
            } else {
                if(data.has_called == 0) {
                    statusLeft.setVisibility(GONE);
                    footerDivider.setVisibility(GONE);
                } else {
                    statusLeft.setVisibility(VISIBLE);
                    statusLeft.setText("已打电话联系");
                    statusLeft.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    statusLeft.setCompoundDrawables(phoneCalled, statusLeft.getCompoundDrawables()[1], statusLeft.getCompoundDrawables()[2], statusLeft.getCompoundDrawables()[3]);
                }
                statusRight.setVisibility(GONE);
                footerDivider.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Formats years of experience. "0" becomes the no-experience label, and null or empty becomes
     * empty. The no-experience and fresh-graduate labels pass through unchanged. Other values gain
     * a suffix: "3" becomes "3年经验", while "1-3年" already holds the year character and becomes
     * "1-3年经验".
     */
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

    /**
     * Null or blank gives empty text, and the negotiable label is returned as is. Otherwise a
     * lower-bound suffix is added: "5000" becomes "5000元以上", and "5000元" becomes "5000元以上".
     */
    public String getReadableSalary(String salary) {
        if (salary == null || salary.trim().equals("")) {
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

    /**
     * A null or blank location shows the not-filled label. Other text is returned unchanged,
     * without trimming.
     */
    public String getReadableLocation(String location) {
        if (location == null || location.trim().equals(""))
            return "未填写";
        else
            return location;
    }
}
