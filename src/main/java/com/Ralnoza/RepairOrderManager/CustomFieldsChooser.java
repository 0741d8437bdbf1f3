package com.Ralnoza.RepairOrderManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hosts the custom field list and lets the user add a new field from the floating action button.
 */
public class CustomFieldsChooser extends AppCompatActivity implements View.OnClickListener
{
    // Code to handle the floating action button being pressed
    // Creates a new custom field and brings up the editor for
    // the field.
    @Override
    public void onClick(View view)
    {
        Bundle param = new Bundle();
        switch(view.getId())
        {
            case R.id.fab:
            {
                param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FloatingActionButton");
                param.putString(FirebaseAnalytics.Param.ITEM_ID, "Add Custom Field");
                // The tap is reported as a select_content event before the editor is started.
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

                // INSERT on the collection URI makes the editor create a blank row itself. No
                // result is awaited.
                Intent intent = new Intent(Intent.ACTION_INSERT, RepairOrderContract.CustomFields.contentUri);
                startActivity(intent);
                break;
            }
        }
    }

    // Initialize the contents of the Activity's standard options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.customfieldoptions, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customfieldchooser);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
    }

    // This hook is called whenever an item in the options menu is selected.
    //
    // @param item The menu item that was selected.
    //
    // @return boolean Return false to allow normal menu processing to
    //         proceed, true to consume it here.
    //
    // @see #onCreateOptionsMenu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OptionMenuItemSelected");
        param.putString(FirebaseAnalytics.Param.ITEM_ID, (item.getTitle() != null) ? item.getTitle().toString() :
                                                            "Unknown");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

        switch (item.getItemId())
        {
            // Save and up navigation both just close the screen, because the editor has already
            // written each field.
            case R.id.save: // Handle the save button
                finish();
                return true;
            case android.R.id.home: // Handle up navigation
                finish();
                return true;
            default:
                // Unknown ids are logged and passed on to the superclass.
                AppLog.log(Log.WARN, this, "Unknown menu item id " + item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }
}
