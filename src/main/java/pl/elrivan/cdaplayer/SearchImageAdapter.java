package pl.elrivan.cdaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image adapter for search activity, provides image, duration, quality, title for every position,
 * performs network image fetching and caches the images.
 */
public class SearchImageAdapter extends BaseAdapter {

    private Context mContext;
    private final List<Map<String, String>> searchPositions;
    private final Map<Integer, Bitmap> bitmapHashMap = new HashMap<>();

    public SearchImageAdapter(Context context, List<Map<String, String>> searchPositions) {
        mContext = context;
        this.searchPositions = searchPositions;
    }

    public int getCount() {
        return searchPositions.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.grid_search_layout, null);
        } else {
            gridView = convertView;
        }

        Map<String, String> searchPos = searchPositions.get(position);

        TextView textView = gridView.findViewById(R.id.grid_item_label);
        TextView durationTextView = gridView.findViewById(R.id.duration);
        TextView qualityTextView = gridView.findViewById(R.id.quality);

        textView.setText(searchPos.get(SearchCdaTask.TITLE));
        durationTextView.setText(searchPos.get(SearchCdaTask.DURATION));
        qualityTextView.setText(searchPos.get(SearchCdaTask.QUALITY));

        final ImageView imageView = gridView.findViewById(R.id.grid_item_image);
        // A recycled row shows only the image of the position it was last given.
        imageView.setTag(position);
        if (bitmapHashMap.containsKey(position)) {
            imageView.setImageBitmap(bitmapHashMap.get(position));
        } else {
            imageView.setImageDrawable(null);
            DownloadImageTask imageTask = new DownloadImageTask();
            imageTask.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onComplete(Bitmap result) {
                    if (result != null) {
                        bitmapHashMap.put(position, result);
                        if (imageView.getTag().equals(position)) imageView.setImageBitmap(result);
                    }
                }
            });
            imageTask.execute(searchPos.get(SearchCdaTask.IMG_URL));
        }

        return gridView;
    }


    public interface OnCompletionListener {
        void onComplete(Bitmap result);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        OnCompletionListener mCompletionListener;

        public DownloadImageTask() {
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            mCompletionListener.onComplete(result);
        }

        public void setOnCompletionListener(OnCompletionListener lis) {
            mCompletionListener = lis;
        }
    }

}
