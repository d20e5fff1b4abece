package pl.elrivan.cdaplayer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Map;

/**
 * Plays the video URL from SearchActivity full screen, sending the given headers (the Cookie).
 */
public class FullscreenActivity extends AppCompatActivity {

    public enum PLAY_MODE {
        BUFFER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen);
        setTitle(getIntent().getStringExtra("pl.elrivan.cdaapp2.title"));

        Map<String, String> headers = (Map<String, String>) getIntent().getSerializableExtra("pl.elrivan.cdaapp2.headers");
        VideoView videoView = findViewById(R.id.fullscreen_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("pl.elrivan.cdaapp2.video_url")), headers);
        videoView.start();
    }
}
