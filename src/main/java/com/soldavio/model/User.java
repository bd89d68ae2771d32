package com.soldavio.model;

import com.ll.model.FriendUser;
import com.ll.utils.TimeUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The personal user (own account, résumés, search rows). It has the same fields as FriendUser,
 * so it extends it and adds the copy and zodiac helpers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends FriendUser {

    private static ObjectMapper mapper;

    public User() {
    }

    /**
     * Copies every field of a friend row into a new User; null gives null.
     */
    public static User createFrom(FriendUser friendUser) {
        if (friendUser == null) {
            return null;
        }
        return getMapper().convertValue(friendUser, User.class);
    }

    public static String calcSaggiName(GregorianCalendar cal) {
        if (cal == null) {
            return null;
        } else {
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            return TimeUtils.getConstellation(month + 1, day);
        }
    }

    /**
     * Zodiac name of the birthday, null when there is none or it does not parse.
     */
    public String calcSaggiName() {
        if (birthday == null) {
            return null;
        }
        GregorianCalendar cal = new GregorianCalendar();
        try {
            cal.setTime(TimeUtils.getSDFyyyyMMdd().parse(birthday));
        } catch (ParseException e) {
            e.printStackTrace();
            cal = null;
        }

        return calcSaggiName(cal);
    }

    /**
     * A missing birthday gives null, as in FriendUser's (getAge is serialized when the user is
     * stored).
     */
    @Override
    public Long parseBirthDay() {
        if (birthday == null) {
            return null;
        }
        return super.parseBirthDay();
    }

    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }
}
