package com.allanor.timerplus.fragments;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.allanor.timerplus.R;
import com.allanor.timerplus.Settings;
import com.allanor.timerplus.models.TimerModel;
import com.allanor.timerplus.wheel.NumericWheelAdapter;
import com.allanor.timerplus.wheel.OnWheelChangedListener;
import com.allanor.timerplus.wheel.OnWheelClickedListener;
import com.allanor.timerplus.wheel.OnWheelScrollListener;
import com.allanor.timerplus.wheel.WheelView;
import com.allanor.timerplus.widgets.TtfTextView;

/**
 * Shows a timer either as three editable wheels (hours, minutes, seconds) or as fixed labels while
 * it runs.
 */
public class TimerClockFragment extends SherlockFragment {
	ImageView expiredImage;
	public TimerModel timer;
	WheelView hours;
	WheelView mins;
	WheelView secs;
	TtfTextView labelHour;
	TtfTextView labelMin;
	TtfTextView labelSec;
	TtfTextView leftColon;
	TtfTextView rightColon;
	TtfTextView hoursSubLabel;
	TtfTextView minsSubLabel;
	TtfTextView secsSubLabel;
	LinearLayout shadowLayout;
	FrameLayout frameHour;
	FrameLayout frameMin;
	FrameLayout frameSec;

	int pausedColor;
	int runningColor;

	boolean countBackwards;
	
	/**
	 * Reset to false whenever a wheel changes without scrolling or a scroll
	 * finishes.
	 */
	boolean timeChanged = false;

	/**
	 * Boolean that keeps track of whether the wheel is being scrolled or not.
	 * 
	 * Wheel changes are only reported to the time changed listener while a
	 * scroll is in progress.
	 */
	boolean timeScrolled = false;
	
	
	public interface OnTimeChangedHandler{
		public void handleTimeChanged(); 
	}
	
	public OnTimeChangedHandler timeChangedListener;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_timer_clock, container, false);

		leftColon = (TtfTextView) rootView.findViewById(R.id.txtViewHourColon);
		rightColon = (TtfTextView) rootView.findViewById(R.id.txtViewMinuteColon);
		leftColon.setNineLives(true,rootView.getContext());
		rightColon.setNineLives(true,rootView.getContext());
		hours = (WheelView) rootView.findViewById(R.id.hour);
		// The hours wheel runs 0–72 and, unlike minutes and seconds, is not cyclic, so it does not
		// wrap from 72 to 0.
		hours.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 72, "%02d"));

		mins = (WheelView) rootView.findViewById(R.id.mins);
		mins.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59, "%02d"));
		mins.setCyclic(true);

		secs = (WheelView) rootView.findViewById(R.id.sec);
		secs.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59, "%02d"));
		secs.setCyclic(true);

		labelHour = (TtfTextView) rootView.findViewById(R.id.hourLabel);
		labelHour.setNineLives(true,getActivity());
		labelMin = (TtfTextView) rootView.findViewById(R.id.minLabel);
		labelMin.setNineLives(true,getActivity());
		labelSec = (TtfTextView) rootView.findViewById(R.id.secLabel);
		labelSec.setNineLives(true,getActivity());

		labelHour.setVisibility(View.INVISIBLE);
		labelMin.setVisibility(View.INVISIBLE);
		labelSec.setVisibility(View.INVISIBLE);

		secsSubLabel = (TtfTextView) rootView.findViewById(R.id.secsSubLabel);
		minsSubLabel = (TtfTextView) rootView.findViewById(R.id.minsSubLabel);
		hoursSubLabel = (TtfTextView) rootView.findViewById(R.id.hoursSubLabel);
		hoursSubLabel.setBold(true,getActivity());
		minsSubLabel.setBold(true,getActivity());
		secsSubLabel.setBold(true,getActivity());

		
		labelMin.setTextSize(110);
		labelSec.setTextSize(110);
		labelHour.setTextSize(110);

		hours.setCurrentItem(0);
		mins.setCurrentItem(0);
		secs.setCurrentItem(0);

		addChangingListener(mins, "min");
		addChangingListener(hours, "hour");
		addChangingListener(secs, "sec");
		/**
		 * The listener to determine when the user has moved the wheels and
		 * notify the time changed listener.
		 */
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			// Changes are forwarded only while a user scroll is in progress. Programmatic
			// setCurrentItem calls, such as those in bindToTimer, never reach timeChangedListener.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled)
			{
				timeChanged=false;
				//user has changed wheel programmatically, so ignore it.
			}
			else{
				if (timeChangedListener!=null){
					timeChangedListener.handleTimeChanged();
				}
			}				
			}
		};
		hours.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);
		secs.addChangingListener(wheelListener);
		
		
	
		expiredImage = (ImageView) rootView.findViewById(R.id.expiredImage);
		//set the images tile so it brings the caution sign over and over again
		fixBackgroundRepeat(expiredImage);
		expiredImage.setVisibility(View.INVISIBLE);
		
		shadowLayout = (LinearLayout) rootView.findViewById(R.id.shadowLayout);

		/**
		 * Scrolls a wheel to the item that was clicked.
		 */
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {

				wheel.setCurrentItem(itemIndex, true);
			}
		};
		hours.addClickingListener(click);
		mins.addClickingListener(click);
		secs.addClickingListener(click);

		/**
		 * Tracks whether a wheel is being scrolled by the user.
		 */
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = false;
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
		secs.addScrollingListener(scrollListener);

		//only used in running view
		frameHour = (FrameLayout) rootView.findViewById(R.id.frameHour);
		frameMin = (FrameLayout) rootView.findViewById(R.id.frameMin);
		frameSec = (FrameLayout) rootView.findViewById(R.id.frameSec);
		pausedColor = getActivity().getResources().getColor(R.color.timer_paused);
		runningColor = getActivity().getResources().getColor(R.color.timer_running);
		
		// The first bind happens in edit mode, which never reads countBackwards, so loading that
		// setting afterwards is harmless.
		bindToTimer(timer,true);
		Settings settings = new Settings(getActivity());
		countBackwards = settings.getContinueCountingAfterAlarm();
		return rootView;
	}
	
	/**
	 * Only BitmapDrawable backgrounds are changed. mutate() is called first so that the repeat
	 * mode is not applied to other drawables loaded from the same resource.
	 */
	public static void fixBackgroundRepeat(View view) {
		  Drawable bg = view.getBackground();
		  if(bg!=null) {
		    if(bg instanceof BitmapDrawable){
		      BitmapDrawable bmp = (BitmapDrawable) bg;
		      bmp.mutate(); // make sure that we aren't sharing state anymore
		      bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		    }
		  }
		} 
	private void addChangingListener(final WheelView wheel, final String label) {

		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}

	/**
	 * Blends each label from the running color toward the paused color in proportion to its value
	 * over max, with each label weighted on its own. For example, hr=30 and max=60 give hrWeight
	 * 50, so every channel of the hour color lands halfway between the two.
	 */
	public void bindToYellowCount(int hr, int min, int sec, int max) {
		// getResources() needs the fragment to be attached.
		if (this.isAdded()) {// don't try to bind unless its safe
			int normalColor = getResources().getColor(R.color.timer_running);
			int yellow = getResources().getColor(R.color.timer_paused);

			// figure out the percentages first
			int hrWeight = (int) ((100.0f * hr) / max);
			int minWeight = (int) ((100.0f * min) / max);
			int secWeight = (int) ((100.0f * sec) / max);

			// Determine the hour component of the color add all components of
			// color by applicable weight.
			int newRed = ((Color.red(yellow) * hrWeight) + (Color.red(normalColor) * (100 - hrWeight))) / 100;
			int newGreen = ((Color.green(yellow) * hrWeight) + (Color.green(normalColor) * (100 - hrWeight))) / 100;
			int newBlue = ((Color.blue(yellow) * hrWeight) + (Color.blue(normalColor) * (100 - hrWeight))) / 100;
			int newHrColor = Color.argb(255, newRed, newGreen, newBlue);
			labelHour.setTextColor(newHrColor);

			// Determine the min component of the color add all components of
			// color by applicable weight.
			newRed = ((Color.red(yellow) * minWeight) + (Color.red(normalColor) * (100 - minWeight))) / 100;
			newGreen = ((Color.green(yellow) * minWeight) + (Color.green(normalColor) * (100 - minWeight))) / 100;
			newBlue = ((Color.blue(yellow) * minWeight) + (Color.blue(normalColor) * (100 - minWeight))) / 100;
			int newminColor = Color.argb(255, newRed, newGreen, newBlue);
			labelMin.setTextColor(newminColor);

			// Determine the sec component of the color add all components of
			// color by applicable weight.
			newRed = ((Color.red(yellow) * secWeight) + (Color.red(normalColor) * (100 - secWeight))) / 100;
			newGreen = ((Color.green(yellow) * secWeight) + (Color.green(normalColor) * (100 - secWeight))) / 100;
			newBlue = ((Color.blue(yellow) * secWeight) + (Color.blue(normalColor) * (100 - secWeight))) / 100;
			int newsecColor = Color.argb(255, newRed, newGreen, newBlue);
			labelSec.setTextColor(newsecColor);
		}
	}

	/**
	 * Changes the clock to/from a time set state.
	 * 
	 * @param editState
	 */
	public void changeToEditState(boolean editState, boolean animate) {
		// The labels are refreshed from the wheels first, so the view being revealed shows the
		// current setting.
		labelHour.setText(String.format("%02d", hours.getCurrentItem()));
		labelSec.setText(String.format("%02d", secs.getCurrentItem()));
		labelMin.setText(String.format("%02d", mins.getCurrentItem()));
		hours.setEnabled(editState);
		mins.setEnabled(editState);
		secs.setEnabled(editState);

		if (animate) {// fade between the wheels and the labels
			Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			// Fill-after keeps the end alpha, which hides the faded-out views. The labels, hidden
			// at creation, are made visible before they fade in.
			animFadeIn.setFillAfter(true);
			animFadeOut.setFillAfter(true);
			if (editState) {
				shadowLayout.setAnimation(animFadeIn);
				mins.setAnimation(animFadeIn);
				secs.setAnimation(animFadeIn);
				hours.setAnimation(animFadeIn);
				labelHour.setAnimation(animFadeOut);
				labelMin.setAnimation(animFadeOut);
				labelSec.setAnimation(animFadeOut);
			} else {
				shadowLayout.setAnimation(animFadeOut);
				mins.setAnimation(animFadeOut);
				secs.setAnimation(animFadeOut);
				hours.setAnimation(animFadeOut);
				labelHour.setVisibility(View.VISIBLE);
				labelMin.setVisibility(View.VISIBLE);
				labelSec.setVisibility(View.VISIBLE);
				labelHour.setAnimation(animFadeIn);
				labelMin.setAnimation(animFadeIn);
				labelSec.setAnimation(animFadeIn);
			}

		} else {
			// switch visibility between the wheels and the labels directly
			shadowLayout.setVisibility(editState ? View.VISIBLE : View.INVISIBLE);
			mins.setVisibility(editState ? View.VISIBLE : View.INVISIBLE);
			secs.setVisibility(editState ? View.VISIBLE : View.INVISIBLE);
			hours.setVisibility(editState ? View.VISIBLE : View.INVISIBLE);
			labelHour.setVisibility(editState ? View.INVISIBLE : View.VISIBLE);
			labelMin.setVisibility(editState ? View.INVISIBLE : View.VISIBLE);
			labelSec.setVisibility(editState ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Binds the clock labels, wheels and colors to a timer.
	 *
	 * @param timerModel  The model to bind
	 * @param editMode True sets the wheels to the timer's length, false shows the running labels
	 */
	public void bindToTimer(TimerModel timerModel,boolean editMode) {
		// A null model zeroes the wheels but leaves the labels, colors and expired image as they
		// were.
		timer = timerModel;
		if (timer == null) {
			hours.setCurrentItem(0);
			mins.setCurrentItem(0);
			secs.setCurrentItem(0);
		} else {
			// Remaining components can be negative once the timer has passed expiry. The magnitude
			// is shown here, and the sign is added back below as a leading "-".
			int h = Math.abs(timer.getHoursComponentRemaining());
			int m = Math.abs(timer.getMinutesComponentRemaining());
			int s = Math.abs(timer.getSecondsComponentRemaining());

			labelHour.setText(String.format("%02d", h));
			labelSec.setText(String.format("%02d", s));
			labelMin.setText(String.format("%02d", m));
			
			//lets not waste cycles on calculations unless we have to
			if (editMode){
				// For example, 3725 s splits into 5 s, 62 min, 1 h and 2 min, which sets the
				// wheels to 01:02:05.
				int seconds = timer.TimeInSec;
				int wheelSeconds = seconds % 60;
				int minutes = seconds / 60;
				int wheelHours = minutes / 60;
				int wheelMinutes = minutes - wheelHours * 60;
				//set our wheels
				hours.setCurrentItem(wheelHours);
				mins.setCurrentItem(wheelMinutes);
				secs.setCurrentItem(wheelSeconds);												
			}			
			else{
				//running mode! on this page we'll deal with hiding minutes and hours if 0
				TextView labelNeedingMinus = labelSec;
				// The frames exist only in the running layout. Minutes are hidden only when both
				// minutes and hours are zero, and labelNeedingMinus ends up on the leftmost
				// visible label.
				if (frameHour !=null){
					
					if (m == 0 && h == 0) {
						frameMin.setVisibility(View.GONE);
						rightColon.setVisibility(View.GONE);
					} else {
						frameMin.setVisibility(View.VISIBLE);
						rightColon.setVisibility(View.VISIBLE);
						labelNeedingMinus = labelMin;
					}
					if (h == 0) {
						frameHour.setVisibility(View.GONE);
						leftColon.setVisibility(View.GONE);
					} else {
						frameHour.setVisibility(View.VISIBLE);
						leftColon.setVisibility(View.VISIBLE);
						labelNeedingMinus = labelHour;
					}					
				}
				// The minus sign is shown only for an expired timer when counting on after the
				// alarm is enabled.
				if (timer.getIsExpired() && countBackwards){
					labelNeedingMinus.setText("-" + labelNeedingMinus.getText());
				}
				
				
				
			}
		

			int labelColor = runningColor;
			if (timer.getIsPaused()) {
				labelColor = pausedColor;
			}
			labelHour.setTextColor(labelColor);
			labelSec.setTextColor(labelColor);
			labelMin.setTextColor(labelColor);
			leftColon.setTextColor(labelColor);
			rightColon.setTextColor(labelColor);
			// The caution image appears only in running mode for an expired timer.
			if (!editMode  && timer.getIsExpired()){
				expiredImage.setVisibility(View.VISIBLE);
			}
			else{
				expiredImage.setVisibility(View.GONE);
			}
		}

		
	}

	/**
	 * Returns the the timer sing set by the user in seconds
	 * 
	 * @return The timer as set by the user in seconds.
	 */
	public int getTimeSettingInSeconds() {
		if (secs != null && mins != null && hours != null) {
			return secs.getCurrentItem() + (mins.getCurrentItem() * 60) + (hours.getCurrentItem() * 3600);

		} else {
			return 0;
		}
	}
}
