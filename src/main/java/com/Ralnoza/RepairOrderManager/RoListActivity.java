/*
 * Sets up the repair order list screen, starts the licence check, and on a fresh start opens
 * whatever a notification's extras ask for. The floating button sends ACTION_INSERT on the repair
 * orders URI for another activity to create the order. The licence checker's reply comes back
 * through onActivityResult under request code 1.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

/**
 * The launcher. Hosts RoListFragment, adds repair orders from the floating action button, checks
 * the licence and acts on the extras of a push message notification.
 */
public class RoListActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rolistactivity);
        findViewById(R.id.fab).setOnClickListener(this);
        LicenseChecker.checkLicense(this);
        // Runs only on first creation: after a recreation the saved state is non-null, so the same
        // message is not shown or opened a second time.
        if (savedInstanceState == null) {
            showMessage(getIntent());
        }
    }

    // The extras are the ones RoMessagingService puts on the notification's intent.
    private void showMessage(Intent intent) {
        String msgType = intent.getStringExtra("msgtype");
        try {
            // Each kind acts only when its matching extra is present, and an absent or unknown
            // msgtype does nothing. An app message opens the market details page for the named
            // package, and an http message opens its URL.
            if ("msgtype-app".equals(msgType) && intent.hasExtra("msgtype-app-package")) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + intent.getStringExtra("msgtype-app-package"))));
            } else if ("msgtype-http".equals(msgType) && intent.hasExtra("msgtype-http-url")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("msgtype-http-url"))));
            } else if ("msgtype-message".equals(msgType) && intent.hasExtra("msgtype-message-body")) {
                new AlertDialog.Builder(this)
                        .setMessage(intent.getStringExtra("msgtype-message-body"))
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        } catch (ActivityNotFoundException e) {
            // Reached when no installed activity handles the market or web intent; the failure is
            // only logged, under the tag "RoListActivity".
            AppLog.log(Log.ERROR, this, "No activity for message type " + msgType);
        }
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(Intent.ACTION_INSERT, RepairOrderContract.RepairOrders.contentUri));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Pro key checker started by LicenseChecker.checkLicense.
        if (requestCode == 1) {
            // Any result other than RESULT_OK, a cancelled checker included, is passed on as
            // false.
            LicenseChecker.processReply(resultCode == RESULT_OK);
        }
    }
}
