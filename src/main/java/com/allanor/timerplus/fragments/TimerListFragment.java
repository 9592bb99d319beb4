/*
 * Hosts the timer list screen, building a fresh TimerListAdapter over the database rows on each
 * reload. A java.util.Timer fires every second and hands a runnable to the UI thread, which
 * redraws the list while any timer runs and no row is being dragged. Long-pressing a row drags it,
 * and a drop writes each timer's new index to the database as its display order. Edit mode hides
 * the real action bar and shows a bar with select-all, delete and a selected count; the adapter
 * reports selection changes back through handleSelection. Menu items create a timer, enter edit
 * mode, or open the settings, about or ad-removal screens.
 */
package com.allanor.timerplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.activities.AboutActivity;
import com.allanor.timerplus.activities.BaseActivity;
import com.allanor.timerplus.activities.BaseAdActivity;
import com.allanor.timerplus.activities.EditTimerActivity;
import com.allanor.timerplus.activities.SettingsActivity;
import com.allanor.timerplus.billing.IabHelper;
import com.allanor.timerplus.models.TimerModel;
import com.allanor.timerplus.widgets.TtfTextView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerListFragment extends SherlockFragment 
implements DragSortListView.DropListener, View.OnClickListener {

	static String TAG = "Timer+";
	
	DatabaseHelper db;

	TimerListAdapter timerListAdapter;
	DragSortListView listView;
	DragSortController controller;
	
	LinearLayout fakeActionBar;
	ImageButton btnCheckAll;
	ImageButton btnDelete;
	TtfTextView lblNumberSelected;
	
	IabHelper mHelper;
	
	List<TimerModel> timers;
		
	Timer uiTimer;
	
	/**
	 * False before any adapter exists, so it is safe to call before the view is built.
	 */
	public boolean getIsInEditMode() {
		if (timerListAdapter == null) {
			return false;
		}
		
		return timerListAdapter.EditMode;
	}
	
	/**
	 * Leaving edit mode empties the selection, and the final call refreshes the count label either
	 * way.
	 */
	public void changeEditMode(boolean enableEditMode) {
		timerListAdapter.EditMode = enableEditMode;				
		fakeActionBar.setVisibility(enableEditMode == true ? View.VISIBLE  : View.INVISIBLE);
		timerListAdapter.notifyDataSetChanged();

		if (enableEditMode == true) {
			getSherlockActivity().getSupportActionBar().hide();
		} else {
			getSherlockActivity().getSupportActionBar().show();
			
			//Unselect any selected
			if (timerListAdapter.selectedItemIndicies != null) {
				timerListAdapter.selectedItemIndicies.clear();
			}
		}		
		
		this.handleSelection();
	}
	
	/**
	 * Returns early when the view has not been built yet, and while a drag is in progress so the
	 * dragged row is not redrawn under the finger.
	 */
	Runnable runBindDisplayToTimerTick = new Runnable ()
	{
	   public void run() 
	   {
		   if (controller == null || timerListAdapter == null) {
			  return; 
		   }
		   
		   //Don't update the timers when the user is moving them around.
		   if (controller.getIsDragging() == true) {
			   return;
		   }		   
		   
		   boolean updateList = false;
		   // Only a running timer triggers a redraw; a list with only paused or stopped timers is
		   // left as drawn.
		   for (int i = 0 ; i < timerListAdapter.timers.size() ;i++) {
			   if (timerListAdapter.timers.get(i).getIsRunning() || updateList == true) {
				   updateList = true;
			   }
		   }
		   
		   if (updateList == true) {
			   timerListAdapter.notifyDataSetChanged();		   
		   }
	   }
	};
	
	/**
	 * Runs on the Timer thread; getActivity is null once the fragment is detached, in which case
	 * the tick is skipped.
	 */
	private void timerTickInBackground() {
		Activity thisActivity = getActivity();
		
		if (thisActivity != null) {
			thisActivity.runOnUiThread(runBindDisplayToTimerTick);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
	    // The remove-ads item shows only while ads are still shown.
	    menu.findItem(R.id.menu_remove_ads).setVisible(this.getHidingAds() == false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Created here so reloadTimerList, first called from onCreateView, already has a database.
		db = new DatabaseHelper(getActivity());		

		uiTimer = new Timer();		
		// No initial delay, then a tick every 1000 ms until onDestroy cancels the timer.
		uiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerTickInBackground();				
			}
		}, 0, 1000);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (timerListAdapter != null) {
			// Returning from another screen always leaves edit mode, then the list is reloaded to
			// pick up changes made there.
			if (timerListAdapter.EditMode == true) {
				timerListAdapter.EditMode = false;
				fakeActionBar.setVisibility(View.INVISIBLE);
				((BaseActivity)getActivity()).getSupportActionBar().show();
			}
		}
		
		reloadTimerList();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.activity_main, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {		
			case R.id.menu_new_timer:
				TimerModel toAdd = new TimerModel();
			
				// New timers default to an empty name, 600 seconds (10 minutes), display order 0,
				// ticking on past zero, and a repeating sound.
				toAdd.Name = "";
				toAdd.ContinueTickingUp = true;
				toAdd.DisplayOrder = 0;
				toAdd.PlaySoundOnlyOnce = false;
				toAdd.TimeInSec = 600;
				
				//Set the default notification sound
				try {				
					Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
					CharSequence name = ringtone.getTitle(getActivity());

					toAdd.AlarmSound = name.toString();
					toAdd.AlarmSoundUri = soundUri.toString();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
					
				DatabaseHelper db = new DatabaseHelper(getActivity());		
				
				try {
					// insertTimer returns the model whose ID is passed to the editor; if it
					// throws, toAdd still holds the unsaved model.
					toAdd = db.insertTimer(toAdd);
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				Intent intent = new Intent(getActivity(), EditTimerActivity.class);
				intent.putExtra("timerId", toAdd.ID);
				intent.putExtra("edit", true);
				intent.putExtra("newTimer", true);
				this.startActivityForResult(intent, 600);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				
				break;			
			case R.id.menu_edit:
				changeEditMode(true);
				break;
			case R.id.menu_settings:
				Intent settings = new Intent(getActivity(), SettingsActivity.class);
				
				this.startActivityForResult(settings, 600);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				
				break;
			case R.id.menu_about:
				Intent about = new Intent(getActivity(), AboutActivity.class);
				
				this.startActivityForResult(about, 600);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				
				break;
			case R.id.menu_remove_ads:
				if (this.getHidingAds() == false) {
					((BaseAdActivity)getActivity()).launchPurchaseFlow();					
				}
				
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// listView is assigned before reloadTimerList, which returns early while it is null.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_timer_list, container, false);

		listView = (DragSortListView) rootView.findViewById(R.id.listViewTimers);

		listView.setDropListener(this);

		reloadTimerList();

		// Dragging starts on a long press on the row view and only reorders; removal is turned
		// off.
		controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.row);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		controller.setRemoveMode(0);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		
		listView.setOnItemClickListener(rowTappedListener);
		
		fakeActionBar = (LinearLayout) rootView.findViewById(R.id.fakeActionBar);

		if (fakeActionBar != null) {
			fakeActionBar.setVisibility(View.INVISIBLE);
		}

		btnCheckAll = (ImageButton) rootView.findViewById(R.id.btnCheckAll);
		btnDelete = (ImageButton) rootView.findViewById(R.id.btnDelete);
		lblNumberSelected = (TtfTextView) rootView.findViewById(R.id.lblNumberSelected);

		btnCheckAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Row taps open the editor only outside edit mode, using the fragment's timers list to map the
	 * position to a timer ID.
	 */
	AdapterView.OnItemClickListener rowTappedListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id)
		{			
			if (timerListAdapter.EditMode == false) {
				Intent intent = new Intent(getActivity(), EditTimerActivity.class);
				intent.putExtra("timerId", timers.get(pos).ID);
				intent.putExtra("edit", true);
				startActivityForResult(intent, 600);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
			}
		}
	};

	/**
	 * Builds a new adapter on every reload, so any selection kept by the old adapter is dropped.
	 */
	private void reloadTimerList() {
		if (listView == null) {
			return;
		}

		timers = db.getTimersSortedByDisplayOrder();

		timerListAdapter = new TimerListAdapter(getActivity(), R.layout.timer_list_item, timers);	

		timerListAdapter.dropListener = this;

		listView.setAdapter(timerListAdapter);	

		bindSelectedItemsLabel();
	}

	/**
	 * Moves the item in memory, then writes each position as that timer's display order: from 0 to
	 * 2 turns A,B,C into B,C,A with orders 0,1,2.
	 */
	@Override
	public void drop(int from, int to) {
		DatabaseHelper db = new DatabaseHelper(getActivity());		

		TimerModel toMove = timers.remove(from);

		timers.add(to, toMove);		

		for (int i = 0 ; i < timers.size() ; i++) {
			TimerModel t = timers.get(i);					   
			db.updateTimer(t.ID, i);	   
		}		

		// The sorted list is read back and a new adapter built, as in reloadTimerList but without
		// refreshing the label.
		timers = db.getTimersSortedByDisplayOrder();

		timerListAdapter = new TimerListAdapter(getActivity(), R.layout.timer_list_item, timers);	

		timerListAdapter.dropListener = this;

		listView.setAdapter(timerListAdapter);	

		timerListAdapter.notifyDataSetChanged();
	}

	/**
	 * Called by the adapter through dropListener after each selection toggle.
	 */
	@Override
	public void handleSelection() {
		//Refresh the selected count label
		bindSelectedItemsLabel();
	}

	private void bindSelectedItemsLabel() {
		// The label exists only after onCreateView, so calls made earlier do nothing.
		if (lblNumberSelected == null) {
			return;
		}

		int selected = 0;

		if (timerListAdapter != null && timerListAdapter.selectedItemIndicies != null) {
			selected = timerListAdapter.selectedItemIndicies.size();
		} 

		lblNumberSelected.setText(selected + " " + getString(R.string.selected));
	}

	@Override
	public void onClick(View v) {
		// Select-all updates the selection only, so both the label and the list are refreshed
		// here.
		if (v == btnCheckAll) {
			timerListAdapter.toggleSelectAll();
			bindSelectedItemsLabel();
			timerListAdapter.notifyDataSetChanged();	        
		} else if (v == btnDelete) {
			// The adapter deletes and leaves edit mode; the bars are then restored and the list
			// reloaded from the database.
			timerListAdapter.deleteSelectedTimers();
			fakeActionBar.setVisibility(View.INVISIBLE);
			getSherlockActivity().getSupportActionBar().show();
			reloadTimerList();
		}
	}  
	
	/**
	 * Logs the message as an error and shows it in a dialog with one OK button that only closes
	 * it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.e(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	/**
	 * Assumes the host activity is a BaseAdActivity; its answer controls the remove-ads menu item.
	 */
	private boolean getHidingAds() {  
		return ((BaseAdActivity)this.getActivity()).getHidingAds();
	}
}
