/*
 * Shows the license text from the app's EULA asset and returns the user's choice to the caller as
 * the activity result, RESULT_OK for accept and RESULT_CANCELED for decline. The file is read on
 * the main thread during onCreate. Each button finishes the activity and logs the choice as a
 * select-content analytics event, using the one bundle built at the start of onCreate.
 */
package com.Ralnoza.RepairOrderManager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaActivity extends AppCompatActivity {

    /**
     * Swallows the IOException from close so that closing in a finally block cannot replace the
     * read's result; null is accepted because opening the asset may have failed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the license file from {@code assets/EULA} line by line.
     *
     * @return the license text, or an empty string if it can't be read
     */
    private CharSequence readEula() {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // asset throws.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("EULA")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // readLine strips line endings, so '\n' is added back; for example "A\r\nB"
                // becomes "A\nB\n".
                buffer.append(line).append('\n');
            }
            // The StringBuilder itself is returned as the CharSequence, without calling toString.
            return buffer;
        } catch (IOException e) {
            // Any read failure leaves the text view empty instead of crashing the screen.
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made final so both click listeners can add their ITEM_ID to this same bundle.
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EULAScreen");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.eulalayout);

        TextView eulaTextView = (TextView) findViewById(R.id.eulaTextView);
        Button eulaAcceptButton = (Button) findViewById(R.id.eulaAcceptButton);
        Button eulaDeclineButton = (Button) findViewById(R.id.eulaDeclineButton);

        eulaTextView.setText(readEula());

        eulaAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();

                params.putString(FirebaseAnalytics.Param.ITEM_ID, "AcceptEULA");
                FirebaseAnalytics.getInstance(EulaActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        });
        eulaDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();

                params.putString(FirebaseAnalytics.Param.ITEM_ID, "DeclineEULA");
                FirebaseAnalytics.getInstance(EulaActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        });
    }
}
