/*
 * Shows the stored timers as list rows in one of two layouts, chosen by the public EditMode flag.
 * In normal mode each row shows the name, length, a live hh:mm:ss countdown and a start button
 * that opens the edit screen. In edit mode each row shows a checkbox, and taps toggle the row's
 * index in selectedItemIndicies. Those indices feed the select-all, selected-timers and delete
 * methods. After each toggle the owner is told through dropListener.handleSelection so it can
 * refresh its selection count.
 */
package com.allanor.timerplus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.TimerManager;
import com.allanor.timerplus.activities.BaseActivity;
import com.allanor.timerplus.activities.EditTimerActivity;
import com.allanor.timerplus.models.TimerModel;
import com.allanor.timerplus.widgets.TtfButton;
import com.allanor.timerplus.widgets.TtfTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rows are reused across both modes, so each getView path checks the holder type in the row tag
 * and inflates a fresh layout when the tag belongs to the other mode.
 */
public class TimerListAdapter extends ArrayAdapter<TimerModel> implements View.OnClickListener {
	
	Context context;
	List<TimerModel> timers;
	public  boolean EditMode;
	/**
	 * Positions into timers, not timer IDs; null until first needed, and an index is added only
	 * when it is absent.
	 */
	public List<Integer> selectedItemIndicies;	
	public DragSortListView.DropListener dropListener;
	
	/**
	 * If fewer than all rows were selected, every index is selected, otherwise the selection is
	 * emptied: 2 of 5 selected gives all 5, 5 of 5 gives none. No refresh is triggered here; the
	 * caller must notify the list.
	 */
	public void toggleSelectAll() {
		if (selectedItemIndicies == null) 
			selectedItemIndicies = new ArrayList<Integer>();
		
		int originalNumberOfSelectedItems = selectedItemIndicies.size(); 
		
		selectedItemIndicies.clear();
		
		if (originalNumberOfSelectedItems < timers.size()) {		
			for (int i = 0 ; i < timers.size() ; i ++) {
				selectedItemIndicies.add(i);
			}
		} 
	}

	public TimerListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);	
	}
	
    /**
     * Only this constructor stores context and timers, and the rest of the adapter reads both.
     */
    public TimerListAdapter(Context context, int layoutResourceId,
            List<TimerModel> timers) {
        super(context, layoutResourceId, timers);

        this.context = context;
        this.timers = timers;
    }
    
    /**
     * Flips one position. Deselecting rebuilds the list without that index, and selecting appends
     * it; the refresh then redraws the checkboxes.
     */
    public void toggleItemSelected(int index) {
    	if (selectedItemIndicies == null) 
    		selectedItemIndicies = new ArrayList<Integer>();
    	
    	boolean shouldBeSelected = getItemIsSelected(index);
    	
    	if (shouldBeSelected == true) {
    		shouldBeSelected = false;
    	} else {
    		shouldBeSelected = true;
    	}
    	    	
    	if (shouldBeSelected == false) {
    		//Remove the position from the selectedItemIndicies collection
    		ArrayList<Integer> remaining = new ArrayList<Integer>();
    		
    		for (Integer selectedIndex : selectedItemIndicies) {    			
    				if (selectedIndex != index) {
    					remaining.add(selectedIndex);
    				}    			    					
    			}   
    		    		
    		selectedItemIndicies = remaining;
    	} else {
    		//add the position to the selectedItemIndices collection
    		selectedItemIndicies.add(index);
    	}
    	
    	this.notifyDataSetChanged();
    }
    
    /**
     * Linear scan of the selection; false when nothing was ever selected.
     */
    public boolean getItemIsSelected(int position) {
    	if (selectedItemIndicies != null)
    	{
			for (int index : selectedItemIndicies)
			{			
				if (index == position)
				{
					return true;
				}
			}
    	}
    	
		return false;
    }
    
    /**
     * Maps each selected index to its timer in selection order, not list order.
     */
    public List<TimerModel> getSelectedTimers() {
    	List<TimerModel> toGo = new ArrayList<TimerModel>();
    	
    	for (int index : selectedItemIndicies) {
    		toGo.add(timers.get(index));
    	}
    	
    	return toGo;
    }
    
    public void clearSelectedItems() {
    	selectedItemIndicies = new ArrayList<Integer>();
    	
    	this.notifyDataSetChanged();
    }
    
    /**
     * Only a BitmapDrawable background is switched to repeat tiling on both axes; any other
     * background is left alone.
     */
    public static void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if(bg != null) {
          if(bg instanceof BitmapDrawable) {
            BitmapDrawable bmp = (BitmapDrawable) bg;
            bmp.mutate(); // make sure that we aren't sharing state anymore
            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
          }
        }
      }

    private View getViewForEditMode(int position, View convertView,
			ViewGroup parent) {
    	boolean isItemSelected = getItemIsSelected(position);

		View row = convertView;
		ListViewRowEdit holder = null;
		
		TimerModel timer = timers.get(position);

		//If there's no convertview to reuse or the tag is not the right type
		if (row == null || (row.getTag() instanceof ListViewRow)) { 
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(R.layout.timer_list_item_edit, parent, false);

			holder = new ListViewRowEdit(); 
			holder.largeLabel = (TtfTextView) row.findViewById(R.id.textViewTimerName);
			holder.smallLabel = (TtfTextView) row.findViewById(R.id.textViewTimerLength);		
			holder.checkbox   = (CheckBox) row.findViewById(R.id.checkBox);
			// Both the checkbox and the row carry the same holder as tag, so onClick can read the
			// position from either view.
			holder.checkbox.setTag(holder);						
			holder.checkbox.setOnClickListener(this);
			holder.largeLabel.setBold(false, parent.getContext());
			holder.smallLabel.setBold(false, parent.getContext());
			
			row.setOnClickListener(this);
		} else {
			holder = (ListViewRowEdit)row.getTag();
		}

		// Set on every bind because a reused row may now stand for another position.
		holder.position = position;
		holder.checkbox.setChecked(isItemSelected);
		
		// A null or whitespace-only name falls back to the generic timer string.
		if (timer.Name != null && timer.Name.trim().equalsIgnoreCase("") == false) {
			holder.largeLabel.setText(timer.Name);
		} else {
			holder.largeLabel.setText(parent.getResources().getString(R.string.timer));
		}
		
		holder.smallLabel.setText(timer.getTimerTimeDisplayString(context));
		row.setSelected(isItemSelected);
		row.setTag(holder);

		return row;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;

		if (this.EditMode) {
			return getViewForEditMode(position, convertView, parent);
		} else {
			row = convertView;
			ListViewRow holder = null;

			final TimerModel timer = timers.get(position);

			// A recycled edit-mode row has the wrong layout, so the normal layout is inflated
			// instead.
			if (row == null || (row.getTag() instanceof ListViewRowEdit == true)) { // If row is null or it contains an edit row - recreate it
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(R.layout.timer_list_item, parent, false);

				holder = new ListViewRow();
				holder.largeLabel = (TtfTextView) row.findViewById(R.id.textViewTimerName);
				holder.smallLabel = (TtfTextView) row.findViewById(R.id.textViewTimerLength);	
				holder.timerLabel = (TtfTextView) row.findViewById(R.id.timerLabel);
				holder.startButton = (TtfButton) row.findViewById(R.id.btnStartTimer);
				holder.timerLabel.setNineLives(true, parent.getContext());
				
				holder.largeLabel.setBold(false, parent.getContext());
				holder.smallLabel.setBold(false, parent.getContext());
				
				holder.expiredIndicator = row.findViewById(R.id.expiredIndicator);			
			
				fixBackgroundRepeat(holder.expiredIndicator);
				
				// Created once per inflated row; the timer it acts on is read from the button tag
				// at click time, which is refreshed on every bind.
				holder.startButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						
						if (vibrator != null) {
							vibrator.vibrate(BaseActivity.HAPTIC_FEEDBACK_VIBRATE_LENGTH);
						}
						
						TimerModel timer = (TimerModel) v.getTag();
						
						Intent intent = new Intent(v.getContext(), EditTimerActivity.class);
						// Opens the edit screen with edit set to false; request code 600 is the
						// same one the list fragment uses.
						intent.putExtra("edit", false);
						intent.putExtra("timerId", timer.ID);
						((Activity)v.getContext()).startActivityForResult(intent, 600);
						((Activity)v.getContext()).overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
					}
				});
					
			} else {					
				holder = (ListViewRow) row.getTag();	
			}

			holder.position = position;		

			if (timer.Name != null && timer.Name.trim().equalsIgnoreCase("") == false) {
				holder.largeLabel.setText(timer.Name);
			} else {
				holder.largeLabel.setText(parent.getResources().getString(R.string.timer));
			}

			holder.smallLabel.setText(timer.getTimerTimeDisplayString(context));

			row.setTag(holder);	
			// Keeps the start button pointing at the timer now shown, even when the row was
			// recycled.
			holder.startButton.setTag(timer);

			// Running shows the live label and possibly the expired marker, paused shows the label
			// in the paused colour, and any other state shows only the start button.
			if (timer.getIsRunning()) {
				holder.startButton.setVisibility(View.INVISIBLE);
				holder.timerLabel.setVisibility(View.VISIBLE);

				if (timer.getIsExpired()) {
					holder.expiredIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.expiredIndicator.setVisibility(View.INVISIBLE);
				}

				holder.timerLabel.setTextColor(parent.getContext().getResources().getColor(R.color.timer_running));

			} else if (timer.getIsPaused()) {
				holder.startButton.setVisibility(View.INVISIBLE);
				holder.timerLabel.setVisibility(View.VISIBLE);				
				holder.timerLabel.setTextColor(parent.getContext().getResources().getColor(R.color.timer_paused));	
				holder.expiredIndicator.setVisibility(View.INVISIBLE);

			} else {
				holder.startButton.setVisibility(View.VISIBLE);
				holder.timerLabel.setVisibility(View.INVISIBLE);
				holder.expiredIndicator.setVisibility(View.INVISIBLE);
			}

			// A negative value in any component counts as counting up: hours 0, minutes -1,
			// seconds -5 give "-00:01:05", since every part is shown as an absolute value padded
			// to two digits.
			boolean isTimerCountingUp = timer.getSecondsComponentRemaining() < 0
					|| timer.getMinutesComponentRemaining() < 0
					|| timer.getHoursComponentRemaining() < 0;


			String negationSign = isTimerCountingUp == true ? "-" : "";		
			String h = String.format("%02d", Math.abs(timer.getHoursComponentRemaining()));
			String m = String.format("%02d", Math.abs(timer.getMinutesComponentRemaining()));
			String s = String.format("%02d", Math.abs(timer.getSecondsComponentRemaining()));

			holder.timerLabel.setText(negationSign + h + ":" + m + ":" + s);
		}	

		return row;
    }

	static class ListViewRowEdit {		
		TtfTextView largeLabel;
		TtfTextView smallLabel;
		CheckBox checkbox;
		int position;		
    }
	
	static class ListViewRow {		
		TtfTextView largeLabel;
		TtfTextView smallLabel;
		TtfTextView timerLabel;
		View expiredIndicator;
		Button startButton;
		int position;		
    }
	
	/**
	 * Returns null past the end instead of throwing: with 3 timers, position 3 fails 3 < 4 and
	 * gives null.
	 */
	@Override
	public TimerModel getItem(int position) {
		if (timers == null || timers.size() < position + 1) {
			return null;
		}
		
		return timers.get(position);
	}	
    
    @Override
    public int getCount() {
    	if (timers == null) {
    		return 0;
    	} else {
    		return timers.size();
    	}    	
    }

	/**
	 * Handles taps on both the edit-mode row and its checkbox, whose tags both hold the row's
	 * holder.
	 */
	@Override
	public void onClick(View v) {
		ListViewRowEdit holder = (ListViewRowEdit)v.getTag();
		
		int position = holder.position;
		
		toggleItemSelected(position);
		
		if (dropListener != null) {
			dropListener.handleSelection();
		}
	}
	
	/**
	 * Leaves edit mode first, so the refresh draws normal rows even when nothing was selected.
	 */
	public void deleteSelectedTimers() {
		this.EditMode = false;
		
		if (selectedItemIndicies == null || selectedItemIndicies.size() < 1) {
			this.notifyDataSetChanged();
			return;
		}
		
		TimerManager tm = TimerManager.get(context);
		DatabaseHelper db = new DatabaseHelper(context);
		
		for (int i = 0 ; i < selectedItemIndicies.size(); i++) {
			int index = selectedItemIndicies.get(i);
			// All timers are looked up by index before timers is replaced, so each deletion by ID
			// does not shift later indices.
			TimerModel timerToDelete = timers.get(index);
			// Each selected timer is stopped before its database row is removed.
			tm.StopTimer(new AtomicReference<TimerModel>(timerToDelete)); 
			db.deleteTimer(timerToDelete.ID);
		}
		
		selectedItemIndicies.clear();	
		// Reloads from the database in display order so the adapter's list no longer holds the
		// deleted timers.
		timers = db.getTimersSortedByDisplayOrder();		
		this.notifyDataSetChanged();
	}
}
