package com.Ralnoza.RepairOrderManager;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Keeps a single ListView and its adapter across content changes. The content must hold a ListView
 * with id android.R.id.list, or onContentChanged throws.
 */
public class OperationListActivity extends AppCompatActivity { //ListActivity
	private ListView listView;
	private ListAdapter listAdapter; // from where the data is coming here 
	private final Handler handler = new Handler();
	private boolean initialized = false;
	
	/**
	 * This method will be invoked when an item in the listview is selected.
	 * @param listView The list view where click happened
	 * @param view The view that was clicked in the list view
	 * @param position The position of the view in the list
	 * @param id The row id of the item that was clicked
	 */
	private void onItemClicked(ListView listView, View view, int position, long id) {
	}
	
	// posted after the content changes so the list view can take focus
	private final Runnable focusListRunnable = new Runnable() {
		
		@Override
		public void run() {
			listView.focusableViewAvailable(listView);
		}
	};
	
	// pass this to the listView as its item click listener 
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onItemClicked((ListView)parent, view, position, id);
			
		}
	};
	
	// will make sure we have a ListView for this activity - if the listView does not 
	// exist yet then a plain ListView is set as the content view
	private void ensureListView () {
		if (listView == null) {
			// listView is assigned only in onContentChanged; this method never sets it itself.
			setContentView(new ListView(this));
		}
	}
	
	// will assign an adapter to the listView
	public void setListAdapter(ListAdapter adapter) {
		// synchronized so only one caller sets the adapter at a time
		synchronized (this){
			ensureListView();
			listAdapter = adapter;
			listView.setAdapter(adapter);
		
		}
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		// The empty view is optional. When it is present, the list shows it while the adapter has
		// no rows.
		View emptyView = findViewById(android.R.id.empty);
		listView = (ListView)findViewById(android.R.id.list);
		// if our Listview is a null value, then we have done something wrong 
		if (listView == null) {
			throw new RuntimeException("Your content must have a ListView " + "whose id attribute is 'android.R.id.list'");
		}
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		
		listView.setOnItemClickListener(itemClickListener);
		// This is skipped on the first content change. Later changes hand the kept adapter to the
		// newly found ListView.
		if (initialized) {
			setListAdapter(listAdapter);
		}
		handler.post(focusListRunnable);
		initialized = true;
	}
	
	// just taking out the callbacks runnable when we leave the listView page 
	// this way we dont call an run after if we dont need to, or cant
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(focusListRunnable);
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs before super so that a list view exists when the saved view state is restored.
		ensureListView();
		super.onRestoreInstanceState(savedInstanceState);
			
	}
	
	
	// pretty much just call the private ensure listView Method and then return the value stored inside
	// this way it gaurantees that there is a list view instance and then returns it 
	public ListView getListView() {
		ensureListView();
		return listView;
	}
	
}
