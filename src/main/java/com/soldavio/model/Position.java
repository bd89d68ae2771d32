/*
 * A job position as the server sends it: Jackson fills these public fields by the same names from
 * the JSON keys, skips keys that have no field, and BaseModule adds the id and creation time.
 */
package com.soldavio.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A company's own position (management, applies, interviews). Like WorkPosition, but
 * {@code company} is the company's id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position extends BaseModule {

    public String position_name;
    public String position_short_name;
    public String position_title;
    public String position_category;
    public String position_refresh;
    public String position_location;
    public String position_address;
    /**
     * Salary, headcount, ages and the other numbers are kept as the strings the server sends, so
     * no number parsing happens when a reply is read.
     */
    public String position_salary;
    public String position_base_salary;
    public String position_requirement;
    public String position_status;
    public String remark;
    public String position_contacts;
    public String position_telephone;
    public String position_headcount;
    public String position_working_hours;
    public String position_break_days;
    public String position_degree;
    public String position_year;
    public String position_age_from;
    public String position_age_to;
    public String position_intro;
    /**
     * Tags are read as plain objects, whatever each JSON element holds.
     */
    public Object[] position_tags;
    public String province_id;
    public String city_id;
    public String area_id;
    public String company;

    public Position() {
    }

    /**
     * Gives only the name, which is null when the server sent none.
     */
    @Override
    public String toString() {
        return position_name;
    }
}
