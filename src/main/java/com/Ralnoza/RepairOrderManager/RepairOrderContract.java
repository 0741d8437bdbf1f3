/*
 * Names the content URIs and column names of the repair order provider. Each nested class inherits
 * _ID from BaseColumns, and other classes use these names to build projections and id-appended
 * URIs.
 */
package com.Ralnoza.RepairOrderManager;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RepairOrderContract {
    
	// empty constructor 
    public RepairOrderContract() {}
    
   /* Describes the RepairOrdersTable, one whole row */
    public static final class RepairOrders implements BaseColumns {
        
    	// ro table column names
    	public static final Uri contentUri = Uri.parse("content://com.google.provider.RepairOrderLibrary/repairorders");
    	/**
    	 * Hours holds hundredths of an hour. RoDate, RoStartTime and RoStopTime are read as
    	 * millisecond longs, and stop minus start is added to the hours as clocked time.
    	 */
    	public static final String RoNumber = "ronumber";
        public static final String Hours = "hours";
        public static final String Description = "description";
        public static final String RoDate = "rodate";
        /**
         * LineDesc stores the bracketed id list that OperationList parses, such as "[4, 7]".
         */
        public static final String LineDesc = "linedesc";
        public static final String Technician = "technician";
        public static final String RoStartTime = "rostarttime";
        public static final String RoStopTime = "rostoptime";
        /**
         * A LocationId of -1 means no location. CustomFieldData is the string handed to
         * CustomFieldStore.loadFieldData.
         */
        public static final String LocationId = "locationid";
        public static final String CustomFieldData = "customfielddata";
    }
    
    public static final class Operations implements BaseColumns {
    	public static final Uri contentUri = Uri.parse("content://com.google.provider.RepairOrderLibrary/operations");
        public static final String shortName = "operation_shortname";
        public static final String longName = "operation_longname";
        public static final String groupName = "operation_group";
        /**
         * Hours for one operation, in hundredths of an hour, so 150 reads as 1.50.
         */
        public static final String hours = "operation_hours";
    }
    
    public static final class Technicians implements BaseColumns {
    	public static final Uri contentUri = Uri.parse("content://com.google.provider.RepairOrderLibrary/technicians");
    }
    
	public static final class CustomFields implements BaseColumns {
    	public static final Uri contentUri = Uri.parse("content://com.google.provider.RepairOrderLibrary/customfields");
	}

	public static final class Locations implements BaseColumns {
    	public static final Uri contentUri = Uri.parse("content://com.google.provider.RepairOrderLibrary/locations");
    	public static final String Name = "location_name";
	}
}
