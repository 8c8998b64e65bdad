/*
 * Tests the news feed by opening a NewsOverlay against StubServer, whose NewsApi counts requests
 * per path. The boolean given to NewsOverlay selects whether consent is already given; with false
 * the consent tips show and consent stays unset until the agree button is tapped. Loading is
 * asynchronous, so tests poll with NewsOverlay.waitFor and let pending work finish with idle or
 * settle before counting requests. Adapter items, visible texts and row titles are read through
 * small helpers, and drag sends a touch sequence for pull-to-refresh and loading more. The overlay
 * is kept in a field so tearDown stops it after every test.
 */
package com.mivarex.prescreen.news;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.prescreen.DataManager;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.services.ViewManager;
import com.mivarex.prescreen.util.FileIOUtils;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BSDisLikeView;
import com.mivarex.prescreen.view.TabTitleNavigation;
import com.mivarex.stub.NewsApi;
import com.mivarex.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news feed's jobs, from the overlay as the launcher opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * Set by each test. It stays null if a test fails before creating one, which is why tearDown
     * checks it.
     */
    private NewsOverlay o;

    @After
    public void tearDown() {
        if (o != null) {
            o.stop();
        }
    }

    /** Opens the agreed overlay with the server's channels cached and waits for the list. */
    private void openWithList() throws Exception {
        // The channel list and its refresh time are stored before opening. The overlay then has
        // the server's three tabs, which later tests use when they click the tab at index 2.
        o = new NewsOverlay(true);
        Utils.saveChannelList(o.app, StubServer.readData("news_channels.json"));
        Utils.updateRefreshChannelTime(o.app);
        o.open();
        // waitFor polls the condition. The label names what was awaited if it never becomes true.
        NewsOverlay.waitFor("articles", () -> o.rows() > 0);
    }

    /**
     * Reads the adapter's item at that list position and casts it to the row model.
     */
    private BSArticleInfo.DataBean item(int position) {
        return (BSArticleInfo.DataBean) o.list().getAdapter().getItem(position);
    }

    private View view(int id) {
        return o.root().findViewById(id);
    }

    @Test
    public void consentLinksExitAndAgree() throws Exception {
        o = new NewsOverlay(false);
        o.open();
        assertEquals(View.VISIBLE, view(R.id.bs_news_proto_network_tips_ly).getVisibility());
        TextView tips = (TextView) view(R.id.bs_news_protocol_and_network_tips);
        // The tips text carries exactly two clickable spans: the first opens the user agreement
        // and the second the privacy page.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tips);
        assertTrue(shadowOf(o.app).getNextStartedActivity().getDataString().contains("user-agreement"));
        links[1].onClick(tips);
        assertTrue(shadowOf(o.app).getNextStartedActivity().getDataString().contains("user-privacy"));

        // Exiting hides the overlay but must leave consent unset.
        view(R.id.exit_btn).performClick();
        NewsOverlay.idle(1000);
        assertFalse(ViewManager.getInstance().isVisible());
        assertFalse(Utils.isAgreeProtocolAndPolicy(o.app));

        // Scrolling back in shows the tips again. Agreeing stores consent, loads articles and
        // hides the tips.
        o.scrollIn();
        view(R.id.bs_news_agree_btn).performClick();
        assertTrue(Utils.isAgreeProtocolAndPolicy(o.app));
        NewsOverlay.waitFor("articles", () -> o.rows() > 0);
        assertEquals(View.VISIBLE, o.list().getVisibility());
        assertEquals(View.GONE, view(R.id.bs_news_proto_network_tips_ly).getVisibility());
    }

    @Test
    public void channelsFromBuiltInListThenFromServer() throws Exception {
        o = new NewsOverlay(true);
        // Attaching alone shows the two built-in channel tabs; no server channels are known yet.
        o.attach();
        TabTitleNavigation tabs = (TabTitleNavigation) view(R.id.bs_tab_title_ly);
        assertEquals("[Recommended, Game News]", titles(tabs).toString());
        // Scrolling in fetches the channels once. The three server tabs replace the built-in ones
        // and the list is cached, with news_esports in it.
        o.scrollIn();
        NewsOverlay.waitFor("server channels", () -> tabs.getChildCount() == 3);
        assertEquals("[Recommended, Games, Esports]", titles(tabs).toString());
        assertTrue(Utils.getCacheChannelList(o.app).contains("news_esports"));
        assertEquals(1, o.api.requests(NewsApi.CHANNEL_PATH));
    }

    /**
     * Assumes every child of the tab bar is a TextView; any other child would throw
     * ClassCastException.
     */
    static List<String> titles(TabTitleNavigation tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsRowsByCoverModeAndFollowsTheTabs() throws Exception {
        openWithList();
        // Opening needs exactly one token request.
        assertEquals(1, o.api.requests(NewsApi.TOKEN_PATH));
        boolean sawVideo = false;
        for (int i = 0; i < o.rows(); i++) {
            BSArticleInfo.DataBean bean = item(i);
            // Each row's view type equals its article's cover mode.
            assertEquals(bean.getCover_mode(), o.list().getAdapter().getItemViewType(i));
            View row = o.list().getAdapter().getView(i, null, o.list());
            assertTrue(texts(row).contains(bean.getTitle()));
            assertTrue(texts(row).contains(bean.getSource()));
            // Rows show the time formatted by Utils.getMinute. Video rows also show the duration,
            // and the data must contain at least one video.
            assertTrue(texts(row).contains(Utils.getMinute(o.app, bean.getBehot_time())));
            if (bean.isHas_video()) {
                sawVideo = true;
                assertTrue(texts(row).contains(Utils.formatDuration(bean.getVideo_duration())));
            }
        }
        assertTrue(sawVideo);
        // The first visible row's large cover becomes a BitmapDrawable once its image has been
        // fetched from the image path.
        ImageView cover = o.list().getChildAt(0).findViewById(R.id.news_picture_large_iv);
        NewsOverlay.waitFor("cover", () -> cover.getDrawable() instanceof BitmapDrawable);
        assertTrue(o.api.requests(NewsApi.IMAGE_PATH) > 0);

        List<String> esports = NewsRulesTest.titlesOf("news_esports");
        TabTitleNavigation tabs = (TabTitleNavigation) view(R.id.bs_tab_title_ly);
        // Index 2 is the third tab, news_esports. The old rows stay until the reply, so the wait
        // also checks the first title.
        tabs.getChildAt(2).performClick();
        assertEquals("news_esports", o.news().getChannel());
        NewsOverlay.waitFor("esports", () -> o.rows() > 0 && esports.contains(item(0).getTitle()));
        for (int i = 0; i < o.rows(); i++) {
            assertTrue(esports.contains(item(i).getTitle()));
        }
    }

    /**
     * Collects text only from visible TextViews, searching down through ViewGroups. Hidden or gone
     * text is skipped, so a row's video duration is found only when shown.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void pullRefreshIconLoadMoreAndExpiredToken() throws Exception {
        openWithList();
        // The stream count before the pull, to prove the pull made a new request.
        int streams = o.api.requests(NewsApi.STREAM_PATH);
        List<String> before = shown();
        View pull = view(R.id.dwRefreshLayout);
        // Dragging down from y=20 to y=400 on the refresh layout is the pull-down. The wait ends
        // when the shown titles change.
        drag(pull, 20, 400);
        NewsOverlay.waitFor("pull refresh", () -> !shown().equals(before));
        assertTrue(o.api.requests(NewsApi.STREAM_PATH) > streams);

        // A due time of 1 lies long in the past, so the token counts as expired. The icon refresh
        // must fetch a second token, taking the count from 1 to 2.
        Utils.saveTokenDueTimeStamp(o.app, 1);
        List<String> second = shown();
        view(R.id.bs_refresh_iv).performClick();
        // The refresh layout shows right after the tap and is gone once the new list arrives.
        assertEquals(View.VISIBLE, view(R.id.news_refresh_layout).getVisibility());
        NewsOverlay.waitFor("icon refresh", () -> !shown().equals(second));
        assertEquals(2, o.api.requests(NewsApi.TOKEN_PATH));
        assertEquals(View.GONE, view(R.id.news_refresh_layout).getVisibility());

        List<String> third = shown();
        // Ten scrolls of 300 px reach the end of the list, and an upward drag then loads the next
        // page. The old rows must stay unchanged as its prefix.
        for (int i = 0; i < 10; i++) {
            o.list().scrollListBy(300);
        }
        drag(o.list(), 300, 100);
        NewsOverlay.waitFor("next page", () -> o.rows() > third.size());
        assertEquals(third, shown().subList(0, third.size()));
    }

    /** A slow finger drag from y to y on the view. */
    private static void drag(View view, float from, float to) {
        // Each of the ten moves is 50 ms apart and steps one tenth of the way. For example, from
        // 20 to 400 gives y = 58, 96, … 400, and the release comes at t + 600.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100,
                    from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /**
     * The titles of all adapter rows in order, used to detect when a refresh has changed the list.
     */
    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < o.rows(); i++) {
            titles.add(item(i).getTitle());
        }
        return titles;
    }

    @Test
    public void articlesShowWhereTheDebugSettingIsUndefined() throws Exception {
        o = new NewsOverlay(true);
        Utils.updateRefreshChannelTime(o.app);
        o.attach();
        // Clearing this setting must not stop articles from showing.
        Settings.System.putString(o.app.getContentResolver(), "prescreen_get_article_is_null", null);
        o.scrollIn();
        NewsOverlay.waitFor("articles", () -> o.rows() > 0);
    }

    @Test
    public void aChannelOfTextOnlyArticlesIsAskedOnce() throws Exception {
        openWithList();
        int streams = o.api.requests(NewsApi.STREAM_PATH);
        // Switching to the text-only channel must make exactly one more stream request. settle
        // lets any further request happen before the count is checked.
        o.news().setChannelIds(true, "news_text");
        NewsOverlay.waitFor("reply", () -> o.api.requests(NewsApi.STREAM_PATH) > streams);
        NewsOverlay.settle();
        assertEquals(streams + 1, o.api.requests(NewsApi.STREAM_PATH));
    }

    @Test
    public void aClickRedrawAfterARefreshToAShorterListIsDropped() throws Exception {
        openWithList();
        for (int i = 0; i < 10; i++) {
            o.list().scrollListBy(300);
        }
        drag(o.list(), 300, 100);
        // Needs more than eight rows, so that position 8 exists before the refresh shrinks the
        // list.
        NewsOverlay.waitFor("next page", () -> o.rows() > 8);
        o.list().setSelection(8);
        NewsOverlay.idle(100);
        // The child index is the position minus the first visible position, because ListView only
        // keeps views for visible rows.
        o.list().performItemClick(o.list().getChildAt(8 - o.list().getFirstVisiblePosition()), 8, 8);
        // The refresh returns eight rows, so position 8 no longer exists when the click's delayed
        // work runs. After idling, the list must still hold exactly eight rows.
        o.news().getNewsDataFromHttp(true);
        NewsOverlay.waitFor("refresh", () -> o.rows() == 8);
        NewsOverlay.idle(1000);
        assertEquals(8, o.rows());
    }

    @Test
    public void noNetworkShowsTheNoNetworkText() throws Exception {
        o = new NewsOverlay(true);
        ConnectivityManager cm = o.app.getSystemService(ConnectivityManager.class);
        // With no active network the tips show the no-network text and no stream request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        o.open();
        assertEquals(View.VISIBLE, view(R.id.bs_news_proto_network_tips_ly).getVisibility());
        assertEquals(o.app.getString(R.string.bs_news_no_net_work_tips),
                ((TextView) view(R.id.bs_news_protocol_and_network_tips)).getText().toString());
        assertEquals(0, o.api.requests(NewsApi.STREAM_PATH));
    }

    @Test
    public void tapOpensTheArticleAndGreysTheTitle() throws Exception {
        openWithList();
        ListView list = o.list();
        BSArticleInfo.DataBean bean = item(0);
        // The tap opens the article URL with ACTION_VIEW. After 1100 ms the item is marked clicked
        // and its title turns the selected colour.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent browser = shadowOf(o.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(bean.getArticle_url(), browser.getDataString());
        NewsOverlay.idle(1100);
        assertTrue(bean.isClicked());
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.news_picture_large_title_tv);
        assertEquals(o.app.getColor(R.color.bs_prescreen_listview_text_title_select_color),
                title.getCurrentTextColor());
    }

    @Test
    public void dislikeSendsTheWordAndRemovesTheRow() throws Exception {
        openWithList();
        int rows = o.rows();
        // Read before the row goes away; the sent dislike must carry this group_id.
        long group = item(0).getGroup_id();
        o.list().getChildAt(0).findViewById(R.id.dlt_view).performClick();
        BSDisLikeView dislike = o.news().getDislikeView();
        assertTrue(dislike.isShowing());
        // The dislike view keeps the row view it was opened from.
        assertTrue(NewsOverlay.field(dislike, "mView") == o.list().getChildAt(0));
        ListView words = (ListView) NewsOverlay.field(dislike, "disLikeListView");
        assertEquals("Low quality", words.getAdapter().getItem(0));
        // Index 3 of the word list is built from the article's source and category.
        assertEquals("Not interested in:" + item(0).getSource() + "、" + NewsRulesTest.categoryOf(item(0)),
                words.getAdapter().getItem(3));
        // Picking word 0 removes the row, closes the dialog, shows a toast and sends a dislike
        // with the group_id and "1:1".
        words.performItemClick(null, 0, 0);
        NewsOverlay.waitFor("row removed", () -> o.rows() == rows - 1);
        assertEquals(View.VISIBLE, o.list().getChildAt(0).getVisibility());
        assertFalse(dislike.isShowing());
        assertEquals(o.app.getString(R.string.click_dislike_listitem_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(o.api.lastDislike().contains("\"group_id\":" + group));
        assertTrue(o.api.lastDislike().contains("\"1:1\""));
    }

    @Test
    public void cachedListShowsOnReopenBeforeAFetch() throws Exception {
        openWithList();
        // Opening writes the list to the article file. Reattaching shows rows from it without a
        // new stream request.
        assertTrue(FileIOUtils.readArticleListFile(o.app).contains(item(0).getTitle()));
        o.detach();
        int streams = o.api.requests(NewsApi.STREAM_PATH);
        o.attach();
        assertTrue(o.rows() > 0);
        assertEquals(streams, o.api.requests(NewsApi.STREAM_PATH));
    }

    @Test
    public void homeButtonShowsInTheNewsAndScrollsBackToTop() throws Exception {
        openWithList();
        View home = view(R.id.home_button);
        // The home button is hidden while the list is at the top.
        assertEquals(View.GONE, home.getVisibility());
        for (int i = 0; i < 10; i++) {
            o.list().scrollListBy(300);
        }
        NewsOverlay.idle(300);
        // After scrolling, with row 6 or later in view, the button shows. Tapping it returns both
        // the list and the scroll view to the top and hides the button.
        assertTrue(o.list().getLastVisiblePosition() >= 6);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        NewsOverlay.idle(2000);
        assertEquals(0, o.list().getFirstVisiblePosition());
        assertEquals(0, view(R.id.scroll_view).getScrollY());
        assertEquals(View.GONE, home.getVisibility());
    }

    @Test
    public void dataManagerReachesTheServerAndParses() throws Exception {
        o = new NewsOverlay(true);
        // The token is fetched with the phone permission granted. Success is detected only through
        // the APIRequestTask log, not through any returned value.
        shadowOf(o.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DataManager.getInstance().getAccessToken(o.app);
        NewsOverlay.waitFor("token", () -> logged("onSuccess: {\"access_token\":\"token-1\""));
        // The token is saved before asking for articles, and the reply must include the first
        // news_game title.
        Utils.saveTokenKey(o.app, "token-1");
        DataManager.getInstance().getArticleList(o.app);
        String title = NewsRulesTest.titlesOf("news_game").get(0);
        NewsOverlay.waitFor("articles", () -> logged("onSuccess: [{") && logged(title));
        assertEquals(1, o.api.requests(NewsApi.STREAM_PATH));
    }

    @Test
    public void dataManagerAsksWithoutThePhonePermission() throws Exception {
        o = new NewsOverlay(true);
        // Without the phone permission the token and article requests must still succeed.
        shadowOf(o.app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        DataManager.getInstance().getAccessToken(o.app);
        NewsOverlay.waitFor("token", () -> logged("onSuccess: {\"access_token\":\"token-1\""));
        Utils.saveTokenKey(o.app, "token-1");
        DataManager.getInstance().getArticleList(o.app);
        NewsOverlay.waitFor("articles", () -> logged("onSuccess: [{"));
    }

    @Test
    public void refreshAfterTheTokenRanOutListsTheTabThatShows() throws Exception {
        openWithList();
        List<String> esports = NewsRulesTest.titlesOf("news_esports");
        ((TabTitleNavigation) view(R.id.bs_tab_title_ly)).getChildAt(2).performClick();
        NewsOverlay.waitFor("esports", () -> o.rows() > 0 && esports.contains(item(0).getTitle()));
        Utils.saveTokenDueTimeStamp(o.app, 1);
        int streams = o.api.requests(NewsApi.STREAM_PATH);
        view(R.id.bs_refresh_iv).performClick();
        NewsOverlay.waitFor("refresh", () -> o.api.requests(NewsApi.TOKEN_PATH) == 2
                && o.api.requests(NewsApi.STREAM_PATH) > streams);
        NewsOverlay.settle();
        for (String title : shown()) {
            assertTrue(title, esports.contains(title));
        }
    }

    @Test
    public void aRefusedDislikeIsSentOnceMore() throws Exception {
        openWithList();
        int rows = o.rows();
        // Tokens are refused, so the dislike must be sent again exactly once, two in total. The
        // row stays in the list.
        o.api.setRefuseTokens(true);
        o.list().getChildAt(0).findViewById(R.id.dlt_view).performClick();
        ListView words = (ListView) NewsOverlay.field(o.news().getDislikeView(), "disLikeListView");
        words.performItemClick(null, 0, 0);
        NewsOverlay.waitFor("retry", () -> o.api.requests(NewsApi.DISLIKE_PATH) == 2);
        NewsOverlay.settle();
        assertEquals(2, o.api.requests(NewsApi.DISLIKE_PATH));
        assertEquals(rows, o.rows());
    }

    /**
     * Searches the messages logged under the APIRequestTask tag for the given text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APIRequestTask")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
