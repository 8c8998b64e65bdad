/*
 * Checks under Robolectric the rules the news card follows: when a token is due and how a refused
 * one is fetched again, how often failed token, article and channel requests are retried, which
 * row layout each cover mode gets, how channel titles follow the default locale, and which ids the
 * dislike panel sends. Most tests open the overlay through NewsOverlay against the test server and
 * poll its request counters with waitFor. The adapter tests instead build BSAdapter directly from
 * JSON parsed by Gson. A test leaves its overlay in o so tearDown can stop it and restore the
 * locale.
 */
package com.mivarex.prescreen.news;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSAdapter;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BSDisLikeView;
import com.mivarex.prescreen.view.BSNewsPlayerView;
import com.mivarex.prescreen.view.TabTitleNavigation;
import com.mivarex.stub.NewsApi;
import com.mivarex.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the news jobs rest on: token expiry, retry counts, cover mode to row type, channel
 * title by locale, dislike id lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
    /**
     * Set by each test that opens an overlay; a test that stops one and builds another must leave
     * only the live one here, or null once it has stopped it itself.
     */
    private NewsOverlay o;
    /**
     * Captured when the test instance is made, before any test changes the default, so tearDown
     * can put it back.
     */
    private Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() {
        // Restored before stopping, so the locale is back even if stop throws.
        Locale.setDefault(mLocale);
        // Null when the test built no overlay, or when it already stopped its own, as the locale
        // test does.
        if (o != null) {
            o.stop();
        }
    }

    /**
     * Reads the article file the test server serves and returns, in file order, the titles whose
     * category matches exactly; an unknown category gives an empty list.
     */
    static List<String> titlesOf(String category) throws IOException {
        List<String> titles = new ArrayList<>();
        JsonObject data = JsonParser.parseString(StubServer.readData("news_articles.json")).getAsJsonObject();
        for (JsonElement article : data.getAsJsonArray("articles")) {
            if (article.getAsJsonObject().get("category").getAsString().equals(category)) {
                titles.add(article.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }

    /** The article's category, as its last filter word ("not interested in" it) names it. */
    static String categoryOf(BSArticleInfo.DataBean article) {
        // Index 4 is the fifth filter word; its name is split on ':' and the second piece kept, so
        // "Not interested in:sports" gives "sports". It throws if there are fewer than five words
        // or no colon.
        return article.getFilter_words().get(4).getName().split(":")[1];
    }

    private void openAgreed() throws Exception {
        o = new NewsOverlay(true);
        Utils.updateRefreshChannelTime(o.app);
        o.open();
    }

    @Test
    public void tokenIsDueAtTheServersExpiryAndARefusedTokenIsFetchedAgain() throws Exception {
        openAgreed();
        NewsOverlay.waitFor("articles", () -> o.rows() > 0);
        // The token fetched for the first load must not be due yet.
        assertFalse(Utils.isTokenDue(o.app));
        long due = o.app.getSharedPreferences("com.mivarex.prescreen", 0).getLong("token_due_time", 0);
        // The stored due time must lie within a minute of now plus 3600 seconds, which leaves room
        // for the time the load took.
        long expected = System.currentTimeMillis() + 3600 * 1000L;
        assertTrue(Math.abs(due - expected) < 60 * 1000L);

        // With tokens expired, the refresh tap gets one stream request refused; a second token is
        // fetched and the stream asked again. That gives 3 stream requests (first load, refused,
        // retried) and 2 token requests.
        o.api.expireTokens();
        o.root().findViewById(R.id.bs_refresh_iv).performClick();
        NewsOverlay.waitFor("reload", () -> o.api.requests(NewsApi.STREAM_PATH) == 3 && o.rows() > 0);
        assertEquals(2, o.api.requests(NewsApi.TOKEN_PATH));
        assertTrue(Utils.getToken(o.app).equals("token-2"));
    }

    @Test
    public void refusedTokensAreRetriedTwiceThenTheErrorShows() throws Exception {
        o = new NewsOverlay(true);
        Utils.updateRefreshChannelTime(o.app);
        o.api.setRefuseTokens(true);
        o.open();
        // Looked up once; the same view is polled until it turns visible.
        View tips = o.root().findViewById(R.id.bs_news_proto_network_tips_ly);
        NewsOverlay.waitFor("error", () -> tips.getVisibility() == View.VISIBLE);
        assertEquals(3, o.api.requests(NewsApi.TOKEN_PATH));
        assertEquals(3, o.api.requests(NewsApi.STREAM_PATH));
        assertEquals(o.app.getString(R.string.bs_news_no_data_exception),
                ((TextView) o.root().findViewById(R.id.bs_news_protocol_and_network_tips)).getText().toString());
    }

    @Test
    public void aFailedChannelFetchIsRetriedOnce() throws Exception {
        o = new NewsOverlay(true);
        // One failure: the first channel request fails and the single retry succeeds, giving 3
        // tabs after 2 requests.
        o.api.failChannelList(1);
        o.open();
        TabTitleNavigation tabs = (TabTitleNavigation) o.root().findViewById(R.id.bs_tab_title_ly);
        NewsOverlay.waitFor("channels", () -> tabs.getChildCount() == 3);
        assertEquals(2, o.api.requests(NewsApi.CHANNEL_PATH));
        o.stop();

        // A fresh overlay, because the first one was stopped above.
        o = new NewsOverlay(true);
        // Two failures use up the one retry. After the second request the test idles 500 ms to
        // show that no third request follows, and the strip keeps 2 children rather than the 3 a
        // successful fetch gives.
        o.api.failChannelList(2);
        o.open();
        NewsOverlay.waitFor("two tries", () -> o.api.requests(NewsApi.CHANNEL_PATH) == 2);
        NewsOverlay.idle(500);
        assertEquals(2, o.api.requests(NewsApi.CHANNEL_PATH));
        assertEquals(2, ((TabTitleNavigation) o.root().findViewById(R.id.bs_tab_title_ly)).getChildCount());
    }

    @Test
    public void coverModePicksTheRowType() {
        // Cover modes 0, 1, 2, 3 and 7, where only the first gets no leading comma. Mode 7 must
        // fall back to the no-picture row like mode 0, as the last entries of types and titleIds
        // expect.
        StringBuilder json = new StringBuilder("{\"ret\":0,\"data\":[");
        for (int mode : new int[]{0, 1, 2, 3, 7}) {
            json.append(mode == 0 ? "" : ",").append("{\"cover_mode\":").append(mode)
                    .append(",\"title\":\"t").append(mode).append("\",\"cover_image_list\":[]}");
        }
        json.append("]}");
        BSArticleInfo info = new Gson().fromJson(json.toString(), BSArticleInfo.class);
        BSAdapter adapter = new BSAdapter(RuntimeEnvironment.getApplication(), info.getData());
        int[] types = {BSAdapter.TYPE_NEWS_PICTURE_NON, BSAdapter.TYPE_NEWS_PICTURE_LARGER,
                BSAdapter.TYPE_NEWS_PICTURE_THREE, BSAdapter.TYPE_NEWS_PICTURE_RIGHT,
                BSAdapter.TYPE_NEWS_PICTURE_NON};
        int[] titleIds = {R.id.news_no_picture_title_tv, R.id.news_picture_large_title_tv,
                R.id.news_picture_three_title_tv, R.id.bs_right_title_tv, R.id.news_no_picture_title_tv};
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // Each row is inflated fresh from a null convertView. Its title must be found under the id
        // of the expected layout and show "t" plus its mode, so position 3 shows "t3" in the
        // right-picture row.
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            TextView title = adapter.getView(i, null, parent).findViewById(titleIds[i]);
            assertEquals(info.getData().get(i).getTitle(), title.getText().toString());
        }
    }

    @Test
    public void aRecycledRowShowsTheLabelOfItsNextArticle() {
        // For each mode 0 to 3, two entries: one with an empty label, then one labelled "hot".
        // Positions 2*mode and 2*mode+1 therefore share a row type.
        StringBuilder json = new StringBuilder("{\"ret\":0,\"data\":[");
        for (int mode = 0; mode < 4; mode++) {
            json.append(mode == 0 ? "" : ",").append("{\"cover_mode\":").append(mode)
                    .append(",\"label\":\"\",\"cover_image_list\":[]},{\"cover_mode\":").append(mode)
                    .append(",\"label\":\"hot\",\"cover_image_list\":[]}");
        }
        json.append("]}");
        BSArticleInfo info = new Gson().fromJson(json.toString(), BSArticleInfo.class);
        BSAdapter adapter = new BSAdapter(RuntimeEnvironment.getApplication(), info.getData());
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        for (int mode = 0; mode < 4; mode++) {
            // The empty-label row hides its label. That same row is then passed as convertView for
            // the next position, so the label must be made visible and filled again on reuse
            // rather than left GONE.
            View row = adapter.getView(2 * mode, null, parent);
            assertEquals(View.GONE, row.findViewById(R.id.bs_tip_tv).getVisibility());
            TextView label = adapter.getView(2 * mode + 1, row, parent).findViewById(R.id.bs_tip_tv);
            assertEquals("cover mode " + mode, View.VISIBLE, label.getVisibility());
            assertEquals("hot", label.getText().toString());
        }
    }

    @Test
    public void playerViewMadeInCodeDraws() {
        // Built with a null AttributeSet and style 0, as code rather than a layout would build it,
        // then laid out and drawn at 200x200. The test passes if nothing throws.
        BSNewsPlayerView player = new BSNewsPlayerView(RuntimeEnvironment.getApplication(), null, 0);
        player.layout(0, 0, 200, 200);
        player.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void channelTitlesFollowTheLocaleWithDefaultAsFallback() throws Exception {
        // Each case sets the default locale, attaches without scrolling in and compares the tab
        // titles as a list string. Taiwan gets its own titles; France has none of its own and gets
        // the default ones.
        for (Object[] c : new Object[][]{
                {Locale.TAIWAN, "[推薦, 遊戲]"}, {Locale.FRANCE, "[推荐, 游戏]"}}) {
            Locale.setDefault((Locale) c[0]);
            o = new NewsOverlay(true);
            o.attach();
            assertEquals(c[1], NewsFeedTest.titles(
                    (TabTitleNavigation) o.root().findViewById(R.id.bs_tab_title_ly)).toString());
            o.stop();
            // Cleared so tearDown does not stop this overlay a second time.
            o = null;
        }
    }

    @Test
    public void notInterestedWordsMapPastTheThreeReasons() throws Exception {
        openAgreed();
        NewsOverlay.waitFor("articles", () -> o.rows() > 0);
        // Opens the dislike panel for the first visible row.
        o.list().getChildAt(0).findViewById(R.id.dlt_view).performClick();
        BSDisLikeView dislike = o.news().getDislikeView();
        ListView words = (ListView) NewsOverlay.field(dislike, "disLikeListView");
        // Position 3 follows the three reasons. Clicking it opens a second list whose item 1 must
        // be the category read from the article's fifth filter word.
        words.performItemClick(null, 3, 3);
        NewsOverlay.idle(500);
        ListView notSee = (ListView) NewsOverlay.field(dislike, "dontSeeListView");
        assertNotNull(notSee.getAdapter());
        assertEquals(categoryOf((BSArticleInfo.DataBean) o.list().getAdapter().getItem(0)),
                notSee.getAdapter().getItem(1));
        notSee.performItemClick(null, 1, 1);
        NewsOverlay.waitFor("sent", () -> o.api.lastDislike() != null);
        // The id sent must be the one of the word that was picked.
        assertTrue(o.api.lastDislike().contains("\"5:category\""));
    }

    @Test
    public void wordsInAnotherOrderSendTheirOwnIds() throws Exception {
        openAgreed();
        NewsOverlay.waitFor("articles", () -> o.rows() > 1);
        // For the first two articles the third filter word is moved to the end. The panel must
        // then list words in that order and still send each word's own id.
        for (int i = 0; i < 2; i++) {
            // The third reason comes last, after the not-interested words.
            List<BSArticleInfo.DataBean.FilterWordsBean> words =
                    ((BSArticleInfo.DataBean) o.list().getAdapter().getItem(i)).getFilter_words();
            words.add(words.remove(2));
        }
        // Row count before any dislike; each send must remove exactly one row.
        int rows = o.rows();
        o.list().getChildAt(0).findViewById(R.id.dlt_view).performClick();
        BSDisLikeView dislike = o.news().getDislikeView();
        ListView words = (ListView) NewsOverlay.field(dislike, "disLikeListView");
        // After the move, position 3 holds a not-interested word instead of a reason.
        assertTrue(words.getAdapter().getItem(3).toString().startsWith("Not interested in:"));
        words.performItemClick(null, 3, 3);
        NewsOverlay.idle(500);
        ((ListView) NewsOverlay.field(dislike, "dontSeeListView")).performItemClick(null, 1, 1);
        // The disliked article is dropped from the list once the choice is sent.
        NewsOverlay.waitFor("removed", () -> o.rows() == rows - 1);
        assertTrue(o.api.lastDislike().contains("\"5:category\""));

        o.list().getChildAt(0).findViewById(R.id.dlt_view).performClick();
        words = (ListView) NewsOverlay.field(o.news().getDislikeView(), "disLikeListView");
        // The next article, now first, shows its reason at position 2, and clicking it must send
        // that reason's id.
        assertEquals("Clickbait title", words.getAdapter().getItem(2));
        words.performItemClick(null, 2, 2);
        NewsOverlay.waitFor("removed", () -> o.rows() == rows - 2);
        assertTrue(o.api.lastDislike().contains("\"3:1\""));
    }
}
