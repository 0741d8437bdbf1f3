package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * State is static and shared by the whole process. isLicensed is false until some reply arrives.
 */
public class LicenseChecker {
    /**
     * Created without a Looper, so it binds to the thread that first loads this class, and that
     * thread must have one.
     */
    private static final Handler timeoutHandler = new Handler();

    private static boolean licensed = false;
    private static boolean replyReceived = false;
    
    private static final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            logMessage(Log.VERBOSE, "Timeout occurred waiting for reply from ProKeyChecker");
            processReply(false);
        }
    };
    
    /**
     * Checks whether this device is licensed to use the paid version of this app
     * @param activity Activity from which this is called
     */
    static void checkLicense(Activity activity) {
        logMessage(Log.VERBOSE, "++checkLicense");
        if (isProAppInstalled(activity)) {
            Intent proIntent = buildCheckLicenseIntent();
            try {
            	activity.startActivityForResult(proIntent, 1);
            	// Clearing first leaves at most one pending timeout when checks repeat.
            	timeoutHandler.removeCallbacks(timeoutTask);
            	// If processReply is not called within 15000 ms (15 s), the timeout records the
            	// device as unlicensed.
            	timeoutHandler.postDelayed(timeoutTask, 15000);
            } catch (ActivityNotFoundException ex) {
                logMessage(Log.ERROR, "Activity not found despite being installed!");
                FirebaseCrash.report(ex);
                processReply(false);
            }
        } else {
        	processReply(false);
        }
    }
    
    /**
     * Allows callers to state whether this device is licensed to use the paid features of the app or not.
     * @param isLicensed True if the user is licensed to use the pro version, false if they are not
     */
    static void  processReply(boolean isLicensed) {
    	logMessage(Log.VERBOSE, "++ProcessReply(" + Boolean.toString(isLicensed) + ")");
        // Cancels the pending timeout so it cannot later overwrite a reply that already arrived.
        timeoutHandler.removeCallbacks(timeoutTask);
        licensed = isLicensed;
        replyReceived = true;
    }
    
    static boolean isLicensed() {
    	return licensed;
    }
    
    // Returns true if the Pro app is installed and signed with the same key as this app
    static boolean isProAppInstalled(Context context) {
        String thisPackage = context.getPackageName();
        int sigMatch = context.getPackageManager().checkSignatures(thisPackage, "com.Ralnoza.RepairOrderManagerPro");
        logMessage(Log.VERBOSE, "++IsProAppInstalled - " + Integer.toString(sigMatch));
        // Only an exact signature match counts. A missing package or a different signer returns
        // false.
        return sigMatch == PackageManager.SIGNATURE_MATCH;
    }
    
    private static Intent buildCheckLicenseIntent() {
        Intent intent = new Intent("android.intent.action.CHECK_LICENSE", null);
        intent.setClassName("com.Ralnoza.RepairOrderManagerPro", "com.Ralnoza.RepairOrderManagerPro.ProKeyChecker");
        return intent;
    }
    
    private static void logMessage(int level, String message) {
		if (level >= Log.WARN) {  // only warnings and errors are written to the log
			switch (level) {
			case Log.VERBOSE:
				Log.v("PaidVerification", message);
				break;
			case Log.DEBUG:
				Log.d("PaidVerification", message);
				break;
			case Log.INFO:
				Log.i("PaidVerification", message);
				break;
			case Log.WARN:
				Log.w("PaidVerification", message);
				break;
			case Log.ERROR:
				Log.e("PaidVerification", message);
				break;
			
			}
		}
	}
}
