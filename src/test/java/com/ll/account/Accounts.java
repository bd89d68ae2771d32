package com.ll.account;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.ll.Config;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.model.User;
import com.soldavio.response.BusinessUserResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import androidx.test.platform.app.InstrumentationRegistry;

/** Accounts made on the server replacement through its own endpoints, for the account tests. */
class Accounts {
    private static int counter;

    /** A mobile no other test uses (the server lives across tests). */
    static String newMobile() {
        return String.format("139%04d%04d", (System.currentTimeMillis() / 1000) % 10000, ++counter);
    }

    static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
    }

    /** The key of a picture stored as the media upload stores it. */
    static String upload() throws Exception {
        String json = send("/media/upload", "image/jpeg", new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        return (String) new ObjectMapper().readValue(json, java.util.Map.class).get("key");
    }

    private static String send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** A personal account (as the wizard makes it), with a password unless null. */
    static User register(String mobile, String password) throws Exception {
        String json = post("/user/register", "mobile", mobile, "fullname", "张三" + mobile.substring(7),
                "photo", "", "birthday", "1990-01-02", "gender", "0");
        if (password != null) {
            post("/user/reset_password", "mobile", mobile, "password", password);
            json = post("/user/login", "mobile", mobile, "password", password);
        }
        return new ObjectMapper().readValue(json, UserResponse.class).user;
    }

    /** A registered personal user stored as the session, as a login leaves it. */
    static User signIn(String mobile, String password) throws Exception {
        User user = register(mobile, password);
        UserStorage.get().setClientType(ClientType.PERSONAL);
        UserStorage.get().saveUser(user);
        return user;
    }

    /** A company account stored as the session, as an enterprise login leaves it. */
    static void signInCompany(String mobile, String password) throws Exception {
        post("/company/register", "mobile", mobile, "password", password, "company_name", "公司" + mobile);
        BusinessUserResponse r = new ObjectMapper().readValue(
                post("/company/login", "username", mobile, "password", password), BusinessUserResponse.class);
        UserStorage.get().setClientType(ClientType.ENTERPRISE);
        UserStorage.get().saveBusinessUser(r.user);
        UserStorage.get().saveCompany(r.company);
    }

    /** The SMS code the screen is waiting for: the one it keeps in its saved state. */
    static String smsCode(Activity a) {
        Bundle state = new Bundle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnSaveInstanceState(a, state);
        return state.getString("previousVerifyCode");
    }
}
