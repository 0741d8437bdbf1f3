/*
 * Builds a plain-text e-mail for one repair order and hands it to a chooser. sendEmail reads the
 * order row, reads its operations through OperationList and, when locations are enabled, reads the
 * location name, closing each cursor before it writes the body. Every body has the number, date,
 * total hours and comments. Operation details, technician and custom fields are added only when
 * LicenseChecker.isLicensed() is true, and settings decide both which sections appear and whether
 * hours print as decimals or through AppLog.formatDuration. Nothing is sent for an empty order
 * number; otherwise any files from RoStorageHelper.listRoFiles are attached and a share event is
 * logged.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

class RoEmailSender {

	private static void logMessage(int level, String message) {
		if (level >= Log.WARN) {  // only warnings and errors are written to the log
			switch (level) {
			case Log.VERBOSE:
				Log.v("RoEmail", message);
				break;
			case Log.DEBUG:
				Log.d("RoEmail", message);
				break;
			case Log.INFO:
				Log.i("RoEmail", message);
				break;
			case Log.WARN:
				Log.w("RoEmail", message);
				break;
			case Log.ERROR:
				Log.e("RoEmail", message);
				break;
			
			}
		}
	}
	
    // Columns read from the repair order
    private static final String[] projection = new String[] {
    	RepairOrderContract.RepairOrders._ID,
    	RepairOrderContract.RepairOrders.RoNumber,
    	RepairOrderContract.RepairOrders.Hours,      
    	RepairOrderContract.RepairOrders.Description,   
    	RepairOrderContract.RepairOrders.RoDate,
    	RepairOrderContract.RepairOrders.LineDesc, 
    	RepairOrderContract.RepairOrders.Technician,
    	RepairOrderContract.RepairOrders.RoStartTime, 
    	RepairOrderContract.RepairOrders.RoStopTime,
    	RepairOrderContract.RepairOrders.LocationId,
    	RepairOrderContract.RepairOrders.CustomFieldData
    };
    
    /**
     * A missing row or empty order number sends nothing. A failed column read is logged, reported
     * to FirebaseCrash, and ends the call.
     */
    static void sendEmail(Context context, Uri roUri) {
    	Cursor roCursor = context.getContentResolver().query(roUri, projection, null, null, null);
    	CustomFieldStore customFieldStore = new CustomFieldStore(context);
    	if (roCursor != null && roCursor.moveToFirst()) {

        	String recordNumber = null;
        	String description = null;
        	String technician = null;
            Date roDate = null;
            String linedesc = null;
            long hrs = 0;
            long startMillis = 0;
            long stopMillis = 0;
        	long searchedId = 0;
        	OperationList operationList = null;
        	String customFieldData = null;
            try {
                recordNumber = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.RoNumber));
                description = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.Description));
                technician = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.Technician));
                roDate = new Date(roCursor.getLong(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.RoDate)));
                linedesc = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.LineDesc));
                hrs = roCursor.getInt(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.Hours));
                // Example: Hours 150 with a 30-minute clock, start 0 and stop 1,800,000, gives hrs
                // = 5,400,000 + 1,800,000 = 7,200,000 ms.
                startMillis = roCursor.getLong(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.RoStartTime));
                stopMillis = roCursor.getLong(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.RoStopTime));
                hrs = hrs * 10L * 60L * 60L + (stopMillis - startMillis); // hundredths of an hour converted to milliseconds, plus the clocked time
                searchedId = roCursor.getLong(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.LocationId));
                // Built inside the try because a malformed id in linedesc throws
                // NumberFormatException, a subclass of IllegalArgumentException, so the catch
                // below also covers it.
                operationList = new OperationList(context, linedesc);
                customFieldData = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.RepairOrders.CustomFieldData));
            } catch (IllegalArgumentException e) {
                logMessage(Log.ERROR, "An error occurred retrieving data from the cursor");
                FirebaseCrash.report(e);
                return;
            } finally {
            	// The finally also runs on the early return from the catch, so the order cursor is
            	// closed on every path out of the try.
            	if (!roCursor.isClosed()) {
                    roCursor.close();
                }
            }
            
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            
            boolean useLocations = settings.getBoolean(context.getString(R.string.settings_behavior_getlocation_key), false);
            String searchedName = null;
            // -1 marks an order with no location; when locations are off, no lookup is made and
            // searchedName stays null.
            if (useLocations && searchedId != -1) {
            	Uri locationUri = ContentUris.withAppendedId(RepairOrderContract.Locations.contentUri, searchedId);
        		// Reuses roCursor for the location query and closes it in both branches below. A
        		// missing row or column leaves searchedName null, which prints later as "Not
        		// Selected".
        		roCursor = context.getContentResolver().query(locationUri, new String[] {RepairOrderContract.Locations.Name}, null, null, null);
            	if (roCursor != null && roCursor.moveToFirst()) {
            		try {
            			searchedName = roCursor.getString(roCursor.getColumnIndexOrThrow(RepairOrderContract.Locations.Name));
            		} catch (IllegalArgumentException iex) {
            			logMessage(Log.ERROR, "LocationCursor RoEdit::onResume failed with IllegalArgumentException from Cursor");
            			iex.printStackTrace();
            		}
            		roCursor.close();
            	} else if (roCursor != null) {
            		roCursor.close();
            	}
            }
            
            if(!TextUtils.isEmpty(recordNumber)){

        		String hoursDisplayPreference = settings.getString(context.getString(R.string.preference_hours_disp_key), 
        																		context.getString(R.string.preference_hours_disp_default));
        		// True only when the stored preference equals the default, which selects the
        		// decimal format; any other value formats milliseconds through
        		// AppLog.formatDuration.
        		boolean hoursIn1HundrethsDecimal = hoursDisplayPreference.equals(context.getString(R.string.preference_hours_disp_default));
        		
            	// Compose and send an e-mail with the repair order and its files attached.
                ArrayList<Uri> uris = new ArrayList<>();
                String subject = "Repair Order " + recordNumber;
                String body = "Repair Order Number: " + recordNumber + "\nDate: " + 
                		DateFormat.getDateInstance().format(roDate);
                
                if (LicenseChecker.isLicensed()) {
                	// With operation editing on (default true), the total includes the operation
                	// hours, each operation is listed, and hrs is shown again as additional hours;
                	// with it off, only hrs counts.
                	if (settings.getBoolean(context.getString(R.string.settings_operation_edit_key), true)) {
                		if (hoursIn1HundrethsDecimal) {
                			// hrs/60/60/10 turns milliseconds back into hundredths with integer
                			// division, dropping any remainder under 36 seconds. 7,200,000 gives
                			// 200, and with operations totalling 150 the line reads "3.50".
                			body += "\nTotal Hours: " + (new BigDecimal(operationList.getTotalHours() + hrs/60/60/10)).movePointLeft(2).toString();
                		} else {
                			// The duration branch goes the other way, scaling the operation
                			// hundredths by 36000 into milliseconds before adding hrs.
                			body += "\nTotal Hours: " + AppLog.formatDuration(operationList.getTotalHours() * 10 * 60 * 60 + hrs);
                		}
                		body += "\nOperations:";
                		for (int i = 0; i < operationList.getOperationCount(); i++) {
                			Operation operation = operationList.getOperation(i);
                			if (hoursIn1HundrethsDecimal) {
                				body += "\n\t" + operation.longName + " - " + (new BigDecimal(operation.hours).movePointLeft(2)).toString();
                			} else {
                				body += "\n\t" + operation.longName + " - " + AppLog.formatDuration(operation.hours * 10 * 60 * 60);
                			}
                		}
                		
                		if (hoursIn1HundrethsDecimal) {
                			body += "\nAdditional Hours: " + (new BigDecimal(hrs/60/60/10)).movePointLeft(2).toString();
                		} else {
                			body += "\nAdditional Hours: " + AppLog.formatDuration(hrs);
                		}
                	} else {
                		if (hoursIn1HundrethsDecimal) {
                			body += "\nTotal Hours: " + (new BigDecimal(hrs/60/60/10)).movePointLeft(2).toString();
                		} else {
                			body += "\nTotal Hours: " + AppLog.formatDuration(hrs);
                		}
                	}
                	
                	// The technician line needs both the license and this setting, which defaults
                	// to off.
                	if (settings.getBoolean(context.getString(R.string.settings_technician_key), false)) 
                	{
                		body += "\nTechnician: " + technician;
                	}
                } else {
            		// Unlicensed users get only the order's own hours, with no operation details.
            		if (hoursIn1HundrethsDecimal) {
            			body += "\nTotal Hours: " + (new BigDecimal(hrs/60/60/10)).movePointLeft(2).toString();
            		} else {
            			body += "\nTotal Hours: " + AppLog.formatDuration(hrs);
            		}
                }
                // description is appended as read, so a null comment appears as the text "null".
                body += "\nComments: " + description;
                
                // Custom fields are parsed from the row's stored string only when licensed and
                // enabled. Check boxes print Yes or No, and other types print their value.
                if (LicenseChecker.isLicensed() && settings.getBoolean(context.getString(R.string.settings_customfields_key), false)) {
                	customFieldStore.loadFieldData(customFieldData);
	                for (CustomField field : customFieldStore.getFields()) {
	                	if (field.getType().equals(CustomField.CustomFieldType.CheckBox)) {
	                		body += "\n" + field.getName() + ": " + (field.isChecked() ? "Yes" : "No");
	                	} else {
	                		body += "\n" + field.getName() + ": " + field.getValue();
	                	}
	                }
                }
                if (useLocations) {
                	body += "\nLocation: " + (searchedName == null ? "Not Selected" : searchedName);
                }
    	        
                // When listRoFiles returns null, no EXTRA_STREAM is added and the mail goes out
                // without attachments.
                File[] files = RoStorageHelper.listRoFiles(recordNumber, context);
                // ACTION_SEND_MULTIPLE lets any number of files travel in one EXTRA_STREAM list.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                emailIntent.setType("text/plain");
    
                if (files != null) {
    	            for (File file : files) {
    	                uris.add(Uri.fromFile(file));
    	            }
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                // The chooser lets the user pick the mail app. The share event is logged right
                // after the chooser launches, whether or not anything is sent.
                context.startActivity(Intent.createChooser(emailIntent, "Send Repair Order"));
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OptionMenuItemSelected");
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, params);
            }
        } else {
        	// An empty or missing row ends the call here, closing the cursor when one was
        	// returned.
        	logMessage(Log.ERROR, "sendEmail() - Empty Cursor! - " + roUri.toString());
        	if (roCursor != null) {
        		roCursor.close();
        	}
        }    	
    }
}
