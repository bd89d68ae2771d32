/*
 * Drives the positions tab against positions the test creates on the server: one test pages and
 * filters by salary, the other runs a keyword search through the search screen and then clears the
 * saved history. Each test puts a number from the clock into its position names and counts or
 * waits only on rows carrying it, so rows left on the server by other runs do not change the
 * results.
 */
package com.ll.work;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import android.widget.ListView;

import com.ll.R;
import com.ll.data.provider.HistoryProvider;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.work.SearchActivity;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** W1, W3: the positions tab, its filters and pages, and the keyword search with its history. */
public class BrowseTest extends WorkTestCase {

    @Test
    public void browseFilterAndPage() throws Exception {
        signInUser("浏览者");
        String company = company("甬江餐饮");
        // Eleven names share this tag; mine() counts rows starting with it, so the digits keep
        // earlier runs' positions out of the counts.
        String tag = "W1-" + System.nanoTime() % 100000 + "-";
        for (int i = 1; i <= 11; i++) {
            // Ten positions get salary code 3 and only the eleventh gets code 4, which the salary
            // filter below selects.
            position(company, tag + i, "23", i == 11 ? "4" : "3", "", "");
        }
        inNingbo();
        UserStorage.setLastUpdateTime(System.currentTimeMillis()); // the profile was edited before
        TabActivity tab = start(TabActivity.class, new Intent());
        final WorkPositionFragment work = workTab(tab);
        try {
            waitForRows(work, tag + 11, true);
            // The first page holds ten of the eleven tagged positions.
            assertEquals(10, mine(work, tag));
            // pull up: the next page is appended
            work.onPullUpToRefresh(work.getPullListView());
            waitForRows(work, tag + 1, true);
            assertEquals(11, mine(work, tag));
        } finally {
            // Reset so a save time from this test does not reach later tests.
            UserStorage.setLastUpdateTime(0);
        }

        // 薪资 3000-5000元 (code 4): only the eleventh
        click(tab, R.id.textViewCriteriaSalary);
        ListView filter = (ListView) tab.findViewById(R.id.listViewFilter);
        // Row 4 of the salary list is the 3000-5000元 entry whose label is checked below.
        filter.performItemClick(null, 4, 4);
        // Waiting for the name ending in 1 to vanish means the filtered load has finished.
        waitForRows(work, tag + 1, false);
        assertEquals("3000-5000元", ((TextView) tab.findViewById(R.id.textViewCriteriaSalary)).getText().toString());
        assertEquals(1, mine(work, tag));
    }

    @Test
    public void keywordSearchWithHistory() throws Exception {
        final User user = signInUser("搜索者");
        String company = company("三江超市");
        final String word = "理货" + System.nanoTime() % 100000;
        position(company, word + "员", "23", "3", "", "");
        // Shares the digits of the keyword but not its 理货 prefix, so the search must leave it out.
        position(company, "收银员" + word.substring(2), "23", "3", "", "");
        inNingbo();
        TabActivity tab = start(TabActivity.class, new Intent());
        WorkPositionFragment work = workTab(tab);
        waitForRows(work, word + "员", true);

        work.getView().findViewById(R.id.searchBox).performClick();
        SearchActivity search = follow(tab, SearchActivity.class);
        // Two spaces: the search screen must stay open for a keyword made only of spaces.
        type(search, R.id.searchBox, "  ");
        click(search, R.id.search);
        assertFalse("a blank keyword is ignored", search.isFinishing());
        type(search, R.id.searchBox, word);
        click(search, R.id.search);
        assertTrue(search.isFinishing());
        waitForRows(work, "收银员" + word.substring(2), false);
        assertEquals(Arrays.asList(word + "员"), names(work.getPullListView().getRefreshableView()));
        assertEquals(word, ((TextView) work.getView().findViewById(R.id.searchBox)).getText().toString());

        // the history offers the keyword again; clearing it empties the user's history
        work.getView().findViewById(R.id.searchBox).performClick();
        final SearchActivity again = follow(tab, SearchActivity.class);
        // The history adapter is filled after the screen opens, so the test waits until it reports
        // two items.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.getListView().getAdapter() != null && again.getListView().getAdapter().getCount() == 2;
            }
        });
        assertEquals(word, ((TextView) again.getListView().getAdapter().getView(0, null, again.getListView())
                .findViewById(android.R.id.text1)).getText().toString());
        again.findViewById(R.id.clear).performClick();
        // Reads the history provider directly, limited to this user's rows, to check that the
        // clear button deleted them.
        Cursor rows = again.getContentResolver().query(HistoryProvider.HISTORY_CONTENT_URI, null, "user = ?",
                new String[]{user._id}, null);
        assertEquals(0, rows.getCount());
    }
}
