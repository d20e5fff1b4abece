package pl.elrivan.cdaplayer.libs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import pl.elrivan.cdaplayer.libs.utils.StringUtils;

public class ExtractVideo {
	private static Pattern videoUrlRegex = Pattern.compile("(https?:[^'\"]+)");
	private static Pattern videoJsRegex = Pattern.compile("video src=\"(https?:[^'\"]+)");

	/**
	 * Returns the parsed map with "src" set to the first candidate that answers 200, or the
	 * YouTube link if none does; null when neither exists or any step throws. "videos" is removed
	 * so callers never see raw candidates.
	 */
	private static Map<String, Object> doExtract(String siteVideoUrl) {
		Map<String, Object> results = null;
		try {
			Log.d("out", "Video to connect:"+siteVideoUrl);

			HttpURLConnection urlConnection = getConnection(siteVideoUrl);
			InputStream ism = urlConnection.getInputStream();
			
			results = extractVideoUrl(ism);
			ism.close();
			
			@SuppressWarnings("unchecked")
			List<String> videoUrls =  (List<String>) results.remove("videos");
			String cookies = extractCookies(urlConnection);
			
			if( null != cookies ) results.put("cookies", cookies);
			
			// first reachable video wins; otherwise fall back to the YouTube link
			for(String vid : videoUrls){
				// Candidates containing "blank" are never probed.
				if( vid.contains("blank") ) continue;
				if( isValidVideo(vid, cookies )){
					results.put("src", vid);
					return results;
				}
			}
			if( results.containsKey("yt_url") ) results.put("src", results.get("yt_url") );
			else return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("err", "e", e);
			results = null;
		}

		return results;
	}

	private static Map<String, Object> extractFromEmbedded(String siteVideoUrl) {
		return doExtract(siteVideoUrl);
	}

	private static Map<String, Object> extractFromMain(String siteVideoUrl) {
		String videoToConnect = siteVideoUrl.replace("m.cda.pl", "www.cda.pl");
		return  doExtract(videoToConnect);
	}

	public static Map<String, Object> extract(String mobileVideoUrl) {
		Map<String, Object> embedded = extractFromEmbedded(mobileVideoUrl);
		if( null != embedded ) return embedded;
		return extractFromMain(mobileVideoUrl);
	}

	private static boolean isValidVideo(String videoUrl, String cookie) throws IOException {
		URL myUrl = new URL(videoUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
		// setFollowRedirects is static and affects every HttpURLConnection created afterwards, not
		// just this one.
		HttpURLConnection.setFollowRedirects(true);
		urlConnection.setRequestProperty("Cookie", cookie);
		urlConnection.connect();
		boolean valid = true;
		// Only exactly 200 counts as valid; a redirect that is not followed, or 206, counts as
		// invalid.
		if (urlConnection.getResponseCode() != 200) {
			Log.d("out", Integer.toString(urlConnection.getResponseCode()));
			valid = false;
		}

		return valid;
	}

	/**
	 * Returns null on failure, which makes getInputStream in doExtract throw and doExtract return
	 * null.
	 */
	private static HttpURLConnection getConnection(String cdaUrl) {
		try {
			URL myUrl = new URL(cdaUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
			HttpURLConnection.setFollowRedirects(true);
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.130 Safari/537.36");
			urlConnection.connect();
			return urlConnection;
		} catch (Exception noCon) {
			Log.d("err", "urlCon", noCon);
			return null;
		}
	}

	private static String extractCookies(HttpURLConnection urlConnection) {
		List<String> cookiesHeaders = urlConnection.getHeaderFields().get("Set-Cookie");

		if (null == cookiesHeaders) return null;
		List<String> cookiesList = new LinkedList<String>();
		
		// keep only the name=value part of each cookie
		for (String c : cookiesHeaders) {
			int semicolon = c.indexOf(";");
			String nameValue = semicolon == -1 ? c : c.substring(0, semicolon);
			cookiesList.add(nameValue);
		}
		StringBuilder sb = new StringBuilder();
		for (String cookie : cookiesList) sb.append(sb.length() > 0 ? "; " : "").append(cookie);
		String cookiesString = sb.toString();

		// Cookies are joined with "; ", as a Cookie header carries them; null means the response
		// set no cookies, an empty string never occurs unless a header is empty.
		return cookiesString;
	}

	static String runJavascript(String code) {
        Context rhino = Context.enter();
        // Level -1 runs Rhino in interpreted mode, so no bytecode is generated at run time.
        rhino.setOptimizationLevel(-1);
        try {
            // A shutter that answers false for every class keeps the script from reaching any Java
            // class.
            rhino.setClassShutter(new ClassShutter() {
                public boolean visibleToScripts(String fullClassName) {
                    return false;
                }
            });
            Scriptable scope = rhino.initStandardObjects();
                Object result = rhino.evaluateString(scope, code, "JavaScript", 1, null);
                return Context.toString(result);
        } finally {
            Context.exit();
        }
    }
	
	private static String evaluateJavascripts(String eval) throws Exception {
		// The packed script ends in "return p"; rewriting it to assign sd2 and ending with ";sd2"
		// makes the evaluated string the unpacked source instead of a function return value.
		String js = "var sd2 = '';" + eval.replace("return p", "sd2 = p")+";sd2";
		String decodedEval = runJavascript(js);
		Log.d("out", decodedEval);
		
		Matcher m = videoJsRegex.matcher(decodedEval);
		String s = null;
		if( m.find() ) {
			s = m.group(1);
			Log.d("out", s);
		}
		
		return s;
	}
	
	public static String extractFromHtml5Line(String line) throws Exception{
		String s;
		try{
			final String start = "player_data=";
			// skip the marker and the opening quote
			int st = line.indexOf(start)+start.length()+1;
			int end = line.indexOf("'", st);
			String json = line.substring(st, end);
			JSONObject playerData = new JSONObject(json);
			JSONObject video = (JSONObject) playerData.get("video");
			s = video.get("file").toString().replace("\\", "");
			
			// A file URL without a known container suffix gets ".mp4" appended, e.g. ".../abc"
			// becomes ".../abc.mp4".
			if( !s.endsWith(".mp4") && !s.endsWith(".flv") && !s.endsWith(".mkv")) s+=".mp4";
		} catch (Exception e) {
			s = null;
			Log.d("json", "error", e);
		}
		
		return s;
	}

	@SuppressWarnings("deprecation")
	public static Map<String, Object> extractVideoUrl(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;

		line = reader.readLine();
		List<String> videos = new LinkedList<String>();
		Map<String, Object> results = new HashMap<String, Object>();
		results.put("videos", videos);
		Map<String, String> nextVideo = new HashMap<String, String>();
		results.put("next", nextVideo);

		while (line != null) {
			if (line.contains("video.setAttribute(\"src\",")) {
				int start = line.indexOf('\'');
				int end = line.indexOf('\'', start + 1);
				String videoUrl = line.substring(start + 1, end);
				videos.add(videoUrl);
			}

			if (line.contains("<title>")) {
				int start = line.indexOf("<title>");
				int end = line.indexOf("</title>");
				String title = line.substring(start + 7, end);
				results.put("title", title);
			}

			if ((line.contains(".mp4") || line.contains(".flv")) && line.contains("http://")) {
				Matcher m = videoUrlRegex.matcher(line);

				if (m.find()) {
					videos.add(m.group(0));
				}
			}

			if ( line.contains("player_data")) {
				try{
					String s = extractFromHtml5Line(line);
					if( null != s ) videos.add(s);
				}catch (Exception e) {
					Log.d("error", "e", e);
				}
			}
			
			if( line.startsWith("eval")){
				String url = evaluateJavascripts(line.trim());
				if( null != url ) videos.add(url);
			}

			if( line.contains("src=\"http://www.movie-box.pl") ){
				// +7 skips "box.pl/" so the id runs up to the next slash.
				int start = line.indexOf("box.pl") + 7;
				int end = line.indexOf("/", start+1);
				String id = line.substring(start, end);

				videos.add("http://www.movie-box.pl/video/"+id+".mp4");
			}
			
			final String pattern = "<meta name=\"description\" content=\"";
			if( line.contains(pattern)){
				int start = line.indexOf("content=\"") + 9;
				int end = line.indexOf("\"", start+2);
				if( end==-1) end = line.length();
				String comment = line.substring(start, end);
				results.put("comment", comment);
			}
			
			if( line.contains("value=\"http://www.youtube.com/")){
				int start = line.indexOf("value=\"http://www.youtube.com/") + 7;
				int end = line.indexOf("\"", start+5);
				String yt_url = line.substring(start, end);
				results.put("yt_url", yt_url);
			}
			if( line.contains("src=\"https://www.youtube.com/")){
				int start = line.indexOf("https://www.youtube.com/");
				int end = line.indexOf("\"", start+5);
				String yt_url = line.substring(start, end);
				results.put("yt_url", yt_url);
			}

			if( line.contains("?wersja=")){
				List<String> qualities = new ArrayList<String>(4);
				Matcher m = quality.matcher(line);
				while (m.find()) {
					qualities.add( m.group(1));
				}
				results.put("qualities", qualities);
			}
			try{
				if( line.contains("div id=\"rightCol\"")){
					// The inner reads assume the markers appear before end of stream; a null line
					// throws and lands in the catch below, which skips the readLine at its end, so
					// the loop reprocesses the current line.
					do{
						line = reader.readLine();
					}while( !line.trim().contains("<a href"));
					int start = line.indexOf("href=\"") + 6;
					// The href ends at whichever of quote or '?' comes first.
					int end = line.indexOf("\"", start+1), mark = line.indexOf('?',start+1);
					if( mark != -1 ) end = Math.min( end, mark );
					nextVideo.put("href", line.substring(start,end));
					do{
						line = reader.readLine();
					}while(  line.trim().isEmpty());
					start = line.indexOf("src=\"") + 5;
					end = line.indexOf("\"", start+1 );
					nextVideo.put("src", line.substring(start, end));
					start = line.indexOf("alt=\"") + 5;
					end = line.indexOf("\"", start+1);
					if( end > 0 ) nextVideo.put("title", StringUtils.unescapeHtml3(line.substring(start, end)) );
					start = line.indexOf("title=\"") + 7;
					end = line.indexOf("\"", start+1);
					nextVideo.put("comment", StringUtils.unescapeHtml3(line.substring(start, end>-1?end:line.length())));
					while( !line.contains("hd-elem-pos\">") && !line.contains("timeElem\">") ){
						line = reader.readLine();
					}
					
					start = line.indexOf("hd-elem-pos\">");
					if(start != -1 ){
						start += 13;
						end = line.indexOf("<", start+1);
						nextVideo.put("quality", line.substring(start,end));
					}
					// The time may stand on the HD marker's line or on a later one.
					while( !line.contains("timeElem\">") ){
						line = reader.readLine();
					}
					
					start = line.indexOf("timeElem\">");
					if( start != -1 ){
						start += 10;
						end = line.indexOf("<", start+1);
						nextVideo.put("time", line.substring(start, end));
					}
				}
				line = reader.readLine();
			}catch(Exception e){
				e.printStackTrace();
				Log.d("out", e.getMessage());
			}
		}

		return results;
	}

	private static Pattern quality = Pattern.compile(">(\\d{3,4}p)<");
}
