/*
 * One catalog operation whose hours count hundredths of an hour, with a mutable selected flag that
 * the expandable adapter reads to check its row.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.preference.PreferenceManager;

import java.math.BigDecimal;

public class Operation {
	final String longName;
	final String shortName;
	final int hours;
	boolean selected;
	final long id;
	
	public Operation(String longName, String shortName, int hours, long id) {
		this.longName = longName;
		this.shortName = shortName;
		this.hours = hours;
		this.id = id;
	}
	
	public String getLongName() { return longName; } 
	
	/**
	 * Under the default display preference hours print as a decimal, so 150 becomes "1.50";
	 * otherwise each hundredth is scaled by 36000 to milliseconds, so 150 becomes 5,400,000, for
	 * AppLog.formatDuration.
	 */
	public String getHoursText (Context context) {
		String dispPref = PreferenceManager.getDefaultSharedPreferences(context)
			.getString(context.getString(R.string.preference_hours_disp_key), context.getString(R.string.preference_hours_disp_default));
		if (dispPref.equals(context.getString(R.string.preference_hours_disp_default))) {
			return new BigDecimal(hours).movePointLeft(2).toString();
		} else {
			return AppLog.formatDuration(hours*10*60*60);
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() { return selected; }
}
