/*
 * Stores timers in one SQLite table and converts rows to and from TimerModel objects. onCreate
 * builds the table and seeds three default timers. Every read goes through getTimersWithSql, which
 * finds each column by the ordinal of a TimersColumns constant, so the enum order must match the
 * CREATE TABLE column order. Writes go through insertTimer or the updateTimer overloads, which all
 * end in update. Public methods open the database, do their work and close it again, except
 * insertTimer(SQLiteDatabase, ...), which leaves the handle to its caller. Dates are stored as
 * text in the one shared formatter's pattern.
 */
package com.allanor.timerplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.allanor.timerplus.models.TimerModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Column names, listed here in the same order as the columns in the CREATE TABLE statement in
	 * onCreate.
	 */
	final static String colID = "timerID";
	final static String colName = "timerName";
	final static String colTimeInSec = "timeInSec";
	final static String colTempTimeInSec = "tempTimeInSec";
	final static String colTimeLastStarted = "timeLastStarted";
	final static String colTimeLastStopped = "timeLastStopped";
	final static String colPaused = "paused";
	final static String colPlaySoundOnlyOnce = "playSoundOnlyOnce";
	final static String colContinueTickingUp = "continueTickingUp";
	final static String colAlarmSound = "alarmSound";
	final static String colAlarmSoundUri = "alarmSoundUri";
	final static String colTimerOrder = "displayOrder";

    private Context context;
    /**
     * One formatter is shared by every date write and read, so stored text and parsing always use
     * the same pattern. SimpleDateFormat keeps internal state, so sharing one helper across
     * threads also shares this object.
     */
    private SimpleDateFormat formatter;

	/**
	 * Each ordinal is used as a cursor column index on SELECT * results, so each constant must sit
	 * at the position of its column in onCreate: Id is 0 and Paused is 11. Adding or moving a
	 * constant without changing the table shifts every later read.
	 */
	public static enum TimersColumns
	{
		Id,
		TimerName,
		TimeInSec,
        TempTimeInSec,
        DisplayOrder,
		TimeLastStarted,
		TimeLastStopped,
		PlaySoundOnlyOnce,
        ContinueTickingUp,
		AlarmSound,
        AlarmSoundUri,
		Paused
	}
	
	static final String dbName="TimerPlus";
	static final String timersTable="Timers";
	
	public DatabaseHelper(Context context) {
		// Schema version 1, and onUpgrade does nothing, so a change to the CREATE TABLE statement
		// does not reach databases that already exist on a device.
		super(context, dbName, null, 1);
        this.context = context;

        // The pattern has no zone or milliseconds, so stored times lose sub-second precision and
        // use the default time zone.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		try
        {
            String sql = "CREATE TABLE " + timersTable + " " +
                    "(" +
                    colID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    colName + " TEXT, " +
                    colTimeInSec + " INTEGER, " +
                    colTempTimeInSec + " INTEGER, " +
                    colTimerOrder + " INTEGER, " +
                    colTimeLastStarted + " DATETIME, " +
                    colTimeLastStopped + " DATETIME, " +
                    colPlaySoundOnlyOnce + " INTEGER, " +
                    colContinueTickingUp +" INTEGER, " +
                    colAlarmSound + " TEXT, " +
                    colAlarmSoundUri + " TEXT, " +
                    colPaused + " INTEGER" +
                    ");";

            db.execSQL(sql);

            // One model object is reused for all three seed rows. Each insert copies its fields
            // into new ContentValues, so overwriting name, order and seconds afterwards leaves
            // rows already written unchanged.
            TimerModel model = new TimerModel();
            String defaultSoundName = "";
            String defaultUri = "";

            // If the default notification sound can't be resolved, the catch leaves both strings
            // empty and seeding still goes on.
            try {
                Uri ringSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(this.context, ringSound);
                defaultSoundName = ringtone.getTitle(this.context);
                defaultUri = ringSound.toString();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            model.Name = context.getString(R.string.default_timer_1_name);
            model.DisplayOrder = 0;
            model.TimeInSec = Integer.parseInt(context.getString(R.string.default_timer_1_sec));
            model.AlarmSound = defaultSoundName;
            model.AlarmSoundUri = defaultUri;
            // Uses the db handed to onCreate, not a second handle opened from inside creation.
            insertTimer(db, model);
            model.Name = context.getString(R.string.default_timer_2_name);
            model.DisplayOrder = 1;
            model.AlarmSound = defaultSoundName;
            model.AlarmSoundUri = defaultUri;
            model.TimeInSec = Integer.parseInt(context.getString(R.string.default_timer_2_sec));
            insertTimer(db, model);
            model.Name = context.getString(R.string.default_timer_3_name);
            model.DisplayOrder = 2;
            model.AlarmSound = defaultSoundName;
            model.AlarmSoundUri = defaultUri;
            model.TimeInSec =  Integer.parseInt(context.getString(R.string.default_timer_3_sec));
            insertTimer(db, model);
        }
        catch (Exception ex)
        {
            // Any failure is logged and swallowed, including a default-seconds string that
            // Integer.parseInt rejects. Creation can then end with fewer than three seed rows, or
            // with no table if execSQL itself failed.
            Log.d("DB Create", ex.getMessage() + " " + ex.getStackTrace());
        }
	}
	
	public boolean getTimersTableExists() {
		return doesTableExist(timersTable);
	}
	
	public int getNumberOfTimersInDb() {
		// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
		// and the result is 0.
		String q = "select count(*) from " + timersTable;
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(q, null);
		c.moveToFirst();
		count = c.getInt(0);
		c.close();
		db.close();
		return count;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}
	
	private boolean doesTableExist(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The name is concatenated into the SQL, and the only caller passes the timersTable
		// constant.
		Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
		boolean tableExists = false;
		if (c != null) {
			if (c.getCount() > 0) {
				tableExists = true;
				c.close();
			}
			c.close();
		}
		
		db.close();
		return tableExists;
	}

	/**
	 * Runs the row insert in its own transaction. The insert is committed at endTransaction
	 * because setTransactionSuccessful was called first.
	 */
	public TimerModel insertTimer(TimerModel toInsert) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		TimerModel result = insertTimer(db, toInsert);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return result;
	}


    private SimpleDateFormat getDateFormat(){
        return formatter;
    }

    /// <param name="sqlDatabase">
    /// The WritableDatabase in which to perform the INSERT.
    /// </param>
    /// <param name="toInsert">
    /// The timer to insert.
    /// </param>
    /// <returns>
    /// The TimerModel with updated fields (e.g. ID).
    /// </returns>


    /// It is assumed that the sqlDatabase is being handled from an outer method.
    public TimerModel insertTimer(SQLiteDatabase sqlDatabase, TimerModel toInsert) throws Exception {

        // Check if the timerModel is null
        if (toInsert == null){
            // A null model is returned as null and nothing is written.
            toInsert = null;
        }
        else{
            // Object fields are only put when non-null. Absent columns are stored as NULL, which
            // getTimersWithSql reads back as null strings and unset dates.
            ContentValues cv = new ContentValues();

            // Timer Name
            if (toInsert.Name != null){
                cv.put(colName, toInsert.Name);
            }

            // Continue Ticking Up
            cv.put(colContinueTickingUp, toInsert.ContinueTickingUp);

            // Play Sound Only Once
            cv.put(colPlaySoundOnlyOnce, toInsert.PlaySoundOnlyOnce);

            // Time In Sec
            cv.put(colTimeInSec, toInsert.TimeInSec);

            // Temp Time In Sec
            cv.put(colTempTimeInSec, toInsert.TemporaryTimeInSec);

            // Alarm Sound
            if (toInsert.AlarmSound != null){
                cv.put(colAlarmSound, toInsert.AlarmSound);
            }

            if (toInsert.AlarmSoundUri != null){
                cv.put(colAlarmSoundUri, toInsert.AlarmSoundUri);
            }

            if (toInsert.LastStarted != null){
                cv.put(colTimeLastStarted, getDateFormat().format(toInsert.LastStarted));
            }

            if (toInsert.LastStopped != null){
                cv.put(colTimeLastStopped, getDateFormat().format(toInsert.LastStopped));
            }

            // Paused is written as formatted date text, like the two other times, and is parsed
            // back the same way on read.
            if (toInsert.Paused != null) {
                cv.put(colPaused, getDateFormat().format(toInsert.Paused));
            }

            cv.put(colTimerOrder, toInsert.DisplayOrder);

            // Inserts a single row
            long id = sqlDatabase.insert(timersTable, colTimeLastStarted, cv);
            Log.v("DatabaseHelper", "Inserted timer: " + id);
            // insert returns -1 when the row can't be written, and the ID then becomes -1.
            // colTimeLastStarted is the nullColumnHack, so a row can still be inserted if cv were
            // empty.
            toInsert.ID = (int) id;
        }

        return toInsert;
    }

    public TimerModel getTimerById(int timerId) {
        // timerId is an int and colID is the primary key, so this matches at most one row.
        String selectQuery = "SELECT * FROM " + timersTable + " WHERE " + colID + "=" + timerId;
        List<TimerModel> timers = getTimersWithSql(selectQuery);
        if (timers == null || timers.isEmpty()){
            return null;
        }
        return timers.get(0);
    }

    /**
     * Returns an empty list, not null, when no row matches. This opens its own handle and closes
     * it after the cursor.
     */
    private List<TimerModel> getTimersWithSql(String sql){
        List<TimerModel> toReturn = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                TimerModel model = new TimerModel();
                // Each value is read by the position of its column in SELECT *, taken from
                // TimersColumns.
                model.ID = c.getInt(TimersColumns.Id.ordinal());
                model.Name = c.getString(TimersColumns.TimerName.ordinal());
                // Boolean fields are stored as 1 or 0 and read back as true for any value above 0.
                model.ContinueTickingUp = c.getInt(TimersColumns.ContinueTickingUp.ordinal()) > 0;
                model.DisplayOrder = c.getInt(TimersColumns.DisplayOrder.ordinal());

                // Save the values (strings) temporarily while they are parsed
                String lastStarted = c.getString(TimersColumns.TimeLastStarted.ordinal());
                String lastStopped = c.getString(TimersColumns.TimeLastStopped.ordinal());
                String paused = c.getString(TimersColumns.Paused.ordinal());

                // Parse the temporary values to Date objects
                if (lastStarted != null) {
                    try {
                        model.LastStarted = getDateFormat().parse(lastStarted);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (lastStopped != null) {
                    try {
                        model.LastStopped = getDateFormat().parse(lastStopped);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (paused != null) {
                    try {
                        model.Paused = getDateFormat().parse(paused);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                model.PlaySoundOnlyOnce = c.getInt(TimersColumns.PlaySoundOnlyOnce.ordinal()) > 0;
                model.TimeInSec = c.getInt(TimersColumns.TimeInSec.ordinal());
                model.TemporaryTimeInSec = c.getInt(TimersColumns.TempTimeInSec.ordinal());
                model.AlarmSound = c.getString(TimersColumns.AlarmSound.ordinal());
                model.AlarmSoundUri = c.getString(TimersColumns.AlarmSoundUri.ordinal());
                toReturn.add(model);
            } while (c.moveToNext());

        }
        c.close();
        db.close();

        return toReturn;
    }

    public List<TimerModel> getTimersSortedByDisplayOrder(){
        // Rows with equal displayOrder come back in an order the query does not fix.
        String selectQuery = "SELECT * FROM " + timersTable + " ORDER BY " + colTimerOrder;

        return getTimersWithSql(selectQuery);
    }

    public void updateTimer(int timerId, String timerName, int timeInSec, String alarmSound, String alarmSoundUri, boolean playSoundOnlyOnce, boolean continueCountingAfterAlarm){
        // Null sound strings become empty strings, so these columns hold empty text rather than
        // NULL.
        if (alarmSound == null){
            alarmSound = "";
        }

        if (alarmSoundUri == null){
            alarmSoundUri = "";
        }

        ContentValues c = new ContentValues(6);
        c.put(colName, timerName);
        c.put(colTimeInSec, timeInSec);
        c.put(colAlarmSound, alarmSound);
        c.put(colAlarmSoundUri, alarmSoundUri);
        c.put(colPlaySoundOnlyOnce, playSoundOnlyOnce);
        c.put(colContinueTickingUp, continueCountingAfterAlarm);

        // The column name is written literally here rather than through colID, so renaming colID
        // also needs this string changed.
        String whereClause ="timerID=?";
        String[] whereArgs = new String[] { Integer.toString(timerId) };

        update(c, whereClause, whereArgs);
    }

    public void updateTimer(int timerId, Date timeLastStarted, Date timeLastStopped, Date paused){
        ContentValues c = new ContentValues(3);
        // A null date goes through getDateString and is stored as empty text, which reads back as
        // no date.
        c.put(colTimeLastStarted, getDateString(timeLastStarted));
        c.put(colTimeLastStopped, getDateString(timeLastStopped));
        c.put(colPaused, getDateString(paused));

        String whereClause ="timerID=?";
        String[] whereArgs = new String[] { Integer.toString(timerId) };

        update(c, whereClause, whereArgs);
    }

    public void updateTimer(int timerId, Date timeLastStarted, Date timeLastStopped, Date paused, int tempTimerInSec){
        ContentValues c = new ContentValues(4);
        c.put(colTimeLastStarted, getDateString(timeLastStarted));
        c.put(colTimeLastStopped, getDateString(timeLastStopped));
        c.put(colPaused, getDateString(paused));
        // Same as the three-date overload, plus the extra seconds kept in tempTimeInSec.
        c.put(colTempTimeInSec, tempTimerInSec);

        String whereClause ="timerID=?";
        String[] whereArgs = new String[] { Integer.toString(timerId) };

        update(c, whereClause, whereArgs);
    }

    public void updateTimer(int timerId, int displayOrder){
        ContentValues c = new ContentValues(1);
        // Changes only the display order, leaving timer state and settings untouched.
        c.put(colTimerOrder, displayOrder);

        String whereClause ="timerID=?";
        String[] whereArgs = new String[] { Integer.toString(timerId) };

        update(c, whereClause, whereArgs);
    }

    public void updateTimer(int timerId, String alarmSound, String alarmSoundUri){
        if ( alarmSound == null){
            alarmSound = "";
        }
        if (alarmSoundUri == null){
            alarmSoundUri = "";
        }

        ContentValues c = new ContentValues(2);
        c.put(colAlarmSound, alarmSound);
        c.put(colAlarmSoundUri, alarmSoundUri);

        String whereClause ="timerID=?";
        String[] whereArgs = new String[] { Integer.toString(timerId) };

        update(c, whereClause, whereArgs);
    }

    /**
     * Every updateTimer overload ends here and runs in its own transaction on a fresh handle. An
     * ID that matches no row changes nothing, and the affected-row count is discarded.
     */
    private void update(ContentValues cv, String whereClause, String[] whereArgs){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.update(timersTable, cv, whereClause, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Null maps to empty text, not SQL NULL, so cleared times are stored as "".
     */
    private String getDateString(Date date){
        if (date == null){
            return "";
        }

        return formatter.format(date);
    }

    public void deleteTimer(int timerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Deleting an ID that doesn't exist removes nothing and raises no error.
        db.delete(timersTable, colID + "= ?", new String[] { Integer.toString(timerId) });
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

}
