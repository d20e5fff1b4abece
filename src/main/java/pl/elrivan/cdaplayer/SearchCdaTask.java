package pl.elrivan.cdaplayer;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask that issues a web request to search on CDA and parses the result.
 *
 * Usage:
 *      SearchCdaTask task = new SearchCdaTask();
 *      task.setOnCompleteListener(new SearchCdaTask.OnCompleteListener() {
 *          @Override
 *          public void onComplete(List<Map<String, String>> result) {
 *              //do something with the result of the search
 *          }
 *      });
 *      task.execute(query, page);
 *
 *  Result consists of a list of positions, each position is described by VIDEO_URL, IMG_URL,
 *  QUALITY, DURATION, TITLE.
 */
public class SearchCdaTask extends AsyncTask<String, Void, Serializable> {

    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String IMG_URL = "IMG_URL";
    public static final String QUALITY = "QUALITY";
    public static final String DURATION = "DURATION";
    public static final String TITLE = "TITLE";

    private static final String BASE_CDA_URL = "http://m.cda.pl";

    private static final String TEMPLATE_URI = "http://m.cda.pl/video/show/{query}/p{page}?quality={quality}&duration={duration}&s={order}";

    private OnCompleteListener mListenerComplete;

    @Override
    protected Serializable doInBackground(String... params) {
        Serializable result;
        try{
            String query = params[0];
            String page = params[1];
            String searchUri = buildSearchUri(query, page);

            result = (Serializable) getResults(searchUri);
        } catch(Exception e){
            e.printStackTrace();
            result = new LinkedList<>();
        }
        return result;
    }

    private String buildSearchUri(String query, String page) {
        try {
            return TEMPLATE_URI.replace("{query}", URLEncoder.encode(query.replace(" ", "_"), "UTF-8"))
                    .replace("{quality}", "all")
                    .replace("{duration}", "all")
                    .replace("{page}", page)
                    .replace("{order}", "");
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<Map<String, String>> getResults(String uri) throws Exception{
        URL url = new URL(uri);
        URLConnection urlConn = url.openConnection();
        urlConn.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String line;
        StateHtmlParser parser = new StateHtmlParser();
        while ((line = br.readLine()) != null) {
            parser.parseLine(line);
        }
        br.close();
        return parser.getPositions();
    }

    public void setOnCompleteListener(OnCompleteListener lis) {
        this.mListenerComplete = lis;
    }

    @Override
    protected void onPostExecute(Serializable result) {
        mListenerComplete.onComplete((List<Map<String, String>>) result);
    }


    private class StateHtmlParser {

        private State state = State.NOTHING;
        private List<Map<String, String>> positions = new LinkedList<>();
        private Map<String, String> current = null;

        public List<Map<String, String>> getPositions() {
            return new ArrayList<>(positions);
        }

        public void parseLine(String line) {
            if (line.contains("<div class=\"box-elem-container\">")) {
                state = State.BOX_ELEM_DIV;
                current = new HashMap<>();
            }
            if (state == State.BOX_ELEM_DIV) {
                if (line.contains("\"/video")) {
                    int start = line.indexOf("/video");
                    int end = line.indexOf('"', start + 1);
                    String url = line.substring(start, end);
                    current.put(VIDEO_URL, BASE_CDA_URL + url);
                }
                if (line.contains("<img")) {
                    int strStart = line.indexOf("src=") + 5;
                    int strEnd = line.indexOf('"', strStart + 3);
                    String imgurl = line.substring(strStart, strEnd);
                    current.put(IMG_URL, imgurl);
                }
                if (line.contains("\"timeElem\"")) {
                    String duration = line.substring(line.indexOf(":") - 2, line.lastIndexOf(":") + 3);
                    current.put(DURATION, duration);
                }
                if (line.contains("\"quality\"")) {
                    String quality = line.substring(line.indexOf("quality\">") + 9, line.indexOf("0p") + 2);
                    current.put(QUALITY, quality);
                }
                if (line.contains("\"title\"")) {
                    String title = line.substring(line.indexOf("title\">") + 7, line.indexOf("</h2>"));
                    title = Html.fromHtml(title).toString();
                    current.put(TITLE, title);
                }
                if (line.contains("</div>")) {
                    state = State.NOTHING;
                    positions.add(current);
                    current = null;
                }
            }
        }
    }

    public enum State {
        NOTHING,
        BOX_ELEM_DIV
    }


    public interface OnCompleteListener {
        void onComplete(List<Map<String, String>> result);
    }

}
