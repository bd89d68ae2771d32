/*
 * Shows the current user's job applications and company invitations, one Apply per row. getView
 * inflates a row only when no recycled view is given, caches its children in a Holder stored as
 * the view tag, and puts the action layouts and interview button back to their defaults. bindView
 * then fills in company, position, time, logo and the user's avatar, and picks a caption, arrow
 * icon and visible buttons from item.type and item.status. All four action buttons of every row
 * carry their Apply as tag and share the listener given to the constructor, so the caller tells
 * items apart by the tag and buttons by the view id.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.ui.frameworks.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.cloud.CloudManager;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.DataUtils;

/**
 * 我的工作
 */

public class MyWorkPositionArrayAdapter extends BaseArrayAdapter<Apply> {
    /**
     * Caches a row's child views so a recycled row skips findViewById; buttonInterviewBackground
     * keeps the interview button's own background so a row greyed out for one item can be restored
     * when it is reused for another.
     */
    protected class Holder {
        public TextView textViewType;
        public ImageView imageViewCompanyLogo;
        public TextView textViewCompanyName;
        public TextView textViewPosition;
        public TextView textViewTime;
        public ImageView imageViewMyAvatar;
        public ImageView imageViewArrow;
        public Button buttonReject;
        public Button buttonAccept;
        public Button buttonInterview;
        public Button buttonDial;
        public LinearLayout layoutRejectOrAccept;
        public LinearLayout layoutInterviewOrDial;
        public Drawable buttonInterviewBackground;

    }

    /**
     * One listener shared by the reject, accept, interview and dial buttons of every row; handlers
     * must read the Apply from the clicked view's tag.
     */
    private View.OnClickListener onClickListener;


    public MyWorkPositionArrayAdapter(Context context, View.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    /**
     * The id is the Apply's string _id converted by DataUtils.mapStringIdtoLong, so it follows the
     * record rather than its position in the list.
     */
    public long getItemId(int position) {
        Apply item = getItem(position);
        String id = item._id;
        return DataUtils.mapStringIdtoLong(id);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.ll_my_work_list_item, parent, false);
            Holder holder = new Holder();
            holder.textViewType = (TextView) convertView.findViewById(R.id.textView_type);
            holder.textViewTime = (TextView) convertView.findViewById(R.id.textView_time);
            holder.textViewCompanyName = (TextView) convertView.findViewById(R.id.textView_company);
            holder.textViewPosition = (TextView) convertView.findViewById(R.id.textView_position);
            holder.imageViewCompanyLogo = (ImageView) convertView.findViewById(R.id.imageView_company_logo);
            holder.imageViewMyAvatar = (ImageView) convertView.findViewById(R.id.imageView_my_avatar);
            holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageView_arrow);
            holder.buttonReject = (Button) convertView.findViewById(R.id.button_reject);
            holder.buttonAccept = (Button) convertView.findViewById(R.id.button_accept_ganlan);
            holder.buttonInterview = (Button) convertView.findViewById(R.id.button_interview_invite);
            holder.buttonDial = (Button) convertView.findViewById(R.id.button_dial);
            holder.layoutRejectOrAccept = (LinearLayout) convertView.findViewById(R.id.layout_rejectOrAccept);
            holder.layoutInterviewOrDial = (LinearLayout) convertView.findViewById(R.id.layout_interviewOrDial);
            // Read right after inflation, before any bind can swap in the grey colour, so this is
            // the layout's original background.
            holder.buttonInterviewBackground = holder.buttonInterview.getBackground();
            convertView.setTag(holder);
        }


        ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Blocking descendant focus above keeps the row's buttons from taking focus, which would
        // otherwise stop the list from delivering clicks on the row itself.
        Holder holder = (Holder) convertView.getTag();
        /*刷新时将按钮重置*/
        holder.layoutRejectOrAccept.setVisibility(View.GONE);
        // A recycled row may still show the previous item's layouts or a disabled grey interview
        // button; bindView only turns these on, so they must be reset here first.
        holder.layoutInterviewOrDial.setVisibility(View.GONE);
        holder.buttonInterview.setEnabled(true);
        holder.buttonInterview.setBackgroundDrawable(holder.buttonInterviewBackground);

        Apply item = getItem(position);
        bindView(holder, item);

        return convertView;
    }

    protected void bindView(Holder holder, Apply item) {
        String companyName = null;
        String companyLogo = null;
        // The avatar on every row is the stored current user's photo, loaded again on each bind.
        User user = UserStorage.get().loadUser();
        if (item != null && item.company != null) {
            companyName = item.company.company_name;
            // The first carousel image serves as the logo; a null or empty carousel leaves
            // companyLogo null and the logo load below is skipped.
            if (item.company.carousel != null && item.company.carousel.length >= 1) {
                companyLogo = item.company.carousel[0].url;
            }
        }

        // item.created goes through Long.valueOf and is shown relative to now by
        // App.formatDateFromNow.
        String time = App.formatDateFromNow(Long.valueOf(item.created));
        BaseActivity.populateText(holder.textViewTime, time, ""); //时间
        // The third argument is the fallback text, here saying the company or the position has
        // been deleted.
        BaseActivity.populateText(holder.textViewCompanyName, companyName, "该公司已被删除");
        BaseActivity.populateText(holder.textViewPosition, item.position.position_name, "该职位已被删除");//公司和名称
        if (companyLogo != null) {
            ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrlUsingImageMogr2(companyLogo, holder.imageViewCompanyLogo), holder.imageViewCompanyLogo, App.getDisplayImageOptionForPosition());//公司logo
        }
        ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(user.photo, holder.imageViewMyAvatar), holder.imageViewMyAvatar, App.getDisplayImageOptionForUser(0));
        /*type中1表示用户主动投递,2表示企业邀请用户*/
        /*1:WAIT等待确认,REFUSED对方婉拒,ACCEPT双方都已确认处理,拒绝和接受*/
        /*2:WAIT企业招呼感兴趣,REFUSED已经拒绝对方,ACCEPT双方已确认处理*/
        if (item.type == 1) {
            // Type 1 is an application the user sent: WAIT reads as waiting for the company,
            // REFUSED as declined, ACCEPT as both confirmed with interview and dial buttons,
            // DELETE as deleted.
            if ("WAIT".equals(item.status)) {
                holder.textViewType.setText("等待企业确认中...");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_out));//图片
            } else if ("REFUSED".equals(item.status)) {
                holder.textViewType.setText("对方已婉拒");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_refuse));//图片
            } else if ("ACCEPT".equals(item.status)) {
                holder.textViewType.setText("双方已确认");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_accept));//图片
                holder.layoutInterviewOrDial.setVisibility(View.VISIBLE);
                // An empty interview position means there is no interview to open, so the button
                // is disabled and painted grey; getView restores it on the next bind.
                if ("".equals(item.interview.position)) {
                    holder.buttonInterview.setEnabled(false);
                    holder.buttonInterview.setBackgroundColor(getContext().getResources().getColor(R.color.btn_bg_grey));/**灰色不可用*/
                }

            } else if ("DELETE".equals(item.status)) {
                holder.textViewType.setText("已删除");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_refuse));//图片

            }
        } else if (item.type == 2) {
            // Type 2 is an invitation from a company; only its WAIT state shows the reject and
            // accept buttons, and ACCEPT behaves as in type 1.
            if ("WAIT".equals(item.status)) {
                holder.textViewType.setText("企业发来橄榄枝");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_in));//图片
                holder.layoutRejectOrAccept.setVisibility(View.VISIBLE);
            } else if ("REFUSED".equals(item.status)) {
                holder.textViewType.setText("已经拒绝对方");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_refuse));//图片
            } else if ("ACCEPT".equals(item.status)) {
                holder.textViewType.setText("双方已确认");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_accept));//图片
                holder.layoutInterviewOrDial.setVisibility(View.VISIBLE);
                if ("".equals(item.interview.position)) {
                    holder.buttonInterview.setEnabled(false);
                    holder.buttonInterview.setBackgroundColor(getContext().getResources().getColor(R.color.btn_bg_grey));/**灰色不可用*/
                }
            } else if ("DELETE".equals(item.status)) {
                holder.textViewType.setText("已删除");//类型
                holder.imageViewArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_work_refuse));//图片
            }
        }
        /**
         * 如果公司和职位不存在，则隐藏接受拒绝或者邀请
         */
        if (companyName == null || item.position.position_name == null) {
            // Runs after the status branches so it overrides them: an ACCEPT row whose company is
            // null keeps its caption and icon but shows no interview or dial buttons.
            holder.layoutInterviewOrDial.setVisibility(View.GONE);
            holder.layoutRejectOrAccept.setVisibility(View.GONE);
        }
        // Tags and listeners are set on every bind so a recycled row's buttons point at the
        // current Apply, not the one it showed before.
        holder.buttonAccept.setTag(item);
        holder.buttonAccept.setOnClickListener(onClickListener);
        holder.buttonReject.setTag(item);
        holder.buttonReject.setOnClickListener(onClickListener);
        holder.buttonInterview.setTag(item);
        holder.buttonInterview.setOnClickListener(onClickListener);
        holder.buttonDial.setTag(item);
        holder.buttonDial.setOnClickListener(onClickListener);


    }
}
