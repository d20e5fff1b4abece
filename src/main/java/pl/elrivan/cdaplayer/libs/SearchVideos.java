package pl.elrivan.cdaplayer.libs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchVideos {
	public static final String VIDEO_URL = "VIDEO_URL";
	public static final String IMG_URL = "IMG_URL";
	public static final String DURATION = "DURATION";
	public static final String QUALITY = "QUALITY";
	public static final String TITLE = "TITLE";
	
	private static final String BASE_CDA_URL = "http://m.cda.pl";
	private static final String TEMPLATE_URI = "http://m.cda.pl/video/show/{query}/p{page}?quality={quality}&duration={duration}&s=rate";

	public enum State {
		NOTHING,
		BOX_ELEM_DIV;
	}

	private static class StateHtmlParser{
		private State state = State.NOTHING;
		private List<Map<String, String>> positions = new LinkedList<Map<String, String>>();

		private Map<String, String> current = null;
		
		public List<Map<String, String>> getPositions() {
			return new ArrayList<Map<String,String>>( positions );
		}

		public void parseLine(String line) {
			// Opening a result box starts a fresh map; any partly filled map from an unclosed box
			// is dropped.
			if (line.contains("<div class=\"box-elem-container\">")) {
				state = State.BOX_ELEM_DIV;
				current = new HashMap<String, String>();
			}
			if (state == State.BOX_ELEM_DIV) {
				if (line.contains("\"/video")) {
					int strStart = line.indexOf("\"/video") + 1;
					// strStart points past the quote, so the URL is "/video..." up to the closing
					// quote and gets prefixed with the mobile base.
					int strEnd = line.indexOf('\"', strStart +3 );
					String url = line.substring(strStart, strEnd);
					current.put( VIDEO_URL , BASE_CDA_URL + url );
				}
				if (line.contains("<img")) {
					// +5 skips `src="`, assuming a double-quoted src attribute.
					int strStart = line.indexOf("src=") + 5;
					int strEnd = line.indexOf('\"', strStart + 3);
					String imgurl = line.substring(strStart, strEnd);
					current.put( IMG_URL , imgurl );
				}
				if (line.contains("\"timeElem\"")) {
					// Takes two characters before the first colon through two after the last, e.g.
					// "12:34" or "1:02:03" with a two-digit first part.
					String duration = line.substring(line.indexOf(":") - 2, 1 + line.lastIndexOf(":") + 2);
					current.put( DURATION , duration );
				}
				if (line.contains("\"quality\"")) {
					// +9 skips `quality">`, so the value is the label up to "0p", e.g. "720p".
					String quality = line.substring(line.indexOf("quality\">") + 9, line.indexOf("0p") + 2);
					current.put( QUALITY , quality );
				}
				if (line.contains("\"title\"")) {
					String title = line.substring(line.indexOf("title\">") + 7, line.indexOf("</h2>"));
					current.put( TITLE , title );
				}
				// Any closing div ends the current entry, so each field must appear before the
				// first </div> inside the box.
				if (line.contains("</div>")) {
					state = State.NOTHING;
					positions.add(current);
					current = null;
				}
			}
		}
	}
	
	/**
	 * Quality and duration arguments are ignored; the URI always uses "all". Any failure yields an
	 * empty list rather than an exception.
	 */
	public static List<Map<String, String>> extractVideos(String query, String page, String quality, String duration) {
		List<Map<String, String>> results;
		try {
			String searchUri = buildSearchUri(query, page);
			results = getResults(searchUri);
		} catch (Exception e) {
			System.err.println("extractVideos query=" + query + " page=" + page);
			e.printStackTrace();
			results = new LinkedList<Map<String, String>>();
		}
		return results;
	}

	private static String buildSearchUri(String query, String page) {
		try
		{	
			return TEMPLATE_URI
					.replace("{query}", URLEncoder.encode(query.replace(" ", "_"), "UTF-8"))
					.replace("{quality}", "all")
					.replace("{duration}", "all")
					.replace("{page}", page); 
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<Map<String, String>> getResults(String uri) throws Exception {
		URL url = new URL(uri);
		URLConnection urlConn = url.openConnection();
		urlConn.connect();
		return getResults(urlConn.getInputStream());
	}

	public static List<Map<String, String>> getResults(InputStream is) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = br.readLine();
		StateHtmlParser parser = new StateHtmlParser();
		
		while ( line != null) {
			parser.parseLine(line);
			line = br.readLine();
		}
		br.close();

		return parser.getPositions();
	}
}
