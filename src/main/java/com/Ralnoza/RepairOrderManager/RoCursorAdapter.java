/*
 * Binds repair order rows from a database Cursor into list items built from the layout given at
 * construction. newView inflates a row, caches its text views in an RoRowHolder stored as the view
 * tag, and sets the technician column's visibility from two settings and the license check.
 * bindView then reads the row's columns and adds stored hours, clock time and, when the operation
 * setting is on, operation hours into one total. It writes the number, comments, hours and
 * technician into the row. Times use a scale of 3,600,000 per hour, the same scale RoHoursLoader
 * sums with.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.math.BigDecimal;
import java.util.Locale;

class RoCursorAdapter extends CursorAdapter
{
    private final int layoutId;

    public RoCursorAdapter(Context context, Cursor cursor, int layoutId)
    {
        // The true flag asks CursorAdapter to requery automatically when the cursor's data
        // changes.
        super(context, cursor, true);
        this.layoutId = layoutId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(layoutId, parent, false);
        final RoRowHolder holder = new RoRowHolder(view);

        // Only display the technician when both technician settings are enabled.
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean displayTech = ((appPrefs.getBoolean(context.getString(R.string.settings_technician_key),
            false)) && appPrefs.getBoolean(context.getString(R.string.settings_technicianonlist_key), false));
        // Visibility is set only here and not in bindView, so a recycled row keeps the settings
        // that were in force when it was created.
        if(LicenseChecker.isLicensed())
        {
            holder.getTechView().setVisibility(displayTech ? View.VISIBLE : View.GONE);
        }
        else
        {
            holder.getTechView().setVisibility(View.GONE);
        }

        // bindView finds the holder through this tag; a view without the tag gets no text.
        view.setTag(holder);
        return (view);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        long hours = 0;
        long start, stop;
        long totalTime;
        String number = "";
        String comments = "";
        String operationString = "";
        String tech = "";
        StringBuilder commentsBuilder;

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Decimal hours are shown when the hours display setting has its default value.
         String appPreferencesValue = appPrefs.getString(context.getString(R.string.preference_hours_disp_key), context.getString(R.string.preference_hours_disp_default));
        // True when the stored display setting equals its default string; any other value selects
        // AppLog.formatDuration.
        boolean displayDecimalHours =
                appPreferencesValue.equals(context.getString(R.string.preference_hours_disp_default));

        try
        {
            number = cursor.getString(cursor.getColumnIndexOrThrow("ronumber"));
            // The stored value counts hundredths of an hour, as the division by 36000 and the
            // two-place shift at display time show. Scaling by 36,000 per hundredth turns 150 into
            // 5,400,000, which is 1.50 h at 3,600,000 per hour.
            hours = cursor.getInt(cursor.getColumnIndexOrThrow("hours"));

            // Scale the stored hours to the unit of the clock times.
            hours = 60L * (hours * 10L * 60L);

            // Calculate the time spent on this RO.
            start = cursor.getLong(cursor.getColumnIndexOrThrow("rostarttime"));
            stop = cursor.getLong(cursor.getColumnIndexOrThrow("rostoptime"));
            totalTime = stop - start;
            // Clock time is stop minus start, added on top of the scaled stored hours.
            hours += totalTime;

            comments = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            operationString = cursor.getString(cursor.getColumnIndexOrThrow("linedesc"));
            tech = cursor.getString(cursor.getColumnIndexOrThrow("technician"));
        }
        catch(NumberFormatException e)
        {
            // NumberFormatException is caught first because it is a subclass of
            // IllegalArgumentException. In either case the row is still drawn: fields not yet read
            // keep their empty defaults, and hours may hold a partial sum.
            AppLog.log(Log.ERROR, this, "Failed to convert string to number");
            FirebaseCrash.report(e);
        }
        catch(IllegalArgumentException e)
        {
            AppLog.log(Log.ERROR, this, "Failed to retrieve arguments from cursor");
            FirebaseCrash.report(e);
        }

        RoRowHolder holder = (RoRowHolder)view.getTag();

        if(holder != null)
        {
            holder.getNumberView().setText(number);
            holder.getCommentsView().setText(comments);
            // Defaults to true when the setting has never been saved.
            if(appPrefs.getBoolean(context.getString(R.string.settings_operation_edit_key), true))
            {
                OperationList operationList = new OperationList(context, operationString);
                // Operation hours use the same 36,000-per-hundredth scale so they can be added
                // straight to hours.
                long extraTime = operationList.getTotalHours() * 10 * 60 * 60;
                commentsBuilder = new StringBuilder();
                commentsBuilder.append(operationList.getShortNames());
                // The comma goes in only when both parts are non-empty: short names X and comments
                // Y give "X,Y", and with no short names the comments stand alone.
                if(!TextUtils.isEmpty(operationList.getShortNames()) && !TextUtils.isEmpty(comments))
                    commentsBuilder.append(",");
                commentsBuilder.append(comments);
                holder.getCommentsView().setText(commentsBuilder.toString());
                hours = hours + extraTime;
            }
            // Integer division truncates to whole hundredths before the point shift: 5,490,000 /
            // 36000 = 152, shown as 1.52, not rounded up to 1.53.
            holder.getHoursView().setText(displayDecimalHours ? String.format(Locale.US, "%s",
                new BigDecimal((hours / 36000L)).movePointLeft(2)) :
                (AppLog.formatDuration(hours)));
            holder.getTechView().setText(tech);
        }
    }

    /**
     * Caches the row's four text views so bindView does not look them up on every bind.
     */
    private static class RoRowHolder
    {
        private final TextView numberView;
        private final TextView hoursView;
        private final TextView techView;
        private final TextView commentsView;

        RoRowHolder(View row)
        {
            numberView = (TextView)row.findViewById(R.id.roNumberRow);
            hoursView = (TextView)row.findViewById(R.id.roHoursRow);
            techView = (TextView)row.findViewById(R.id.roTechRow);
            commentsView = (TextView)row.findViewById(R.id.roCommentsRow);
        }

        TextView getNumberView()
        {
            return numberView;
        }

        TextView getHoursView()
        {
            return hoursView;
        }

        TextView getTechView()
        {
            return techView;
        }

        TextView getCommentsView()
        {
            return commentsView;
        }
    }
}
