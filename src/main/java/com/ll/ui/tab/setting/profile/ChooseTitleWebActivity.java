/*
 * Shows a title-picking web page from the bundled titles.html asset and hands the user's choice
 * back to the caller. The static launchers pack the options into Intent extras, and ensureIntent
 * reads them back. When the page has loaded, onPageFinished passes the cached titles.json text and
 * those options to the page's setTitles function. The page reports its choice by loading an
 * api/titlesSelected URI. onWebCallback routes that URI through onClick to performTitleSelected,
 * which posts the parsed selections on EventBus and finishes with the raw JSON as the result.
 */
package com.ll.ui.tab.setting.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.google.common.io.CharStreams;
import com.ll.R;
import com.ll.ui.frameworks.WebActivity;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;

import org.codehaus.jackson.map.ObjectMapper;

public class ChooseTitleWebActivity extends WebActivity {


    /**
     * Holds the titles.json text through a soft reference shared by all instances, so the garbage
     * collector may drop it under memory pressure; getTitleJson rereads the asset when that
     * happens.
     */
    private static SoftReference<String> titleJsonRef;

    /**
     * Extra key under which performTitleSelected returns the selected titles JSON to the caller.
     */
    public static final String DATA_RESULT = "result";
    /**
     * Static, so it holds whatever the most recently started instance read in ensureIntent; it is
     * written verbatim into the setTitles call, where null appears as the JavaScript literal null.
     */
    private static String selectedPositionsJson = null;

    /**
     * Single-choice launch: it sets no multiChoose, maxChoose or selection extras, so the activity
     * falls back to the field defaults 0 and 3 and has no preselection. A null title is replaced
     * by a default string.
     */
    public static void actionChooseTitle(Activity activity, int requestCode, boolean showOptionHot, boolean showOptionAll, String title) {
        actionViewUrlForResult(activity, "file:///android_asset/titles.html", title == null ? "选择职位" : title, showOptionHot, showOptionAll, requestCode);
    }

    public static void actionChooseTitle(Fragment fragment, int requestCode, boolean showOptionHot, boolean showOptionAll, String title, boolean multipleChoose, int maxChoose, String selectedPositions) {
        actionViewUrlForResult(fragment, "file:///android_asset/titles.html", title == null ? "职位" : title, showOptionHot, showOptionAll, requestCode, multipleChoose, maxChoose, selectedPositions);
    }

    public static void actionChooseTitle(Activity activity, int requestCode, boolean showOptionHot, boolean showOptionAll, String title, boolean multipleChoose, int maxChoose, String selectedPositions) {
        actionViewUrlForResult(activity, "file:///android_asset/titles.html", title == null ? "职位" : title, showOptionHot, showOptionAll, requestCode, multipleChoose, maxChoose, selectedPositions);
    }

    /**
     * Starts the picker from the fragment so the result is delivered to the fragment;
     * multipleChoose is sent as the int 1 or 0, which is how ensureIntent reads it.
     */
    private static void actionViewUrlForResult(Fragment fragment, String url, String title, boolean showOptionHot, boolean showOptionAll, int requestCode, boolean multipleChoose, int maxChoose, String selectedPositions) {
        Intent intent = new Intent(fragment.getActivity(), ChooseTitleWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showOptionHot", showOptionHot);
        intent.putExtra("showOptionAll", showOptionAll);
        intent.putExtra("multiChoose", multipleChoose ? 1 : 0);
        intent.putExtra("maxChoose", maxChoose);
        intent.putExtra("selectedPositionsJson", selectedPositions);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same extras as the fragment variant, but the result is delivered to the activity.
     */
    private static void actionViewUrlForResult(Activity activity, String url, String title, boolean showOptionHot, boolean showOptionAll, int requestCode, boolean multipleChoose, int maxChoose, String selectedPositions) {
        Intent intent = new Intent(activity, ChooseTitleWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showOptionHot", showOptionHot);
        intent.putExtra("showOptionAll", showOptionAll);
        intent.putExtra("multiChoose", multipleChoose ? 1 : 0);
        intent.putExtra("maxChoose", maxChoose);
        intent.putExtra("selectedPositionsJson", selectedPositions);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void actionViewUrlForResult(Activity activity, String url, String title, boolean showOptionHot, boolean showOptionAll, int requestCode) {
        Intent intent = new Intent(activity, ChooseTitleWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showOptionHot", showOptionHot);
        intent.putExtra("showOptionAll", showOptionAll);
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean showOptionHot = false;
    private boolean showOptionAll = false;
    /**
     * 1 means multiple choice and 0 means single; as an int it is formatted as a number in the
     * setTitles call.
     */
    private int multiChoose = 0;
    /**
     * Upper bound on choices handed to the page; 3 applies when the launcher sent no maxChoose
     * extra.
     */
    private int maxChoose = 3;

    @Override
    protected void ensureIntent() {
        // The superclass reads its own extras first; each read below defaults to the current field
        // value, so a missing extra keeps the initial setting.
        super.ensureIntent();
        showOptionHot = getIntent().getBooleanExtra("showOptionHot", showOptionHot);
        showOptionAll = getIntent().getBooleanExtra("showOptionAll", showOptionAll);
        multiChoose = getIntent().getIntExtra("multiChoose", multiChoose);
        maxChoose = getIntent().getIntExtra("maxChoose", maxChoose);
        selectedPositionsJson = getIntent().getStringExtra("selectedPositionsJson");
    }

    @Override
    public void initMatcher(UriMatcher uriMatcher) {
        super.initMatcher(uriMatcher);
        // UriMatcher ignores the scheme, so any URI with authority api and path titlesSelected
        // maps to the button id that onClick switches on.
        uriMatcher.addURI("api", "titlesSelected", R.id.buttonTitlesSelected);
    }

    /**
     * Returns the cached titles.json text, reading the whole asset into a string when the cache is
     * empty or was cleared by the collector.
     */
    private String getTitleJson() {
        if (titleJsonRef == null || titleJsonRef.get() == null) {
            try {
                InputStream in = getAssets().open("titles.json");
                titleJsonRef = new SoftReference<String>(CharStreams.toString(new InputStreamReader(in)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return titleJsonRef.get();
    }

    @Override
    public boolean onWebCallback(WebView view, Uri uri) {
        // The superclass gets the first chance; only URIs it leaves unhandled are matched here,
        // and -1 is UriMatcher.NO_MATCH.
        boolean handled = super.onWebCallback(view, uri);

        if (!handled) {
            UriMatcher uriMatcher = getMatcher();
            int id = uriMatcher.match(uri);
            if (id != -1) {
                // A throwaway View carries the matched id, so the callback can reuse the id-based
                // switch in onClick.
                View v = new View(ChooseTitleWebActivity.this);
                v.setId(id);
                onClick(v, uri);
                handled = true;
            }
        }

        return handled;
    }

    public void onClick(View v, Uri uri) {
        switch (v.getId()) {
            case R.id.buttonTitlesSelected:
                // The page passes its selection as a JSON array in the titles query parameter,
                // which getQueryParameter returns already URL-decoded.
                String titlesJson = uri.getQueryParameter("titles");
                performTitleSelected(titlesJson);
                break;
        }
    }

    public void performTitleSelected(String titlesJson) {
        Selection[] selections = parseResultJson(titlesJson);
        // A sticky post keeps the array on the bus, so subscribers that register after this
        // activity finishes still receive it; the caller also gets the raw JSON in the result
        // extra.
        EventBus.getDefault().postSticky(selections);
        Intent data = new Intent();
        data.putExtra(DATA_RESULT, titlesJson);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onPageFinished(String url) {
        String titleJson = getTitleJson();
        if (titleJson != null) {
            // Builds a call such as setTitles([...],true,false,1,3,null); where titleJson and
            // selectedPositionsJson go in as raw JavaScript, the booleans as true or false and the
            // ints as numbers. Nothing is sent if the asset text is unavailable.
            evaluateJavascript(String.format("setTitles(%s,%s,%s,%s,%s,%s);", titleJson, showOptionHot, showOptionAll, multiChoose, maxChoose, selectedPositionsJson), null);
        }
    }

    /**
     * Maps a JSON array of objects onto Selection fields by name with Jackson. Any parse or
     * mapping failure is printed and yields null, including a key that Selection lacks, since
     * Jackson rejects unknown properties by default.
     */
    public static Selection[] parseResultJson(String titlesJson) {
        Selection[] selections = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            selections = mapper.readValue(titlesJson, Selection[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return selections;
    }

    /**
     * The public fields are named after the JSON keys, so Jackson binds them without annotations.
     */
    public static class Selection {
        public String id;
        public String name;
        public String short_name;
        public String parent_id;
    }
}
