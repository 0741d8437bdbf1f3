/*
 * Loads the operations named by an id list string, making one content provider query per id, and
 * keeps the ones found in list order; getTotalHours and getShortNames summarise them. The list is
 * filled once, in the constructor.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class OperationList {
	private ArrayList<Operation> operations;
	private final Context context;
	
	public OperationList(Context context, String operationIds) {
		this.context = context;
		loadOperations(operationIds);
	}
	
	private void loadOperations (String operationIds) {
        operations = new ArrayList<>();
        if (!TextUtils.isEmpty(operationIds)) {
        	// The string is expected as bracketed, comma-space separated ids: "[4, 7]" is trimmed
        	// to "4, 7" and split into 4 and 7. A part that is not a number makes Long.parseLong
        	// throw out of the constructor.
        	String editedOpIds = operationIds.substring(1, operationIds.length()-1);
        	for (String operationId : editedOpIds.split(", ")) {
        		Cursor cursor = null;
        		try {
		        	cursor = context.getContentResolver().query(
		        			ContentUris.withAppendedId(RepairOrderContract.Operations.contentUri, Long.parseLong(operationId)),
		        			new String[] {
		        					RepairOrderContract.Operations.longName, 
		        					RepairOrderContract.Operations.hours,
		        					RepairOrderContract.Operations.shortName}, null, null, null);
		        	// An id with no matching row is skipped, so the list can be shorter than the
		        	// id string.
		        	if (cursor.moveToFirst()) {
		        		String longName = cursor.getString(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.longName));
		        		String shortName = cursor.getString(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.shortName));
		        		int hours = cursor.getInt(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.hours));
		        		Operation operation = new Operation(longName, shortName, hours, Long.parseLong(operationId));
		        		operations.add(operation);
		        	}
        		} finally {
        			// Closing in finally releases each cursor even when a column read throws.
        			if (cursor != null && !cursor.isClosed()) {
        				cursor.close();
        			}
        		}
        	}
        }
	}
	
	/**
	 * The sum is in hundredths of an hour; an empty list gives 0.
	 */
	public int getTotalHours() {
		int hrs = 0;
		if (operations != null && !operations.isEmpty()) { 
			for (Operation op : operations) {
				hrs += op.hours;
			}
    	}
		return hrs;
	}
	
	public Operation getOperation(int position) {
		return position < operations.size() ? operations.get(position) : null;
	}
	
	public int getOperationCount() {
		return operations.size();
	}
	
	public String getShortNames() {
		String shortNames = "";
		if (operations != null && !operations.isEmpty()) { 
			for (Operation op : operations) {
				shortNames += op.shortName + ",";
			}
			// Drops the trailing comma, so operations A and B give "A,B," trimmed to "A,B"; with
			// no operations the result stays empty.
			shortNames = shortNames.substring(0, shortNames.length()-1);
    	}
		return shortNames;
	}
}
