package pl.elrivan.cdaplayer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

import pl.elrivan.cdaplayer.libs.ExtractVideo;

/**
 * Runs ExtractVideo.extract off the main thread and reports the outcome to the listener on the
 * main thread.
 */
public class CdaExtractVideoUrlTask extends AsyncTask<String, Void, Map<String, Object>> {

    public interface OnCompleteListener {
        public void onCompletion(Map<String, Object> map);

        public void onError();
    }

    private OnCompleteListener mListener;
    private boolean error = false;

    public CdaExtractVideoUrlTask(Context ctx, OnCompleteListener callback) {
        mListener = callback;
    }

    /**
     * The error flag is set by doInBackground before this runs. When onError fires, the result is
     * always null.
     */
    protected void onPostExecute(Map<String, Object> result) {
        if (error) {
            mListener.onError();
        } else {
            mListener.onCompletion(result);
        }


    }


    @Override
    protected Map<String, Object> doInBackground(String... params) {
        try {

            Map<String, Object> result = ExtractVideo.extract(params[0]);
            if (result != null && result.containsKey("src")) {
                return result;
            }
        } catch (Exception e) {
            error = true;
            Log.d("ExtractVideoUrl", "nie dziala",e);
            e.printStackTrace();
            return null;
        }
        // A null map, or one without a "src" key, counts as a failure just like an exception.
        error = true;
        return null;
    }
}
