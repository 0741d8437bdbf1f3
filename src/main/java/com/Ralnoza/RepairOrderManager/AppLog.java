package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

/**
 * Logging and small formatting helpers shared by the screens.
 */
class AppLog {

    static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    // The tag is the simple class name of the object that logs.
    static void log(int priority, Object source, String message) {
        log(priority, source.getClass().getSimpleName(), message);
    }

    /**
     * Formats milliseconds as hours and minutes, so 5,400,000 becomes "1:30".
     */
    static String formatDuration(long millis) {
        long minutes = millis / 60000L;
        return String.format(Locale.US, "%d:%02d", minutes / 60, Math.abs(minutes % 60));
    }

    /**
     * With si the units are powers of 1000 (kB, MB), otherwise powers of 1024 (KiB, MiB).
     */
    static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    // The MIME type is taken from the file's extension.
    static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Sets up the image loader singleton the first time it is needed.
    static void init(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
