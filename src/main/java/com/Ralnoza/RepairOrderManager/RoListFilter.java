/*
 * An activity that edits repair-order list filters and keeps them in the private preferences file
 * "FilterPersistantStorage". onCreate binds the views and click handlers. onResume reads the
 * stored values into fields and check boxes, and shows or hides the technician, operation and
 * location sections according to app settings and the license check. Date listeners, RO number
 * dialogs and pickers change the fields and then call refreshViews. saveFilters writes all of it
 * back on pause, on the save menu item and after each picker result.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user choose the repair order list filters (date range, RO number range,
 * comments, technician, operations, location and custom fields) and persists them.
 * Any control tied to a check box is disabled while that check box is unchecked.
 */
public class RoListFilter extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener 
{
	private Button todayButton;
	private Button specificDateButton;
	private Button beginDateButton;
	private Button endDateButton;
	private Button resetButton;
	private Button specificNumberButton;
	private Button beginNumberButton;
	private Button endNumberButton;
	/**
	 * Opened in onCreate; every filter key read in onResume and written in saveFilters goes
	 * through this one preferences file.
	 */
	private SharedPreferences filterPrefs;
	private CheckBox specificDateCheckBox;
	private CheckBox roNumberCheckBox;
	private CheckBox commentsCheckBox;
	private CheckBox operationsCheckBox;
	private CheckBox technicianCheckBox;
	private EditText commentsEdit;
	private TextView roBeginText;
	private TextView roEndText;
	private TextView technicianLabel;
	private TextView locationText;
	private Button chooseTechnicianButton;
	private Button chooseOperationButton;
	private Button chooseLocationButton;
	private TextView chosenOperationText;
	private CheckBox locationCheckBox;
	/**
	 * The string the operations picker returns under "included_operations"; it is stored unchanged
	 * and handed to OperationList in onResume to build the displayed short names.
	 */
	private String operationsSearch;
	private String technicianSearch;
	/**
	 * Row id of the chosen location; -1 means none, both as the saved default and as the fallback
	 * when the picker result lacks the extra.
	 */
	private long locationId;
	/**
	 * Kept as text, not parsed; both ends default to "0" when nothing is stored.
	 */
	private String roNumberBegin;
	private String roNumberEnd;
	/**
	 * Created in onCreate only when the custom fields setting is on, and null otherwise, so every
	 * use is guarded by the same setting.
	 */
	private CustomFieldStore customFieldsStore;
	private CustomFieldsView customFieldsView;
	/**
	 * Epoch milliseconds; the date listeners put begin at 00:00:00 and end at 23:59:59 of the
	 * chosen day, so each range covers whole days.
	 */
	private long beginDateMillis;
	private long endDateMillis;
	private TextView beginDateText;
	private TextView endDateText;

	/**
	 * Moves the range start to midnight of the picked day. If that passes the end, the end is
	 * pulled up to the same instant so the range never inverts. Example: end is 5 March 23:59:59
	 * and 10 March is picked, so begin and end both become 10 March 00:00:00.
	 */
	private final DatePickerDialog.OnDateSetListener beginDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			// Calendar.getInstance starts at the current time in the default zone, so every time
			// field must be set or it keeps the clock's value.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DATE, dayOfMonth);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			beginDateMillis = cal.getTimeInMillis();
			if (beginDateMillis > endDateMillis) endDateMillis = beginDateMillis;
			refreshViews();
		}
	};
	/**
	 * Moves the range end to 23:59:59 of the picked day. If that falls before the begin, the begin
	 * is lowered to match. MILLISECOND is not set here, so it keeps the value Calendar.getInstance
	 * read from the clock.
	 */
	private final DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DATE, dayOfMonth);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			endDateMillis = cal.getTimeInMillis();
			if (endDateMillis < beginDateMillis) beginDateMillis = endDateMillis;
			refreshViews();
		}
	};
	/**
	 * Sets a one-day range: begin at midnight and end at 23:59:59 of the same picked day.
	 */
	private final DatePickerDialog.OnDateSetListener singleDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DATE, dayOfMonth);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			beginDateMillis = cal.getTimeInMillis();
			// The same Calendar is reused after begin is read, so the date fields carry over and
			// only the time of day changes.
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			endDateMillis = cal.getTimeInMillis();
			refreshViews();
		}
	};
	/**
	 * Sets both ends to the entered text, making a range of one RO number.
	 */
	private final RoNumberDialog.OnNumberEnteredListener specificNumberListener = new RoNumberDialog.OnNumberEnteredListener()
	{
		@Override
		public void onNumberEntered(EditText view, String text)
		{
			roNumberBegin = text;
			roNumberEnd = text;
			refreshViews();
		}
	};
	/**
	 * Only the begin changes. Unlike the date listeners, nothing compares it with the end.
	 */
	private final RoNumberDialog.OnNumberEnteredListener beginNumberListener = new RoNumberDialog.OnNumberEnteredListener()
	{
		@Override
		public void onNumberEntered(EditText view, String text)
		{
			roNumberBegin = text;
			refreshViews();
		}
	};
	private final RoNumberDialog.OnNumberEnteredListener endNumberListener = new RoNumberDialog.OnNumberEnteredListener()
	{
		@Override
		public void onNumberEntered(EditText view, String text)
		{
			roNumberEnd = text;
			refreshViews();
		}
	};
	
	
	/**
	 * Clearing first removes any key that is not written in this pass. For example, saving with
	 * custom fields turned off drops the stored FilterCustomFields entries.
	 */
	private void saveFilters()
	{
		SharedPreferences.Editor edit = filterPrefs.edit();
		edit.clear();
		edit.putBoolean("FilterDateChecked", specificDateCheckBox.isChecked());
		edit.putLong("FilterBeginDate", beginDateMillis);
		edit.putLong("FilterEndDate", endDateMillis);
		edit.putBoolean("FilterRoNumberChecked", roNumberCheckBox.isChecked());
		edit.putString("FilterRoNumberBegin", roNumberBegin);
		edit.putString("FilterRoNumberEnd", roNumberEnd);
		edit.putBoolean("FilterCommentsChecked", commentsCheckBox.isChecked());
		edit.putString("FilterCommentsSearch", commentsEdit.getText().toString());
		edit.putBoolean("FilterTechnicianChecked", technicianCheckBox.isChecked());
		edit.putString("FilterTechnicianSearch", technicianSearch);
		edit.putBoolean("FilterOperationsChecked", operationsCheckBox.isChecked());
		edit.putString("FilterOperationsSearch", operationsSearch);
		edit.putBoolean("FilterLocationsChecked", locationCheckBox.isChecked());
		edit.putLong("FilterLocationsSearch", locationId);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// customFieldsView and customFieldsStore exist only when this setting was on in onCreate,
		// so the custom field keys are written under the same test.
		if (prefs.getBoolean(getString(R.string.settings_customfields_key), false))
		{
			edit.putString("FilterCustomFieldsChecked", customFieldsView.getCheckedState());
			// Copies the view's current input into the store before getData, so the saved search
			// matches what is on screen.
			customFieldsView.saveToStore();
			edit.putString("FilterCustomFieldsSearch", customFieldsStore.getData());
		}
		// apply updates the in-memory preferences at once and writes to disk in the background.
		edit.apply();
	}
	
	/**
	 * Both date labels show formatted dates only while the date check box is checked, and
	 * otherwise show the "not set" string; the format follows the default locale.
	 */
	private void updateDateTexts()
	{
		final DateFormat dateFmt = DateFormat.getDateInstance();
		if (specificDateCheckBox.isChecked())
		{
		   	beginDateText.setText(dateFmt.format(new Date(beginDateMillis)));
		}
		else
		{
			beginDateText.setText(R.string.filter_notset);
		}
		if (specificDateCheckBox.isChecked())
		{
		   	endDateText.setText(dateFmt.format(new Date(endDateMillis)));
		}
		else
		{
			endDateText.setText(R.string.filter_notset);
		}
	}

	/**
	 * Syncs the RO texts, the date labels and the enabled state of every selector with its check
	 * box. It does not refresh the technician, operation or location labels; onResume sets those.
	 */
	private void refreshViews()
	{
		Boolean dateChecked = specificDateCheckBox.isChecked();
		Boolean roChecked = roNumberCheckBox.isChecked();
		LinearLayout roButtonLayout = (LinearLayout)findViewById(R.id.linearLayoutFilterRoButtons);
		updateDateTexts();
		roBeginText.setText(roNumberBegin);
		roEndText.setText(roNumberEnd);
		//Selector control state
		todayButton.setEnabled(dateChecked);
		specificDateButton.setEnabled(dateChecked);
		beginDateButton.setEnabled(dateChecked);
		endDateButton.setEnabled(dateChecked);
		// Every child of the RO button layout is toggled, not just the three named number buttons.
		for (int i=0; i<roButtonLayout.getChildCount(); i++)
		{
			View buttonLayoutChild = roButtonLayout.getChildAt(i);
			buttonLayoutChild.setEnabled(roChecked);
		}
		commentsEdit.setEnabled(commentsCheckBox.isChecked());
		chooseOperationButton.setEnabled(operationsCheckBox.isChecked());
		chooseTechnicianButton.setEnabled(technicianCheckBox.isChecked());
		chooseLocationButton.setEnabled(locationCheckBox.isChecked());
	}
	
	/**
	 * Request codes 0, 1 and 2 match the operation, technician and location pickers started in
	 * onCreate. Any result other than RESULT_OK leaves the current values unchanged.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.log(Log.VERBOSE, "RoListFilter", "++onActivityResult");
		switch(requestCode)
		{
			case 0:
				if (resultCode == RESULT_OK && data != null)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						operationsSearch = extras.getString("included_operations");
						// Saved right away because onResume runs after this callback and reloads
						// every value from preferences, which also updates the displayed labels.
						saveFilters();
					}
				}
			break;
			case 1:
				// The returned Uri is queried for the technician_name column, and only the first
				// row is used.
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
				{
					Uri technicianUri = data.getData();
					ContentResolver cr = getContentResolver();
					
	                Cursor technicianCursor = cr.query(technicianUri, 
	                		new String[] {
	                			"technician_name"
	                		}, 
	                		null, 
	                		null, 
	                		null);
	                if (technicianCursor != null && technicianCursor.moveToFirst()) 
	                {
	                	try
	                	{
	                		final int i = technicianCursor.getColumnIndexOrThrow("technician_name");
	      			    	technicianSearch = technicianCursor.getString(i);
	      			    	saveFilters();
	                	}
	                	catch (IllegalArgumentException e)
	                	{
	      			    	AppLog.log(Log.ERROR, "RoListFilter", "Failed to find tech name column!");
	      			    	FirebaseCrash.report(e);
	      			    }
	      			    technicianCursor.close();
	                }
				}
			break;
			case 2:
				if (resultCode == RESULT_OK && data != null)
				{
					if (data.getExtras() != null)
					{
						// The extra falls back to -1 when absent, the same value onResume treats
						// as no location.
						locationId = data.getLongExtra("location_id", -1);
						saveFilters();
					}
				}
			break;
		}
	}
	/**
	 * Shared by the six filter check boxes registered at the end of onCreate; any toggle
	 * re-evaluates every enabled state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		refreshViews();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rofilterlayout);
        
        // MODE_PRIVATE limits this preferences file to the app itself.
        filterPrefs = this.getSharedPreferences("FilterPersistantStorage", Context.MODE_PRIVATE);
        
        todayButton = (Button)findViewById(R.id.todayButton);
        specificDateButton = (Button)findViewById(R.id.specificDateButton);
        beginDateText = (TextView)findViewById(R.id.beginDateTextView);
        endDateText = (TextView)findViewById(R.id.endDateTextView);
        resetButton = (Button)findViewById(R.id.filterResetButton);
        specificDateCheckBox = (CheckBox)findViewById(R.id.specificDateCheckBox);
        beginDateButton = (Button)findViewById(R.id.beginDateButton);
        endDateButton = (Button)findViewById(R.id.endDateButton);
        roNumberCheckBox = (CheckBox)findViewById(R.id.checkBoxFilterRoNumber);
        roBeginText = (TextView)findViewById(R.id.roFilterBeginTextView);
        roEndText = (TextView)findViewById(R.id.roFilterEndTextView);
        specificNumberButton = (Button)findViewById(R.id.roFilterSpecificNumberButton);
        beginNumberButton = (Button)findViewById(R.id.roFilterBeginNumberButton);
        endNumberButton = (Button)findViewById(R.id.roFilterEndNumberButton);
        commentsCheckBox = (CheckBox)findViewById(R.id.checkBoxFilterComments);
        commentsEdit = (EditText)findViewById(R.id.roFilterCommentsEdit);
        operationsCheckBox = (CheckBox)findViewById(R.id.checkBoxOperationFilter);
        chosenOperationText = (TextView)findViewById(R.id.filterChosenOperation);
        chooseOperationButton = (Button)findViewById(R.id.btnFilterChooseOperation);
        technicianCheckBox = (CheckBox)findViewById(R.id.checkBoxFilterTechnicians);
        technicianLabel = (TextView)findViewById(R.id.roFilterTechnicianText);
        chooseTechnicianButton = (Button)findViewById(R.id.btnFilterChooseTechnician);
		locationCheckBox = (CheckBox)findViewById(R.id.checkBoxLocationFilter);
		locationText = (TextView)findViewById(R.id.roFilterLocationTextView);
		chooseLocationButton = (Button)findViewById(R.id.btnChooseFilterLocation);
        
		
		// Sets the range to today from midnight to 23:59:59. Only the date labels are updated, and
		// they show the dates only if the date check box is already checked.
		todayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				beginDateMillis = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				endDateMillis = cal.getTimeInMillis();
				updateDateTexts();
			}
		});


		chooseTechnicianButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The technician, operation and location pickers use request codes 1, 0 and 2,
				// which onActivityResult decodes.
				Intent pickIntent = new Intent(Intent.ACTION_PICK, RepairOrderContract.Technicians.contentUri);
				startActivityForResult(pickIntent, 1);
			}
		});
	
		chooseOperationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent pickIntent = new Intent(Intent.ACTION_PICK, RepairOrderContract.Operations.contentUri);
				startActivityForResult(pickIntent, 0);
			}
		});
		
		chooseLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent pickIntent = new Intent(Intent.ACTION_PICK, RepairOrderContract.Locations.contentUri);
				startActivityForResult(pickIntent, 2);
			}
		});

		// Dialog ids 0 to 5 map to the cases in onCreateDialog: 0 to 2 are date pickers, 3 to 5
		// are RO number dialogs.
		specificDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		
		beginDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		endDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
		
		// Only the check boxes are cleared; the stored dates, numbers and searches remain. finish
		// then triggers onPause, which saves the unchecked state.
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				specificDateCheckBox.setChecked(false);
				roNumberCheckBox.setChecked(false);
				commentsCheckBox.setChecked(false);
				operationsCheckBox.setChecked(false);
				technicianCheckBox.setChecked(false);
				locationCheckBox.setChecked(false);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		specificNumberButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(3);
			}
		});
		
		beginNumberButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(4);
			}
		});
		
		endNumberButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(5);
			}
		});

		
		// Custom field objects are built only when the setting is on; later code checks the same
		// setting before touching them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean(getString(R.string.settings_customfields_key), false))
		{
			customFieldsStore = new CustomFieldStore(this);
			LinearLayout cfLayout = (LinearLayout)findViewById(R.id.linearLayoutCustomFields);
			customFieldsView = new CustomFieldsView(this, customFieldsStore, cfLayout);
		}
		
		// Focus goes to the dummy view so no other view, such as the comments box, starts with it.
		findViewById(R.id.dummy_focus_stealer).requestFocus();
		// The listeners are attached last, so the setChecked calls in onResume trigger
		// refreshViews for boxes whose state changes.
		specificDateCheckBox.setOnCheckedChangeListener(this);
		roNumberCheckBox.setOnCheckedChangeListener(this);
		commentsCheckBox.setOnCheckedChangeListener(this);
		operationsCheckBox.setOnCheckedChangeListener(this);
		technicianCheckBox.setOnCheckedChangeListener(this);
		locationCheckBox.setOnCheckedChangeListener(this);
	}
	
    /**
     * With showDialog, each id's dialog is created once and then reused. The starting date or
     * number therefore comes from the field values at the first showing of that id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	Calendar cal = Calendar.getInstance();
    	switch(id)
    	{
    		case 0:
    			// The single-date picker opens on the current begin date.
    			cal.setTimeInMillis(beginDateMillis);
    	        dialog = new DatePickerDialog(this, singleDateSetListener, cal.get(Calendar.YEAR), 
    	                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
    		case 1:
    			cal.setTimeInMillis(beginDateMillis);
    	        dialog = new DatePickerDialog(this, beginDateSetListener, cal.get(Calendar.YEAR), 
    	                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
    		case 2:
    			cal.setTimeInMillis(endDateMillis);
    	        dialog = new DatePickerDialog(this, endDateSetListener, cal.get(Calendar.YEAR), 
    	                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
    		case 3:
    			// Both the specific-number and begin-number dialogs start from the begin value;
    			// only the end dialog starts from roNumberEnd.
    			dialog = new RoNumberDialog(this, specificNumberListener, roNumberBegin);
    		break;
    		case 4:
    			dialog = new RoNumberDialog(this, beginNumberListener, roNumberBegin);
    		break;
    		case 5:
    			dialog = new RoNumberDialog(this, endNumberListener, roNumberEnd);
    		break;
    		default:
    			dialog = null;
    		break;
    	}
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rofilteroptionmenu, menu);
        return true;
    }    
    
    /**
     * Save persists the filters and closes the screen; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean haveAction = false;
    	switch (item.getItemId()) 
    	{
    		case R.id.save:
    			saveFilters();
    			finish();
    			haveAction = true;
    		break;
    	}
    	if (!haveAction) haveAction = super.onOptionsItemSelected(item);
    	return haveAction;
    }

    /**
     * Saving on every pause keeps edits even when the screen is left without the save item, such
     * as by back or reset.
     */
    @Override
    protected void onPause() {
    	super.onPause();
        saveFilters();
    }
    
    /**
     * Rebuilds the whole screen from preferences on every resume, including right after a picker
     * result has been saved.
     */
    @Override
    protected void onResume() 
    {
    	super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean technicianEnabled = prefs.getBoolean(getString(R.string.settings_technician_key), false);        
        boolean operationEditEnabled = prefs.getBoolean(getString(R.string.settings_operation_edit_key), false);        
        boolean customFieldsEnabled = prefs.getBoolean(getString(R.string.settings_customfields_key), false);        
        boolean locationsEnabled = prefs.getBoolean(getString(R.string.settings_behavior_getlocation_key), false);

        // With no stored dates, both ends default to the current instant.
        beginDateMillis = filterPrefs.getLong("FilterBeginDate", System.currentTimeMillis());
        endDateMillis = filterPrefs.getLong("FilterEndDate", System.currentTimeMillis());
        
        roNumberBegin = filterPrefs.getString("FilterRoNumberBegin", "0");
        roNumberEnd = filterPrefs.getString("FilterRoNumberEnd", "0");
        specificDateCheckBox.setChecked(filterPrefs.getBoolean("FilterDateChecked", false));
        roNumberCheckBox.setChecked(filterPrefs.getBoolean("FilterRoNumberChecked", false));
        commentsCheckBox.setChecked(filterPrefs.getBoolean("FilterCommentsChecked", false));
        commentsEdit.setText(filterPrefs.getString("FilterCommentsSearch", ""));
        // The custom field loading and the technician and operation sections depend on the license
        // check; when unlicensed, both sections are hidden and their stored values are not loaded.
        if (LicenseChecker.isLicensed())
        {
			if (customFieldsEnabled)
			{
				// The order matters: load the store data, fill the view from the store, apply the
				// checked state, then refresh the view.
				customFieldsStore.loadFieldData(filterPrefs.getString("FilterCustomFieldsSearch", ""));
				customFieldsView.loadFromStore();
				customFieldsView.setCheckedState(filterPrefs.getString("FilterCustomFieldsChecked", ""));
				customFieldsView.updateViews();
			}
			if (technicianEnabled)
			{
				findViewById(R.id.linearLayoutFilterTechnicans).setVisibility(View.VISIBLE);
		        technicianCheckBox.setChecked(filterPrefs.getBoolean("FilterTechnicianChecked", false));
		        // With no saved name, the label shows the "none selected" string, which is also
		        // what technicianSearch holds.
		        technicianSearch = filterPrefs.getString("FilterTechnicianSearch", getString(R.string.filter_none_selected));
				technicianLabel.setText(technicianSearch);
			}
			else
			{
				findViewById(R.id.linearLayoutFilterTechnicans).setVisibility(View.GONE);
			}
			
			if (operationEditEnabled)
			{
		        findViewById(R.id.linearLayoutFilterOperations).setVisibility(View.VISIBLE);
		        operationsCheckBox.setChecked(filterPrefs.getBoolean("FilterOperationsChecked", false));
		        operationsSearch = filterPrefs.getString("FilterOperationsSearch", "");
				// An empty or null stored string shows "none selected" instead of building an
				// OperationList.
				if (TextUtils.isEmpty(operationsSearch))
				{
					chosenOperationText.setText(getString(R.string.filter_none_selected));
				}
				else
				{
			        OperationList tmpList = new OperationList(this, operationsSearch);
					chosenOperationText.setText(tmpList.getShortNames());
				}
			}
	        else
	        {
	        	findViewById(R.id.linearLayoutFilterOperations).setVisibility(View.GONE);
	        }
        }
		else
		{
			findViewById(R.id.linearLayoutFilterTechnicans).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutFilterOperations).setVisibility(View.GONE);
		}
		
		// Unlike technicians and operations, the location section depends only on its setting, not
		// on the license.
		if (locationsEnabled)
		{
			findViewById(R.id.linearLayoutFilterLocations).setVisibility(View.VISIBLE);
			locationCheckBox.setChecked(filterPrefs.getBoolean("FilterLocationsChecked", false));
	        // Set first so "none selected" stays visible if the id is -1 or the lookup finds
	        // nothing.
	        locationText.setText(R.string.filter_none_selected);
	        locationId = filterPrefs.getLong("FilterLocationsSearch", -1);
			if (locationId != -1)
			{
		        // The name is read by appending the saved id to the locations content URI and
		        // taking the first row.
		        Uri locationUri = ContentUris.withAppendedId(RepairOrderContract.Locations.contentUri, locationId);
	            Cursor c = getContentResolver().query(locationUri, 
	            		new String[] {
	            				"location_name"
	            		}, 
	            		null, 
	            		null, 
	            		null);
	            if (c != null && c.moveToFirst())
	            {
	            	try
	            	{
	            		locationText.setText(c.getString(c.getColumnIndexOrThrow("location_name")));
	            	}
	            	catch (IllegalArgumentException e1)
	            	{
			        	FirebaseCrash.report(e1);
	            	}
	            	finally
	            	{
	            		c.close();
	            	}
	            }
	            else if (c != null)
	            {
	            	c.close();
	            }
			}
		}
		else
		{
			findViewById(R.id.linearLayoutFilterLocations).setVisibility(View.GONE);
		}

        // Final pass that applies the loaded values and check states to the texts and enabled
        // flags.
        refreshViews();
    }
}
