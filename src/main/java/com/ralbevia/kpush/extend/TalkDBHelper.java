/*
 * Keeps chat messages in the SQLite database "neotmt", in one table `talk_message`, keyed by a
 * numeric `id` and grouped by `talk_id`. Rows are written from and read back into `AlrimDataModel`
 * through its first constructor. `selectAll` pages one talk's rows and inserts date-header models
 * between them. `updateConfirm` and `updatePrevConfirm` change the stored not-confirmed count, and
 * `updatePrevConfirm` blanks it.
 */
package com.ralbevia.kpush.extend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralbevia.kpush.activity.Commons;

import java.util.ArrayList;

public class TalkDBHelper extends SQLiteOpenHelper{
	private static final String TAG = "TalkDBHelper";
	
	private static final String DATABASE_NAME = "neotmt";
	/**
	 * Raising this calls `onUpgrade`, which does nothing, so an existing table keeps its current
	 * columns.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "talk_message";
	
	public static final String KEY_SECTION = "Section";
	public static final String KEY_ID = "id";
	public static final String KEY_TALK_ID = "talk_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SEND_ID = "send_id";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_DATE = "date";
	public static final String KEY_TIME = "datetime";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FILENAME = "filename";
	/**
	 * Stored as TEXT; `updatePrevConfirm` sets it to an empty string.
	 */
	public static final String KEY_CONFIRM = "not_confirm_count";
	
	Commons cm = new Commons();
	
	public TalkDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		// `select` and `selectAll` read columns by index 0 to 9, so this column order has to stay
		// as written.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
				KEY_ID + " INTEGER PRIMARY KEY," +
				KEY_TALK_ID + " TEXT," +
				KEY_NAME + " TEXT," +
				KEY_SEND_ID + " TEXT," +
				KEY_MESSAGE + " TEXT, " + 
				KEY_DATE + " TEXT, " + 
				KEY_TIME + " TEXT, " +
				KEY_TYPE + " TEXT, " +
				KEY_FILENAME + " TEXT, " +
				KEY_CONFIRM + " TEXT " +")";
				
		db.execSQL(CREATE_TABLE);
	}
	
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

	}
	
	/**
	 * Sets the count of the row whose `id` matches and returns the number of rows changed, which
	 * is 0 when none match.
	 */
	public int updateConfirm(String id, String count){ 
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_CONFIRM, count);
		
		return db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
	}
	
	public void updatePrevConfirm(int id, String talk_id){ 
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Blanks the count on every row of the talk up to and including `id`; for example, `id` 40
		// clears rows 1 to 40 of that `talk_id`.
		String sql = "UPDATE talk_message SET not_confirm_count = '' WHERE talk_id = ? AND id <= "+id;
		
		db.execSQL(sql, new Object[] { String.valueOf(talk_id) });
	}
	
	public void insert(AlrimDataModel dataModel){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_ID, dataModel.getId());
		values.put(KEY_TALK_ID, dataModel.getSeq());
		values.put(KEY_NAME, dataModel.getName());
		values.put(KEY_SEND_ID, dataModel.getSenderId());
		values.put(KEY_MESSAGE, dataModel.getMessage());
		values.put(KEY_DATE, dataModel.getDate());
		values.put(KEY_TIME, dataModel.getDatetime());
		values.put(KEY_TYPE, dataModel.getType());
		values.put(KEY_FILENAME, dataModel.getFilename());
		values.put(KEY_CONFIRM, dataModel.getCount());
		
		// `insert` returns -1 when the row is rejected, for example a duplicate `id`; the result
		// is only logged.
		long result = db.insert(TABLE_NAME, null, values);
		Log.d(TAG, "TalkDBHelper :: insert Flag ----------------------------->"+result);
		db.close();
	}
	
	/**
	 * Returns null when no row has this `id`; otherwise `section` is 0 and `dataset` is "".
	 */
	public AlrimDataModel select(String id){
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_TALK_ID, KEY_NAME, KEY_SEND_ID, KEY_MESSAGE, KEY_DATE, KEY_TIME, KEY_TYPE, KEY_FILENAME, KEY_CONFIRM}, 
				KEY_ID + "= ?",
				new String[] {id}, null, null, null, null);
		
		if(cursor != null)
			cursor.moveToFirst();

		if(cursor.moveToFirst()){
			AlrimDataModel dataModel = new AlrimDataModel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), 0, "");
			cursor.close();
			
			return dataModel;
		}
		else{
			cursor.close();
			return null;	
		}
	}
	
	public ArrayList<AlrimDataModel> selectAll(int listCount, int end_row, String talk_id){
		ArrayList<AlrimDataModel> dataModels = new ArrayList<AlrimDataModel>();
		String selectQuery = "";

		int limit = listCount;
		int offset = 0;
		String before_date = "";
		Boolean header_added = false;
		
		// The page ends at `end_row`: for `listCount` 20 and `end_row` 50, offset is 30 and limit
		// 20; for `end_row` 15, limit is 15 and offset 0.
		if(end_row >= listCount)
			offset = end_row - limit;
		else{
			limit = end_row;
		}
		
		if(offset >= 0){
			selectQuery = "SELECT  * FROM " + TABLE_NAME + 
					" WHERE talk_id = ? " +
					" LIMIT "+limit+" OFFSET "+offset;

			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(talk_id) });

			if(cursor.moveToFirst()){
				do{
					String id = cursor.getString(0);
					String t_id = cursor.getString(1);
					String name = cursor.getString(2);
					String send_id = cursor.getString(3);
					String message = cursor.getString(4);
					String date = cursor.getString(5);
					String datetime = cursor.getString(6);
					String type = cursor.getString(7);
					String filename = cursor.getString(8);
					String confirm_count = cursor.getString(9);
					
					// the first page starts with a date section header
					if(offset == 0 && header_added.equals(false)){
						dataModels.add(new AlrimDataModel("", "", "", "", "", date, "", "", "", "", 1, ""));
						header_added = true;
					}
					
					// `before_date` takes the first row's date, so the first row never triggers
					// the date-change header below.
					if(before_date.equals("")){
						before_date = date;
					}
					
					// a new date section header whenever the date changes
					if(before_date.equals(date) == false){
						before_date = date;
						dataModels.add(new AlrimDataModel("", "", "", "", "", date, "", "", "", "", 1, ""));
					}
					
					// Dates A, A, B on the first page give the list [header A, A, A, header B, B].
					dataModels.add(new AlrimDataModel(id, t_id, name, send_id, message, date, datetime, type, filename, confirm_count, 0, ""));
				}
				while(cursor.moveToNext());
				
				cursor.close();
				return dataModels;
			}
			else{
				cursor.close();
				// A page with no rows returns null rather than an empty list.
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	public int selectMaxId(String talk_id){
		String selectQuery = "";

		int maxId = 0;
			
		// An aggregate query returns one row even when the talk has no messages.
		selectQuery = "SELECT  MAX("+KEY_ID+") FROM " + TABLE_NAME + 
					" WHERE talk_id = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(talk_id) });

		if(cursor.moveToFirst()){
			maxId = cursor.getInt(0);
		}
		else{
			db.close();
		}
		cursor.close();
		
		return maxId;
	}
	
	/**
	 * Rewrites `id`, `talk_id`, `name`, `message`, `send_id`, `date` and `datetime`; `type`,
	 * `filename` and the count are left as they were.
	 */
	public int update(AlrimDataModel dataModel){ 
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_ID, dataModel.getId());
		values.put(KEY_TALK_ID, dataModel.getSeq());
		values.put(KEY_NAME, dataModel.getName());
		values.put(KEY_MESSAGE, dataModel.getMessage());
		values.put(KEY_SEND_ID, dataModel.getSenderId());
		values.put(KEY_DATE, dataModel.getDate());
		values.put(KEY_TIME, dataModel.getDatetime());
		
		return db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(dataModel.getId()) });
	}
	
	public void delete(AlrimDataModel dataModel){ 

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_NAME, KEY_ID + " = ?", new String[] { String.valueOf(dataModel.getId()) });
		db.close();
	}
	
	public int getCount(String talk_id){
		// The count comes from fetching every row of the talk and reading the cursor's size.
		String countQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE talk_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(talk_id) });
		int count = 0;

		count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	public Boolean delete(String talk_id){
		SQLiteDatabase db = this.getWritableDatabase();
		
		// True when at least one row of the talk was deleted.
		return db.delete(TABLE_NAME, KEY_TALK_ID + "= ?", new String[] { String.valueOf(talk_id) }) > 0;
	}
}
