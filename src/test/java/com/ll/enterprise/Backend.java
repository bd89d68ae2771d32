package com.ll.enterprise;

import com.ll.App;
import com.ll.Config;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.storage.UserStorage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Prepares state through the server's own endpoints, as other clients (seekers, the web page) would. */
final class Backend {
    static final String PASSWORD = "secret1";
    private static int seq;

    private Backend() {
    }

    /** A mobile number no other test uses (the server lives across tests). */
    static String mobile() {
        return "13" + String.format("%09d", (System.currentTimeMillis() * 10 + seq++) % 1000000000L);
    }

    static String post(String path, String... keyValues) throws Exception {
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
        return read(c.getInputStream());
    }

    /** A photo upload as the media screens send it (raw bytes). */
    static String upload(byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + "/media/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/jpeg");
        OutputStream out = c.getOutputStream();
        out.write(data);
        out.close();
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String text) throws Exception {
        return App.getObjectMapper().readValue(text, Map.class);
    }

    @SuppressWarnings("unchecked")
    static String id(String reply, String key) throws Exception {
        return (String) ((Map<String, Object>) json(reply).get(key)).get("_id");
    }

    /** Registers a company account (as the register form would) and returns the reply. */
    static String company(String mobile, String name) throws Exception {
        return post("/company/register", "mobile", mobile, "password", PASSWORD, "company_name", name,
                "company_shortname", "", "company_location", "北京 北京 海淀区", "province_id", "1", "city_id", "1",
                "area_id", "2", "company_address", "中关村大街1号", "company_intro", "介绍", "company_contact", "王经理",
                "company_telphone", mobile, "files", "[{\"file_url\":\"" + Config.SERVER_URL + "/media/none\",\"file_type\":\"image\"}]");
    }

    /** Keeps the account as a successful enterprise login does; returns the company id. */
    static String signIn(String reply) throws Exception {
        BusinessUserResponse r = App.getObjectMapper().readValue(reply, BusinessUserResponse.class);
        UserStorage.get().setClientType(ClientType.ENTERPRISE);
        UserStorage.get().saveBusinessUser(r.user);
        UserStorage.get().saveCompany(r.company);
        return r.company._id;
    }

    static String signInNewCompany() throws Exception {
        return signIn(company(mobile(), "橄榄餐饮"));
    }

    /** A position of the company (as the new-position form sends it); the reviewer, if given, passes it. */
    static String position(String companyId, String name, String title, StubServer reviewer) throws Exception {
        String id = id(post("/company/add_position", "company", companyId, "position_category", title.substring(0, 4),
                "position_title", title, "position_name", name, "position_location", "北京 北京 海淀区", "province_id", "1",
                "city_id", "1", "area_id", "2", "position_address", "中关村", "position_headcount", "3",
                "position_salary", "4", "position_base_salary", "3000", "position_tags", "[{\"name\":\"包吃\",\"tags\":\"[]\"}]",
                "position_degree", "-1", "position_year", "-1", "position_intro", "工作内容"), "position");
        if (reviewer != null) {
            reviewer.reviewPosition(id, true, null);
        }
        return id;
    }

    /** A seeker with a résumé (as the personal sign-up and profile screens would make it); returns the id. */
    static String seeker(String fullname, String gender, String birthday, String title) throws Exception {
        String mobile = mobile();
        String id = id(post("/user/register", "mobile", mobile, "fullname", fullname, "gender", gender,
                "birthday", birthday, "photo", ""), "user");
        post("/user/update", "user_id", id, "degree", "5", "salary", "3", "title", title, "experience", "4",
                "current_location", "北京 海淀区");
        return id;
    }

    /** The seeker applies from the position page (W4); returns the apply id. */
    static String apply(String userId, String positionId) throws Exception {
        return id(post("/position/apply", "user_id", userId, "position_id", positionId), "apply");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String reply, String key) throws Exception {
        return (List<Map<String, Object>>) json(reply).get(key);
    }
}
