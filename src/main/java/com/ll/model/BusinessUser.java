package com.ll.model;

import com.ll.utils.TimeUtils;
import com.soldavio.model.BaseModule;

import java.text.ParseException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessUser extends BaseModule {

    public String pwdori;
    public String fullname;
    public String password;
    public String gender;
    public String last_login;
    public String mobile_verified;
    public String email;
    public String user_type;
    public String company;
    public String source;
    public String photo;
    public String email_verified;
    public String location;
    public String user_status;
    public String username;
    public OpenUser open_user;

    public static class OpenUser {
        public String open_type;
        public String open_id;
        public String verified_type;
        public String verified;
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

    public static String formatBirthDayToValue(long ms) {
        return TimeUtils.getSDFyyyyMMdd().format(ms);
    }
}
