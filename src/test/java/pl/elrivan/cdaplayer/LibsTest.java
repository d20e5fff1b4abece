/*
 * Calls the app's library classes directly under Robolectric, against the HTTP server that
 * AppStart.host starts. The exception is the ExtractVideo test, which parses a page built in
 * memory. The tests cover reading a search results page, downloading a video to a temporary
 * directory, the extraction machine's cookie storage in ConsistentDict, the key-value store itself
 * and the list of qualities.
 */
package pl.elrivan.cdaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.elrivan.cdaplayer.libs.ExtractVideo;
import pl.elrivan.cdaplayer.libs.SearchVideos;
import pl.elrivan.cdaplayer.util.CdaExtractionVideoUrlMachine;

/** The app's parts that other code calls: search, page to video, extraction and the key-value store. */
@RunWith(RobolectricTestRunner.class)
public class LibsTest {
    /**
     * Gives a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.host();
    }

    @Test
    public void searchVideosReadsAResultsPage() {
        // Page 1 of the query, and three results is the server's PAGE_SIZE.
        List<Map<String, String>> found = SearchVideos.extractVideos("kot", "1", "all", "all");
        assertEquals(3, found.size());
        Map<String, String> second = new HashMap<>();
        // The page's relative href comes back as an absolute link.
        second.put(SearchVideos.VIDEO_URL, "http://m.cda.pl/video/1002");
        second.put(SearchVideos.IMG_URL, "http://static.cda.pl/thumb/1002.png");
        second.put(SearchVideos.DURATION, "12:04");
        second.put(SearchVideos.QUALITY, "1080p");
        second.put(SearchVideos.TITLE, "Kot i pies");
        assertEquals(second, found.get(1));
    }

    @Test
    public void cdaGetTaskDownloadsTheVideoUnderItsNormalisedTitle() throws Exception {
        File dir = folder.newFolder();
        // With tasks run inline, get() returns at once with the URL and a map holding the file
        // name, path and cookie.
        Pair<String, Map<String, String>> got = new CdaGetTask(dir).execute("http://m.cda.pl/video/1003").get();
        assertEquals("http://vwaw.cda.pl/file/1003/480p.mp4", got.first);
        // The title Kot & mysz "na żywo" becomes lowercase words joined by underscores, with the
        // '&', the quotes and the non-ASCII ż dropped, giving kot_mysz_na_ywo.
        assertEquals("kot_mysz_na_ywo", got.second.get("FILE_NAME"));
        AppTest.assertSiteCookies(got.second.get("Cookie"));
        // The saved bytes must equal the file the server sent.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/files/kot.mp4")),
                Files.readAllBytes(new File(dir, "kot_mysz_na_ywo").toPath()));
        assertEquals(new File(dir, "kot_mysz_na_ywo").getAbsolutePath(), got.second.get("FILE_PATH"));
    }

    @Test
    public void extractionMachineKeepsTheAnsweringUrlsAndReusesTheStoredCookie() throws Exception {
        // A default CookieManager lets this test's HTTP connections keep the server's cookies
        // across requests. The finally block removes it so other tests start without one.
        CookieHandler.setDefault(new CookieManager());
        try {
            CdaExtractionVideoUrlMachine.VideoExtractionResult first =
                    new CdaExtractionVideoUrlMachine("http://m.cda.pl/video/1001", context, false).getExtractionResult();
            assertEquals("Kot gra na pianinie", first.title);
            // The list holds only the 720p file, which the video page names by default.
            assertEquals(Arrays.asList("http://vwaw.cda.pl/file/1001/720p.mp4"), first.urls);
            // The extracted cookies are also written to ConsistentDict under Cookie.
            assertEquals(first.cookies, ConsistentDict.get(context, "Cookie"));

            // The site now knows the session and sets no cookie, so the stored one is used.
            CdaExtractionVideoUrlMachine.VideoExtractionResult again =
                    new CdaExtractionVideoUrlMachine("http://www.cda.pl/video/1008", context, true).getExtractionResult();
            // This request gets no Set-Cookie, so the cookies come from the store and equal the
            // first ones.
            assertEquals(first.cookies, again.cookies);
            // None of this video's URLs is kept.
            assertTrue(again.urls.isEmpty());
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void consistentDictPutsReplacesAndGets() {
        ConsistentDict.put(context, "Cookie", "a=1");
        ConsistentDict.put(context, "Cookie", "b=2");
        // A second put under the same key replaces the first value.
        assertEquals("b=2", ConsistentDict.get(context, "Cookie"));
        // A key that was never put reads as null.
        assertNull(ConsistentDict.get(context, "missing"));
    }

    @Test
    public void qualitiesRunFromTheBestDown() {
        // The list starts at the given quality and runs down to 360p, and an unknown one such as
        // 4k gives an empty list.
        assertEquals(Arrays.asList("1080p", "720p", "480p", "360p"), SearchActivity.getQualities("1080p"));
        assertEquals(Arrays.asList("360p"), SearchActivity.getQualities("360p"));
        assertTrue(SearchActivity.getQualities("4k").isEmpty());
    }

    @Test
    public void extractVideoReadsPlayerDataPackedScriptDirectLinkYouTubeQualitiesAndNextVideo() throws Exception {
        // Each line tests one source: player_data JSON with escaped slashes, a broken player_data,
        // a packed eval script, a plain link, a YouTube iframe, quality links and the next-video
        // block in rightCol.
        String page = String.join("\n",
                "<title>Kot</title>",
                "<div player_data='{\"video\":{\"file\":\"http:\\/\\/v.cda.pl\\/abc\"}}'></div>",
                "<div player_data='{zepsute'></div>",
                "eval(function(p,a,c,k){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c+'\\\\b','g'),k[c]);return p}"
                        + "('<0 1=\"2://3\">',4,4,'video|src|http|v.cda.pl/js.mp4'.split('|')))",
                "<a href=\"http://v.cda.pl/plain.mp4\">pobierz</a>",
                "<iframe src=\"https://www.youtube.com/embed/yt1\"></iframe>",
                "<a href=\"/video/1001?wersja=720p\">720p</a><a href=\"/video/1001?wersja=480p\">480p</a>",
                "<div id=\"rightCol\">",
                "<a href=\"/video/2002?from=next\">",
                "<img src=\"http://static.cda.pl/thumb/2002.png\" alt=\"Pies &amp; kot\" title=\"Nast&eacute;pny\">",
                "<span class=\"hd-elem-pos\">720p</span><span class=\"timeElem\">03:00</span>");
        Map<String, Object> found = ExtractVideo.extractVideoUrl(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Kot", found.get("title"));
        // The order follows the page: the player_data file gains .mp4, the broken JSON adds
        // nothing, the packed script unpacks to js.mp4, and the plain link comes last.
        assertEquals(Arrays.asList("http://v.cda.pl/abc.mp4", "http://v.cda.pl/js.mp4", "http://v.cda.pl/plain.mp4"),
                found.get("videos"));
        assertEquals("https://www.youtube.com/embed/yt1", found.get("yt_url"));
        // Qualities come from the wersja links in page order.
        assertEquals(Arrays.asList("720p", "480p"), found.get("qualities"));
        Map<String, String> next = new HashMap<>();
        // The next video's href loses its query string.
        next.put("href", "/video/2002");
        next.put("src", "http://static.cda.pl/thumb/2002.png");
        // Entities are unescaped, so &amp; becomes & and &eacute; becomes é.
        next.put("title", "Pies & kot");
        next.put("comment", "Nastépny");
        next.put("quality", "720p");
        next.put("time", "03:00");
        assertEquals(next, found.get("next"));
    }
}
