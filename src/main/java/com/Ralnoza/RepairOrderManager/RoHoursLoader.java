/*
 * Runs the CursorLoader query on the background thread and, before returning, walks every row once
 * to total its time. The total uses the 3,600,000-per-hour scale that RoCursorAdapter displays:
 * stored hundredths of an hour times 36,000, plus stop minus start, plus operation hours when the
 * operation setting is on. totalMillis is reset to zero at the start of each load, so
 * getTotalMillis reflects the latest pass.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;

/**
 * Cursor loader that also sums the time of every row into totalMillis while loading in the
 * background.
 */
class RoHoursLoader extends CursorLoader
{
    private final Context context;
    private long totalMillis;

    RoHoursLoader(Context ctx)
    {
        super(ctx);
        context = ctx;
    }

    long getTotalMillis()
    {
        return totalMillis;
    }

    @Override public Cursor loadInBackground()
    {
        totalMillis = 0;
        final Cursor result = super.loadInBackground();
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long start, stop;
        int hours;
        // A null or empty cursor leaves the total at zero; after the loop the cursor sits past its
        // last row.
        if((result != null) && (result.moveToFirst()))
        {
            do
            {
                hours = result.getInt(result.getColumnIndexOrThrow("hours"));
                totalMillis = hours * 10 * 60 * 60 + totalMillis;
                start = result.getLong(result.getColumnIndexOrThrow("rostarttime"));
                stop = result.getLong(result.getColumnIndexOrThrow("rostoptime"));
                totalMillis = (stop - start) + totalMillis;
                // The setting is read again for each row and defaults to true.
                if(appPrefs.getBoolean(context.getString(R.string.settings_operation_edit_key), true))
                {
                    String operationString = result.getString(result.getColumnIndexOrThrow("linedesc"));
                    OperationList operationList = new OperationList(context, operationString);
                    totalMillis = operationList.getTotalHours() * 10 * 60 * 60 + totalMillis;
                }
            }
            while(result.moveToNext());
        }
        return result;
    }
}
