package pl.elrivan.cdaplayer;

import android.text.Html;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CdaHelper {

    /**
     * Fetches the page, keeps its cookies, and takes the first video URL and the page title. With
     * a non-null dir, it downloads the video to dir/title. Returns the video URL and a map holding
     * Cookie, FILE_NAME and, when dir is given, FILE_PATH.
     */
    public static Pair<String, Map<String, String>> getVideoUrlAndCookies(String cdaUrl, File dir) throws Exception {
        URL myUrl = new URL(cdaUrl);
        HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection();
        // This setter is static, so it affects every later HttpURLConnection in the process.
        HttpURLConnection.setFollowRedirects(true);
        urlConn.connect();
        // Expects at least one Set-Cookie header, since getVideo reads the first cookie
        // unconditionally.
        List<String> cookiesHeaders = urlConn.getHeaderFields().get("Set-Cookie");
        List<String> cookies = new LinkedList<>();
        for (String e : cookiesHeaders) {
            cookies.add(getCookie(e));
        }
        BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        Pair<String, String> pair = extractVideoUrl(rd);
        rd.close();
        String videoUrl = pair.first;
        String title = pair.second;
        OutputStream os = null;
        if (null != dir)
            os = new FileOutputStream(new File(dir, title));
        Pair<String, Map<String, String>> pr;
        try {
            pr = getVideo(videoUrl, cookies,os);
        } finally {
            if (null != os) os.close();
        }
        if (null != dir)
            pr.second.put("FILE_PATH", new File(dir, title).getAbsolutePath());
        pr.second.put("FILE_NAME",title);
        return pr;
    }

    /**
     * Joins the cookie pairs with "; ", e.g. "a=1" and "b=2" give "a=1; b=2". With a
     * non-null os, copies the response body into os in 4096-byte chunks.
     */
    public static Pair<String, Map<String, String>> getVideo(String url, Iterable<String> cooks, OutputStream os) throws Exception {
        Iterator<String> it = cooks.iterator();
        StringBuilder sb = new StringBuilder();
        // next() on an empty iterator throws, so cooks must not be empty.
        sb.append(it.next());
        while (it.hasNext()) {
            sb.append("; ").append(it.next());
        }
        String cookiesString = sb.toString();
        Log.d("out", "moj url to " + url);
        if (null != os) {
            URL myUrl = new URL(url);
            URLConnection urlConn = myUrl.openConnection();
            urlConn.setRequestProperty("Cookie", cookiesString);
            urlConn.connect();
            Map<String, List<String>> hf = urlConn.getHeaderFields();
            for (String k : hf.keySet()) {
                Log.d("out", k + " " + hf.get(k).toString());
            }
            Log.d("out", "dupadupadupa: " + urlConn.getContent());

            InputStream inputStream = urlConn.getInputStream();
            OutputStream outputStream = new BufferedOutputStream(os);
            try {
                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
            } finally {
                // Closing the buffered wrapper flushes it and also closes os.
                outputStream.close();
                inputStream.close();
            }
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookiesString);
        return Pair.create(url, headers);

    }


    /**
     * Keeps the name=value part before the first ';', e.g. "id=7; Path=/" gives "id=7". A string
     * without ';' is kept whole.
     */
    public static String getCookie(String cookie) {
        return cookie.split(";")[0];
    }

    /**
     * Reads the whole body and collects every URL from lines containing video.setAttribute("src",.
     * The title comes from the last line holding both title tags, defaulting to "untitled". With
     * no URL found, get(0) throws.
     */
    private static Pair<String, String> extractVideoUrl(BufferedReader body) throws Exception {
        String line = body.readLine();
        List<String> videos = new LinkedList<>();
        String title = "untitled";
        while (line != null) {
            Log.d("out", line);
            if (line.contains("video.setAttribute(\"src\",")) {
                // The URL is the text between the first two single quotes on the line.
                String videoUrl = line.substring(line.indexOf('\'') + 1, line.indexOf('\'', line.indexOf('\'') + 1));
                videos.add(videoUrl);
            }
            if (line.contains("<title>")) {
                // Unescapes entities twice and turns anything but letters, digits, '.' and '-'
                // into single spaces. It then lowercases and joins with '_', e.g. "Foo &amp;amp;
                // Bar!" gives "foo_bar".
                title = Html.fromHtml(Html.fromHtml(line.substring(line.indexOf("<title>") + "<title>".length(), line.indexOf("</title>"))).toString()).toString().replaceAll("[^a-zA-Z0-9.-]", " ").replaceAll(" +", " ").toLowerCase().trim().replaceAll(" ","_");
                Log.d("out", "title to:"+title);
            }
            line = body.readLine();
        }

        Log.d("out", "video  " + videos.get(0));


        return Pair.create(videos.get(0), title);
    }


    public static List<String> getCookies(URLConnection uc) {
        List<String> cookiesHeaders = uc.getHeaderFields().get("Set-Cookie");
        List<String> cookies = new LinkedList<>();
        for (String e : cookiesHeaders) {
            cookies.add(getCookie(e));
        }
        return cookies;
    }
}
