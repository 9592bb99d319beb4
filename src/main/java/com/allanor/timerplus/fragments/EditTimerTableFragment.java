/*
 * Fragment for editing a timer's name, alarm sound and play-once flag, which then saves the timer
 * and passes it to the host activity when starting. onCreateView finds the views, sends their
 * clicks to onClick, and fills them from the public timer field when it was set before the view
 * was built. onClick picks an action by view id: it opens or closes the name editor, launches the
 * ringtone picker, updates the flag, or saves and starts. A typed name stays in txtTimerName until
 * bindTimerNameButton or saveTimer copies it into timer.Name. The host must implement
 * OnStartButtonPressedListener, which onAttach checks.
 */
package com.allanor.timerplus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.models.TimerModel;
import com.allanor.timerplus.widgets.TtfButton;

public class EditTimerTableFragment extends SherlockFragment implements OnClickListener {
	TtfButton btnTimerName, btnAlarmSound, btnContinueAfterAlarm, btnPlaySoundOnlyOnce;
	CheckBox checkBoxContinueAfterAlarm, checkBoxPlaySoundOnlyOnce;
	public TimerModel timer;
	Button startButton;
	EditText txtTimerName;
	OnStartButtonPressedListener listener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_timer_table, container, false);

		txtTimerName = (EditText) rootView.findViewById(R.id.txtTimerName);
		btnTimerName = (TtfButton) rootView.findViewById(R.id.btnTimerName);
		btnAlarmSound = (TtfButton) rootView.findViewById(R.id.btnAlarmSound);
		btnPlaySoundOnlyOnce = (TtfButton) rootView.findViewById(R.id.btnPlaySoundOnlyOnce);
		checkBoxPlaySoundOnlyOnce = (CheckBox) rootView.findViewById(R.id.checkBoxPlaySoundOnlyOnce);

		btnTimerName.setOnClickListener(this);
		btnAlarmSound.setOnClickListener(this);
		if (btnContinueAfterAlarm != null) {
			btnContinueAfterAlarm.setOnClickListener(this);
			checkBoxContinueAfterAlarm.setOnClickListener(this);
		}
		btnPlaySoundOnlyOnce.setOnClickListener(this);
		checkBoxPlaySoundOnlyOnce.setOnClickListener(this);

		// The timer must be assigned before the view is created for these fields to show its
		// values; otherwise the layout defaults remain.
		if (timer != null) {
			if (checkBoxContinueAfterAlarm != null) {
				checkBoxContinueAfterAlarm.setChecked(timer.ContinueTickingUp);
			}
			checkBoxPlaySoundOnlyOnce.setChecked(timer.PlaySoundOnlyOnce);
			// A null or empty sound name falls back to the generic alarm sound label.
			if (timer.AlarmSound != null && !timer.AlarmSound.equalsIgnoreCase("")) {
				btnAlarmSound.setText(timer.AlarmSound);
			} else {
				btnAlarmSound.setText(getString(R.string.alarm_sound));
			}
			bindTimerNameButton();
		}
		
		txtTimerName.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard closes the editor. Returning false lets the default editor
				// action run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideTextView();
				}
				return false;
			}
		});

		startButton = (Button) rootView.findViewById(R.id.btnStartTimer);
		startButton.setOnClickListener(this);
		
		

		return rootView;
	}

	/**
	 * Reads the checkbox, which onClick keeps in step with timer.PlaySoundOnlyOnce.
	 */
	public boolean getPlaySoundOnlyOnce() {
		return checkBoxPlaySoundOnlyOnce.isChecked();
	}

	/**
	 * Copies the typed name into the timer only when getTimerName is non-empty, so an empty box or
	 * one holding the default label keeps the old name. It then writes every timer field to the
	 * database by ID, so timer must be non-null and the view must already be created.
	 */
	public void saveTimer() {
		DatabaseHelper db = new DatabaseHelper(getActivity().getBaseContext());
		if (!getTimerName().equalsIgnoreCase("")) {
			timer.Name = txtTimerName.getText().toString();
		}
		db.updateTimer(timer.ID, timer.Name, timer.TimeInSec, timer.AlarmSound, timer.AlarmSoundUri, timer.PlaySoundOnlyOnce, timer.ContinueTickingUp);
	}

	/**
	 * Only RESULT_OK with a non-null picked URI changes anything, and requestCode is not checked.
	 * It stores the ringtone title for display and the URI as a string, which onClick parses back
	 * to preselect the sound in the picker.
	 */
	public void handleAlarmSoundChanged(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case (Activity.RESULT_OK):
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getBaseContext(), uri);
				String name = ringtone.getTitle(getActivity().getBaseContext());
				timer.AlarmSound = name;
				timer.AlarmSoundUri = "" + uri;
				btnAlarmSound.setText(name);
			}
			break;
		}
	}
	
	/**
	 * Acts only while the name editor is open, which onClick marks by disabling btnTimerName, so
	 * calls after the first do nothing. It rebinds before hiding the box so the button shows the
	 * typed name.
	 */
	private void hideTextView(){
		if (!btnTimerName.isEnabled()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtTimerName.getWindowToken(), 0);
			btnTimerName.bringToFront();
			btnTimerName.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			txtTimerName.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
			btnTimerName.setEnabled(true);
			bindTimerNameButton();
			txtTimerName.setVisibility(View.GONE);
		}
	}

	/**
	 * Trims the text and maps the default timer label, compared ignoring case, to an empty string.
	 * For example, "  Tea " gives "Tea", while text equal to the label gives "".
	 */
	public String getTimerName() {
		String toGo = txtTimerName.getText().toString().trim();
		if (toGo.equalsIgnoreCase(getResources().getString(R.string.timer))) {
			toGo = "";
		}
		return toGo;
	}

	/**
	 * A non-empty typed name is first copied into timer.Name. A blank name then shows the default
	 * label in the sub-text colour.
	 */
	private void bindTimerNameButton() {
		if (timer != null) {// if the timer was passed in, set our values to
							// match it.
			String timerName = getTimerName();
			if (!timerName.equalsIgnoreCase("")) {
				timer.Name = timerName;
			}
			if (timer.Name.trim().equalsIgnoreCase("")) {
				btnTimerName.setText(R.string.timer);
				btnTimerName.setTextColor(getResources().getColor(R.color.list_view_row_sub_text_color));
			} else {
				btnTimerName.setText(timer.Name);
				txtTimerName.setText(timer.Name);
				btnTimerName.setTextColor(getResources().getColor(R.color.action_bar_title_color));
			}

		} else {
			btnTimerName.setText(getString(R.string.timer));
			btnTimerName.setTextColor(getResources().getColor(R.color.list_view_row_sub_text_color));
			txtTimerName.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		// Any id not listed here, including the start button, falls through to default, which
		// saves and starts the timer.
		switch (v.getId()) {
		case R.id.btnAlarmSound:
			hideTextView();
			Uri currentSound = null;
			if (timer != null && timer.AlarmSoundUri != null) {
				currentSound = Uri.parse(timer.AlarmSoundUri);
			}
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// The picker lists notification sounds without default or silent entries, and it
			// preselects the current sound when one is stored.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.set_alarm_sound));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSound);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			startActivityForResult(intent, 5);
			break;
		case R.id.btnTimerName:
			txtTimerName.setVisibility(View.VISIBLE);
			btnTimerName.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
			txtTimerName.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			// The disabled button is the flag that hideTextView checks.
			btnTimerName.setEnabled(false);
			txtTimerName.bringToFront();
			// A synthetic down and up touch at (0,0) focuses the box the way a tap would. The
			// caret is then moved to the end of the text.
			txtTimerName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
			txtTimerName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

			int position = txtTimerName.length();
			Editable etext = txtTimerName.getText();
			Selection.setSelection(etext, position);
			break;
		case R.id.btnPlaySoundOnlyOnce:
			hideTextView();
			// The button toggles the model and mirrors it onto the checkbox. The checkbox case
			// reads the state the click already toggled. Both cases need a non-null timer.
			timer.PlaySoundOnlyOnce = !timer.PlaySoundOnlyOnce;
			checkBoxPlaySoundOnlyOnce.setChecked(timer.PlaySoundOnlyOnce);
			break;
		case R.id.checkBoxPlaySoundOnlyOnce:
			hideTextView();
			timer.PlaySoundOnlyOnce = checkBoxPlaySoundOnlyOnce.isChecked();
			break;
		default:
			// Save all the settings to the DB since we're starting
			saveTimer();
			if (listener!=null){
				listener.onStartButtonPressed(timer);
			}
			// now hide keyboard.
			hideTextView();

		}
	}

	/**
	 * The name comes from the fragment's own timer field through bindTimerNameButton, not from
	 * timerModel. Only the sound label and checkbox are read from timerModel.
	 */
	public void bindToTimer(TimerModel timerModel) {
		if (timerModel != null) {
			bindTimerNameButton();
			btnAlarmSound.setText(timerModel.AlarmSound);
			checkBoxPlaySoundOnlyOnce.setChecked(timerModel.PlaySoundOnlyOnce);
		}
	}

	public interface OnStartButtonPressedListener {
		public void onStartButtonPressed(TimerModel timer);
		public void onStopped(TimerModel timer);
	}



	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);

		try {
			// Fails at attach time with a readable message if the host does not implement the
			// interface.
			listener = (OnStartButtonPressedListener) a;
		} catch (ClassCastException e) {
			throw new ClassCastException(a.toString() + " must implement OnStartButtonPressedListener");
		}
	}
}
