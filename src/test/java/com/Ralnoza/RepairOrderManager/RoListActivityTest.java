package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoListActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheList() {
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        values.put("hours", 150);
        values.put("description", "Replace brake pads");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);

        RoListActivity activity = Robolectric.buildActivity(RoListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder screen = new StringBuilder(activity.getTitle() + "\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.append(text(row, R.id.roNumberRow)).append("  ").append(text(row, R.id.roHoursRow))
                    .append("  ").append(text(row, R.id.roCommentsRow)).append('\n');
        }
        screen.append(text(activity.getWindow().getDecorView(), R.id.roTotalHoursText)).append(' ')
                .append(text(activity.getWindow().getDecorView(), R.id.roTotalHours));
        System.out.println(screen);

        assertEquals("Repair Order Manager\n1001  1.50  Replace brake pads\nTotal hours: 1.50", screen.toString());
    }
}
