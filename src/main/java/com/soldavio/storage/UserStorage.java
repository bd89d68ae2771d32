/*
 * Holds the logged-in session: a personal User, a BusinessUser and a Company, cached in memory and
 * mirrored as JSON in the session preference file. It also keeps sign-up parameters, the current
 * location, the client type, the first-run flag and the last-run app version, which are read from
 * the file on every call. Save methods write both the field and the file, and load methods fill an
 * empty field from the file, so a value survives restarts. get() builds the singleton and, when
 * AUTO_LOGIN is set, stores TEST_USER_JSON as the user.
 */
package com.soldavio.storage;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ll.App;
import com.ll.model.BusinessUser;
import com.ll.model.Company;
import com.ll.model.Location;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.model.User;

import java.io.IOException;
import java.util.HashMap;

public class UserStorage extends BaseStorage {
    private static UserStorage sInstance;
    /**
     * Creating the instance with AUTO_LOGIN true overwrites any stored user with the parsed test
     * user, once per process. A parse failure is only logged and leaves the stored user as it was.
     */
    public static UserStorage get() {
        if (sInstance == null) {
            sInstance = new UserStorage();
            if (AUTO_LOGIN) {
                try {
                    sInstance.saveUser(App.getObjectMapper().readValue(TEST_USER_JSON, User.class));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sInstance;
    }

    /**
     * In-memory copies. A null field means not yet loaded or absent, and the loaders retry the
     * file each time it is null.
     */
    private User user;
    private BusinessUser businessUser;
    /**
     * Passing null clears both the field and the stored entry, since putObject removes the key for
     * null. The lock guards the field against a concurrent save and login check.
     */
    public synchronized void saveUser(User user) {
        this.user = user;
        JSONPreference.getInstance(getContext(), "session").putObject("user", this.user);
    }

    public synchronized void saveBusinessUser(BusinessUser user) {
        this.businessUser = user;
        JSONPreference.getInstance(getContext(), "session").putObject("businessUser", this.businessUser);
    }

    private Company company;
    public synchronized void saveCompany(Company company) {
        this.company = company;
        JSONPreference.getInstance(getContext(), "session").putObject("company", this.company);
    }

    /**
     * The map goes through putObject, so null deletes the stored parameters.
     */
    public void saveBusinessSignUpParams(HashMap<String, String> params) {
        JSONPreference.getInstance(getContext(), "session").putObject("businessSignUpParams", params);
    }

    /**
     * Read back with the raw HashMap class, so Jackson fills a plain map; returns null when
     * nothing was saved.
     */
    public HashMap<String, String> getBusinessSignUpParams() {
        return JSONPreference.getInstance(getContext(), "session").getObject("businessSignUpParams", HashMap.class);
    }

    public Company getCompany() {
        if (company == null) {
            company = JSONPreference.getInstance(getContext(), "session").getObject("company", Company.class);
        }
        return company;
    }

    /**
     * Held only in this static field and not in the file, so it starts at 0 in each process.
     */
    private static long lastUpdateTime;
    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }
    public static void setLastUpdateTime(long lastUpdateTimeNew) {
        lastUpdateTime = lastUpdateTimeNew;
    }
    public User loadUser() {
        if (user == null) {
            user = JSONPreference.getInstance(getContext(), "session").getObject("user", User.class);
        }
        return user;
    }
    public BusinessUser loadBusinessUser() {
        if (businessUser == null) {
            businessUser = JSONPreference.getInstance(getContext(), "session")
                    .getObject("businessUser", BusinessUser.class);
        }
        return businessUser;
    }
    /**
     * Null when no user is stored; both id getters may read the file through the loaders.
     */
    public String getUserId() {
        User user = loadUser();
        return user == null ? null : user._id;
    }
    public String getBussinessUserId() {
        BusinessUser businessUser = loadBusinessUser();
        return businessUser == null ? null : businessUser._id;
    }

    /**
     * Defaults to true until setFirstRun writes the flag.
     */
    public boolean isFirstRun() {
        return JSONPreference.getInstance(getContext(), "session").getPref().getBoolean("firstrun", true);
    }

    public void setFirstRun(boolean firstRun) {
        JSONPreference.getInstance(getContext(), "session").getPref().edit().putBoolean("firstrun", firstRun).commit();
    }

    /**
     * Follows App.RELEASE when the class loads, so non-release builds log in with the test user.
     */
    public static boolean AUTO_LOGIN = !App.RELEASE;
    /**
     * Parsed into a User by get() when AUTO_LOGIN is true.
     */
    public static String TEST_USER_JSON = "{\n" +
            "        \"__v\": 0,\n" +
            "        \"_id\": \"531da0cfb3d31be16f000004\",\n" +
            "        \"created\": \"2014-03-10T11:23:59.153Z\",\n" +
            "        \"deleted\": \"0\",\n" +
            "        \"user_status\": \"1\",\n" +
            "        \"user_type\": \"0\",\n" +
            "        \"last_login\": \"\",\n" +
            "        \"bank\": {\n" +
            "            \"created\": \"2014-03-10T11:23:59.153Z\",\n" +
            "            \"card_number\": \"\",\n" +
            "            \"account_name\": \"\",\n" +
            "            \"bank_name\": \"\"\n" +
            "        },\n" +
            "        \"question4\": \"\",\n" +
            "        \"question3\": \"\",\n" +
            "        \"question2\": \"\",\n" +
            "        \"question1\": \"\",\n" +
            "        \"project\": [],\n" +
            "        \"pro_more\": \"\",\n" +
            "        \"pro_3\": \"\",\n" +
            "        \"pro_2\": \"\",\n" +
            "        \"pro_1\": \"\",\n" +
            "        \"user_signature\": \"\",\n" +
            "        \"experts\": \"\",\n" +
            "        \"industry\": \"\",\n" +
            "        \"title\": \"\",\n" +
            "        \"seniority\": \"-1\",\n" +
            "        \"company\": \"\",\n" +
            "        \"vocation\": \"\",\n" +
            "        \"degree\": \"\",\n" +
            "        \"school\": \"\",\n" +
            "        \"hipline\": \"\",\n" +
            "        \"waistline\": \"\",\n" +
            "        \"bust\": \"\",\n" +
            "        \"weight\": \"\",\n" +
            "        \"height\": \"\",\n" +
            "        \"identity_code\": \"\",\n" +
            "        \"identity_type\": \"\",\n" +
            "        \"email_verified\": \"0\",\n" +
            "        \"email\": \"test.user@mail.example\",\n" +
            "        \"mobile\": \"13800000000\",\n" +
            "        \"native_place\": \"\",\n" +
            "        \"nation\": \"\",\n" +
            "        \"location\": \"广东\",\n" +
            "        \"conste\": \"0\",\n" +
            "        \"birthday\": 1394582400000,\n" +
            "        \"gender\": \"0\",\n" +
            "        \"stage_name\": \"\",\n" +
            "        \"username\": \"\",\n" +
            "        \"fullname\": \"testuser\",\n" +
            "        \"desk_photo\": \"\",\n" +
            "        \"photo\": \"http://media.example/8a4d1b987f7c2271508df6fe29771a12\",\n" +
            "        \"password\": \"<PASSWORD_HASH>\"\n" +
            "    }";

    public String getLastRunVersion() {
        return JSONPreference.getInstance(getContext(), "session").getPref().getString("lastRunVersion", null);
    }

    public void setLastRunVersion(String lastRunVersion) {
        JSONPreference.getInstance(getContext(), "session").getPref().edit()
                .putString("lastRunVersion", lastRunVersion).commit();
    }

    /**
     * Compares the installed versionName with the stored one. Stored 1.2 and installed 1.3 give
     * true; after setLastRunVersionToThisVersion both are 1.3, giving false. A null current
     * version always gives false, and a never-stored version with a known current one gives true.
     */
    public boolean shouldShowHelper() {
        String lastRunVersion = getLastRunVersion();
        String currentVersion = getCurrentVersion();
        return currentVersion != null && !currentVersion.equals(lastRunVersion);
    }

    /**
     * Reads this package's own versionName; returns null if the package lookup fails.
     */
    private String getCurrentVersion() {
        String currentVersion = null;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            currentVersion =  pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    public void setLastRunVersionToThisVersion() {
        setLastRunVersion(getCurrentVersion());
    }

    /**
     * True if either kind of user is stored; it may load both from the file.
     */
    public synchronized boolean isLoginValid() {
        return loadUser() != null || loadBusinessUser() != null;
    }

    public synchronized boolean isPersonalUserLoginValid() {
        return loadUser() != null;
    }

    /**
     * Not cached: each getCurrentLocation parses the stored JSON again, and null removes the
     * entry.
     */
    public void setCurrentLocation(Location location) {
        JSONPreference.getInstance(getContext(), "session").putObject("currentLocation", location);
    }

    public Location getCurrentLocation() {
        return JSONPreference.getInstance(getContext(), "session").getObject("currentLocation", Location.class);
    }

    /**
     * The ClientType is stored through Jackson like the other objects; null removes it, and a
     * missing entry reads back as null.
     */
    public void setClientType(ClientType clientType) {
        JSONPreference.getInstance(getContext(), "session").putObject("clientType", clientType);
    }

    public ClientType getClientType() {
        return JSONPreference.getInstance(getContext(), "session").getObject("clientType", ClientType.class);
    }
}
