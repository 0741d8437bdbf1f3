/*
 * A read-only list adapter over an OperationList built from an id string. Each row shows an
 * operation's long name and hours in the child row layout, with the check mark always hidden.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class OperationListAdapter extends BaseAdapter {
	private final OperationList operations;
	private final LayoutInflater inflater;
	private final Context context;
	
	public OperationListAdapter(Context context, String operationIds) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.operations = new OperationList(context, operationIds);
	}
	
	public int getTotalHours () {
		// The summed hours of all operations, in hundredths of an hour.
		return operations.getTotalHours();
	}
	
	@Override
	public int getCount() {
		return operations.getOperationCount();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the count return null instead of throwing.
		if (operations.getOperationCount() > position)
		{
			return operations.getOperation(position);
		}
		else return null;
			
	}

	@Override
	public long getItemId(int position) {
		// The row id is the operation's database id, taken from the id string.
		return operations.getOperationCount() > position ? operations.getOperation(position).id : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is offered. The check mark is hidden on every
			// call, so a recycled row never shows one.
			convertView = inflater.inflate(R.layout.operationchildrowlayout, parent, false);
		}
		
		Operation operation = operations.getOperation(position);
		
		TextView longNameTextView = (TextView)convertView.findViewById(R.id.operationRowLongName);
		TextView hoursTextView = (TextView)convertView.findViewById(R.id.operationRowHours);
		convertView.findViewById(R.id.operationRowChecked).setVisibility(View.GONE);
		longNameTextView.setText(operation.getLongName());
		hoursTextView.setText(operation.getHoursText(context));
		return convertView;
	}

}
