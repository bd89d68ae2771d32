package com.ll.work;

import com.ll.App;
import com.ll.Config;
import com.soldavio.model.User;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import stubserver.StubServer;

/** State made through the server's own endpoints, as other clients (companies, the web pages) would make it. */
public final class Backend {
    private static int seq;

    private Backend() {
    }

    /** A mobile no other test uses (the server lives across tests). */
    public static String mobile() {
        return String.format("137%04d%04d", (System.currentTimeMillis() / 1000) % 10000, ++seq % 10000);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return App.getObjectMapper().readValue(bytes.toString("UTF-8"), Map.class);
    }

    @SuppressWarnings("unchecked")
    static String id(Map<String, Object> reply, String key) {
        return (String) ((Map<String, Object>) reply.get(key)).get("_id");
    }

    /** A personal account as the sign-up wizard makes it, stored as a login stores it. */
    public static User signInUser(String fullname) throws Exception {
        Map<String, Object> reply = post("/user/register", "mobile", mobile(), "fullname", fullname, "photo", "",
                "birthday", "1990-01-02", "gender", "0");
        User user = App.getObjectMapper().convertValue(reply, UserResponse.class).user;
        UserStorage.get().saveUser(user);
        return user;
    }

    /** A company account in 宁波 (province 6, city 9); returns the company id. */
    public static String company(String name) throws Exception {
        String mobile = mobile();
        Map<String, Object> reply = post("/company/register", "mobile", mobile, "password", "secret1", "company_name", name,
                "company_shortname", name, "company_location", "浙江 宁波 海曙区", "province_id", "6", "city_id", "9",
                "area_id", "23", "company_address", "中山路1号", "company_intro", "", "company_contact", "李经理",
                "company_telphone", mobile, "files", "[]");
        return id(reply, "company");
    }

    /**
     * A position of the company, published and passed by the server's reviewer. Salary, degree and year are
     * the app's codes ("" = none); area is a city3 area id of 宁波.
     */
    public static String position(StubServer server, String companyId, String name, String area, String salary,
                                  String degree, String year) throws Exception {
        Map<String, Object> reply = post("/company/add_position", "company", companyId, "position_name", name,
                "position_title", "服务员", "position_category", "餐饮", "province_id", "6", "city_id", "9",
                "area_id", area, "position_address", "中山路1号", "position_salary", salary, "position_degree", degree,
                "position_year", year, "position_headcount", "2", "position_intro", "");
        String id = id(reply, "position");
        server.reviewPosition(id, true, null);
        return id;
    }
}
