/*
 * Runs CdaHelper.getVideoUrlAndCookies on a background thread with the first string parameter and
 * the file given at construction, yielding null when any exception is thrown.
 */
package pl.elrivan.cdaplayer;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.util.Map;

public class CdaGetTask extends AsyncTask<String, Void, Pair<String, Map<String, String>>> {
    /**
     * Passed as the directory argument; null means the video is not saved to disk.
     */
    private File file = null;

    public CdaGetTask(File file) {
        this.file = file;
    }

    protected Pair<String, Map<String, String>> doInBackground(String... params) {
        try {
            return CdaHelper.getVideoUrlAndCookies(params[0], file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }
}
