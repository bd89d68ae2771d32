package com.ll.model;

import com.ll.App;
import com.soldavio.model.BaseModule;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkPosition extends BaseModule {

    public String position_short_name;
    public String position_gender;
    public String position_location;
    public String position_name;
    public String distance;
    public String position_telephone;
    public String position_salary;
    public String position_type;
    public int view_count;
    public String position_refresh;
    public String position_industry;
    public String position_headcount;
    public String position_contacts;
    public int position_resume_count;
    public String position_start;
    public String position_end;
    public String status_text;
    public String source;
    public Company company;
    public String position_status;
    public int position_resume_unread_count;
    public String position_degree;
    public String position_requirement;
    public String position_intro;
    public String position_deadline;
    public String applyCreate;
    public Object[] position_tags;
    public String position_year;
    public String position_age_from;
    public String position_age_to;

    public String parsePublishTimeRelative() {
        String relativeTime;
        try {
            long posReTime = Long.parseLong(position_refresh);
            relativeTime = App.formatDateFromNow(posReTime);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            relativeTime = App.formatDateFromNow(position_refresh);
        }

        if (relativeTime == null) {
            try {
                long posTime = Long.parseLong(created);
                relativeTime = App.formatDateFromNow(posTime);
            } catch(NumberFormatException e) {
                e.printStackTrace();
                relativeTime = App.formatDateFromNow(created);
            }
        }

        return relativeTime;
    }
}
