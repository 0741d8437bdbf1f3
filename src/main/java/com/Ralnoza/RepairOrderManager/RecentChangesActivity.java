/*
 * Shows the text of the bundled asset "recentchanges" in a text view. The activity closes with
 * RESULT_OK when the user taps the OK button or the OK menu item, and either way it logs an
 * analytics event.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

// Activity to show the recent changes to this app
public class RecentChangesActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    /**
     * Swallows close errors so that cleanup in a finally block cannot replace the method's result.
     * A null reader, which is left when opening the asset fails, is skipped.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the asset line by line and ends every line with '\n', the last one included, because
     * readLine strips line endings. If opening or reading fails, an empty string is shown instead.
     */
    private CharSequence readRecentChanges() {
        BufferedReader bufferedReader = null;
        String s = "";
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("recentchanges")));
            StringBuilder retString = new StringBuilder();
            String tempLine;
            while ((tempLine = bufferedReader.readLine()) != null)
                retString.append(tempLine).append('\n');
            return retString;
        } catch (IOException ex) {
            return s;
        } finally {
                closeQuietly(bufferedReader);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the button listener and menu handler that use it.
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.recentchangeslayout);
        TextView textView = (TextView) findViewById(R.id.recentChangesTextView);
        Button button = (Button) findViewById(R.id.recentChangesOkButton);
        textView.setText(readRecentChanges());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RecentChangesOKBtn");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recentchanges, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case R.id.ok:
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "RecentChangesOK");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                setResult(Activity.RESULT_OK);
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
