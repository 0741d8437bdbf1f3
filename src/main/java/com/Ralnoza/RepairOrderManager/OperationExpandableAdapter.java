/*
 * Turns a cursor of operation rows into a two-level expandable list. populateLists walks every
 * row, makes one group per distinct group name in first-seen order, and adds an Operation child
 * under it. groupNames and childOperations are parallel lists, index i of one matching index i of
 * the other, and notifyDataSetChanged rebuilds both from a requeried cursor. The view methods read
 * these lists by position, returning null or zero past their end. Each child row shows the
 * operation's name, its hours and its selected flag as a check mark.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

public class OperationExpandableAdapter extends BaseExpandableListAdapter {
    private final ArrayList<String> groupNames;
	/**
	 * Children per group, kept at the same index as that group's name in groupNames.
	 */
	private final ArrayList<ArrayList<Operation>> childOperations;
	private final Context context;
	private final Cursor cursor;
	/**
	 * Fixed at construction; getChildView uses it to hide or show the check mark on every child
	 * row.
	 */
	private final boolean hideCheckBox;
	private final LayoutInflater inflater;
	
	public OperationExpandableAdapter(Context context, Cursor cursor, boolean hideCheckBox) {
		this.cursor = cursor;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.groupNames = new ArrayList<>();
		this.childOperations = new ArrayList<>();
		// populateLists does not read hideCheckBox, so it may run before that field is set.
		populateLists();
		this.hideCheckBox = hideCheckBox;
	}
	
	private void populateLists () {
		logMessage(Log.VERBOSE, "++populateLists()");
		// walk the cursor, grouping the operations by their group name
		if (cursor.moveToFirst()) { // checks if there was data in the db
			do {
				String groupName = cursor.getString(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.groupName));
				// A new name appends a group and an empty child list together, keeping both lists
				// the same length; rows A1, B1, A2 give groups A then B, with A holding two
				// children.
				if (!groupNames.contains(groupName)) {
					groupNames.add(groupName);
					childOperations.add(new ArrayList<>());
				}
				int groupIndex = groupNames.indexOf(groupName);
				if (groupIndex == -1) { // if this returned a negative value, we cant do anything, we exit the method  
					logMessage(Log.ERROR, "Group not found after populated");
					return; 
				}
				String longName = cursor.getString(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.longName));
				String shortName = cursor.getString(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.shortName));
				int hours = cursor.getInt(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations.hours));
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(RepairOrderContract.Operations._ID));
				Operation operation = new Operation(longName, shortName, hours, id);
				childOperations.get(groupIndex).add(operation);
			} while (cursor.moveToNext());
		}
	}
	
	private static void logMessage(int level, String message) {
		if (level >= Log.WARN) {  // only warnings and errors are written to the log
			switch (level) {
			case Log.VERBOSE:
				Log.v("OpExListAdapter", message);
				break;
			case Log.DEBUG:
				Log.d("OpExListAdapter", message);
				break;
			case Log.INFO:
				Log.i("OpExListAdapter", message);
				break;
			case Log.WARN:
				Log.w("OpExListAdapter", message);
				break;
			case Log.ERROR:
				Log.e("OpExListAdapter", message);
				break;
			
			}
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		logMessage(Log.VERBOSE, "++getChild(" + groupPosition +"," + childPosition + ")");
		// Both list sizes are checked, so a position past the end of either yields null instead of
		// an exception.
		return childOperations.size() > groupPosition && childOperations.get(groupPosition).size() > childPosition ? 
					childOperations.get(groupPosition).get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		logMessage(Log.VERBOSE, "++getChildId(" + groupPosition +"," + childPosition + ")");
		// Child ids are offset from their group's id, so group 2, child 5 gives 2048 + 5 = 2053.
		return getGroupId(groupPosition) + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		logMessage(Log.VERBOSE, "++getChildView(" + groupPosition + "," + childPosition + ")");
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.operationchildrowlayout, parent, false);
		}
		
		Operation operation = (Operation)getChild(groupPosition, childPosition);
		// should get the view hooks for the check box and the text view 

		TextView longNameTextView = (TextView)convertView.findViewById(R.id.operationRowLongName);
		TextView hoursTextView = (TextView)convertView.findViewById(R.id.operationRowHours);
		CheckedTextView checkedView = (CheckedTextView)convertView.findViewById(R.id.operationRowChecked);
		longNameTextView.setText(operation.getLongName());
		hoursTextView.setText(operation.getHoursText(context));
		// Visibility and checked state are set on every call because a recycled row keeps whatever
		// its previous use left.
		checkedView.setVisibility(hideCheckBox ? View.GONE : View.VISIBLE);
		checkedView.setChecked(operation.isSelected());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		logMessage(Log.VERBOSE, "++getChildrenCount(" + groupPosition + ")");
		return childOperations.size() > groupPosition ? childOperations.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		logMessage(Log.VERBOSE, "++getGroup(" + groupPosition + ")");
		return groupNames.size() > groupPosition ? groupNames.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		logMessage(Log.VERBOSE, "++getGroupCount returns " + this.groupNames.size());
		return this.groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		logMessage(Log.VERBOSE, "++getGroupId()");
		// Group ids step by 1024, so the child ids built from them stay apart from the next
		// group's ids while a group has fewer than 1024 children.
		return groupPosition * 1024;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		logMessage(Log.VERBOSE, "++getGroupView(" + groupPosition+ ")");
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.operationgrouprowlayout, parent, false);
		}
		String group = (String)getGroup(groupPosition);
		TextView groupTextView = (TextView)convertView.findViewById(R.id.operationGroupTextView);
		// A position past the last group leaves the recycled heading text unchanged.
		if (group != null) {
			groupTextView.setText(group); // set the group heading title 
		}
		return convertView;

	}

	@Override
	public boolean hasStableIds() {
		logMessage(Log.VERBOSE, "++hasStableIds()");
		// Ids come from positions, not database ids, so they shift whenever the lists are rebuilt.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		logMessage(Log.VERBOSE, "++isChildSelectable(" + groupPosition + "," + childPosition + ")");
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		logMessage(Log.VERBOSE, "++notifyDataSetChanged()");
		// The lists are cleared before refilling because populateLists only appends; without the
		// clear, every operation would appear twice under its group. If the requery fails, the old
		// lists stay and the view is still told to refresh.
		if (cursor.requery()) {
			groupNames.clear();
			childOperations.clear();
			populateLists();
		} else {
			logMessage(Log.ERROR, "Failed to requery cursor");
		}
		super.notifyDataSetChanged();
	}
}
