package com.ll.model;

import com.soldavio.model.BaseModule;

import java.util.Map;

public class Resume extends BaseModule {

    public String[] tags;
    public String fullname;
    public String title;
    public String user_id;
    public String mobile;
    public String height;
    public String weight;
    public String location;
    public String salary;
    public String degree;
    public String experience;
    public String gender;
    public String photo;
    public String birthday;
    public String industry;
    public String expect_location;
    public String description;
    public String user;
    public String company;
    public Map<String, String>[] files;
    
    public long parseBirthdayTime() {
        return 0;
    }
}
