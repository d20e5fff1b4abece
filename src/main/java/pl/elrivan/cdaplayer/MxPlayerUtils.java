/*
 * Launches outside video players with view intents, and checks whether a given package is
 * installed. The check asks the package manager for the package's info and treats a not-found
 * exception as absent. The two launch methods build a view intent for either a remote stream with
 * request headers or a local file aimed at one named package, then start it from the caller's
 * context.
 */
package pl.elrivan.cdaplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Utility class for running MX Player
 */
public class MxPlayerUtils {

    public static final String MX_PRO = "com.mxtech.videoplayer.pro";
    public static final String MX_AD = "com.mxtech.videoplayer.ad";

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The returned info is discarded; reaching the next line at all is what means the
            // package is present.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void createIntentForAnyPlayer(String mxPackage, String url, String cookie, String title, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.parse(url);
        intent.setDataAndType(videoUri, "video/*");
        // The headers go as one flat array of alternating names and values: indexes 0 and 2 hold
        // names, and 1 and 3 hold their values.
        String[] headers = new String[4];
        headers[0] = "User-Agent";
        headers[1] = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.132 Safari/537.36";
        headers[2] = "Cookie";
        headers[3] = cookie;
        intent.putExtra("headers", headers);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void createIntentForMxPlayerFromFile(String mxPackage, File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.fromFile(file);
        intent.setDataAndType(videoUri, "application/mp4");
        // Naming the package limits the intent to that one app, so startActivity throws if it is
        // not installed rather than offering a chooser.
        intent.setPackage(mxPackage);
        context.startActivity(intent);
    }


}
