/*
 * Exposes a repair-order SQLite database to the rest of the app through Android's ContentProvider
 * interface, with five tables: repair orders, technicians, operations, locations and custom
 * fields. Each public call first turns the URI into a match code through the static UriMatcher,
 * then picks the table, the optional _id filter and, for queries, the projection map and default
 * sort order from that code. Every write notifies the content resolver so that observing cursors
 * reload. The nested SQLiteOpenHelper creates the schema at version 8 and migrates older files
 * step by step inside one transaction, copying repair-order rows through a renamed backup table.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.Ralnoza.RepairOrderManager.RepairOrderContract.CustomFields;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Locations;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Operations;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.RepairOrders;
import com.Ralnoza.RepairOrderManager.RepairOrderContract.Technicians;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Calendar;
import java.util.HashMap;

public class RepairOrderProvider extends ContentProvider {
	/**
	 * Created once in onCreate and also handed to BackupLock, so both use the same open database;
	 * every CRUD method fetches its readable or writable database from it on each call.
	 */
	private RepairOrderDatabaseHelper databaseHelper;

	/**
	 * Projection read from the backup table when migrating from version 1, where dates were split
	 * into month, day and year integers and the description was stored as comments.
	 */
	private static final String[] LEGACY_V1_COLUMNS = new String[] {
		"_id", // 0
		"ronumber", // 1
		"hours", // 2
		"comments", //3
		"month", //4
		"day", //5
		"year" //6
	};

	/**
	 * Projection for the version 4 to 5 step; the row copy looks columns up by name with
	 * getColumnIndexOrThrow, so this array only has to list every column the loop reads.
	 */
	private static final String[] LEGACY_V4_COLUMNS = new String[] {
		"ronumber", // 0
		"hours", // 1
		"rodate", // 2
		"created", // 3
		"modified", // 4
		"description", // 5
		"linedesc", // 6
		"technician" // 7
	};

	/**
	 * Projection for the version 5 to 6 step; it adds locationid, which the copy then carries over
	 * instead of defaulting it.
	 */
	private static final String[] LEGACY_V5_COLUMNS = new String[] {
		"ronumber", // 0
		"hours", // 1
		"rodate", // 2
		"created", // 3
		"modified", // 4
		"description", // 5
		"linedesc", // 6
		"technician", // 7
		"locationid" // 8
	};

	/**
	 * Projection for the version 6 to 7 step; the order differs from the earlier arrays, which is
	 * harmless because each value is fetched by column name, not by position.
	 */
	private static final String[] LEGACY_V6_COLUMNS = new String[] {
		"ronumber", // 0
		"description", // 1
		"hours", // 2
		"rodate", // 3
		"created", // 4
		"modified", // 5
		"linedesc", // 6
		"technician", // 7
		"locationid", // 8
		"rostarttime", // 9
		"rostoptime" // 10
	};

	/**
	 * Projection for the version 7 to 8 step; if customfielddata is absent from the backup table,
	 * getColumnIndexOrThrow throws IllegalArgumentException, which the upgrade's catch blocks do
	 * not handle.
	 */
	private static final String[] LEGACY_V7_COLUMNS = new String[] {
			"ronumber", // 0
			"description", // 1
			"hours", // 2
			"rodate", // 3
			"created", // 4
			"modified", // 5
			"linedesc", // 6
			"technician", // 7
			"locationid", // 8
			"rostarttime", // 9
			"rostoptime",  // 10
			"customfielddata" // 11
	};

	
	/**
	 * Public content URIs built on the authority com.Ralnoza.provider.RepairOrders; a row URI is
	 * one of these with a numeric id appended as the next path segment.
	 */
	public static final Uri REPAIR_ORDERS_URI = Uri
			.parse("content://com.Ralnoza.provider.RepairOrders/repairorders");

	public static final Uri TECHNICIANS_URI = Uri
			.parse("content://com.Ralnoza.provider.RepairOrders/technicians");
	
	public static final Uri OPERATIONS_URI = Uri
			.parse("content://com.Ralnoza.provider.RepairOrders/operations");
	
	public static final Uri LOCATIONS_URI = Uri
			.parse("content://com.Ralnoza.provider.RepairOrders/locations");

	public static final Uri CUSTOM_FIELDS_URI = Uri
			.parse("content://com.Ralnoza.provider.RepairOrders/customfields");

	/**
	 * Filled once in the static block at the end of the class; query, insert, update, delete and
	 * getType all switch on its result, and anything it does not recognise ends in
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * Each table has a list code for the whole collection and an id code for one row; the id codes
	 * make the CRUD methods read the row id from path segment 1.
	 */
	private static final int REPAIR_ORDERS_LIST = 1;
	private static final int REPAIR_ORDER_ID = 2;
	private static final int TECHNICIANS_LIST = 4;
	private static final int TECHNICIAN_ID = 5;
	private static final int OPERATIONS_LIST = 6;
	private static final int OPERATION_ID = 7;
	private static final int LOCATIONS_LIST = 8;
	private static final int LOCATION_ID = 9;
	private static final int CUSTOM_FIELDS_LIST = 10;
	private static final int CUSTOM_FIELD_ID = 11;
	
	/**
	 * Passed to SQLiteQueryBuilder so that a caller's projection can only name the columns listed
	 * for that table in the static block.
	 */
	private static final HashMap<String, String> repairOrdersProjectionMap;
	private static final HashMap<String, String> techniciansProjectionMap;
	private static final HashMap<String, String> customFieldsProjectionMap;
	private static final HashMap<String, String> operationsProjectionMap;
	private static final HashMap<String, String> locationsProjectionMap;

	private static final String TAG = "RepairOrderProvider";

	/**
	 * Routes a message to android.util.Log under TAG, but only at WARN or higher: VERBOSE, DEBUG
	 * and INFO calls print nothing, and ASSERT is caught by its own case and also dropped, so only
	 * WARN and ERROR messages are written.
	 */
	private static final void log(int logLevel, String logText) {
		if (logLevel >= Log.WARN) {
			switch (logLevel) {
			case Log.ASSERT:
				break;
			case Log.DEBUG:
				Log.d(TAG, logText);
				break;
			case Log.ERROR:
				Log.e(TAG, logText);
				break;
			case Log.INFO:
				Log.i(TAG, logText);
				break;
			case Log.VERBOSE:
				Log.v(TAG, logText);
				break;
			case Log.WARN:
				Log.w(TAG, logText);
				break;
			}
		}
	}

	/**
	 * Deletes from the table chosen by the URI and returns the number of rows removed. For a row
	 * URI the id becomes the first condition and the caller's where is ANDed on in parentheses, so
	 * a caller cannot widen the delete past that row.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		String orderId;
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case REPAIR_ORDERS_LIST:
			count = db.delete("repairorders", where, whereArgs);
			break;

		case REPAIR_ORDER_ID:
			// Path segment 0 is the table name and segment 1 the id; the matcher's # pattern only
			// matches digits, so this text is numeric.
			orderId = uri.getPathSegments().get(1);
			// Example: URI repairorders/5 with where "hours > ?" gives "_id=5 AND (hours > ?)",
			// and whereArgs still fill only the caller's placeholders.
			count = db.delete("repairorders",
					"_id"
							+ "="
							+ orderId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;

		case TECHNICIANS_LIST:
			count = db.delete("technicians", where, whereArgs);
			break;

		case TECHNICIAN_ID:
			orderId = uri.getPathSegments().get(1);
			count = db.delete("technicians",
					"_id"
							+ "="
							+ orderId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;

		case OPERATIONS_LIST:
			count = db.delete("operations", where, whereArgs);
			break;

		case OPERATION_ID:
			orderId = uri.getPathSegments().get(1);
			count = db.delete("operations",
					"_id"
							+ "="
							+ orderId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;

		case LOCATIONS_LIST:
			count = db.delete("locations", where, whereArgs);
			break;

		case LOCATION_ID:
			orderId = uri.getPathSegments().get(1);
			count = db.delete("locations",
					"_id"
							+ "="
							+ orderId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
							+ ")" : ""), whereArgs);
			break;

		case CUSTOM_FIELDS_LIST:
			count = db.delete("customfields", where, whereArgs);
			break;

		case CUSTOM_FIELD_ID:
			orderId = uri.getPathSegments().get(1);
			count = db.delete("customfields",
					"_id"
							+ "="
							+ orderId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
							+ ")" : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent with the URI the caller used, even when nothing was deleted, so cursors registered
		// on it re-query.
		getContext().getContentResolver().notifyChange(uri, null);

		// A zero count is reported to Firebase Crash as a non-fatal exception, but it is still
		// returned to the caller and nothing is thrown.
		if (count <= 0) {
			FirebaseCrash.report(new Exception("No rows deleted!"));
		}

		return count;
	}

	/**
	 * Returns the dir MIME type for collection URIs and the item MIME type for single-row URIs,
	 * under a vnd.Ralnoza subtype for each table.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case REPAIR_ORDERS_LIST:
			type = "vnd.android.cursor.dir/vnd.Ralnoza.repairorder";
			break;

		case REPAIR_ORDER_ID:
			type = "vnd.android.cursor.item/vnd.Ralnoza.repairorder";
			break;

		case TECHNICIANS_LIST:
			type = "vnd.android.cursor.dir/vnd.Ralnoza.technician";
			break;

		case TECHNICIAN_ID:
			type = "vnd.android.cursor.item/vnd.Ralnoza.technician";
			break;

		case OPERATIONS_LIST:
			type = "vnd.android.cursor.dir/vnd.Ralnoza.operation";
			break;

		case OPERATION_ID:
			type = "vnd.android.cursor.item/vnd.Ralnoza.operation";
			break;

		case LOCATIONS_LIST:
			type = "vnd.android.cursor.dir/vnd.Ralnoza.location";
			break;

		case LOCATION_ID:
			type = "vnd.android.cursor.item/vnd.Ralnoza.location";
			break;

		case CUSTOM_FIELDS_LIST:
			type = "vnd.android.cursor.dir/vnd.Ralnoza.customfield";
			break;

		case CUSTOM_FIELD_ID:
			type = "vnd.android.cursor.item/vnd.Ralnoza.customfield";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * Inserts one row into the table chosen by a collection URI and returns that row's URI. Row
	 * URIs are rejected by the default branch, because an insert always gets a new id. Missing
	 * columns are filled with defaults, so the stored row never depends on which keys the caller
	 * happened to send.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		Uri returnUri = null;
		long rowId;
		Long now;

		// The defaults are added to a copy, so the caller's ContentValues object is not modified,
		// and a null argument becomes an empty set of values.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case REPAIR_ORDERS_LIST:
			// Read once, so created, modified, rodate, rostarttime and rostoptime all share the
			// same instant when the caller supplies none of them.
			now = System.currentTimeMillis();

			if (values.containsKey("created") == false) {
				values.put("created", now);
			}

			if (values.containsKey("modified") == false) {
				values.put("modified", now);
			}

			if (values.containsKey("rodate") == false) {
				values.put("rodate", now);
			}

			if (values.containsKey("hours") == false) {
				values.put("hours", 0);
			}

			if (values.containsKey("ronumber") == false) {
				values.put("ronumber", "");
			}

			if (values.containsKey("description") == false) {
				values.put("description", "");
			}

			if (values.containsKey("linedesc") == false) {
				values.put("linedesc", "");
			}

			if (values.containsKey("technician") == false) {
				values.put("technician", "");
			}

			if (values.containsKey("locationid") == false) {
				// A location id of -1 stands for no location; the migrations use the same value
				// for rows that had none.
				values.put("locationid", -1L);
			}

			if (values.containsKey("rostarttime") == false) {
				values.put("rostarttime", now);
			}

			if (values.containsKey("rostoptime") == false) {
				values.put("rostoptime", now);
			}

			if (values.containsKey("customfielddata") == false) {
				values.put("customfielddata", "");
			}

			// The second argument is SQLite's null-column hack: if values ended up empty, the
			// insert still names this column, so a row can be written.
			rowId = db.insert(
					"repairorders", "description", values);

			// SQLiteDatabase.insert returns -1 on failure, so any id that is not positive is
			// turned into SQLException instead of being returned as a URI.
			if (rowId > 0) {
				// The returned URI comes from the contract's contentUri, not from the constants
				// above, and the change is announced on that row URI.
				returnUri = ContentUris.withAppendedId(
						RepairOrders.contentUri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;

		case TECHNICIANS_LIST:
			// A technician row has only a name column, so an empty name is the sole default added.
			if (values.containsKey("technician_name") == false) {
				values.put("technician_name", "");
			}

			rowId = db.insert(
					"technicians", "technician_name", values);

			if (rowId > 0) {
				returnUri = ContentUris.withAppendedId(
						Technicians.contentUri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;

		case OPERATIONS_LIST:
			// operation_group gets no default, so it stays NULL unless the caller sets it.
			if (values.containsKey("operation_hours") == false) {
				values.put("operation_hours", 0);
			}

			if (values.containsKey("operation_shortname") == false) {
				values.put("operation_shortname", "");
			}

			if (values.containsKey("operation_longname") == false) {
				values.put("operation_longname", "");
			}

			rowId = db.insert(
					"operations", "operation_longname",
					values);

			if (rowId > 0) {
				returnUri = ContentUris.withAppendedId(
						Operations.contentUri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;

		case LOCATIONS_LIST:
			if (values.containsKey("location_name") == false) {
				values.put("location_name", "");
			}

			// Latitude and longitude default to empty strings, even though the table declares them
			// INTEGER.
			if (values.containsKey("location_latitude") == false) {
				values.put("location_latitude", "");
			}

			if (values.containsKey("location_longitude") == false) {
				values.put("location_longitude", "");
			}
			rowId = db.insert(
					"locations", "location_name", values);

			if (rowId > 0) {
				returnUri = ContentUris.withAppendedId(
						Locations.contentUri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;

		// A custom field defaults to an empty name and an empty type.
		case CUSTOM_FIELDS_LIST:
			if (values.containsKey("field_name") == false) {
				values.put("field_name", "");
			}

			if (values.containsKey("field_type") == false) {
				values.put("field_type", "");
			}
			rowId = db.insert(
					"customfields", "field_name", values);

			if (rowId > 0) {
				returnUri = ContentUris.withAppendedId(
						CustomFields.contentUri, rowId);
				getContext().getContentResolver().notifyChange(returnUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnUri;
	}

	/**
	 * Builds the database helper; SQLiteOpenHelper does not open or create the file until the
	 * first getReadableDatabase or getWritableDatabase call, so schema creation and upgrades run
	 * on the first query or write, not here.
	 */
	@Override
	public boolean onCreate() {
		log(Log.VERBOSE, "onCreate()");
		databaseHelper = new RepairOrderDatabaseHelper(getContext());
		// Shares the same helper through a static field on BackupLock, so code there works on the
		// same database as this provider.
		BackupLock.databaseHelper = databaseHelper;
		return (databaseHelper != null);
	}

	/**
	 * Builds a query on the table chosen by the URI and returns a cursor registered for change
	 * notifications on that URI. For row URIs the _id filter is added with appendWhere, so the
	 * caller's selection narrows the result further and cannot override that filter.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		// The builder collects the table, projection map and fixed where clause, and the second
		// switch below runs it.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = uriMatcher.match(uri);
		String rawQueryOrderBy;

		switch (match) {
		case REPAIR_ORDERS_LIST:
			qb.setTables("repairorders");
			// With a projection map set, naming a column outside the map in the projection makes
			// the builder throw IllegalArgumentException; a null projection selects every mapped
			// column.
			qb.setProjectionMap(repairOrdersProjectionMap);
			rawQueryOrderBy = "ronumber asc";
			break;

		case REPAIR_ORDER_ID:
			qb.setTables("repairorders");
			qb.setProjectionMap(repairOrdersProjectionMap);
			// appendWhere adds to the builder's own where clause, and query later ANDs the
			// caller's selection onto it.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			rawQueryOrderBy = "ronumber asc";
			break;

		case TECHNICIANS_LIST:
			qb.setTables("technicians");
			qb.setProjectionMap(techniciansProjectionMap);
			rawQueryOrderBy = "technician_name asc";
			break;

		case TECHNICIAN_ID:
			qb.setTables("technicians");
			qb.setProjectionMap(techniciansProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			rawQueryOrderBy = "technician_name asc";
			break;

		case OPERATIONS_LIST:
			qb.setTables("operations");
			qb.setProjectionMap(operationsProjectionMap);
			rawQueryOrderBy = "operation_shortname asc";
			break;

		case OPERATION_ID:
			qb.setTables("operations");
			qb.setProjectionMap(operationsProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			rawQueryOrderBy = "operation_shortname asc";
			break;

		case LOCATIONS_LIST:
			qb.setTables("locations");
			qb.setProjectionMap(locationsProjectionMap);
			rawQueryOrderBy = "location_name asc";
			break;

		case LOCATION_ID:
			qb.setTables("locations");
			qb.setProjectionMap(locationsProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			rawQueryOrderBy = "location_name asc";
			break;

		case CUSTOM_FIELDS_LIST:
			qb.setTables("customfields");
			qb.setProjectionMap(customFieldsProjectionMap);
			rawQueryOrderBy = "field_name asc";
			break;

		case CUSTOM_FIELD_ID:
			qb.setTables("customfields");
			qb.setProjectionMap(customFieldsProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			rawQueryOrderBy = "field_name asc";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		// Each table has its own default ordering by its name column, used whenever the caller
		// passes a null or empty sort order.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = rawQueryOrderBy;
		} else {
			orderBy = sortOrder;
		}

		// Opening the database here is what first triggers onCreate or onUpgrade on a fresh or
		// older database file.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		// Unknown codes have already thrown in the first switch, so every code that reaches here
		// runs the query.
		switch(match) {
			case REPAIR_ORDERS_LIST:
			case REPAIR_ORDER_ID:
			case TECHNICIANS_LIST:
			case TECHNICIAN_ID:
			case OPERATIONS_LIST:
			case OPERATION_ID:
			case LOCATIONS_LIST:
			case LOCATION_ID:
			case CUSTOM_FIELDS_LIST:
			case CUSTOM_FIELD_ID:
				c = qb.query(db, projection, selection, selectionArgs, null,
						null, orderBy);
				break;
		}


		// SQLiteQueryBuilder.query returns a cursor and not null, so this check only turns an
		// unexpected null into a clear exception instead of a NullPointerException later.
		if (c == null) {
			throw(new IllegalStateException("query should never return null cursor!"));
		}

		// Links the cursor to this URI, so the notifyChange calls in insert, update and delete can
		// trigger a re-query.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Updates rows in the table chosen by the URI and returns how many changed. It follows the
	 * same rules as delete: a row URI puts "_id=<id>" first and ANDs the caller's selection on in
	 * parentheses, and a collection URI passes the selection through unchanged.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		String orderId;
		// With null values nothing is opened or written: the method returns 0 without a
		// notification and without a Firebase report.
		if (values != null) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case REPAIR_ORDERS_LIST:
				count = db.update("repairorders", values, selection,
						selectionArgs);
				break;

			case REPAIR_ORDER_ID:
				orderId = uri.getPathSegments().get(1);
				// Example: URI technicians/3 with selection "technician_name = ?" gives "_id=3 AND
				// (technician_name = ?)".
				count = db.update("repairorders", values,
						"_id"
								+ "="
								+ orderId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ")" : ""), selectionArgs);
				break;

			case TECHNICIANS_LIST:
				count = db.update("technicians", values, selection,
						selectionArgs);
				break;

			case TECHNICIAN_ID:
				orderId = uri.getPathSegments().get(1);
				count = db.update("technicians", values,
						"_id"
								+ "="
								+ orderId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ")" : ""), selectionArgs);
				break;

			case OPERATIONS_LIST:
				count = db.update("operations", values, selection,
						selectionArgs);
				break;

			case OPERATION_ID:
				orderId = uri.getPathSegments().get(1);
				count = db.update("operations", values,
						"_id"
								+ "="
								+ orderId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ")" : ""), selectionArgs);
				break;

			case LOCATIONS_LIST:
				count = db.update("locations", values, selection,
						selectionArgs);
				break;

			case LOCATION_ID:
				orderId = uri.getPathSegments().get(1);
				count = db.update("locations", values,
						"_id"
								+ "="
								+ orderId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ")" : ""), selectionArgs);
				break;

			case CUSTOM_FIELDS_LIST:
				count = db.update("customfields", values, selection,
						selectionArgs);
				break;

			case CUSTOM_FIELD_ID:
				orderId = uri.getPathSegments().get(1);
				count = db.update("customfields", values,
						"_id"
								+ "="
								+ orderId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ")" : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Sent with the caller's URI after any successful switch branch, even when no row
			// matched.
			getContext().getContentResolver().notifyChange(uri, null);

			// As in delete, a zero count is only reported as a non-fatal exception and then
			// returned.
			if (count <= 0) {
				FirebaseCrash.report(new Exception("No rows updated!"));
			}

		}

		return count;
	}

	/**
	 * Owns the database file named "data": it builds the current schema for new installs and
	 * migrates older files. It keeps the context only to show the upgrade toast.
	 */
	private static class RepairOrderDatabaseHelper extends SQLiteOpenHelper {
		private final Context context;

		RepairOrderDatabaseHelper(Context context) {
			// Version 8 is compared with the version stored in the file: a new file runs onCreate,
			// and a lower stored version runs onUpgrade with the old number.
			super(context, "data", null, 8);
			this.context = context;
		}

		/**
		 * Builds all five tables at the current schema. Only repairorders uses a plain INTEGER
		 * PRIMARY KEY, while the others use AUTOINCREMENT, so their ids are not reused after
		 * deletes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			log(Log.VERBOSE, "DatabaseHelper - onCreate()");
			db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");
			db.execSQL("CREATE TABLE technicians (_id INTEGER PRIMARY KEY AUTOINCREMENT,technician_name TEXT);");
			db.execSQL("CREATE TABLE operations (_id INTEGER PRIMARY KEY AUTOINCREMENT,operation_hours INTEGER,operation_group TEXT,operation_shortname TEXT,operation_longname TEXT);");
			db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,location_name TEXT,location_latitude INTEGER,location_longitude INTEGER);");
			db.execSQL("CREATE TABLE customfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,field_name TEXT,field_type TEXT);");
		}

		/**
		 * Brings a database from any older version up to 8 by running every step from oldVersion
		 * onward in order. Later steps rely on earlier ones: for example, rows copied in the v4
		 * step have no start or stop time until the v5 step fills them in. All steps share one
		 * transaction, so a failure rolls back every step, not just the one that failed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String bkupName;
			String legacyV1CreateStatement;
			String legacyV2CreateStatement;
			String legacyV3CreateStatement;
			String legacyV4CreateStatement;
			String legacyV5CreateStatement;
			String legacyV6CreateStatement;
			String legacyV7CreateStatement;

			log(Log.VERBOSE,
					"onUpgrade - oldVersion: " + Integer.toString(oldVersion)
							+ " newVersion: " + Integer.toString(newVersion));

			// Shown from the main thread: a loader's worker thread has no Looper to toast on.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							context,
							"The database will be backed up to external storage and then upgraded at this time",
							Toast.LENGTH_LONG).show();
				}
			});

			// Everything from here to setTransactionSuccessful commits as a unit; endTransaction
			// in finally commits only if that call was reached.
			db.beginTransaction();

			try {

				// Only a version 1 file runs this step; the later conditions use <= so that older
				// files pass through every following step as well.
				if (oldVersion == 1) {
					log(Log.INFO, "Upgrading a v1 database to v2...");
					// The IF NOT EXISTS create makes sure a repairorders table exists before the
					// rename, so the ALTER cannot fail on a missing table; an existing old table
					// is left as it is.
					legacyV1CreateStatement = "CREATE TABLE IF NOT EXISTS repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);";
					db.execSQL(legacyV1CreateStatement);

					// Rename, recreate, copy, drop: the old rows are read from the renamed table
					// and rewritten into a fresh table with the current columns.
					bkupName = "bkup_repairorders";
					db.execSQL("ALTER TABLE repairorders"
							+ " RENAME TO '" + bkupName + "'");

					db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");

					Cursor c = db.query(bkupName, LEGACY_V1_COLUMNS, null, null,
							null, null, null);

					// Each pass copies one backup row; an empty backup table skips the loop,
					// leaving the new table empty.
					if (c.moveToFirst()) {
						do {
							int roNumber = c.getInt(c
									.getColumnIndexOrThrow("ronumber"));
							int hours = c.getInt(c
									.getColumnIndexOrThrow("hours"));
							String comments = c.getString(c
									.getColumnIndexOrThrow("comments"));
							int month = c.getInt(c.getColumnIndexOrThrow("month"));
							int day = c.getInt(c.getColumnIndexOrThrow("day"));
							int year = c.getInt(c.getColumnIndexOrThrow("year"));

							// Only the month, day and year fields are set, so the time of day
							// comes from the moment of the upgrade, and month is used as
							// Calendar's zero-based month, so a stored 0 becomes January.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DATE, day);
							calendar.set(Calendar.YEAR, year);

							// No _id is put, so copied rows get new ids from the primary key in
							// every step of the migration; old repair-order ids are not kept.
							ContentValues values = new ContentValues();
							// The integer repair-order number is stored as text, matching the TEXT
							// ronumber column.
							values.put("ronumber",
									Integer.toString(roNumber));
							values.put("hours", hours);
							values.put("description", comments);
							values.put("rodate",
									calendar.getTimeInMillis());
							values.put("created",
									(System.currentTimeMillis()));
							values.put("modified",
									(System.currentTimeMillis()));
							values.put("linedesc", "");
							values.put("technician", "");
							db.insert("repairorders",
									null, values);
						} while (c.moveToNext());
					}

					c.close();

					// The backup name is reused by every later step, so it must be dropped here
					// before the next step renames again.
					db.execSQL("DROP table '" + bkupName + "'");
				}

				// Adds the technicians and operations tables if they are missing; existing tables
				// are left untouched.
				if (oldVersion <= 2) {
					log(Log.INFO, "Upgrading a v2 database to v3...");
					legacyV2CreateStatement = "CREATE TABLE IF NOT EXISTS technicians (_id INTEGER PRIMARY KEY AUTOINCREMENT,technician_name TEXT);";
					db.execSQL(legacyV2CreateStatement);

					legacyV3CreateStatement = "CREATE TABLE IF NOT EXISTS operations (_id INTEGER PRIMARY KEY AUTOINCREMENT,operation_hours INTEGER,operation_group TEXT,operation_shortname TEXT,operation_longname TEXT);";
					db.execSQL(legacyV3CreateStatement);
				}

				// Operations is dropped and recreated, so any operation rows from before version 4
				// are not carried over.
				if (oldVersion <= 3) {
					log(Log.INFO, "Upgrading a v3 database to v4...");
					legacyV4CreateStatement = "DROP TABLE  operations";
					db.execSQL(legacyV4CreateStatement);

					legacyV4CreateStatement = "CREATE TABLE operations (_id INTEGER PRIMARY KEY AUTOINCREMENT,operation_hours INTEGER,operation_group TEXT,operation_shortname TEXT,operation_longname TEXT);";
					db.execSQL(legacyV4CreateStatement);
				}

				// Adds the locations table, then rebuilds repairorders with the same
				// rename-and-copy method as the v1 step.
				if (oldVersion <= 4) {
					log(Log.INFO, "Upgrading a v4 database to v5...");

					legacyV5CreateStatement = "CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,location_name TEXT,location_latitude INTEGER,location_longitude INTEGER);";
					db.execSQL(legacyV5CreateStatement);

					legacyV5CreateStatement = "CREATE TABLE IF NOT EXISTS repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);";
					db.execSQL(legacyV5CreateStatement);

					bkupName = "bkup_repairorders";
					db.execSQL("ALTER TABLE repairorders"
							+ " RENAME TO '" + bkupName + "'");

					db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");

					Cursor c = db.query(bkupName, LEGACY_V4_COLUMNS, null, null,
							null, null, null);

					if (c.moveToFirst()) {
						do {
							String roNumber = c
									.getString(c
											.getColumnIndexOrThrow("ronumber"));

							String description = c
									.getString(c
											.getColumnIndexOrThrow("description"));

							int hours = c.getInt(c
									.getColumnIndexOrThrow("hours"));

							long roDate = c.getLong(c
									.getColumnIndexOrThrow("rodate"));

							long created = c.getLong(c
									.getColumnIndexOrThrow("created"));

							long modified = c
									.getLong(c
											.getColumnIndexOrThrow("modified"));

							String lineDesc = c
									.getString(c
											.getColumnIndexOrThrow("linedesc"));

							String technician = c
									.getString(c
											.getColumnIndexOrThrow("technician"));

							ContentValues values = new ContentValues();
							values.put("ronumber", roNumber);
							values.put("hours", hours);
							values.put("description", description);
							values.put("rodate", roDate);
							values.put("created", created);
							values.put("modified", modified);
							values.put("linedesc", lineDesc);
							values.put("technician", technician);
							// Rows that predate locations get -1, the same "no location" value
							// insert uses.
							values.put("locationid", -1L);
							db.insert("repairorders",
									null, values);

						} while (c.moveToNext());
					}

					c.close();

					db.execSQL("DROP table '" + bkupName + "'");
				}

				// Rebuilds repairorders again, keeping locationid and filling the new start and
				// stop times.
				if (oldVersion <= 5) {
					log(Log.INFO, "Upgrading a v5 database to v6...");

					legacyV5CreateStatement = "CREATE TABLE IF NOT EXISTS repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);";
					db.execSQL(legacyV5CreateStatement);

					bkupName = "bkup_repairorders";
					db.execSQL("ALTER TABLE repairorders"
							+ " RENAME TO '" + bkupName + "'");

					db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");

					Cursor c = db.query(bkupName, LEGACY_V5_COLUMNS, null, null,
							null, null, null);

					if (c.moveToFirst()) {
						do {
							String roNumber = c
									.getString(c
											.getColumnIndexOrThrow("ronumber"));

							String description = c
									.getString(c
											.getColumnIndexOrThrow("description"));

							int hours = c.getInt(c
									.getColumnIndexOrThrow("hours"));

							long roDate = c.getLong(c
									.getColumnIndexOrThrow("rodate"));

							long created = c.getLong(c
									.getColumnIndexOrThrow("created"));

							long modified = c
									.getLong(c
											.getColumnIndexOrThrow("modified"));

							String lineDesc = c
									.getString(c
											.getColumnIndexOrThrow("linedesc"));

							String technician = c
									.getString(c
											.getColumnIndexOrThrow("technician"));

							long locationID = c
									.getLong(c
											.getColumnIndexOrThrow("locationid"));

							ContentValues values = new ContentValues();
							values.put("ronumber", roNumber);
							values.put("hours", hours);
							values.put("description", description);
							values.put("rodate", roDate);
							values.put("created", created);
							values.put("modified", modified);
							values.put("linedesc", lineDesc);
							values.put("technician", technician);
							values.put("locationid", locationID);
							// Rows that had no start or stop time get the upgrade moment for both,
							// so their duration starts at zero.
							values.put("rostarttime", System.currentTimeMillis());
							values.put("rostoptime", System.currentTimeMillis());

							db.insert("repairorders",
									null, values);

						} while (c.moveToNext());
					}

					c.close();

					db.execSQL("DROP table '" + bkupName + "'");
				}

				// Adds the customfields table and rebuilds repairorders, keeping start and stop
				// times.
				if (oldVersion <= 6) {
					log(Log.INFO, "Upgrading a v6 database to v7...");

					legacyV6CreateStatement = "CREATE TABLE IF NOT EXISTS customfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,field_name TEXT,field_type TEXT);";
					db.execSQL(legacyV6CreateStatement);

					legacyV6CreateStatement = "CREATE TABLE IF NOT EXISTS repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);";
					db.execSQL(legacyV6CreateStatement);

					bkupName = "bkup_repairorders";
					db.execSQL("ALTER TABLE repairorders"
							+ " RENAME TO '" + bkupName + "'");

					db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");

					Cursor c = db.query(bkupName, LEGACY_V6_COLUMNS, null, null,
							null, null, null);

					if (c.moveToFirst()) {
						do {
							String roNumber = c
									.getString(c
											.getColumnIndexOrThrow("ronumber"));

							String description = c
									.getString(c
											.getColumnIndexOrThrow("description"));

							int hours = c.getInt(c
									.getColumnIndexOrThrow("hours"));

							long roDate = c.getLong(c
									.getColumnIndexOrThrow("rodate"));

							long created = c.getLong(c
									.getColumnIndexOrThrow("created"));

							long modified = c
									.getLong(c
											.getColumnIndexOrThrow("modified"));

							String lineDesc = c
									.getString(c
											.getColumnIndexOrThrow("linedesc"));

							String technician = c
									.getString(c
											.getColumnIndexOrThrow("technician"));

							long locationID = c
									.getLong(c
											.getColumnIndexOrThrow("locationid"));

							long startTime = c
									.getLong(c
											.getColumnIndexOrThrow("rostarttime"));

							long stopTime = c
									.getLong(c
											.getColumnIndexOrThrow("rostoptime"));

							ContentValues values = new ContentValues();
							values.put("ronumber", roNumber);
							values.put("hours", hours);
							values.put("description", description);
							values.put("rodate", roDate);
							values.put("created", created);
							values.put("modified", modified);
							values.put("linedesc", lineDesc);
							values.put("technician", technician);
							values.put("locationid", locationID);
							values.put("rostarttime", startTime);
							values.put("rostoptime", stopTime);
							// Every row gets an empty custom-field string, so the v7 step below
							// reads a string instead of NULL for rows that came through this step.
							values.put("customfielddata", "");


							db.insert("repairorders",
									null, values);

						} while (c.moveToNext());
					}

					c.close();

					db.execSQL("DROP table '" + bkupName + "'");
				}

				// Copies every column and rewrites the separators inside the stored custom-field
				// text.
				if (oldVersion <= 7) {
					log(Log.INFO, "Upgrading a v7 database to v8...");

					legacyV7CreateStatement = "CREATE TABLE IF NOT EXISTS customfields (_id INTEGER PRIMARY KEY AUTOINCREMENT,field_name TEXT,field_type TEXT);";
					db.execSQL(legacyV7CreateStatement);

					legacyV7CreateStatement = "CREATE TABLE IF NOT EXISTS repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);";
					db.execSQL(legacyV7CreateStatement);

					bkupName = "bkup_repairorders";
					db.execSQL("ALTER TABLE repairorders"
							+ " RENAME TO '" + bkupName + "'");

					db.execSQL("CREATE TABLE repairorders (_id INTEGER PRIMARY KEY,ronumber TEXT,description TEXT,hours INTEGER,rodate INTEGER,created INTEGER,modified INTEGER,linedesc TEXT,technician TEXT,locationid INTEGER,rostarttime INTEGER,rostoptime INTEGER,customfielddata TEXT);");

					Cursor c = db.query(bkupName, LEGACY_V7_COLUMNS, null, null,
							null, null, null);

					if (c.moveToFirst()) {
						do {
							String roNumber = c.getString(c
									.getColumnIndexOrThrow("ronumber"));
							String description = c.getString(c
									.getColumnIndexOrThrow("description"));
							int hours = c.getInt(c
									.getColumnIndexOrThrow("hours"));
							long roDate = c.getLong(c
									.getColumnIndexOrThrow("rodate"));
							long created = c.getLong(c
									.getColumnIndexOrThrow("created"));
							long modified = c.getLong(c
									.getColumnIndexOrThrow("modified"));
							String lineDesc = c.getString(c
									.getColumnIndexOrThrow("linedesc"));
							String technician = c.getString(c
									.getColumnIndexOrThrow("technician"));
							long locationID = c.getLong(c
									.getColumnIndexOrThrow("locationid"));
							long startTime = c.getLong(c
									.getColumnIndexOrThrow("rostarttime"));
							long stopTime = c.getLong(c
									.getColumnIndexOrThrow("rostoptime"));
							String customFieldData = c.getString(c
									.getColumnIndexOrThrow("customfielddata"));

							ContentValues values = new ContentValues();
							values.put("ronumber", roNumber);
							values.put("hours", hours);
							values.put("description", description);
							values.put("rodate", roDate);
							values.put("created", created);
							values.put("modified", modified);
							values.put("linedesc", lineDesc);
							values.put("technician", technician);
							values.put("locationid", locationID);
							values.put("rostarttime", startTime);
							values.put("rostoptime", stopTime);

							// Each form-feed character becomes "|||" and each carriage return
							// becomes ";;;"; none of these characters is special in a regex or a
							// replacement string, so they are matched and written literally.
							customFieldData = customFieldData.replaceAll(
									"\f", "|||");
							customFieldData = customFieldData.replaceAll(
									"\r", ";;;");
							values.put("customfielddata", customFieldData);

							db.insert("repairorders",
									null, values);

						} while (c.moveToNext());
					}

					c.close();

					db.execSQL("DROP table '" + bkupName + "'");
				}

				// Reached only when no step threw; without it endTransaction rolls back every
				// step.
				db.setTransactionSuccessful();
			}

			catch (IllegalStateException ise) {
				// Only IllegalStateException and SQLException are caught, logged at ERROR and
				// reported to Firebase; they are not rethrown, and the transaction rolls back in
				// finally. Other runtime exceptions still pass through finally and then propagate.
				log(Log.ERROR,
						"IllegalStateException - Failed to update database");
				log(Log.ERROR, ise.getMessage());
				FirebaseCrash.report(ise);
			} catch (SQLException se) {
				log(Log.ERROR, "SQLException - Failed to upgrade database");
				log(Log.ERROR, se.getMessage());
				FirebaseCrash.report(se);
			} finally {
				// Runs whether or not a step threw, so the transaction begun above is always
				// closed.
				db.endTransaction();
			}

		}
	}

	static {
		// NO_MATCH makes any unregistered URI return -1, which falls to each method's default
		// branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches only a numeric path segment, so only row URIs with digits reach
		// the id cases.
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"repairorders", REPAIR_ORDERS_LIST);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"repairorders/#", REPAIR_ORDER_ID);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"technicians", TECHNICIANS_LIST);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"technicians/#", TECHNICIAN_ID);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"operations", OPERATIONS_LIST);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"operations/#", OPERATION_ID);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"locations", LOCATIONS_LIST);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"locations/#", LOCATION_ID);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"customfields", CUSTOM_FIELDS_LIST);
		uriMatcher.addURI("com.google.provider.RepairOrderLibrary",
				"customfields/#", CUSTOM_FIELD_ID);


		// Every projection map sends each column name to itself, so the maps only limit which
		// columns a caller may request and do not rename anything.
		repairOrdersProjectionMap = new HashMap<String, String>();
		repairOrdersProjectionMap.put("_id",
				"_id");
		repairOrdersProjectionMap.put("ronumber",
				"ronumber");
		repairOrdersProjectionMap.put("description",
				"description");
		repairOrdersProjectionMap.put("created",
				"created");
		repairOrdersProjectionMap.put("modified",
				"modified");
		repairOrdersProjectionMap.put("hours",
				"hours");
		repairOrdersProjectionMap.put("rodate",
				"rodate");
		repairOrdersProjectionMap.put("technician",
				"technician");
		repairOrdersProjectionMap.put("linedesc",
				"linedesc");
		repairOrdersProjectionMap.put("locationid",
				"locationid");
		repairOrdersProjectionMap.put("rostarttime",
				"rostarttime");
		repairOrdersProjectionMap.put("rostoptime",
				"rostoptime");
		repairOrdersProjectionMap.put("customfielddata",
				"customfielddata");

		techniciansProjectionMap = new HashMap<String, String>();
		techniciansProjectionMap.put("_id",
				"_id");
		techniciansProjectionMap.put("technician_name",
				"technician_name");

		customFieldsProjectionMap = new HashMap<String, String>();
		customFieldsProjectionMap.put("_id",
				"_id");
		customFieldsProjectionMap.put("field_name",
				"field_name");
		customFieldsProjectionMap.put("field_type",
				"field_type");

		operationsProjectionMap = new HashMap<String, String>();
		operationsProjectionMap.put("_id", "_id");
		operationsProjectionMap.put("operation_shortname", "operation_shortname");
		operationsProjectionMap.put("operation_longname", "operation_longname");
		operationsProjectionMap.put("operation_hours", "operation_hours");
		operationsProjectionMap.put("operation_group", "operation_group");

		locationsProjectionMap = new HashMap<String, String>();
		locationsProjectionMap.put("_id", "_id");
		locationsProjectionMap.put("location_name", "location_name");
		locationsProjectionMap.put("location_latitude", "location_latitude");
		locationsProjectionMap.put("location_longitude", "location_longitude");
	}

}
