package com.ll.model;

import com.ll.utils.TimeUtils;
import com.soldavio.model.BaseModule;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendUser extends BaseModule {

    public String fullname;
    public String title;
    public String password;
    public String user_type;
    public String mobile;
    public String hobby;
    public String current_location;
    public String current_city_id;
    public String current_province_id;
    public String current_area_id;
    public String degree;
    public String photo;
    public String experience;
    public String credit;
    public String device_type;
    public String city_id;
    public String province_id;
    public String area_id;
    public String device_token;
    public Gps gps;
    public String user_status;
    public String salary;
    public String work_opinion;
    public String distance;
    public String last_login;
    public String location;
    public String created;
    public String gender;
    public String sig;
    public String birthday;
    public OpenUser open_user;
    public WorkExperiences[] work_experiences;
    public ExpectedLocation[] expected_locations;
    public ExpectedWork[] expected_works;
    public Map<String, String>[] files;

    public static class OpenUser implements Serializable {
        public String open_type;
        public String open_id;
        public String verified_type;
        public String verified;
    }

    public static class ExpectedLocation extends BaseModule {
        public String location;
        public String city_id;
        public String province_id;
        public String area_id;

        @Override
        public String toString() {
            return location;
        }
    }

    public static class Gps extends BaseModule {
        public double latitude;
        public double longitude;
    }

    public static class ExpectedWork extends BaseModule {
        public String title;
        public String title_id;

        @Override
        public String toString() {
            return this.title;
        }
    }

    public static class WorkExperiences extends BaseModule {
        public String title_id;
        public String title;
        public String year;
        public String company;
        public int is_current;

        @JsonIgnore
        public boolean isCurrent() {
            return (is_current > 0);
        }

        @Override
        public String toString() {
            return this.title;
        }
    }

    public long parseLastUpdateTime() {
        long updateTime;
        try {
            updateTime = TimeUtils.getSDFyyyyMMddHHmmss().parse(this.last_login).getTime();
        } catch (ParseException e) {
            updateTime = System.currentTimeMillis();
            e.printStackTrace();
        }

        return updateTime;
    }

    public Long parseBirthDay() {
        Long birthDay;
        if (this.birthday == null) {
            return null;
        }
        try {
            birthDay = TimeUtils.getSDFyyyyMMdd().parse(this.birthday).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            birthDay = null;
        }

        return birthDay;
    }

    public String getAge() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(parseBirthDay() == null
            ? System.currentTimeMillis()
            : parseBirthDay().longValue());
        int birthYear = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(System.currentTimeMillis());
        int currentYear = cal.get(Calendar.YEAR);

        return String.valueOf(currentYear - birthYear);
    }

    public static String formatBirthDayToValue(long ms) {
        return TimeUtils.getSDFyyyyMMdd().format(ms);
    }

}
