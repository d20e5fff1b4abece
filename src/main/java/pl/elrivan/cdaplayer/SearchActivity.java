package pl.elrivan.cdaplayer;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AppCompatActivity {

    private DownloadManager dm;

    private boolean loading;

    private SearchImageAdapter mAdapter;

    InterstitialAd mInterstitialAd;

    ProgressDialog progress;

    private String url;

    private final List<Map<String, String>> mPositions = new LinkedList<>();

    private final HashSet<String> seenVideos = new HashSet<>();

    private List<String> qualities = null;

    private int page = 2;

    private boolean hasMoreItems = true;

    final int MY_PERMISSIONS_REQUEST_STORE = 37;


    public List<Pair<DownloadManager.Request, String>> filesToDownload = new LinkedList<>();

    public static List<String> getQualities(String quality) {
        ArrayList<String> qualities = new ArrayList<>(4);
        switch (quality) {
            case "1080p":
                qualities.add("1080p");
            case "720p":
                qualities.add("720p");
            case "480p":
                qualities.add("480p");
            case "360p":
                qualities.add("360p");
                break;
            default:
                break;
        }
        return qualities;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String q = item.getTitle().toString();
        url = url + "?wersja=" + q;
        play();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new ProgressDialog(this);

        Intent intent = getIntent();
        final String query;
        if (intent.getData() != null) {
            query = intent.getDataString().split("/")[5].split("\\?")[0];
        } else {
            query = intent.getStringExtra("pl.elrivan.cdaapp2.cda_url");
        }

        mInterstitialAd = new InterstitialAd(SearchActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.inersitial_search_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                progress.setTitle("Proszę czekać");
                progress.setMessage("Wczytywanie filmu");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.show();
                extractVideoUrlAndCookies(SearchActivity.this, url);
                requestNewInterstitial();
            }
            @Override
            public void onAdLoaded() {
                Log.d("out", "zaladowanko");
                super.onAdLoaded();
            }
        });
        requestNewInterstitial();

        setContentView(R.layout.activity_search);
        GridView gridView = findViewById(R.id.gridView);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.grid_empty_view, null);
        ViewGroup parentViewGroup = (ViewGroup) gridView.getParent();
        parentViewGroup.addView(emptyView);
        gridView.setEmptyView(emptyView);
        AdView ad = findViewById(R.id.adEmpty1);
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        ad.loadAd(request);

        mAdapter = new SearchImageAdapter(this, mPositions);
        gridView.setAdapter(mAdapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    int lastVisibleItem = firstVisibleItem + visibleItemCount;
                    if (!loading && hasMoreItems && lastVisibleItem >= totalItemCount - 3) {
                        loading = true;
                        loadSearchPage(query, page++);
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                chooseQuality(mPositions.get(position), v);
            }
        });

        loadSearchPage(query, 1);
    }

    private void play() {

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            progress.setTitle("Proszę czekać");
            progress.setMessage("Wczytywanie filmu");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();
            extractVideoUrlAndCookies(SearchActivity.this, url);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Wybierz jakość");
        for (String q : qualities) {
            menu.add(0, v.getId(), 0, q);
        }
    }

    private void chooseQuality(Map<String, String> searchPosition, View view) {

        url = searchPosition.get(SearchCdaTask.VIDEO_URL);
        String quality = searchPosition.get(SearchCdaTask.QUALITY);
        if (quality == null || quality.equals("")) {
            play();
        } else {
            qualities = getQualities(quality);

            GridView gridView = findViewById(R.id.gridView);
            gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.setHeaderTitle("Wybierz jakość");
                    for (String q : qualities) {
                        menu.add(0, v.getId(), 0, q);
                    }
                }
            });
            registerForContextMenu(gridView);
            openContextMenu(gridView);
            unregisterForContextMenu(gridView);
        }
    }

    private void loadSearchPage(String query, int page) {
        SearchCdaTask task = new SearchCdaTask();
        task.setOnCompleteListener(new SearchCdaTask.OnCompleteListener() {
            @Override
            public void onComplete(List<Map<String, String>> result) {
                if (result != null && result.size() > 0) {
                    if (seenVideos.contains(result.get(0).get(SearchCdaTask.VIDEO_URL))) {
                        hasMoreItems = false;
                    } else {
                        mPositions.addAll(result);
                        for (Map<String, String> r : result) {
                            seenVideos.add(r.get(SearchCdaTask.VIDEO_URL));
                        }
                        loading = false;
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    TextView tv = findViewById(R.id.textView);
                    tv.setText("Nic nie znaleziono");
                }
            }
        });
        task.execute(query, Integer.toString(page));
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void playVideoOnFullscreen(String videoUrl, Map<String, String> headers, String title) {
        Log.d("out", "video to be played: " + videoUrl);
        Intent intent = new Intent(this, FullscreenActivity.class);
        intent.putExtra("pl.elrivan.cdaapp2.video_url", videoUrl);
        intent.putExtra("pl.elrivan.cdaapp2.title", title);
        intent.putExtra("pl.elrivan.cdaapp2.headers", (HashMap)headers);
        Switch download = findViewById(R.id.switch_pobierz_search);
        intent.putExtra("pl.elrivan.cdaapp2.download_mode", download.isChecked());
        intent.putExtra("pl.elrivan.cdaapp2.play_mode", FullscreenActivity.PLAY_MODE.BUFFER);
        progress.hide();
        progress.dismiss();
        startActivity(intent);
    }


    private Pair<String, Map<String, String>> extractVideoUrlAndCookies(Context context, String url) {
        if (!MainActivity.isNetworkConnected(this)) {
            progress.hide();
            Toast.makeText(this, "brak połączenia z internetem", Toast.LENGTH_LONG).show();
        } else {
            progress.setTitle("Proszę czekać");
            progress.setMessage("Wczytywanie filmu");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);

            new CdaExtractVideoUrlTask(this, new CdaExtractVideoUrlTask.OnCompleteListener() {
                @Override
                public void onCompletion(Map<String, Object> result) {
                    String video = (String) result.get("src");
                    String title;
                    if (result.containsKey("title")) {
                        title = (String) result.get("title");
                    } else {
                        title = "unnamed";
                    }
                    Map<String, String> cookies = new HashMap<>();
                    if (result.containsKey("cookies")) {
                        cookies.put("Cookie", (String) result.get("cookies"));
                    }
                    Switch download = findViewById(R.id.switch_pobierz_search);
                    boolean downloadMode = download.isChecked();
                    if (downloadMode) {
                        downloadUrlVideoFromCda(video, cookies, title);
                    } else {
                        boolean useMX = ((Switch) findViewById(R.id.switch_mx_player)).isChecked();
                        if (useMX) {
                            progress.hide();
                            MxPlayerUtils.createIntentForAnyPlayer(MxPlayerUtils.MX_PRO, video,
                                    cookies.get("Cookie"), title, SearchActivity.this);
                        } else {
                            playVideoOnFullscreen(video, cookies, title);
                        }
                    }
                }

                @Override
                public void onError() {
                    try {
                        progress.hide();
                        progress.dismiss();
                        Toast.makeText(SearchActivity.this, "server z tym filmem nie działa", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {}
                }
            }).execute(url);
        }
        return null;
    }

    public File downloadUrlVideoFromCda(String videoUrl, Map<String, String> cookies, String title) {
        progress.hide();
        progress.dismiss();
        dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
        request.setDescription("cdaplayer movie");
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies.get("Cookie"));
        }
        request.setMimeType("video/mp4");
        filesToDownload.add(Pair.create(request, title));

        int permCheckWr = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheckWr != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORE);
        } else {
            doDownload();

        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!filesToDownload.isEmpty()) doDownload();
                } else {
                    Toast.makeText(this, "Nie uzyskano uprawnień, pobieranie nie będzie działać", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    private void doDownload() {
        try {
            Pair<DownloadManager.Request, String> p = filesToDownload.remove(0);
            DownloadManager.Request request = p.first;
            String title = p.second;
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_MOVIES, title);
            dm.enqueue(request);
            Toast.makeText(this, "Pobieranie rozpoczęte", Toast.LENGTH_SHORT).show();
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            requestNewInterstitial();
        } catch (Exception e) {
            Toast.makeText(this, "Nie udało się pobrać", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("out", "nowy hajs");
        requestNewInterstitial();
    }

}
