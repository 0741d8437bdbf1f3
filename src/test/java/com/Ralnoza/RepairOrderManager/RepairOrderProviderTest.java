/*
 * Exercises the repair order content provider through the application's ContentResolver under
 * Robolectric. It covers insert, query, update and delete on all five tables, the defaults an
 * insert fills in, the MIME types, and rejection of unknown URIs. It also upgrades hand-built
 * older database files to version 8. LISTS, NAMES and TYPES are read in parallel, so index i gives
 * a table's URI, one of its text columns and its type suffix. rows() flattens a cursor into one
 * comparable string and closes it. oldDatabase() writes the "data" file at a chosen version before
 * a fresh provider opens it.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.Ralnoza.RepairOrderManager.RepairOrderContract.CustomFields;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Locations;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Operations;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.RepairOrders;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Technicians;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepairOrderProviderTest {

    /**
     * The three arrays must keep the same length and order; index 0 is the repair orders table,
     * which the upgrade test skips by starting its loop at 1.
     */
    private static final Uri[] LISTS = {RepairOrders.contentUri, Technicians.contentUri,
            Operations.contentUri, Locations.contentUri, CustomFields.contentUri};
    private static final String[] NAMES = {"ronumber", "technician_name", "operation_shortname",
            "location_name", "field_name"};
    private static final String[] TYPES = {"repairorder", "technician", "operation", "location", "customfield"};

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * One-column values, used both for provider inserts and for raw SQLiteDatabase inserts into
     * old schemas.
     */
    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    // The cursor's rows, columns joined with "," and rows with "/"; epoch times from `since` on read "now".
    private static String rows(Cursor c, long since) {
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                String s = c.getString(i);
                // rodate is shown only as a local day, so a noon time such as 2013-06-20 12:00
                // compares equal whatever the clock and time zone.
                if ("rodate".equals(c.getColumnName(i))) {
                    s = new SimpleDateFormat("yyyy-MM-dd").format(c.getLong(i));
                } else if (s != null && s.matches("\\d{13}") && Long.parseLong(s) >= since) {
                    s = "now";
                }
                // The first column of the first row gets no separator, later rows start with "/"
                // and later columns with ","; for example, rows "a" and "c" give "a/c". A SQL NULL
                // would print as "null", so empty fields in expected strings mean stored empty
                // text.
                out.append(i > 0 ? "," : out.length() > 0 ? "/" : "").append(s);
            }
        }
        // The cursor is closed here, so callers can pass a query result straight in.
        c.close();
        return out.toString();
    }

    @Test
    public void insertQueryUpdateDeleteOnEveryTable() {
        // Each table starts empty, gets rows "b" then "a", and ends empty again, so the next
        // table's checks are not disturbed.
        for (int i = 0; i < LISTS.length; i++) {
            String[] name = {NAMES[i]};
            Uri first = resolver.insert(LISTS[i], values(NAMES[i], "b"));
            resolver.insert(LISTS[i], values(NAMES[i], "a"));
            // An item URI updates only its own row, so the count is 1.
            assertEquals(1, resolver.update(first, values(NAMES[i], "c"), null, null));
            assertEquals("c", rows(resolver.query(first, name, null, null, null), Long.MAX_VALUE));
            // The list returns "a" before "c" although the "c" row was inserted first, so this
            // order is not insertion order.
            assertEquals("a/c", rows(resolver.query(LISTS[i], name, null, null, null), Long.MAX_VALUE));
            // The selection with an argument must reach exactly the row holding "a".
            assertEquals(1, resolver.update(LISTS[i], values(NAMES[i], "d"), NAMES[i] + "=?", new String[] {"a"}));
            assertEquals(1, resolver.delete(first, null, null));
            assertEquals("d", rows(resolver.query(LISTS[i], name, null, null, null), Long.MAX_VALUE));
            // A list URI with no selection deletes every remaining row; only "d" is left, so the
            // count is 1.
            assertEquals(1, resolver.delete(LISTS[i], null, null));
            assertEquals("", rows(resolver.query(LISTS[i], name, null, null, null), Long.MAX_VALUE));
        }
    }

    @Test
    public void insertedRepairOrderGetsTheDefaults() {
        // Taken before the insert, so any timestamp the provider stamps reads as "now" in rows().
        long before = System.currentTimeMillis();
        ContentValues values = values("ronumber", "7");
        Uri uri = resolver.insert(RepairOrders.contentUri, values);

        // The provider must not add its defaults into the caller's ContentValues.
        assertEquals(1, values.size());
        // Expected defaults: hours 0, empty texts, locationid -1, and created, modified,
        // rostarttime and rostoptime all stamped at insert time.
        assertEquals("7,0,,now,now,,,-1,now,now,", rows(resolver.query(uri, new String[] {"ronumber", "hours",
                "description", "created", "modified", "linedesc", "technician", "locationid", "rostarttime",
                "rostoptime", "customfielddata"}, null, null, null), before));
        // rodate is checked here as raw milliseconds, because rows() reduces it to a day.
        Cursor c = resolver.query(uri, new String[] {"rodate"}, null, null, null);
        c.moveToFirst();
        assertTrue(c.getLong(0) >= before && c.getLong(0) <= System.currentTimeMillis());
        c.close();
    }

    @Test
    public void getTypeAnswersListsAndItems() {
        for (int i = 0; i < LISTS.length; i++) {
            // A list URI gives a cursor.dir type and a numeric item URI gives a cursor.item type,
            // both with the same suffix.
            assertEquals("vnd.android.cursor.dir/vnd.Ralnoza." + TYPES[i], resolver.getType(LISTS[i]));
            assertEquals("vnd.android.cursor.item/vnd.Ralnoza." + TYPES[i],
                    resolver.getType(Uri.withAppendedPath(LISTS[i], "3")));
        }
    }

    @Test
    public void unknownUriThrows() {
        // A foreign authority and a non-numeric id segment must both fail URI matching.
        for (Uri uri : new Uri[] {Uri.parse("content://com.google.provider.RepairOrderLibrary/jobs"),
                Uri.withAppendedPath(RepairOrders.contentUri, "x")}) {
            // Every operation, and getType too, must reject these URIs with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri, new ContentValues()));
            assertThrows(IllegalArgumentException.class, () -> resolver.update(uri, new ContentValues(), null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri));
        }
    }

    // A database file "data" as version v left it: its tables, one row each.
    private static void oldDatabase(Context context, int v) {
        // The file is removed first so that each version starts from an empty database.
        context.deleteDatabase("data");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data"), null);
        ContentValues ro = new ContentValues();
        ro.put("ronumber", 42);
        ro.put("hours", 150);
        // Version 1 stores the date as separate month, day and year columns. The expected
        // "2012-02-14" shows that the upgrade reads month 1 as February, the zero-based Calendar
        // month.
        if (v == 1) {
            db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber INTEGER,hours INTEGER,comments TEXT,month INTEGER,day INTEGER,year INTEGER)");
            ro.put("comments", "Brakes");
            ro.put("month", 1);
            ro.put("day", 14);
            ro.put("year", 2012);
        } else {
            // From version 2 the columns grow by version: locationid from 5, the start and stop
            // times from 6, and customfielddata from 7.
            db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT"
                    + (v >= 5 ? ",locationid INTEGER" : "") + (v >= 6 ? ",rostarttime INTEGER,rostoptime INTEGER" : "")
                    + (v >= 7 ? ",customfielddata TEXT" : "") + ")");
            ro.put("description", "Brakes");
            // GregorianCalendar months are zero-based, so 5 is June; this reads back as
            // "2013-06-20".
            ro.put("rodate", new GregorianCalendar(2013, 5, 20, 12, 0).getTimeInMillis());
            ro.put("created", 2000);
            ro.put("modified", 3000);
            ro.put("linedesc", "[4, 7]");
            ro.put("technician", "Tom");
            if (v >= 5) {
                ro.put("locationid", 3);
            }
            if (v >= 6) {
                ro.put("rostarttime", 4000);
                ro.put("rostoptime", 5000);
            }
            if (v >= 7) {
                // The expected "a|||b;;;c" shows that the upgrade turns the form feed into "|||"
                // and the carriage return into ";;;".
                ro.put("customfielddata", "a\fb\rc");
            }
        }
        db.insert("repairorders", null, ro);
        if (v >= 3) {
            db.execSQL("CREATE TABLE technicians (_id INTEGER PRIMARY KEY AUTOINCREMENT,technician_name TEXT)");
            db.insert("technicians", null, values("technician_name", "Ann"));
            db.execSQL("CREATE TABLE operations (_id INTEGER PRIMARY KEY AUTOINCREMENT,operation_hours INTEGER,operation_group TEXT,operation_shortname TEXT,operation_longname TEXT)");
            db.insert("operations", null, values("operation_shortname", "OIL"));
        }
        if (v >= 5) {
            db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,location_name TEXT,location_latitude INTEGER,location_longitude INTEGER)");
            db.insert("locations", null, values("location_name", "Shop"));
        }
        if (v >= 7) {
            db.execSQL("CREATE TABLE customfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,field_name TEXT,field_type TEXT)");
            db.insert("customfields", null, values("field_name", "Mileage"));
        }
        // setVersion writes the file's user_version, which the provider's open compares with 8 to
        // run the upgrade.
        db.setVersion(v);
        db.close();
    }

    @Test
    public void oldDatabasesOpenAtVersion8WithTheirRows() {
        // One string per version from 1 to 7: the repair order columns, then the name in each
        // other table. Versions without created or modified times, locationid, or start and stop
        // times get "now" stamps or -1 from the upgrade.
        String[] expected = {
                "42,Brakes,150,2012-02-14,now,now,,,-1,now,now,",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,-1,now,now,",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,-1,now,now, Ann",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,-1,now,now, Ann OIL",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,3,now,now, Ann OIL Shop",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,3,4000,5000, Ann OIL Shop",
                "42,Brakes,150,2013-06-20,2000,3000,[4, 7],Tom,3,4000,5000,a|||b;;;c Ann OIL Shop Mileage"};
        Context context = RuntimeEnvironment.getApplication();
        for (int v = 1; v <= 7; v++) {
            long before = System.currentTimeMillis();
            oldDatabase(context, v);
            // A provider that has not opened the database yet.
            Robolectric.setupContentProvider(RepairOrderProvider.class);

            StringBuilder found = new StringBuilder(rows(resolver.query(RepairOrders.contentUri, new String[] {
                    "ronumber", "description", "hours", "rodate", "created", "modified", "linedesc", "technician",
                    "locationid", "rostarttime", "rostoptime", "customfielddata"}, null, null, null), before));
            // Starts at 1 so that repair orders are not read twice.
            for (int i = 1; i < LISTS.length; i++) {
                found.append(' ').append(rows(resolver.query(LISTS[i], new String[] {NAMES[i]}, null, null, null), before));
            }
            // Missing tables leave runs of spaces, which are trimmed and collapsed; the "v" + v
            // message names the failing version.
            assertEquals("v" + v, expected[v - 1], found.toString().trim().replaceAll(" +", " "));
            // Reopened read-only, so the check reads the stored version without running another
            // upgrade.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("data").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            assertEquals(8, db.getVersion());
            db.close();
        }
    }

    @Test
    public void anOldDatabaseUpgradesOnALoaderThread() throws InterruptedException {
        oldDatabase(RuntimeEnvironment.getApplication(), 7);
        Robolectric.setupContentProvider(RepairOrderProvider.class);
        final String[] found = new String[1];
        // Loaders query on worker threads that have no Looper.
        Thread loader = new Thread(() -> found[0] = rows(resolver.query(Technicians.contentUri,
                new String[] {"technician_name"}, null, null, null), 0));
        // join makes the loader finish before the assertion; if the query threw on that thread,
        // found[0] would stay null and the test fails.
        loader.start();
        loader.join();
        assertEquals("Ann", found[0]);
    }
}
