package com.ll.model;

import com.ll.utils.TimeUtils;
import com.soldavio.model.BaseModule;
import com.soldavio.model.Position;
import com.soldavio.model.User;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Apply extends BaseModule {

    public int confirmed;
    public int has_called;
    public int has_interviewed;
    public String user_id;
    public int type;
    public String position_id;
    public Position position;
    public User user;
    public String fullname;
    public String status_text;
    public Company company;
    public Download download;
    public Interview interview;
    public String status;
    public Refuse refuse;
    public int is_read;
    public String mobile;
    public String gender;
    public String location;

    public static class Download extends BaseModule {
        public String contact_date;
    }

    public static class Interview extends BaseModule {
        public String address;
        public long date;
        public String contact;
        public String company;
        public String position;
        public String tel;
        public String created;
    }

    public static class Refuse extends BaseModule {
        public String reason;
        public String note;
    }
    public static String calcSaggiName(GregorianCalendar cal) {
        if (cal == null) {
            return null;
        } else {
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            return TimeUtils.getConstellation(month + 1, day);
        }

    }

    public String calcSaggiName() {
        GregorianCalendar cal = new GregorianCalendar();
        try {
            cal.setTime(TimeUtils.getSDFyyyyMMdd().parse(created));
        } catch (ParseException e) {
            e.printStackTrace();
            cal = null;
        }

        return calcSaggiName(cal);
    }

}
