/*
 * Drives the app end to end under Robolectric against the HTTP server that AppStart.host starts,
 * whose catalogue fixes the titles, qualities and URLs checked here. Each test searches through
 * the launcher, taps grid rows and checks what happened: a quality dialog, the fullscreen player,
 * an outside player's intent, a toast or a queued download. Background tasks run inline, so idling
 * the main looper after an action is enough for its results to show.
 */
package pl.elrivan.cdaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The app's jobs as a person does them: from the launcher, through the grid, to a player or a download. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Runs before every test, but CdaSite.start keeps its first instance, so all tests in the JVM
     * share one server and its sessions.
     */
    @Before
    public void setUp() throws Exception {
        AppStart.host();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> titles(SearchActivity search) {
        GridView grid = (GridView) search.findViewById(R.id.gridView);
        List<String> titles = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so rows that were never
        // laid out are counted too.
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(text(grid.getAdapter().getView(i, null, grid), R.id.grid_item_label));
        }
        return titles;
    }

    /** The site's session and language cookies, joined as one Cookie header. */
    static void assertSiteCookies(String header) {
        String[] cookies = header.split("; ");
        // Sorting makes the order in the header irrelevant: cda_lang sorts before cda_session
        // because 'l' comes before 's'.
        Arrays.sort(cookies);
        assertEquals("cda_lang=pl", cookies[0]);
        // The server makes each session a random UUID, hence the hex digits and dashes.
        assertTrue(cookies[1].matches("cda_session=[-0-9a-f]+"));
    }

    /** Taps the grid's item, lets the app do its work, and gives what it started. */
    private static Intent tap(SearchActivity search, int position) {
        GridView grid = (GridView) search.findViewById(R.id.gridView);
        // The position doubles as the row id, and the row must already be laid out for getChildAt
        // to find it.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when the tap started no activity, for example when it opened a dialog or a
        // toast instead.
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void searchFromTheLauncherFillsTheGrid() throws Exception {
        SearchActivity search = AppStart.search("kot");
        assertEquals(SearchActivity.class.getName(), search.getIntent().getComponent().getClassName());
        assertEquals("kot", search.getIntent().getStringExtra("pl.elrivan.cdaapp2.cda_url"));
        GridView grid = (GridView) search.findViewById(R.id.gridView);
        View item = grid.getChildAt(1);
        assertEquals("Kot i pies", text(item, R.id.grid_item_label));
        assertEquals("12:04", text(item, R.id.duration));
        assertEquals("1080p", text(item, R.id.quality));
        assertNotNull(((ImageView) item.findViewById(R.id.grid_item_image)).getDrawable());

        // A query that matches no title leaves the grid empty and puts the no-results text in
        // textView.
        assertEquals("Nic nie znaleziono", text(AppStart.search("xyz").getWindow().getDecorView(), R.id.textView));
    }

    @Test
    public void siteSearchLinkOpensSearchOnItsQuery() {
        // This is the server's search path, and matches splits the query on '_', so both pies and
        // na must appear in a title.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cda.pl/video/show/pies_na"));
        // Resolving the link through the package manager checks that the manifest routes site
        // links to SearchActivity.
        assertEquals(SearchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Pies na spacerze"), titles(search));
    }

    private static Bitmap shown(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.grid_item_image)).getDrawable();
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    @Test
    public void scrollingLoadsTheNextPageUntilOneRepeats() throws Exception {
        SearchActivity search = AppStart.search("kot");
        // Five titles from pages of three show that a second page was fetched. Five matches give
        // (5 + 3 - 1) / 3 = 2 pages, and searchPage clamps any later page number to 2, so a third
        // request repeats page 2.
        assertEquals(Arrays.asList("Kot gra na pianinie", "Kot i pies", "Kot & mysz \"na żywo\"", "Śpiący kot", "Kot w butach"),
                titles(search));

        // A row recycled while its thumbnail loads shows no stale image, and a late one doesn't land in it.
        SearchImageAdapter adapter = new SearchImageAdapter(search, ReflectionHelpers.getField(search, "mPositions"));
        // A null convertView inflates a new row, and idling lets its thumbnail load and land.
        View row = adapter.getView(1, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap second = shown(row);
        assertNotNull(second);
        // Rebinding the row to position 0 clears the image at once, before that thumbnail has had
        // time to load.
        adapter.getView(0, row, null);
        assertNull(shown(row));
        adapter.getView(1, row, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The very same Bitmap object means position 1's image came back, not a late result for
        // position 0.
        assertSame(second, shown(row));
    }

    @Test
    public void pickingAQualityPlaysThatVersionWithItsCookie() throws Exception {
        SearchActivity search = AppStart.search("kot");
        // A video with qualities opens a choice dialog rather than an activity.
        assertEquals(null, tap(search, 0));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Three choices fit a video whose best is 720p, since getQualities lists that quality and
        // each lower one: 720p, 480p, 360p.
        assertEquals(3, menu.getCount());
        assertEquals("480p", menu.getAdapter().getItem(1).toString());
        shadowOf(menu).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), play.getComponent().getClassName());
        // Choosing item 1 plays the 480p file, which the server's video page names when asked with
        // wersja=480p.
        assertEquals("http://vwaw.cda.pl/file/1001/480p.mp4", play.getStringExtra("pl.elrivan.cdaapp2.video_url"));
        assertEquals("Kot gra na pianinie", play.getStringExtra("pl.elrivan.cdaapp2.title"));
        Map<?, ?> headers = (Map<?, ?>) play.getSerializableExtra("pl.elrivan.cdaapp2.headers");
        assertSiteCookies(headers.get("Cookie").toString());
        FullscreenActivity player = Robolectric.buildActivity(FullscreenActivity.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.fullscreen_video);
        // The VideoView's private fields show that the activity passed it both the URI and the
        // same headers.
        assertEquals("http://vwaw.cda.pl/file/1001/480p.mp4", ReflectionHelpers.getField(video, "mUri").toString());
        assertEquals(headers, ReflectionHelpers.getField(video, "mHeaders"));
    }

    @Test
    public void videoWithoutQualityPlaysAtOnceAndFallsBackToYouTube() throws Exception {
        // Row 2 has no quality, so the tap starts playback without a dialog. Its video page names
        // the blank clip plus a YouTube frame, and the frame's link is what gets played.
        Intent play = tap(AppStart.search("pies"), 2);
        assertEquals("https://www.youtube.com/embed/pies1007", play.getStringExtra("pl.elrivan.cdaapp2.video_url"));
    }

    @Test
    public void playingWithNoVideoOrNoNetworkTellsSo() throws Exception {
        SearchActivity search = AppStart.search("pies");
        // Row 3 yields no playable video, so nothing starts and a toast says so.
        assertEquals(null, tap(search, 3));
        assertEquals("server z tym filmem nie działa", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what MainActivity.isNetworkConnected reads as offline, so the
        // same tap now gives the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(null, tap(search, 3));
        assertEquals("brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mxSwitchHandsTheVideoToAnOutsidePlayer() throws Exception {
        SearchActivity search = AppStart.search("kot");
        ((Switch) search.findViewById(R.id.switch_mx_player)).setChecked(true);
        // With the switch on, the tap yields a generic view intent for video instead of starting
        // FullscreenActivity.
        Intent view = tap(search, 3);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("http://vwaw.cda.pl/file/1004/360p.mp4", view.getDataString());
        String[] headers = view.getStringArrayExtra("headers");
        // The extra holds header names and values in turn, so index 2 is a name and index 3 is its
        // value.
        assertEquals("Cookie", headers[2]);
        assertSiteCookies(headers[3]);
        assertEquals("Śpiący kot", view.getStringExtra("title"));
    }

    @Test
    public void mxPlayerHelpersFindThePlayerAndOpenAFile() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(MxPlayerUtils.isPackageInstalled(MxPlayerUtils.MX_PRO, context));
        PackageInfo mx = new PackageInfo();
        mx.packageName = MxPlayerUtils.MX_PRO;
        shadowOf(context.getPackageManager()).installPackage(mx);
        assertTrue(MxPlayerUtils.isPackageInstalled(MxPlayerUtils.MX_PRO, context));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("pl.elrivan.cdaapp2.cda_url", "xyz")).setup().get();
        MxPlayerUtils.createIntentForMxPlayerFromFile(MxPlayerUtils.MX_PRO, new File("/sdcard/kot.mp4"), search);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(MxPlayerUtils.MX_PRO, open.getPackage());
        assertEquals("file:///sdcard/kot.mp4", open.getDataString());
        assertEquals("application/mp4", open.getType());
    }

    @Test
    public void downloadSwitchQueuesTheVideoOncePermitted() throws Exception {
        SearchActivity search = AppStart.search("kot");
        ((Switch) search.findViewById(R.id.switch_pobierz_search)).setChecked(true);
        tap(search, 3);
        // Downloading first asks for permission to write external storage, and nothing is queued
        // until the result comes back.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        DownloadManager dm = (DownloadManager) search.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(1, downloads.getRequestCount());
        Cursor queued = dm.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The shadow request is found by the id that the query cursor reports for the single
        // queued download.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        assertEquals("http://vwaw.cda.pl/file/1004/360p.mp4", request.getUri().toString());
        Pair<String, String> cookie = request.getRequestHeaders().get(0);
        assertEquals("Cookie", cookie.first);
        assertSiteCookies(cookie.second);
        // The file is saved under Movies with the video's title as its name, diacritics kept.
        assertTrue(request.getDestination().getPath().endsWith("/Movies/Śpiący kot"));

        // A second tap asks again, and answering with a denial gives a toast and leaves the
        // earlier request as the only one queued.
        tap(search, 3);
        asked = shadowOf(search).getLastRequestedPermission();
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Nie uzyskano uprawnień, pobieranie nie będzie działać", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }
}
