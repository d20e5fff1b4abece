package pl.elrivan.cdaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import cdasite.CdaSite;

/**
 * The app's start on this machine, run by Robolectric as Android would run it (not a test):
 * mvn -B test -Dtest=AppStart -Dquery="kot"
 * It starts the video site's stand-in, opens the launcher from the manifest, searches for the
 * query and prints what the grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the site stand-in and has the app's background tasks run as soon as they are started. */
    static void host() throws Exception {
        CdaSite.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the launcher activity that the manifest names, types the query and presses search. */
    static SearchActivity search(String query) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ((TextView) main.findViewById(R.id.search_query)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    @Test
    public void run() throws Exception {
        host();
        SearchActivity search = search(System.getProperty("query", ""));
        GridView grid = (GridView) search.findViewById(R.id.gridView);
        List<Map<String, String>> positions = ReflectionHelpers.getField(search, "mPositions");
        for (int i = 0; i < grid.getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            System.out.println(((TextView) item.findViewById(R.id.grid_item_label)).getText() + " | "
                    + ((TextView) item.findViewById(R.id.duration)).getText() + " | "
                    + ((TextView) item.findViewById(R.id.quality)).getText() + " | "
                    + positions.get(i).get(SearchCdaTask.VIDEO_URL));
        }
        System.out.println(((TextView) search.findViewById(R.id.textView)).getText());
    }
}
