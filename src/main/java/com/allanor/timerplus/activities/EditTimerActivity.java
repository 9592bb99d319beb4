/*
 * Shows one stored timer, loaded by the "timerId" extra through DatabaseHelper, first for editing
 * and then while it runs, and swaps the edit controls for run controls once the timer starts. A
 * java.util.Timer fires about 24 times a second and posts runBindDisplayToTimerTick to the UI
 * thread. That tick refreshes the clock fragment, progress ring and button visibility from the one
 * TimerModel that the activity and both fragments share. Start, pause, resume, add time and stop
 * go through TimerManager, and edits are written back with updateTimer. Leaving by back may ask
 * whether to save or discard. The static flags active and visible, and mostRecentlyOpenedTimerId,
 * let other code ask whether this screen is in front and which timer it last started.
 */
package com.allanor.timerplus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.allanor.timerplus.AlarmReceiver;
import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.Settings;
import com.allanor.timerplus.TimerManager;
import com.allanor.timerplus.fragments.EditTimerTableFragment;
import com.allanor.timerplus.fragments.TimerClockFragment;
import com.allanor.timerplus.models.TimerModel;
import com.allanor.timerplus.widgets.RoundProgress;
import com.allanor.timerplus.widgets.TtfButton;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listens for the start request from the table fragment, for clicks on its own buttons and for
 * time edits made in the clock fragment.
 */
public class EditTimerActivity extends BaseAdActivity implements
		EditTimerTableFragment.OnStartButtonPressedListener, View.OnClickListener, TimerClockFragment.OnTimeChangedHandler {

	// States
	boolean editMode;
	/**
	 * True when opened for a freshly created timer; on discard that timer's row is deleted, and
	 * back skips the prompt only after the timer has run or been stopped.
	 */
	boolean newTimer = false;
	/**
	 * Set by endTimer just before it calls onBackPressed, so a new timer that was ended leaves
	 * without the save prompt.
	 */
	boolean timerStopped;
	/**
	 * True between onStart and onStop. It is static, so it reflects whichever instance changed it
	 * last.
	 */
	static boolean active = false;
	static boolean visible = false;
	/**
	 * Read from the "timerId" extra in onCreate and again on every onPostResume; -1 when the extra
	 * is absent.
	 */
	public static int staticTimerId = 0;
	/**
	 * Set in startTimer; stays -1 until a timer is started here.
	 */
	static int mostRecentlyOpenedTimerId = -1;

	TimerModel timer;
	Settings settings;
	/**
	 * Snapshot of timer.getString(); onBackPressed compares it with the current string to decide
	 * whether edits are pending, and startTimer refreshes it.
	 */
	String timerStringBeforeEdit;
	/**
	 * Created only when the "soundAlarm" extra is set; released in onDestroy.
	 */
	MediaPlayer mediaPlayer;

	// UI
	RoundProgress progressBar;
	EditTimerTableFragment editTimerFragment;
	TimerClockFragment clockFragment;
	ImageButton btnPlay;
	ImageButton btnPause;
	Button btnStopTimer;
	TtfButton btnEditAlarmSound;
	Button btnAddTimeLarge;
	Button btnAddTimeMed;
	Button btnAddTimeSmall;
	LinearLayout addTimePanel;
    LinearLayout slidingDrawer;
    /**
     * removeEditControls closes the drawer only while this is true.
     */
    boolean drawerOpen = true;

	// Animations
	private static final int FPS = 24;
	/**
	 * 1 / 24 = 0.04166 s, times 1000 = 41.67, truncated by the int cast to 41 ms between ticks.
	 */
	private static final int TIMER_DELAY = (int) ((1 / (double) FPS) * 1000);
	/**
	 * Number of ticks a changed time component stays highlighted; 20 ticks at 41 ms is about 0.8
	 * s.
	 */
	private final int maxColorCount = 20;
    /**
     * onClick sets each of these counters to maxColorCount when that component changes after
     * adding time, and each tick lowers them by one until they reach 0.
     */
    private int minYellowCount = 0;
    private int secYellowCount = 0;
    private int hrYellowCount = 0;

    /**
     * Created lazily by bindUiTimerState; endTimer cancels it and sets it to null, and onDestroy
     * cancels it.
     */
    Timer uiTimer;

    DialogInterface.OnClickListener dialogClickListener;
    DialogInterface.OnClickListener deleteDialogClickListener;

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not read; the alarm of the timer this screen already holds is
		// silenced.
		AlarmReceiver.silenceAlarm(this, timer.ID);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean killAlarmSound = false;

		// Any value other than 1, including a missing extra, leaves the alarm sounding.
		if (getIntent().getIntExtra("killAlarmSound", 0) == 1) {
			killAlarmSound = true;
		}
		staticTimerId = getIntent().getIntExtra("timerId", -1);
		if (killAlarmSound)
		{
			AlarmReceiver.silenceAlarm(this, staticTimerId);
		}

		setContentView(R.layout.activity_edit_timer);

		// On first creation both fragments are added; after a recreation the fragment manager has
		// restored them, so they are found by tag. The listener is set again because it is a plain
		// field on the new fragment instance.
		if (savedInstanceState == null) {
			clockFragment = new TimerClockFragment();
			clockFragment.timeChangedListener = this;
			editTimerFragment = new EditTimerTableFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, editTimerFragment,
							"fragment_timer_list").commit();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_clock, clockFragment,
							"fragment_timer_clock").commit();
		} else {
			clockFragment = (TimerClockFragment) getSupportFragmentManager().findFragmentByTag("fragment_timer_clock");
			clockFragment.timeChangedListener = this;
			editTimerFragment = (EditTimerTableFragment) getSupportFragmentManager().findFragmentByTag("fragment_timer_list");
		}

        slidingDrawer = (LinearLayout)findViewById(R.id.slidingDrawer);
        progressBar = (RoundProgress)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // The drawer height is the screen height minus 248 dp in pixels. For example, a 1920 px
        // screen at density 3.0 gives 1920 - 744 = 1176 px.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        addTimePanel = (LinearLayout)findViewById(R.id.addTimePanel);
        ViewGroup.LayoutParams params=slidingDrawer.getLayoutParams();
        params.height=height-getNativeDimension(248);
        slidingDrawer.setLayoutParams(params);

		setupAd(mHidingAds);

		Intent intent = getIntent();
		// Edit mode defaults to true when the extra is missing.
		editMode = intent.getBooleanExtra("edit", true);
		newTimer = intent.getBooleanExtra("newTimer", false);
		DatabaseHelper db = new DatabaseHelper(this);
		timer = db.getTimerById(staticTimerId);
		// When no timer was found, the remaining setup is skipped and the back handling takes its
		// timer == null branch, which finishes the activity.
		if (timer == null) {
			onBackPressed();
		} else {
			timerStringBeforeEdit = timer.getString();

			boolean soundAlarm = intent.getBooleanExtra("soundAlarm", false);
			// Plays the default notification sound, looping, on the alarm stream, but only when
			// that stream's volume is not zero. Any exception is swallowed, and the screen carries
			// on without sound.
			if (soundAlarm) {
				try {
					Uri alert = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(this, alert);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if (audioManager.getStreamVolume(Settings
							.getAlarmStream()) != 0) {
						mediaPlayer.setAudioStreamType(Settings
								.getAlarmStream());
						mediaPlayer.setLooping(true);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				} catch (Exception e) {
				}
			}

			// After a recreation (savedInstanceState not null) the restored fragments are used, so
			// this path adds the fragments only when none were restored.
			if (clockFragment == null) {
				clockFragment = new TimerClockFragment();
				clockFragment.timeChangedListener = this;
				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_clock, clockFragment,
								"fragment_timer_clock").commit();
			}
			// Both fragments get the same TimerModel instance the activity uses, so a change
			// through one is seen by all.
			clockFragment.timer = timer;

			if (editTimerFragment == null) {
				editTimerFragment = new EditTimerTableFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, editTimerFragment,
								"fragment_timer_list").commit();
			}
			editTimerFragment.timer = timer;

			btnAddTimeLarge = (Button) findViewById(R.id.addLarge);
			btnAddTimeMed = (Button) findViewById(R.id.addMed);
			btnAddTimeSmall = (Button) findViewById(R.id.addSmall);

			btnAddTimeLarge.setOnClickListener(this);
			btnAddTimeSmall.setOnClickListener(this);
			btnAddTimeMed.setOnClickListener(this);

			btnStopTimer = (Button) findViewById(R.id.btnStopTimer);
			btnStopTimer.setText(getResources().getString(R.string.end));
			btnStopTimer.setOnClickListener(this);

			btnEditAlarmSound = (TtfButton) findViewById(R.id.btnAlarmSound);
			btnEditAlarmSound.setOnClickListener(this);

			btnPause = (ImageButton) findViewById(R.id.btnPauseTimer);
			btnPause.setOnClickListener(this);

			btnPlay = (ImageButton) findViewById(R.id.btnPlayTimer);
			btnPlay.setOnClickListener(this);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

            // Handles the save prompt shown by onBackPressed. Save writes the edits; discard
            // deletes the row only for a new timer. Either way the result is set and the activity
            // finishes.
            dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            updateTimer();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            if (newTimer) {
                                DatabaseHelper db = new DatabaseHelper(EditTimerActivity.this);
                                db.deleteTimer(timer.ID);
                            }
                            break;
                    }

                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    // Goes to the base back handling, so this class's onBackPressed does not show
                    // the prompt again.
                    superOnBackPressed();
                    overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                }
            };

            // Only the positive button acts; cancel just closes the dialog.
            deleteDialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            DatabaseHelper db = new DatabaseHelper(EditTimerActivity.this);
                            db.deleteTimer(timer.ID);

                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            superOnBackPressed();
                            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                            break;
                    }
                }
            };

            // Title bar: Set either the timer's name or "New Timer"/"Edit Timer"
			String titleString = null;
			// The timer's name is used once it is not being edited or has already started;
			// otherwise "New Timer" or "Edit Timer". A null or blank result falls back to the
			// generic timer title.
			if (!editMode || timer.getIsRunning() || timer.getIsPaused()) {
				titleString = timer.Name;
			} else {
				if (newTimer)
					titleString = getString(R.string.new_timer);
				else {
					titleString = getString(R.string.edit_timer);
				}
			}
			if (titleString == null
					|| titleString.trim().equalsIgnoreCase("")) {
				getSupportActionBar().setTitle(getResources().getString(R.string.timer));
			} else {
				getSupportActionBar().setTitle(titleString);
			}

            // Starts the ticker; later calls do nothing while uiTimer is non-null.
            bindUiTimerState();

			settings = new Settings(this);
			// Volume keys on this screen adjust the same stream the alarm plays on.
			setVolumeControlStream(Settings.getAlarmStream());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further runnables from being posted to a destroyed activity.
		if (uiTimer != null) {
			uiTimer.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The lock-screen and screen-on flags are cleared while the screen is not in front;
		// bindWakeLock sets them again on resume.
		visible = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onNewIntent does not call setIntent here, so getIntent() still returns the launch
		// intent, and this silence check repeats on every resume.
		visible = true;

        bindWakeLock();

		boolean killAlarmSound = false;
		if (getIntent().getIntExtra("killAlarmSound", 0) == 1) {
			killAlarmSound = true;
		}
		staticTimerId = getIntent().getIntExtra("timerId", -1);
		if (killAlarmSound)
		{
			AlarmReceiver.silenceAlarm(this, staticTimerId);
		}
	}

    private void bindWakeLock() {
        // Keeps the screen on and wakes it only when that setting is enabled; otherwise the same
        // flags are cleared.
        if (settings.getWakeLock()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

    }

    /**
     * True only while the activity is both started and resumed, that is, in the foreground.
     */
    public static boolean getIsRunning() {
		return active && visible;
	}

	/**
	 * Compares only against the single most recently started id.
	 */
	public static boolean timerIsAlreadyOpen(int timerId) {
		return mostRecentlyOpenedTimerId == timerId;
	}

	/**
	 * schedule(task, 0, period) runs the first tick at once and then repeats with a fixed delay,
	 * on the Timer's own background thread.
	 */
	private void bindUiTimerState() {
        if (uiTimer == null) {
            uiTimer = new Timer();
            uiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTickInBackground();
                }
            }, 0, TIMER_DELAY);
        }
	}

    private void timerTickInBackground() {
        // View work must run on the UI thread, so each background tick posts the refresh there.
        runOnUiThread(runBindDisplayToTimerTick);
    }

    Runnable runBindDisplayToTimerTick = new Runnable()
    {
        @Override
        public void run(){
            // A timer that is still being edited keeps the clock contents bound by onResume.
            if (timer == null || (!timer.getIsRunning() && !timer.getIsPaused())) {
                return;
            }

            if (clockFragment != null) {
                clockFragment.bindToTimer(timer, false);

                // The highlight is drawn only while running, but the counters keep falling while
                // paused. After adding one minute, minYellowCount goes 20, 19, … 0 over about 0.8
                // s.
                if (!timer.getIsPaused())
                    clockFragment.bindToYellowCount(hrYellowCount, minYellowCount, secYellowCount,
                            maxColorCount);

                if (hrYellowCount > 0)
                    hrYellowCount--;
                if (minYellowCount > 0)
                    minYellowCount--;
                if (secYellowCount > 0)
                    secYellowCount--;
            }

            // The visibility check makes the switch to the end-button layout happen only on the
            // first expired tick. A timer that is not expired gets the running layout on every
            // tick, with pause and play swapped according to the paused state.
            if (timer.getIsExpired() && btnStopTimer.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                addTimePanel.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.INVISIBLE);
                btnStopTimer.setVisibility(View.VISIBLE);
                btnStopTimer.setOnClickListener(EditTimerActivity.this);
                btnEditAlarmSound.setVisibility(View.INVISIBLE);
                RelativeLayout alarmSoundImages = (RelativeLayout) findViewById(R.id.changeAlarmSoundImages);
                alarmSoundImages.setVisibility(View.INVISIBLE);
            } else if (!timer.getIsExpired()) {
                progressBar.setVisibility(View.VISIBLE);
                addTimePanel.setVisibility(View.VISIBLE);
                progressBar.setProgress(timer.getPercentageComplete());
                btnPause.setVisibility(timer.getIsPaused() ? View.INVISIBLE : View.VISIBLE);
                btnPlay.setVisibility(timer.getIsPaused() ? View.VISIBLE : View.INVISIBLE);
                btnStopTimer.setVisibility(View.INVISIBLE);
                btnEditAlarmSound.setVisibility(View.VISIBLE);
                RelativeLayout alarmSoundImages = (RelativeLayout) findViewById(R.id.changeAlarmSoundImages);
                alarmSoundImages.setVisibility(View.VISIBLE);
            }
        }
    };

	/**
	 * Copies duration and play-once from the fragments into the model and writes all stored fields
	 * in one update. An empty name keeps the previous name.
	 */
	private void updateTimer() {
		String timerName = this.editTimerFragment.getTimerName();
		timer.TimeInSec = clockFragment.getTimeSettingInSeconds();
        timer.PlaySoundOnlyOnce = editTimerFragment.getPlaySoundOnlyOnce();

		if (!timerName.equalsIgnoreCase("")) {
			timer.Name = timerName;
		}

		DatabaseHelper db = new DatabaseHelper(this);
        db.updateTimer(timer.ID, timer.Name, timer.TimeInSec, timer.AlarmSound, timer.AlarmSoundUri,
                timer.PlaySoundOnlyOnce, timer.ContinueTickingUp);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paused timers show run controls without animation; a timer that is running or not being
		// edited goes through startTimer without animation; a stopped timer in edit mode shows the
		// editable clock.
		if (timer != null) {
			if (timer.getIsPaused()) {
				removeEditControls(false);
			} else if (!editMode || timer.getIsRunning()) {
				this.startTimer(timer,
						false, !timer.getIsPaused());
			} else if (editMode && timer != null) {
				clockFragment.changeToEditState(true, false);
				clockFragment.bindToTimer(timer, true);
				setupAd(mHidingAds);
			}
			btnStopTimer.setOnClickListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getSupportMenuInflater();
		// Uses the same condition as onOptionsItemSelected, so the ids handled there match the
		// menu inflated here.
		if (editMode && !timer.getIsRunning() && !timer.getIsPaused()) {
			menuInflater.inflate(R.menu.activity_edit_timer, menu);
		} else {
			menuInflater.inflate(R.menu.activity_running_timer, menu);
		}

		return true;
	}

	/**
	 * Converts dp to pixels, rounded to nearest. For example, 248 at density 1.5 is 372.5, which
	 * becomes 372.
	 */
	private int getNativeDimension(int dimension)
	{
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dimension * scale + 0.5f);
	}

	/**
	 * Lets the dialog listeners finish through the base back handling without running this class's
	 * prompt logic.
	 */
	public void superOnBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
        // Takes any unsaved clock edit into the model before it is compared with the snapshot.
        if (timer != null && editMode) {
			timer.TimeInSec = clockFragment.getTimeSettingInSeconds();
		}

		boolean timerHasBeenModified = true;
		if (timer == null || timerStringBeforeEdit.equals(timer.getString()))
		{
			timerHasBeenModified = false;
		}

		Log.v(timerStringBeforeEdit, "tag");
		Log.v(timer == null ? "" : timer.getString(), "tag");

		// This is a timer with nothing left to save: not found, not being edited, already started,
		// or matching the snapshot.
		if (timer == null || !newTimer && (!editMode || timer.getIsRunning() || timer.getIsPaused() || !timerHasBeenModified)) {
            // Since && binds tighter than ||, a new timer never takes this branch.
            Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);

			super.onBackPressed();
			overridePendingTransition(R.anim.left_slide_in,
					R.anim.right_slide_out);
		} else if (newTimer && (timer.getIsRunning() || timer.getIsPaused() || timer.getIsExpired() || timerStopped)) {
            // A new timer that has been started was already saved, because removeEditControls
            // calls updateTimer while in edit mode.
            Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);

			super.onBackPressed();
			overridePendingTransition(R.anim.left_slide_in,
					R.anim.right_slide_out);
		} else {
            // The dialog's listener does the finishing, so nothing follows show().
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.save_your_changes)).setPositiveButton(getString(R.string.save), dialogClickListener)
                    .setNegativeButton(getString(R.string.discard), dialogClickListener).show();
		}
	}

	@Override
	public void onStartButtonPressed(TimerModel timerModel) {
		// Starts with animation and a restart.
		startTimer(timerModel, true, true);

		if (timerModel.Name == null || timerModel.Name.trim().equalsIgnoreCase("")) {
			getSupportActionBar().setTitle(getResources().getString(R.string.timer));
		} else {
			getSupportActionBar().setTitle(timerModel.Name);
		}
		vibrate();
	}

	/**
	 * Resets the progress ring to 0 and hides the drawer and edit fragment when the fade animation
	 * ends. Pending edits are saved once, and edit mode is then left so later calls do not write
	 * again. The options menu is rebuilt for the running state.
	 */
	private void removeEditControls(boolean animate) {
        clockFragment.bindToTimer(timer, false);
        clockFragment.changeToEditState(false, animate);
        Animation animSlideOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animSlideOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                slidingDrawer.setVisibility(View.GONE);
                editTimerFragment.getView().setVisibility(View.GONE);
                btnPlay.bringToFront();
                btnPause.bringToFront();
                btnStopTimer.bringToFront();
            }
        });

        progressBar.setProgress(0.0f);
        progressBar.setAnimation(animSlideOut);

        this.bindSoundButton();

		if (editMode) {
            this.updateTimer();
			editMode = false;
		}

		invalidateOptionsMenu();

        if (this.drawerOpen)
            this.closeDrawer(animate);
	}

    private void closeDrawer(boolean animate)
    {
        if (!animate) {
            slidingDrawer.setVisibility(View.GONE);
        } else {
            // Slides the drawer down by its own height over 600 ms. Fill-after keeps it at the end
            // position, because its visibility is left unchanged.
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, slidingDrawer.getHeight());
            ta.setFillAfter(true);
            ta.setDuration(600);//timeToAnimate
            slidingDrawer.startAnimation(ta);
        }
    }

	private void bindSoundButton() {
		// Falls back to the generic label when no sound name is stored.
		if (timer.AlarmSound == null || timer.AlarmSound.trim().equalsIgnoreCase("")) {
			btnEditAlarmSound.setText(getResources().getString(R.string.alarm_sound));
		} else {
			btnEditAlarmSound.setText(timer.AlarmSound);
		}
	}

	/**
	 * Refreshes the snapshot so back compares against the started state. TimerManager starts the
	 * timer only if it is not already running, with restart passed through.
	 */
	private void startTimer(TimerModel timerModel, boolean animate,
			boolean restart) {
		timerStringBeforeEdit = timerModel.getString();
		timer = timerModel;
		mostRecentlyOpenedTimerId = timer.ID;
		removeEditControls(animate);
		if (!timer.getIsRunning()) {
			TimerManager timerManager = TimerManager.get(this);
			timerManager.startTimer(new AtomicReference<TimerModel>(timer),
					restart);
		}

        bindUiTimerState();
		setupAd(mHidingAds);
	}

	/**
	 * The order matters: the ticker stops, then the timer stops, and timerStopped is set before
	 * onBackPressed so a new timer leaves without the prompt.
	 */
	private void endTimer() {
        // Nulling the ticker lets bindUiTimerState create a fresh one. onDestroy cancels it too.
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
        TimerManager.get(this).StopTimer(
				new AtomicReference<TimerModel>(timer));
		vibrate();
		timerStopped = true;
		this.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (editMode && !timer.getIsRunning() && !timer.getIsPaused()) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_done:
                // Saves and finishes directly through the base back handling, with no prompt.
                this.updateTimer();

				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);

				super.onBackPressed();
				overridePendingTransition(R.anim.left_slide_in,
						R.anim.right_slide_out);
				break;
			case R.id.menu_delete_timer:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.delete_timer) + "?").setPositiveButton(getString(R.string.delete), deleteDialogClickListener)
						.setNegativeButton(getString(R.string.cancel), deleteDialogClickListener).show();
				break;
			default:
				break;
			}
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_end_timer:
                this.endTimer();
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		TimerManager timerManager = TimerManager.get(this);
		Uri alarmUri = null;

		if (timer != null && timer.AlarmSoundUri != null) {
			alarmUri = Uri.parse(timer.AlarmSoundUri);
		}

		boolean timeChanged = false;

		// Records the remaining time before the action so the components that change can be
		// highlighted. For example, 0:04:45 plus 30 s becomes 0:05:15: seconds 45→15 and minutes
		// 4→5 change, so both counters are set to 20, while hours are unchanged.
		int sec = this.timer.getSecondsComponentRemaining();
		int min = this.timer.getMinutesComponentRemaining();
		int hr = this.timer.getHoursComponentRemaining();

		// Button clicks
		switch (v.getId()) {
		case R.id.addLarge:
			// 5 × 60 = 300 seconds.
			timerManager.AddSecondsToTimer(
					new AtomicReference<TimerModel>(timer), 5 * 60);
            timeChanged = true;
			break;
		case R.id.addMed:
			timerManager.AddSecondsToTimer(
					new AtomicReference<TimerModel>(timer), 1 * 60);
            timeChanged = true;
			break;
		case R.id.addSmall:
			timerManager.AddSecondsToTimer(
					new AtomicReference<TimerModel>(timer), 30);
            timeChanged = true;
			break;
		case R.id.btnPauseTimer:
			timerManager.PauseTimer(new AtomicReference<TimerModel>(timer));
            clockFragment.bindToTimer(timer, false);
            vibrate();
			break;
		case R.id.btnPlayTimer:
			timerManager.startTimer(new AtomicReference<TimerModel>(timer),
					false);
			vibrate();
			break;
		case R.id.btnStopTimer:
			this.endTimer();
			break;
		case R.id.btnAlarmSound:
			// Opens the notification-sound picker with the current sound preselected and the
			// silent and default entries hidden.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
					getString(R.string.set_alarm_sound));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					alarmUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			// onActivityResult checks neither this request code nor the result code; any returned
			// data carrying a picked URI is applied.
			startActivityForResult(intent, 5);
			break;
		default:
			break;
		}

        if (timeChanged) {
            int secNow = this.timer.getSecondsComponentRemaining();
            int minNow = this.timer.getMinutesComponentRemaining();
            int hrNow = this.timer.getHoursComponentRemaining();
            if (secNow != sec)
                this.secYellowCount = maxColorCount;

            if (minNow != min)
                this.minYellowCount = maxColorCount;

            if (hrNow != hr )
                this.hrYellowCount = maxColorCount;
        }

	}

	// Callback from choose alarm sound
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stores the chosen sound's title and URI string, refreshes the button and the table
		// fragment, and writes only those two fields.
		if (data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(getBaseContext(), uri);
				String name = ringtone.getTitle(getBaseContext());
				timer.AlarmSound = name;
				// Concatenating with "" stores the URI's toString() form.
				timer.AlarmSoundUri = uri + "";
				bindSoundButton();
				this.editTimerFragment.bindToTimer(timer);

				final DatabaseHelper db = new DatabaseHelper(this);
				db.updateTimer(timer.ID, timer.AlarmSound, timer.AlarmSoundUri);
			}
		}
	}

    @Override
    public void onStopped(TimerModel timer) {
    }

    @Override
    public void handleTimeChanged() {
        // Keeps the model's duration in step with clock edits so the snapshot comparison in
        // onBackPressed sees them.
        timer.TimeInSec = clockFragment.getTimeSettingInSeconds();
    }
}
