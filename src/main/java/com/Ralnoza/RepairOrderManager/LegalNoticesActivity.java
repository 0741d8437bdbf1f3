/*
 * Shows the open-source license text supplied by Google Play services. The text is fetched off the
 * main thread by an AsyncTask. A progress bar and a loading message appear before the fetch, and
 * both are replaced by the text, or by a failure message, when it finishes.
 */
package com.Ralnoza.RepairOrderManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

public class LegalNoticesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);

        final TextView legalText = (TextView) findViewById(R.id.legal);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a background thread; a null result is handled in showNotice.
                return GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(LegalNoticesActivity.this);
            }

            @Override
            protected void onPostExecute(String s) {
                showNotice(s);
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                legalText.setText(R.string.loading);
            }

            protected void showNotice(String notice) {
                progressBar.setVisibility(View.GONE);
                // A null notice shows the failed_license string instead of empty text.
                legalText.setText(notice == null ? getString(R.string.failed_license) : notice);
            }
        }.execute();
    }
}
