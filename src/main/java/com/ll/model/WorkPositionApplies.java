/*
 * Holds one job application as the server returns it, with the applied position and its Company
 * object in separate fields, and turns arrays of applications into WorkPosition objects.
 * convertApplyToWorkPosition walks the array in order and, when a Mapper is given, reports each
 * position id paired with its apply id. It then builds each WorkPosition through convert, which
 * round-trips the embedded position through a Jackson map so its string company value is dropped
 * and the apply's Company is set in its place.
 */
package com.ll.model;

import com.ll.App;
import com.soldavio.model.BaseModule;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkPositionApplies extends BaseModule {
    public String gender;
    public int is_read;
    public int type;
    public String fullname;
    public String note;
    public int confirmed;
    public WorkPositionWithoutCompany position;
    public Company company;
    public String user_id;
    public String resume_id;
    public String mobile;
    public Map<String, Object> download;
    public String location;
    public Map<String, Object> refuse;
    public String position_id;
    public String status;
    public String status_text;

    /**
     * Output order matches input order, and an empty array gives an empty array; a null mapper
     * only skips the id pairing.
     */
    public static WorkPosition[] convertApplyToWorkPosition(WorkPositionApplies[] applies, Mapper mapper) {
        ArrayList<WorkPosition> positions = new ArrayList<>();
        for (WorkPositionApplies apply : applies) {
            if (mapper != null) {
                mapper.map(apply.position._id, apply._id);
            }
            WorkPosition p = convert(apply);
            p.status_text = apply.status_text;//这个状态文字是从服务端计算出来的
            positions.add(p);
        }
        return positions.toArray(new WorkPosition[positions.size()]);
    }

    private static WorkPosition convert(WorkPositionApplies apply) {
        /**
         * 这里需要添加公司信息. 公司信息在WorkPositionApplies.company里面
         */
        final ObjectMapper mapper = App.getObjectMapper();
        // Converting to a Map first lets the string-typed company key be removed, so Jackson never
        // tries to read that string into WorkPosition's company field, which holds a Company.
        Map<String, Object> positionMap = mapper.convertValue(apply.position, Map.class);
        positionMap.remove("company");
        WorkPosition position = mapper.convertValue(positionMap, WorkPosition.class);
        position.company = apply.company;
        // The resulting position carries the application's created time, not the position's own.
        position.created = apply.created;
        return position;
    }
}
