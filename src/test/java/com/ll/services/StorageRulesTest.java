/*
 * Checks the local storages and helpers that the screens use, each against Robolectric's
 * application. The areas covered are the search-history content provider, the city and area
 * storage with its three-step picker dialog, pinyin sort keys and ordering, and date formats and
 * zodiac names. A final test sends a network request with form fields and checks that the reply is
 * split between success and failure callbacks. The keep and keywords helpers wrap insert and
 * query, so the history test reads as a sequence of row states. The request test relies on the
 * base class's waitFor to block until both callbacks have run.
 */
package com.ll.services;

import com.ll.work.WorkTestCase;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.ll.data.model.History;
import com.ll.data.provider.HistoryProvider;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.utils.TimeUtils;
import com.ll.utils.pinyin.CharacterParserUtil;
import com.ll.utils.pinyin.PinyinComparator;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the storages and helpers the screens rest on (X4, X6-X10). */
public class StorageRulesTest extends WorkTestCase {

    /**
     * Inserts one history row through the content resolver and returns the provider's Uri for it.
     * The history test later queries that Uri directly and parses its id to delete just that row.
     */
    static Uri keep(ContentResolver r, String user, String keyword, long time) {
        History h = new History();
        h.setUser(user);
        h.setKeyword(keyword);
        h.setUpdateTime(time);
        return r.insert(HistoryProvider.HISTORY_CONTENT_URI, h.getContentValues());
    }

    /**
     * Collects one user's keywords from whatever Uri is given, newest first by update_time. Column
     * 1 is the keyword because the projection lists _id first. The cursor is closed once all rows
     * are read.
     */
    static List<String> keywords(ContentResolver r, Uri uri, String user) {
        List<String> out = new ArrayList<String>();
        Cursor c = r.query(uri, new String[]{"_id", "keyword"}, "user = ?", new String[]{user}, "update_time DESC");
        while (c.moveToNext()) {
            out.add(c.getString(1));
        }
        c.close();
        return out;
    }

    @Test
    public void historyIsKeptPerUserNewestFirst() {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        keep(r, "u1", "厨师", 1000);
        Uri waiter = keep(r, "u1", "服务员", 2000);
        keep(r, "u2", "司机", 3000);
        // The limit query parameter caps the rows returned. Of u1's two rows, at times 1000 and
        // 2000, only the newer 服务员 is kept.
        Uri limited = HistoryProvider.HISTORY_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
        assertEquals(Arrays.asList("服务员"), keywords(r, limited, "u1"));

        History again = new History();
        again.setUser("u1");
        again.setKeyword("厨师");
        again.setUpdateTime(4000);
        // Updating by user and keyword rewrites the existing 厨师 row instead of adding one, so the
        // count is 1. Its new time of 4000 now puts it ahead of 服务员 at 2000.
        assertEquals(1, r.update(HistoryProvider.HISTORY_CONTENT_URI, again.getContentValues(), "user = ? AND keyword = ?",
                new String[]{"u1", "厨师"}));
        assertEquals(Arrays.asList("厨师", "服务员"), keywords(r, HistoryProvider.HISTORY_CONTENT_URI, "u1"));
        // Querying the single-row Uri returns only that row, even with the user selection applied.
        assertEquals(Arrays.asList("服务员"), keywords(r, waiter, "u1"));

        // The delete by id Uri removes one row. The delete by user then finds only u1's remaining
        // 厨师 row, so both calls return 1, and u2's row is untouched.
        assertEquals(1, r.delete(ContentUris.withAppendedId(HistoryProvider.HISTORY_CONTENT_URI, ContentUris.parseId(waiter)), null, null));
        assertEquals(1, r.delete(HistoryProvider.HISTORY_CONTENT_URI, "user = ?", new String[]{"u1"}));
        assertEquals(Arrays.asList("司机"), keywords(r, HistoryProvider.HISTORY_CONTENT_URI, "u2"));
        try {
            // A path the provider does not match makes getType throw IllegalArgumentException;
            // reaching the next line fails the test.
            r.getType(Uri.parse("content://com.ll.data.provider/other"));
            throw new AssertionError("unknown uri accepted");
        } catch (IllegalArgumentException expected) {
            // unknown paths are refused
        }
    }

    @Test
    public void citiesAreasAndPickedLocation() {
        City3Storage cities = City3Storage.get();
        // The counts and ids below come from the storage's city data: 12 cities, 6 of them hot,
        // and city 9 with two areas.
        assertEquals(12, cities.listAllCities().length);
        assertEquals(6, cities.listHotCities().length);
        Pair<String[], String[]> areas = cities.listAreaByCityId("9");
        assertEquals(Arrays.asList("全城", "海曙区", "江北区"), Arrays.asList(areas.first));
        // Area names and ids come back as parallel arrays, and the leading 全城 entry carries an
        // empty id.
        assertEquals(Arrays.asList("", "23", "24"), Arrays.asList(areas.second));
        FriendUser.ExpectedLocation ningbo = cities.getExpectedLocation("宁波");
        assertEquals("6", ningbo.province_id);
        assertEquals("9", ningbo.city_id);
        // A city name absent from the data yields null instead of a location.
        assertNull(cities.getExpectedLocation("西安"));
        // Given id 24, findValue returns 江北区, the name at the same index in the parallel array.
        assertEquals("江北区", City3Storage.findValue(areas.first, areas.second, "24"));

        // 北京 › 北京 › 全城: the repeated name is said once
        final String[] picked = new String[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        cities.pickArea(activity, (text, location) -> picked[0] = text + "/" + location.city_id + "/" + location.area_id);
        // Each of the three dialogs is answered with its first item. Idling the main looper lets
        // the next dialog open before the loop reads it.
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The area id is empty for 全城, hence nothing after the last slash.
        assertEquals("北京/1/", picked[0]);
    }

    @Test
    public void pinyinKeysAndOrder() {
        // 重庆 keys under C, while a name starting with a digit gets the # key.
        assertEquals("C", CharacterParserUtil.updateSortKey("重庆"));
        assertEquals("#", CharacterParserUtil.updateSortKey("1号线"));
        List<City3Storage.City3.City> all = new ArrayList<City3Storage.City3.City>(Arrays.asList(City3Storage.get().listAllCities()));
        City3Storage.City3.City other = new City3Storage.City3.City();
        other.name = "1号线";
        // The # entry is inserted first, so the sort itself must move it to the end.
        all.add(0, other);
        for (City3Storage.City3.City city : all) {
            city.setSortKey(CharacterParserUtil.updateSortKey(city.name));
        }
        Collections.sort(all, new PinyinComparator());
        StringBuilder names = new StringBuilder();
        for (City3Storage.City3.City city : all) {
            names.append(city.name).append(' ');
        }
        // PinyinComparator places the # key after every letter key.
        assertEquals("北京 成都 重庆 东莞 广州 杭州 南京 宁波 上海 深圳 苏州 天津 1号线 ", names.toString());
    }

    @Test
    public void timeFormats() throws Exception {
        Date date = TimeUtils.getSDFyyyyMMddHHmmss().parse("2014-03-10 11:23:59");
        assertEquals("2014-03-10", TimeUtils.getSDFyyyyMMdd().format(date));
        // The boundary between the two signs falls between January 19 and 20. December 22 already
        // gives 摩羯座, and month 13 gives null.
        assertEquals("摩羯座", TimeUtils.getConstellation(1, 19));
        assertEquals("水瓶座", TimeUtils.getConstellation(1, 20));
        assertEquals("摩羯座", TimeUtils.getConstellation(12, 22));
        assertNull(TimeUtils.getConstellation(13, 1));
    }

    @Test
    public void requestSendsFormFieldsAndSplitsTheEnvelope() throws Exception {
        User user = signInUser("表单");
        Activity activity = Robolectric.buildActivity(com.ll.ui.IdentityActivity.class).setup().get();
        final List<String> seen = new ArrayList<String>();
        Map<String, String> params = new HashMap<String, String>();
        // The first request carries the signed-in user's id, so the reply's user has the fullname
        // given at sign-in.
        params.put("user_id", user._id);
        ((com.ll.ui.frameworks.BaseActivity) activity).getSpiceManager().execute(
                new SimpleRequest<UserResponse>("/user/get", params, UserResponse.class), new BaseListener<UserResponse>() {
                    @Override
                    protected void onSuccess(UserResponse response) {
                        seen.add("success " + response.user.fullname);
                    }
                });
        Map<String, String> empty = new HashMap<String, String>();
        empty.put("user_id", user._id);
        empty.put("content", null); // a null value sends no field
        ((com.ll.ui.frameworks.BaseActivity) activity).getSpiceManager().execute(
                new SimpleRequest<BaseResponse>("/position/feedback", empty, BaseResponse.class), new BaseListener<BaseResponse>() {
                    @Override
                    public void onFail(String errorMessage) {
                        seen.add("fail " + errorMessage);
                    }
                });
        // The two requests finish asynchronously in either order, so the test waits for both
        // entries and sorts them before comparing.
        waitFor(() -> seen.size() == 2);
        Collections.sort(seen);
        // The feedback with no content fails, and the server's message is passed to onFail instead
        // of onSuccess.
        assertEquals(Arrays.asList("fail 请输入内容", "success 表单"), seen);
    }
}
