/*
 * Shows repair orders in a list fed by two loaders on the same content URI. Loader 0 fills the
 * cursor adapter. Loader 1 (RoHoursLoader) totals the time of the same filtered rows. Both use a
 * WHERE clause that buildFilterSelection rebuilds from the "FilterPersistantStorage" preferences,
 * gated by feature toggles in the default settings, and a sort order taken from settings.
 * onActivityCreated must create filterPrefs and customFieldStore before starting the loaders,
 * because onCreateLoader reads them. Results from the filter and settings screens restart both
 * loaders so the clause is rebuilt.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Ralnoza.RepairOrderManager.RepairOrderContract.RepairOrders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Handles callbacks for both loader ids; filterSelection and filterArgs are shared state written
 * by buildFilterSelection and read immediately afterwards in onCreateLoader.
 */
public class RoListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	private static final String TAG = "RoListFragment";

	/**
	 * Created in onActivityCreated and set to null in onDestroyView, which is why the loader
	 * callbacks check it for null before swapping cursors.
	 */
	private RoCursorAdapter listAdapter;
	/**
	 * These views are looked up in onCreateView and cleared in onDestroyView, so they are usable
	 * only between those two callbacks.
	 */
	private TextView totalHoursView;
    private TextView totalHoursLabelView;
	private ProgressBar loadingProgress;
	private TextView emptyView;
    /**
     * Supplies custom field names and values that both the selection builder and the status text
     * look up by id.
     */
    private CustomFieldStore customFieldStore;
    /**
     * Set in onActivityCreated; every filter key and its on/off flag is read from here, so it must
     * exist before any loader is created.
     */
    private SharedPreferences filterPrefs;
    /**
     * Left as "" and null when no filter clause applies, so the loaders then pass no restriction.
     */
    private String filterSelection;
    private String[] filterArgs;

	/**
	 * Columns requested for the list loader; "_id" must be present because the cursor adapter and
	 * the click handlers work with row ids.
	 */
	private static final String[] projection =
			{
					"_id",
					"ronumber",
					"technician",
					"hours",
					"description",
					"linedesc",
					"rostarttime",
					"rostoptime"
			};
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;


	/**
	 * Builds one SQL clause per enabled filter, with its "?" values appended to args in the same
	 * order, then ANDs the clauses together. For example, with date and comments checked it yields
	 * "( rodate BETWEEN ? AND ? ) AND ( description LIKE ? )" with args [from, to, "%oil%"].
	 */
	private void buildFilterSelection()
	{
		// With no stored dates, the range runs from 0 (the epoch) up to the current time in
		// milliseconds.
		long fromDate = filterPrefs.getLong("FilterBeginDate", 0);
		long toDate = filterPrefs.getLong("FilterEndDate", System.currentTimeMillis());
		// The RO bounds stay strings and are bound as-is, so SQLite compares them against the
		// stored ronumber values.
		String fromRo = filterPrefs.getString("FilterRoNumberBegin", "0");
		String toRo = filterPrefs.getString("FilterRoNumberEnd", "0");
		String commentsSearch = filterPrefs.getString("FilterCommentsSearch", "");

		ArrayList<String> selection = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();

        // These settings decide whether a paid or location filter is applied at all, even if its
        // own Checked flag is set.
        SharedPreferences defSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean show_operations = defSettings.getBoolean(getString(R.string.settings_operation_edit_key), false);
        boolean show_technicians = defSettings.getBoolean(getString(R.string.settings_technician_key), false);
        boolean show_customfields = defSettings.getBoolean(getString(R.string.settings_customfields_key), false);
        boolean locations_enabled = defSettings.getBoolean(getString(R.string.settings_behavior_getlocation_key), false);

		// Reset on every call so that a clause from an earlier build is not reused when filters
		// are turned off.
		filterSelection = "";
		filterArgs = null;

		// date selection
		if (filterPrefs.getBoolean("FilterDateChecked", false)) {
			selection.add("rodate BETWEEN ? AND ?");
			args.add(Long.toString(fromDate));
			args.add(Long.toString(toDate));
		}

        // RO number selection
		if (filterPrefs.getBoolean("FilterRoNumberChecked", false)) {
			selection.add("ronumber BETWEEN ? AND ?");
			args.add(fromRo);
			args.add(toRo);
		}

        // Comments search
		if (filterPrefs.getBoolean("FilterCommentsChecked", false)) {
			selection.add("description LIKE ?");
			// Wrapping in % makes this a substring match; an empty search gives "%%", which
			// matches any non-null description.
			args.add("%" + commentsSearch + "%");
		}
		//<editor-fold defaultstate="collapsed" desc="Paid features filters">
        if (LicenseChecker.isLicensed()) {
            // Custom Fields filters
            if (show_customfields) {
                String cfIds = filterPrefs.getString("FilterCustomFieldsChecked", "");
                String cfSearch = filterPrefs.getString("FilterCustomFieldsSearch", "");
                // Loads the stored search values into the store, so getCustomField below returns
                // the value to match against.
                customFieldStore.loadFieldData(cfSearch);
                // Stored as a list string like "[1, 2, 3]"
                if (!TextUtils.isEmpty(cfIds) && cfIds.length() >= 3) {
                    // Strips the brackets, so "[1, 2, 3]" becomes "1, 2, 3" and the split gives
                    // "1", "2", "3".
                    cfIds = cfIds.substring(1, cfIds.length() - 1);
                    String[] cfIdsArray = cfIds.split(", ");
                    for (String cfId : cfIdsArray) {
                        long singleCfId = -1;
                        try {
                            selection.add("customfielddata LIKE ?");
                            singleCfId = Long.parseLong(cfId);
                            customFieldStore.getCustomField(singleCfId);
                            // For id 4 this builds "%4|||<value>;;;%". It matches rows whose
                            // customfielddata contains that id and value in the id|||value;;;
                            // form, where the value comes from the store after loadFieldData.
                            args.add("%" + cfId + "|||" + customFieldStore.getCustomField(Long.parseLong(cfId)).getValue() + ";;;%");
                        } catch (NumberFormatException e) {
                            // An unparsable id is reported and ends the loop, so the ids after it
                            // are not filtered on.
                            FirebaseCrash.report(e);
                            break;
                        }
                    }
                }
            }

            // Technician filters
            if (show_technicians) {
                String techArg = filterPrefs.getString("FilterTechnicianSearch", "");
                if (filterPrefs.getBoolean("FilterTechnicianChecked", false)) {
                    // No % is added around techArg, so LIKE compares against the whole technician
                    // value rather than a substring.
                    selection.add("technician LIKE ?");
                    args.add(techArg);
                }
            }

            // Operations (Labor lines) filters
            if (show_operations && filterPrefs.getBoolean("FilterOperationsChecked", false)) {
                String opSearchListStr = filterPrefs.getString("FilterOperationsSearch", "");
                if (!TextUtils.isEmpty(opSearchListStr) && opSearchListStr.length() >= 3) {
                    // The same "[a, b]" list format is unwrapped here as for custom fields.
                    opSearchListStr = opSearchListStr.substring(1, opSearchListStr.length() - 1);
                    String[] opIds = opSearchListStr.split(", ");
                    try {
                        for (String opId : opIds) {
                            // Matches the id as the only, first, middle or last entry of the list
                            selection.add("linedesc LIKE ? OR " +
                                          "linedesc LIKE ? OR " +
                                          "linedesc LIKE ? OR " +
                                          "linedesc LIKE ?");
                            // For id 7 and a stored linedesc of "[3, 7, 9]", the third pattern "%
                            // 7,%" matches; "[7]", "[7, 9]" and "[3, 7]" are caught by the first,
                            // second and fourth patterns.
                            args.add("[" + opId + "]");
                            args.add("[" + opId + ",%");
                            args.add("% " + opId + ",%");
                            args.add("% " + opId + "]");
                        }
                    } catch (NumberFormatException e) {
                        AppLog.log(Log.ERROR, TAG, "Invalid Operation Id saved: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
		//</editor-fold>
        // Locations
        if (locations_enabled) {
            // Location filters
            Long locationID = filterPrefs.getLong("FilterLocationsSearch", -1);
            // The location id is bound as its decimal string, for example -1 when nothing has been
            // stored.
            if  (filterPrefs.getBoolean("FilterLocationsChecked", false)) {
                selection.add("locationid LIKE ?");
                args.add(Long.toString(locationID));
            }

        }

		// A clause is produced only when both lists have entries; otherwise the "" and null set
		// above remain.
		if (!(selection.isEmpty() || args.isEmpty())) {
			// A single clause is used unwrapped; its "?" placeholders already line up with args.
			if (selection.size() == 1) {
				filterSelection = selection.get(0);
				filterArgs = new String[args.size()];
				args.toArray(filterArgs);
			} else {
				StringBuilder filterBuilder = new StringBuilder();
				for (String subSelect : selection) {
					// Each clause is parenthesised so that the four-way OR of the operations
					// filter stays grouped when it is ANDed with the others.
					filterBuilder.append("( ").append(subSelect).append(" )");
					filterBuilder.append(" AND ");
				}
				// remove the extra " AND " at the end
				filterSelection = filterBuilder.substring(0, filterBuilder.length() - " AND ".length());

				filterArgs = new String[args.size()];
				args.toArray(filterArgs);
			}
		}
    }


	/**
	 * Writes a comma-joined list of the active filter names into the activity's status text view,
	 * or "None" when none apply. It mirrors the checks in buildFilterSelection and is called each
	 * time loader 0 finishes.
	 */
	private void updateFilterStatus()
	{
        // Get the activated filters based off the ListFilter preferences.
		SharedPreferences defSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean show_operations = defSettings.getBoolean(getString(R.string.settings_operation_edit_key), false);
		boolean show_technicians = defSettings.getBoolean(getString(R.string.settings_technician_key), false);
		boolean show_customfields = defSettings.getBoolean(getString(R.string.settings_customfields_key), false);
        TextView roFilterStatusView = (TextView) getActivity().findViewById(R.id.roFilterStatusText);
        long fromDate = filterPrefs.getLong("FilterBeginDate", 0);
        long toDate = filterPrefs.getLong("FilterEndDate", System.currentTimeMillis());
        String fromRo = filterPrefs.getString("FilterRoNumberBegin", "0");
        String toRo = filterPrefs.getString("FilterRoNumberEnd", "0");

		ArrayList<String> filters = new ArrayList<>(5);
        String finalString = "None";

        // date filters
		if (filterPrefs.getBoolean("FilterDateChecked", false)) {
			// Equal stored bounds mean the filter picks a single moment or day, so it is labelled
			// as a specific date.
			if (fromDate == toDate) {
				filters.add("Specific Date");
			} else {
				filters.add("Date Range");
			}
		}

        // RO Filters
		if (filterPrefs.getBoolean("FilterRoNumberChecked", false)) {
			// String equality is used here, so "100" and "0100" count as a range.
			if (fromRo.equals(toRo)) {
				filters.add("Specific Repair Order");
			} else {
				filters.add("Repair Order Range");
			}
		}

        // Comments search
		if (filterPrefs.getBoolean("FilterCommentsChecked", false)) {
			filters.add("Comment Search");
		}
		// Paid features filter status
        if (LicenseChecker.isLicensed()) {
            // Custom Fields Filter
            if (show_customfields) {
                String cfIds = filterPrefs.getString("FilterCustomFieldsChecked", "");
                // If empty or too short, don't consider. ("[]" is a length of 2)
                if (!(TextUtils.isEmpty(cfIds) || cfIds.length() < 3)) {
                    cfIds = cfIds.substring(1, cfIds.length() - 1);
                    String[] cfIdsArray = cfIds.split(", ");
                    for (String cfId : cfIdsArray) {
                        try {
                            // Each checked custom field contributes its own name, so several
                            // fields each add an entry.
                            CustomField cf = customFieldStore.getCustomField(Long.parseLong(cfId));
                            filters.add(cf.getName());
                        } catch (NumberFormatException e) {
                            FirebaseCrash.report(e);
                            break;
                        }
                    }
                }
            }

            // Operations (labor lines) Filter
            if (show_operations) {
                if (filterPrefs.getBoolean("FilterOperationsChecked", false)) {
                    filters.add("Operations");
                }
            }

            // Technician Filter
            if (show_technicians) {
                if (filterPrefs.getBoolean("FilterTechnicianChecked", false)) {
                    filters.add("Technicians");
                }
            }
        }

        // Location Filter, applied as in buildFilterSelection
        if (defSettings.getBoolean(getString(R.string.settings_behavior_getlocation_key), false)
                && filterPrefs.getBoolean("FilterLocationsChecked", false)) {
            filters.add("Locations");
        }

        StringBuilder sb = new StringBuilder();
		if (!filters.isEmpty()) {
			if (filters.size() == 1) {
                finalString = filters.get(0);
			} else {
				// For example, ["Date Range", "Comment Search"] becomes "Date Range,Comment
				// Search,", and the last comma is cut off below.
				for (String string : filters) {
					sb.append(string);
					sb.append(",");
				}
                finalString = sb.substring(0, sb.length() - 1);
			}
		}
        roFilterStatusView.setText(finalString);
	}

	/**
	 * Maps the sort setting to a column and a direction, rebuilds the filter, then configures the
	 * loader for this id with the shared selection and sort order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		AppLog.log(Log.VERBOSE, TAG, "Create Loader id: " + id);

		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sortOrder = defaultSettings.getString(getString(R.string.settings_list_sortorder_key),
				getString(R.string.settings_list_sortorder_default));
		String sortOrderDir = defaultSettings.getString(getString(R.string.settings_list_sortorderdir_key),
				getString(R.string.settings_list_sortorderdir_default));
		// Only these known values reach the SQL; "rohours" maps to the hours column, and anything
		// else sorts by "modified".
		switch (sortOrder) {
			case "ronumber":
				sortOrder = "ronumber";
				break;
			case "rodate":
				sortOrder = "rodate";
				break;
			case "rohours":
				sortOrder = "hours";
				break;
			default:
				sortOrder = "modified";
				break;
		}
		// Any value other than "desc" becomes "asc", so the ORDER BY never receives an arbitrary
		// string.
		if (sortOrderDir.equals("desc")) {
			sortOrderDir = "desc";
		} else {
			sortOrderDir = "asc";
		}
		// Rebuilt on every loader creation, so a restart picks up the latest filter preferences.
		buildFilterSelection();

		CursorLoader loader;
		switch (id) {
			case 0:
				// Shown until onLoadFinished for id 0 hides it and restores the empty-list text.
				loadingProgress.setVisibility(View.VISIBLE);
				emptyView.setText(R.string.loadingrepairorders);

				loader = new CursorLoader(getActivity());
				loader.setUri(RepairOrders.contentUri);
				loader.setProjection(projection);
				loader.setSelection(filterSelection);
				loader.setSelectionArgs(filterArgs);
				loader.setSortOrder(sortOrder + " " + sortOrderDir);
				break;

			case 1:
				// Uses the same selection and args as the list, so the total covers exactly the
				// rows that are shown.
				loader = new RoHoursLoader(getActivity());
				loader.setUri(RepairOrders.contentUri);
				loader.setProjection(new String[]{"hours",
						"rostarttime",
						"rostoptime",
						"linedesc"});
				loader.setSelection(filterSelection);
				loader.setSelectionArgs(filterArgs);
				loader.setSortOrder(sortOrder + " " + sortOrderDir);
				totalHoursView.setText(R.string.calculatinghours);
				break;

			default:
				// Only ids 0 and 1 are started by this fragment; any other id is rejected.
				throw new InvalidParameterException("id=" + id);
		}
		return loader;
	}

	/**
	 * Runs before onActivityCreated, which relies on the views found here being set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.rolistfragment, container, false);
		totalHoursView = (TextView) view.findViewById(R.id.roTotalHours);
		totalHoursLabelView = (TextView) view.findViewById(R.id.roTotalHoursText);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		return view;
	}

	/**
	 * Request codes match those passed to startActivityForResult: 0 for filters, 2 for the eula, 3
	 * for recent changes, 4 for settings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences first_run;
		switch (requestCode) {
			case (0):       // requestCode 0 = Filters changed
				// force a refresh, the filters have changed
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().restartLoader(1, null, this);
				break;
			case (2):      // Requestcode 2 = eula, accept or decline.
				first_run = getActivity().getSharedPreferences("eula", Context.MODE_PRIVATE);

				if (resultCode == Activity.RESULT_OK) {
					// Persisted so that onActivityCreated does not launch the eula screen again.
					first_run.edit().putBoolean("eula.accepted", true).apply();

				} else {
					Bundle analytics_params = new Bundle();
					mFirebaseAnalytics.logEvent("eula_denied", analytics_params);
					// Declining the eula closes the host activity.
					getActivity().finish();
				}
				break;
			case (3):    // requestcode 3 = recentchangeslist views
				first_run = getActivity().getSharedPreferences("recentchanges", Context.MODE_PRIVATE);
				int lastVer = -1;
				try {
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					// Stores the current versionCode so the recent changes screen stays hidden
					// until the versionCode increases; resultCode is not checked.
					lastVer = pInfo.versionCode;
					first_run.edit().putInt("recentchanges.versioncode", lastVer).apply();
				} catch (PackageManager.NameNotFoundException e) {
					AppLog.log(Log.ERROR, TAG, "Failed to find own package name.");
					FirebaseCrash.report(e);
				}
				
				break;
			case (4):		// Settings changed. Refresh lists in case any changed.
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().restartLoader(1, null, this);
				break;
		}
	}

	/**
	 * Drops the list's reference to the old cursor; loader 1's result is kept only as text, so
	 * nothing needs releasing for it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		int Id = loader.getId();
		AppLog.log(Log.VERBOSE, TAG, "Resetting Loader id: " + Id);
		switch (Id) {
			case 0:
				if (listAdapter != null) {
					AppLog.log(Log.VERBOSE, TAG, "Clearing List Adapter");
					listAdapter.swapCursor(null);
				}
				break;

			case 1:
				break;

			default:
				throw new InvalidParameterException("id=" + Id);
		}

	}

	/**
	 * Loader 0 updates the list, the status text and the empty view; loader 1 formats the total
	 * time.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		int Id = loader.getId();
		AppLog.log(Log.VERBOSE, TAG, "Finish loading Loader id: " + Id);
		switch (Id) {
			case 0:
                updateFilterStatus();
				if (listAdapter != null) {
					listAdapter.swapCursor(data);
				}
				loadingProgress.setVisibility(View.GONE);
				// reset empty view text
				emptyView.setText(R.string.ro_emptylist);
				break;

			case 1:
				// True when the stored hours display preference equals its default value, which
				// selects decimal hours.
				boolean hoursDisplay = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString(getString(R.string.preference_hours_disp_key),
								getString(R.string.preference_hours_disp_default))
						.equals(getString(R.string.preference_hours_disp_default));

				long durationSumMillis = ((RoHoursLoader) loader).getTotalMillis();
				if (hoursDisplay) {
					totalHoursLabelView.setText(R.string.ro_totalhours);
					// For example, 5,400,000 ms / 36000 gives 150 hundredths, shown as "1.50";
					// integer division truncates, so 5,399,999 ms gives 149, shown as "1.49".
					BigDecimal hundredths = new BigDecimal(durationSumMillis / 36000L);
					String fmtHoursHundredths = String.format("%s", hundredths.movePointLeft(2).toString());
					totalHoursView.setText(fmtHoursHundredths);
				} else {
					totalHoursLabelView.setText(R.string.ro_totaltime);
					// The other display mode shows the total as a duration formatted by AppLog.
					totalHoursView.setText(AppLog.formatDuration(durationSumMillis));
				}
				break;

			default:
				throw new InvalidParameterException("id=" + Id);
		}
	}

	/**
	 * A remote config value of "navdrawer" hides the toolbar filter or settings item; the upgrade
	 * item is hidden when the license check passes.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		String filterMenuLocation = mFirebaseRemoteConfig.getString("filterexperiment_menu");
		String settingsMenuLocation = mFirebaseRemoteConfig.getString("settingexperiment_menu");

		menu.findItem(R.id.FilterRepairOrderList).setVisible(!filterMenuLocation.equals("navdrawer"));
		menu.findItem(R.id.SettingsRoList).setVisible(!settingsMenuLocation.equals("navdrawer"));
		menu.findItem(R.id.GoProRoList).setVisible(!LicenseChecker.isLicensed());		// Hide pro button if licensed.

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.rolistoptionmenu, menu);
	}

	/**
	 * The id is the row's _id, which is appended to the content URI to address that repair order.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Get URI of selected item
		Uri uri = ContentUris.withAppendedId(RepairOrders.contentUri, id);
		String action = getActivity().getIntent().getAction();

		Bundle analytics_params = new Bundle();
		analytics_params.putString(
				FirebaseAnalytics.Param.CONTENT_TYPE,
				"RoListItemClick"
		);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics_params);


		// When the activity was opened to pick a row, the row URI is returned as the result
		// instead of opening a view screen.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().setData(uri));
			getActivity().finish();
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Built up front because both email items fill in the same message intent, adding only a
		// subject.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		Bundle analytics_params = new Bundle();
		analytics_params.putString(
				FirebaseAnalytics.Param.CONTENT_TYPE,
				"OptionMenuItemSelected"
		);
		analytics_params.putString(
				FirebaseAnalytics.Param.ITEM_ID,
				item.getTitle() != null ? item.getTitle().toString() : "Unknown"
		);
		// Every selection is logged before it is dispatched, including items handled by super.
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics_params);

		switch (item.getItemId()) {
			case R.id.FilterRepairOrderList:
				Intent filterList = new Intent(getActivity(), RoListFilter.class);
				// The result arrives in onActivityResult under code 0, which restarts both
				// loaders.
				startActivityForResult(filterList, 0);		//Request code 0
				return true;
			case R.id.SettingsRoList:
				Intent settings = new Intent(getActivity(), SettingsActivity.class);
				startActivityForResult(settings, 4);    // requestcode 4 = settingschanged
				return true;
			case R.id.GoProRoList:
				// If no store app can handle the URI, the failure is logged and the item still
				// counts as handled.
				try {
					Intent goProIntent = new Intent(Intent.ACTION_VIEW);
					goProIntent.setData(Uri.parse("market://details?id=com.Ralnoza.RepairOrderManagerPro"));
					startActivity(goProIntent);
				} catch (ActivityNotFoundException e) {
					AppLog.log(Log.ERROR, TAG, "Market URI could not find activity");
					e.printStackTrace();
				}
				return true;
			case R.id.ContactDeveloper:
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Regarding Repair Order Manager");
				startActivity(Intent.createChooser(sendIntent, "Send Email using:"));
				return true;
			case R.id.suggestFeature:
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feature Suggestion");
				startActivity(Intent.createChooser(sendIntent, "Send Email using:"));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks up the long-pressed row's URI and RO number, then sends, deletes or edits that row
	 * depending on the item chosen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Bundle analytics_params = new Bundle();
		analytics_params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ContextMenuItemSelected");
		analytics_params.putString(
				FirebaseAnalytics.Param.ITEM_ID,
				item.getTitle() != null ? item.getTitle().toString() : "Unknown"
		);
		FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics_params);

		AdapterView.AdapterContextMenuInfo info;
		// Casts menu info into adapter context menu info to further select ID
		try {
			// Returns false when the menu info is not an adapter context menu, because the row id
			// cannot then be read.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			FirebaseCrash.report(e);
			return false;
		}
		if (info == null) {
			return false;
		}

		Uri itemUri = ContentUris.withAppendedId(RepairOrders.contentUri, info.id);
		// Look up the RO number of the selected item
		String roNumber = null;
		Cursor c = null;
		try {
			// The RO number is needed to find the files stored for this repair order; it stays
			// null if no row is returned.
			c = getActivity().getContentResolver().query(itemUri, new String[]{"ronumber"}, null, null, null);
			if (c != null && c.moveToFirst()) {
				roNumber = c.getString(c.getColumnIndexOrThrow("ronumber"));
			}
		} catch (IllegalArgumentException e) {
			FirebaseCrash.report(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		switch (item.getItemId()) {
			case (R.id.SendRoList):
				RoEmailSender.sendEmail(getActivity(), itemUri);
				return true;
			case R.id.DeleteRoList:
				// open delete dialog box
				final Uri uri = itemUri;
				final String roNumberToDelete = roNumber;


				AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
				AlertDialog.Builder picturesDeletebuilder = new AlertDialog.Builder(getActivity());

				deleteBuilder.setMessage(R.string.dialog_deletero)
						.setCancelable(true)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// The row is deleted only when the user confirms with yes.
								getActivity().getContentResolver().delete(uri, null, null);

							}
						})
						.setNegativeButton(R.string.dialog_no, null);
				AlertDialog alert = deleteBuilder.create();
				alert.show();
				// The pictures dialog is built and shown straight after the row dialog without
				// waiting for its answer, so the two questions are answered separately.
				final File[] roFiles = RoStorageHelper.listRoFiles(roNumber, getContext());
				if ((roFiles != null) && (roFiles.length > 0)) {
					picturesDeletebuilder.setMessage(R.string.dialog_deletepics)
							.setCancelable(true)
							.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									RoStorageHelper.deleteRoFiles(roNumberToDelete, getContext());
								}
							})
							.setNegativeButton(R.string.dialog_no, null);
					AlertDialog alert1 = picturesDeletebuilder.create();
					alert1.show();
				}

				return true;
			case R.id.EditRoList:
				startActivity(new Intent(Intent.ACTION_EDIT, itemUri));
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters here: Firebase, the custom field store and filterPrefs are set before
	 * initLoader, because onCreateLoader calls buildFilterSelection, which reads them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		AppLog.log(Log.VERBOSE, TAG, "onActivityCreated()");
		setHasOptionsMenu(true);

		// Loading Firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Loading CustomFieldStore
        customFieldStore = new CustomFieldStore(getActivity());
        // Loading FilterList preferences
        filterPrefs = getActivity().getSharedPreferences("FilterPersistantStorage", Context.MODE_PRIVATE);
		SharedPreferences settings = getActivity().getSharedPreferences("eula", Context.MODE_PRIVATE);
		SharedPreferences firstRunWhatsNew = getActivity().getSharedPreferences("recentchanges", Context.MODE_PRIVATE);
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.log(Log.ERROR, TAG, "Failed to find own package name.");
			e.printStackTrace();
			FirebaseCrash.report(e);
		}
		// show intro/eula if not accepted yet.
		if (!settings.getBoolean("eula.accepted", false)) {
			Intent eulaIntent = new Intent(getActivity(), EulaActivity.class);
			startActivityForResult(eulaIntent, 2);
		}
		if (pInfo != null) {
			// The recent changes screen appears whenever the stored versionCode (-1 if never
			// stored) is below the installed one.
			if (firstRunWhatsNew.getInt("recentchanges.versioncode", -1) < pInfo.versionCode) {
				Intent whatsNewIntent = new Intent(getActivity(), RecentChangesActivity.class);
				startActivityForResult(whatsNewIntent, 3);

			}
		}

		// show application title differently if licensed.
		getActivity().setTitle(LicenseChecker.isLicensed() ? R.string.app_name_pro : R.string.app_name);

		// Starts with no cursor; loader 0's onLoadFinished swaps the real one in.
		listAdapter = new RoCursorAdapter(
				getActivity(),
				null,
				R.layout.rolistrow
		);
		// initLoader reuses an existing loader with the same id if there is one, or else calls
		// onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		Loader loader = getLoaderManager().getLoader(1);
		// Shows the calculating text while loader 1 is still running, so a previous total is not
		// displayed.
		if (loader.isStarted()) {
			totalHoursView.setText(R.string.calculatinghours);
		}
		setListAdapter(listAdapter);
		// Registering the list is what makes long presses call onCreateContextMenu and then
		// onContextItemSelected.
		registerForContextMenu(getListView());
	}

	/**
	 * Clears the adapter and view references so this fragment no longer holds views that are being
	 * destroyed.
	 */
	@Override
	public void onDestroyView()
	{
		AppLog.log(Log.VERBOSE, TAG, "onDestroyView()");
		setListAdapter(null);
		listAdapter = null;
		totalHoursView = null;
        totalHoursLabelView = null;
		loadingProgress = null;
		emptyView = null;
		super.onDestroyView();
	}

	/**
	 * Inflated with the activity's inflater; the items it defines are handled by id in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AppLog.log(Log.VERBOSE, TAG, "onCreateContextMenu()");
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.rolistcontextmenu, menu);
	}
}
