package com.ll.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ll.App;
import com.ll.model.BusinessUser;
import com.soldavio.model.User;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class UserHistoryManager {

    private static UserHistoryManager instance;

    private final Context context = App.getInstance();

    private ObjectMapper mapper;

    private UserHistoryManager() {
    }

    public static UserHistoryManager getInstance() {
        if (instance == null) {
            instance = new UserHistoryManager();
        }
        return instance;
    }

    private String convert(User user) {
        String stringJson = null;
        try {
            stringJson = getObjectMapper().writeValueAsString(user);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringJson;
    }
    
    private String convert(BusinessUser businessUser) {
        String stringJson = null;
        try {
            // the history keeps no password fields
            Map<String, Object> fields = getObjectMapper().convertValue(businessUser, Map.class);
            fields.remove("pwdori");
            fields.remove("password");
            stringJson = getObjectMapper().writeValueAsString(fields);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringJson;
    }

    private User convert(String stringJson) {
        User user = null;
        if (stringJson == null) {
            return null;
        }
        try {
            user = getObjectMapper().readValue(stringJson, User.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return user;
    }
    
    private BusinessUser convertBusinessUser(String stringJson) {
        BusinessUser user = null;
        if (stringJson == null) {
            return null;
        }
        try {
            user = getObjectMapper().readValue(stringJson, BusinessUser.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return user;
    }

    private ObjectMapper getObjectMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }

    public void saveUser(String userId, User user) {
        getPref().edit()
            .putString(userId, convert(user))
            .putString("___lastUserId", userId)
            .commit();
    }

    public User getUser(String userId) {
        return convert(getPref().getString(userId, null));
    }
    
    public void saveBusinessUser(String userId, BusinessUser user) {
        getPref().edit()
            .putString(userId, convert(user))
            .putString("___lastBusinessUserId", userId)
            .commit();
    }

    public BusinessUser getBusinessUser(String userId) {
        return convertBusinessUser(getPref().getString(userId, null));
    }

    public String getLastUserId() {
        return getPref().getString("___lastUserId", null);
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences("session_avatars", Context.MODE_PRIVATE);
    }

}
