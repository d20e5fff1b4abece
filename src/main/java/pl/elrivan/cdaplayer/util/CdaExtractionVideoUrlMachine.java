package pl.elrivan.cdaplayer.util;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.elrivan.cdaplayer.CdaHelper;
import pl.elrivan.cdaplayer.ConsistentDict;

/**
 * Loads one page, pulls the title and candidate video URLs from it, and keeps those URLs that
 * answer 200.
 */
public class CdaExtractionVideoUrlMachine {

    private final String videoToConnect;
    private final Context context;

    public CdaExtractionVideoUrlMachine(String videoToConnectArg, Context contextArg, boolean usesMobileView) {
        context = contextArg;

        if (usesMobileView) {
            videoToConnect = videoToConnectArg;

        } else {
            // The non-mobile view switches to the www host.
            videoToConnect = videoToConnectArg.replace("m.cda.pl", "www.cda.pl");
        }

    }

    protected List<String> filterVideos(List<String> vids, String cookies) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookies);

        List<String> validVideos = new LinkedList<>();
        for (String vid : vids) {
            if (isValidVideo(vid, headers, cookies)) {
                validVideos.add(vid);
            }
        }

        return validVideos;
    }

    public VideoExtractionResult getExtractionResult() throws Exception {

        HttpURLConnection conn = getHttpUrlConnection(videoToConnect);

        Pair<String, List<String>> videoUrlAndTitle = extractVideoUrl(conn);
        String title = videoUrlAndTitle.first;
        String cookies = extractCookies(conn);

        // Each candidate costs one extra request, and the kept URLs stay in page order.
        List<String> videoUrls = filterVideos(videoUrlAndTitle.second, cookies);

        return new VideoExtractionResult(title, videoUrls, cookies);
    }

    protected boolean isValidVideo(String videoUrl, Map<String, String> headers, String cookies) {
        boolean check = false;
        try {
            Log.d("isValidVideo", videoUrl + " " + headers.toString());
            URL myUrl = new URL(videoUrl);
            // This flag is static and applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
            urlConnection.setRequestProperty("Cookie", headers.get("Cookie"));

            urlConnection.connect();

            // Only an exact 200 counts, and any exception during the probe also marks the URL
            // invalid.
            if (urlConnection.getResponseCode() != 200) {
                Log.d("isValidVideo", Integer.toString(urlConnection.getResponseCode()));
            } else {
                check = true;
            }
        } catch (Exception ignored) {
        }

        return check;
    }

    protected HttpURLConnection getHttpUrlConnection(String videoToConnect) throws Exception {
        URL myUrl = new URL(videoToConnect);
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
        urlConnection.connect();
        return urlConnection;
    }

    protected String extractCookies(HttpURLConnection conn) {
        String cookies;
        List<String> cookiesHeaders = conn.getHeaderFields().get("Set-Cookie");
        if (cookiesHeaders == null) {
            // With no Set-Cookie header, the cookie stored by an earlier run is reused.
            cookies = ConsistentDict.get(context, "Cookie");
        } else {
            List<String> cookiesList = new LinkedList<>();
            for (String c : cookiesHeaders) {
                // Keeps only name=value, so "a=1; Path=/" gives "a=1".
                cookiesList.add(CdaHelper.getCookie(c));
            }

            StringBuilder sb = new StringBuilder();
            for (String c : cookiesList) {
                sb.append(sb.length() > 0 ? "; " : "").append(c);
            }
            cookies = sb.toString();
            // An empty result is not stored, so the saved cookie survives.
            if (!cookies.isEmpty()) {
                ConsistentDict.put(context, "Cookie", cookies);
            }
        }

        return cookies;
    }


    protected Pair<String, List<String>> extractVideoUrl(URLConnection connInput) throws Exception {
        String title = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(connInput.getInputStream()));
        String inputLine = in.readLine();
        List<String> videos = new LinkedList<>();
        while (inputLine != null) {
            if (inputLine.contains("video.setAttribute(\"src\",")) {
                // the URL is the first single-quoted value on the line
                String videoUrl = inputLine.substring(inputLine.indexOf('\'') + 1, inputLine.indexOf('\'', inputLine.indexOf('\'') + 1));
                videos.add(videoUrl);
                Log.d("videosy", videoUrl);

            }
            if (inputLine.contains("<title>")) {
                // Skips the 7 characters of "<title>" and unescapes twice, so a doubly escaped
                // "&amp;amp;" becomes "&amp;" and then "&". A later title line overwrites an
                // earlier one, and title stays null if none is found.
                title = Html.fromHtml(Html.fromHtml(inputLine.substring(inputLine.indexOf("<title>") + 7, inputLine.indexOf("</title>"))).toString()).toString();
            }
            // A line matching both this and the src pattern adds two entries, and no step removes
            // duplicates.
            if ((inputLine.contains("mp4?") || inputLine.contains("flv?")) && inputLine.contains("'http")) {
                // The +1 drops the opening quote, and the closing quote is searched from after
                // "'h".
                String videoUrl = inputLine.substring(inputLine.indexOf("'http") + 1, inputLine.indexOf("'", inputLine.indexOf("'http") + 2));
                videos.add(videoUrl);
                Log.d("videosy_js", videoUrl);
            }
            inputLine = in.readLine();
        }
        in.close();

        Log.d("out", "title to:" + title);

        return Pair.create(title, videos);
    }

    public class VideoExtractionResult {
        public final List<String> urls;
        public final String cookies;
        public final String title;

        protected VideoExtractionResult(String title, List<String> urls, String cookies) {
            this.urls = urls;
            this.cookies = cookies;
            this.title = title;
        }

        @Override
        public String toString() {
            return "title: " + title + "\n" + "urls: " + urls.toString() + "\n" + "cookies" + cookies;
        }
    }

}
