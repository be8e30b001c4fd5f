/*
 * Keeps the app's messages and image attachments in a local SQLite database, reached through one
 * shared instance whose connection is reopened when needed. Server JSON arrays come in through
 * InsertMessage, which maps their keys onto the MESSAGE columns in one transaction, and
 * SyncMessages applies delete and edit events. The read methods either group stored rows into
 * conversations keyed by number pair or give one summary per sender. Bitmaps are kept as PNG blobs
 * in ATTACHMENT under a message id. Every method works on the shared database field, so after
 * close() or DeleteAllDatabase() the caller must go through instance() or open() first.
 */
package com.dalsabex.hydetext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

	private static final String TAG = "DatabaseManager";
	private DbHelper dbHelper;
	/**
	 * The one connection that every query and write below uses; open() and instance() replace it
	 * after it has been closed.
	 */
	private SQLiteDatabase database;
	/**
	 * When false, InsertMessage only walks and logs the JSON, and nothing is written to the table.
	 */
	private boolean USE_TRANSACTION = true; // 트랜잭션을 사용하는 삽입 함수 사용 플래그
	
	private static final String MESSAGE_TABLE = "MESSAGE";
	private static final String MESSAGE_ID = "_id"; // standard
	private static final String MESSAGE_TO_NUM = "to_number";
	private static final String MESSAGE_FROM_NUM = "from_number";
	private static final String MESSAGE_MSG = "message";
	private static final String MESSAGE_TIME = "time";
	private static final String MESSAGE_DIRECTION = "direction"; //0: odds, 1: even
	private static final String MESSAGE_READ = "read";
	private static final String MESSAGE_ATTACHMENT = "attachment"; // json array string 으로 저장
	/**
	 * Holds the status number taken from the server JSON; SyncMessages sets it to 500 for edited
	 * messages.
	 */
	private static final String MESSAGE_STATUS = "status";
	
	
	private static final String ATTACH_TABLE = "ATTACHMENT";
	private static final String ATTACH_ID = "message_id"; // bind with $MESSAGE_ID
	private static final String ATTACH_IMAGE = "attachment";
	
	/**
	 * Because _id is TEXT, ids compare as strings, and the primary key is what lets "insert or
	 * ignore" drop a repeated id. The attachment column receives the JSON text of the message's
	 * attachments array.
	 */
	private static final String SQL_CREATE_TABLE_MESSAGE =
			"CREATE TABLE " + MESSAGE_TABLE + " (" +
					MESSAGE_ID + " TEXT PRIMARY KEY," +
					MESSAGE_TO_NUM + " TEXT," +
					MESSAGE_FROM_NUM + " TEXT," +
					MESSAGE_MSG + " TEXT," +
					MESSAGE_TIME + " int," +
					MESSAGE_DIRECTION + " int," +
					MESSAGE_READ + " int," +
					MESSAGE_ATTACHMENT + " BLOB," +
					MESSAGE_STATUS + " int" +
					")";
	
	/**
	 * Created right after the MESSAGE table in onCreate, and dropped by name through
	 * SQL_DELETE_MESSAGE_IDX.
	 */
	private static final String[] SQL_CREATE_MESSAGE_IDX = {
		    "create index if not exists messages_read_idx on " + MESSAGE_TABLE + " (" + MESSAGE_READ + ")",
		    "create index if not exists messages_to_number_idx on " + MESSAGE_TABLE + " (" + MESSAGE_TO_NUM + ")",
		    "create index if not exists messages_from_number_idx on " + MESSAGE_TABLE + " (" + MESSAGE_FROM_NUM + ")",
		    "create index if not exists messages_time_idx on " + MESSAGE_TABLE + " (" + MESSAGE_TIME + ")"
		  };
	
	/**
	 * message_id is not unique, so one message can own many image rows.
	 */
	private static final String SQL_CREATE_TABLE_ATTACHMENT =
			"CREATE TABLE " + ATTACH_TABLE + " (" +
					ATTACH_ID + " TEXT," +
					ATTACH_IMAGE + " BLOB," +
					"FOREIGN KEY(" + ATTACH_ID + ") REFERENCES " + MESSAGE_TABLE + "(" + MESSAGE_ID  + ") ON DELETE CASCADE" +
					")";
	
	
	/**
	 * These two empty the tables but keep the schema; they are used by DeleteAllData.
	 */
	private static final String SQL_DELETE_DATA_MESSAGE =
			"DELETE FROM " + MESSAGE_TABLE;
	private static final String SQL_DELETE_DATA_ATTACHMENT =
			"DELETE FROM " + ATTACH_TABLE;
	/**
	 * These drop the tables themselves; they are used by onUpgrade and DeleteAllDatabase.
	 */
	private static final String SQL_DELETE_TABLE_MESSAGE =
			"DROP TABLE IF EXISTS " + MESSAGE_TABLE;
	private static final String SQL_DELETE_TABLE_ATTACHMENT =
			"DROP TABLE IF EXISTS " + ATTACH_TABLE;

	/**
	 * Each name matches one index in SQL_CREATE_MESSAGE_IDX; "if exists" lets these run after the
	 * table drop, which already removes the table's indexes.
	 */
	private static final String[] SQL_DELETE_MESSAGE_IDX = {
		    "drop index if exists messages_read_idx",
		    "drop index if exists messages_to_number_idx",
		    "drop index if exists messages_from_number_idx",
		    "drop index if exists messages_time_idx"
	};

	
	/**
	 * Opens TEXTHYDE.db, builds the schema the first time the file is opened, and rebuilds it
	 * empty whenever the stored version differs from DATABASE_VERSION.
	 */
	public class DbHelper extends SQLiteOpenHelper {
		
		public static final String DATABASE_NAME = "TEXTHYDE.db";
		/**
		 * Changing this number makes the next open run onUpgrade or onDowngrade, and both of them
		 * discard all stored data.
		 */
		public static final int DATABASE_VERSION = 1;

		public DbHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Opens the file by path in read-only mode, apart from the helper, and closes it again at
		 * once, so it only tests whether it can be opened. When the file is absent or unreadable,
		 * SQLiteException leaves checkDB null and the result is false.
		 */
		public boolean CheckDatabase(Context context) {
		       SQLiteDatabase checkDB = null;
		       try {
		           String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
		           checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		           checkDB.close();
		       } catch(SQLiteException e) { }
		       return checkDB != null ? true : false;
		   }
		
		/**
		 * Returns true when sqlite_master has at least one row naming table_name. With doOpen
		 * false the given handle is used as it is, so it must already be open. With doOpen true, a
		 * missing or closed handle is replaced by the helper's readable database, and a writable
		 * one is closed and reopened before the query.
		 */
		public boolean CheckTable(String table_name, boolean doOpen, SQLiteDatabase database) {
	        SQLiteDatabase mDatabase = database;
	        Cursor cursor;
	        if (doOpen) {
	            if (mDatabase == null || !mDatabase.isOpen()) {
	                mDatabase = getReadableDatabase();
	            }
	            if (!mDatabase.isReadOnly()) {
	                mDatabase.close();
	                mDatabase = getReadableDatabase();
	            }
	        }
	        cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_name + "'", null);
	        if (cursor != null) {
	            if (cursor.getCount() > 0) {
	                cursor.close();
	                return true;
	            }
	            cursor.close();
	        }
	        return false;
		}

		/**
		 * Creates MESSAGE first, because the indexes need that table to exist. The CREATE TABLE
		 * statements have no IF NOT EXISTS, so this expects both tables to be absent. The
		 * constructor and CreateDatabase also call it directly.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE_MESSAGE);
			for (String table_idx_query : SQL_CREATE_MESSAGE_IDX) {
				db.execSQL(table_idx_query);
			}
			 
			db.execSQL(SQL_CREATE_TABLE_ATTACHMENT);
			
			Log.d(TAG, "Database Created");
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(SQL_DELETE_TABLE_MESSAGE);
			for (String idx_deleteIdx : SQL_DELETE_MESSAGE_IDX) {
				db.execSQL(idx_deleteIdx);
			}
			db.execSQL(SQL_DELETE_TABLE_ATTACHMENT);
			onCreate(db);
		}


		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	
    private static DatabaseManager fSingleton;

    /**
     * synchronized keeps two threads from each building a manager. The isOpen check reopens the
     * connection after close() or DeleteAllDatabase(), so callers should fetch the manager here
     * each time and not keep one across a close.
     */
    public static synchronized DatabaseManager instance() {
        if (fSingleton == null) {
            fSingleton = new DatabaseManager();
        }
        if (!fSingleton.database.isOpen()) {
        	fSingleton.database = fSingleton.dbHelper.getWritableDatabase();
        }
        return fSingleton;
    }

    /**
     * getWritableDatabase runs onCreate for a new file. onCreate is then run again only when the
     * file can't be opened by path or the MESSAGE table is missing from the open connection.
     */
    public DatabaseManager() {
        super();
        dbHelper = new DbHelper(Application.getAppContext());
        database = dbHelper.getWritableDatabase();
        if(!dbHelper.CheckDatabase(Application.getAppContext()) || !dbHelper.CheckTable(MESSAGE_TABLE, false, database)) dbHelper.onCreate(database);
    }

	
	//
	//
	//		Custom Method
	//
	//
    
    
    public void InsertMessage(JSONArray jsonArray) {
    	// A null array is ignored. With the flag false, GetContentValuesFromJSON only logs, and
    	// its result is dropped.
    	if (jsonArray != null) {
			if (USE_TRANSACTION) { // Transaction 용
				InsertMessageFromJSONArray(jsonArray);
			} else {
				GetContentValuesFromJSON(jsonArray);
			}
		}
    }
    
    
    /**
     * Both numbers must match in their stored order, which for messages whose direction is not 1
     * is the reverse of the server JSON (see InsertMessageFromJSONArray). A null argument becomes
     * the text "null" through String.valueOf and so matches no row.
     */
    public void DeleteMessages(String to, String from) {
    	database.delete(MESSAGE_TABLE, "to_number=? and from_number=?", new String[]{String.valueOf(to), String.valueOf(from)});
    }
    
    
    
    /**
     * Each object carries a type and may carry id and ids. Ids under type "D" are deleted, ids
     * under "E" get status 500, and objects of any other type only feed last_id. Returns null for
     * a null or empty array, and "" when no object has an id.
     */
    public String SyncMessages(JSONArray jsonArray) {

    	if(jsonArray == null || jsonArray.length() == 0) return null;
    	
        ArrayList<String> deleteRow = new ArrayList<String>();
        ArrayList<String> updateRow = new ArrayList<String>();
        String last_id = "";
        
        for (int i = 0; i < jsonArray.length(); i++) {
        	
        	// A JSONException skips the rest of this object, but ids already queued from it stay
        	// queued.
        	try {	
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		String type = jsonObject.getString("type");
	            
	            Iterator<String> iter = jsonObject.keys();
	
	            while (iter.hasNext()) {
	
	                String key = iter.next();
	                if (key.equals("id")) {
	                	// compareTo compares strings, not numbers: with ids "12" and "100",
	                	// last_id ends as "12", because '2' sorts after '0'.
	                	if(last_id.compareTo(jsonObject.getString(key)) < 0) last_id = jsonObject.getString(key);
	                } else if (key.equals("ids")) {
	                	JSONArray ids =  jsonObject.getJSONArray(key);
	                	
	                	for (int j = 0; j < ids.length(); j++) {
	                		if(type.equals("D")) {
	                			deleteRow.add(ids.getString(j));
	                		} else if(type.equals("E")) {
	                			updateRow.add(ids.getString(j));
	                		}
	                	}
	                }
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        String query = "delete from " + MESSAGE_TABLE +" where " + MESSAGE_ID + " = ?"; 
        String update_query = "update " + MESSAGE_TABLE + " set " + MESSAGE_STATUS + " = 500" + " where " + MESSAGE_ID + " = ?";
       
        // Deletes and status updates commit together in one transaction, and each kind reuses one
        // compiled statement.
        database.beginTransactionNonExclusive();
        
        SQLiteStatement statement = database.compileStatement(query);
        for (int i = 0; i < deleteRow.size(); i++) {
            statement.bindString(1, deleteRow.get(i) + "");
            statement.execute();
            // Clears parameter 1 before the next id; the statement is closed before
            // compileStatement replaces it for the updates.
            statement.clearBindings();
        }
        statement.close();
        
        statement = database.compileStatement(update_query);
        for (int i = 0; i < updateRow.size(); i++) {
            statement.bindString(1, updateRow.get(i) + "");
            statement.execute();
            statement.clearBindings();
        }
        statement.close();
        
        database.setTransactionSuccessful();
        database.endTransaction();
        
        return last_id;
    }
    
    
    /**
     * Sets read = 1 for each listed _id in one transaction. An unknown id changes nothing, a null
     * list returns at once, and an empty list commits an empty transaction.
     */
    public void UpdateReadMessage(ArrayList<String> ids) {
    	
    	if(ids == null) return;
    	
        String query = "update " + MESSAGE_TABLE + " set " + MESSAGE_READ + " = 1" + " where " + MESSAGE_ID + " = ?"; 
       
        database.beginTransactionNonExclusive();
        
        SQLiteStatement statement = database.compileStatement(query);
        for (int i = 0; i < ids.size(); i++) {
            statement.bindString(1, ids.get(i));
            statement.execute();
            statement.clearBindings();
        }
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        
    }
    
    
    /**
     * Public entry for storing images; InsertAttachment does the work.
     */
    public void InsertAttachments(ArrayList<Bitmap> bMsgAttach, String msgId) {
    	InsertAttachment(bMsgAttach, msgId);
    }
    
    
    /**
     * Public entry for reading images; GetAttachmentsWithId does the work.
     */
    public ArrayList<Bitmap> GetAttachments(String msgId) {
    	return GetAttachmentsWithId(msgId);
    }
    
    
    /**
     * Reads every message, oldest first, and files each one under the key "to_number:from_number",
     * so each list is one conversation in time order. Columns are matched by name, so their order
     * in the cursor doesn't matter. The image field of MessageInfo is not filled here.
     */
    public HashMap<String, ArrayList<MessageInfo>> GetMessageInfos() {
    	
    	HashMap<String, ArrayList<MessageInfo>> messageInfoMap = new HashMap<String, ArrayList<MessageInfo>>();
    	//모든 메세지, 보낸이와 받는 이 조합에 따라 다른 map
        Cursor cursor = database.query(true, MESSAGE_TABLE, null, null, null, null, null, MESSAGE_TIME + " ASC", null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	
            	MessageInfo msgInfo = new MessageInfo();
            	
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                	
                	if(cursor.getColumnName(i).equals(MESSAGE_ID)) {
                		msgInfo.id = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_FROM_NUM)) {
                		msgInfo.fromNumber = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_TO_NUM)) {
                		msgInfo.toNumber = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_TIME)) {
                		msgInfo.time = cursor.getInt(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_DIRECTION)) {
                		// Only direction 1 gives bEven true; any other value, including a NULL
                		// read as 0, gives false.
                		msgInfo.bEven = cursor.getInt(i) == 1 ? true : false;
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_READ)) {
                		msgInfo.bRead = cursor.getInt(i) == 1 ? true : false;
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_MSG)) {
                		msgInfo.message = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_STATUS)) {
                		msgInfo.status = cursor.getInt(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_ATTACHMENT)) {
                		
                		// A NULL column leaves attachments null rather than an empty list. Bad
                		// JSON does the same, through the catch.
                		if(cursor.getType(i) != Cursor.FIELD_TYPE_NULL) {	
							try {
								
								JSONArray jsonArray = new JSONArray(cursor.getString(i));
								ArrayList<Attachment> attaches = new ArrayList<Attachment>();
								
								for(int k = 0; k < jsonArray.length(); k++) {
									Attachment attach = new Attachment();
									attach.url = jsonArray.getJSONObject(k).optString("url");
									attach.filetype = jsonArray.getJSONObject(k).optString("type");
									attach.filename = "attachment_from_server";
									
									attaches.add(attach);
								}
								
								msgInfo.attachments = attaches;
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
                		}
                		
                	}
                }
                
                // TO 와 FROM 의 전화번호 조합을 key 로 사용
                String key = msgInfo.toNumber + ":" + msgInfo.fromNumber;
                // Keys are built in the stored order, which InsertMessageFromJSONArray keeps the
                // same for both directions of a conversation.
                ArrayList<MessageInfo> msgList = messageInfoMap.get(key);
                
                // The first row for a key creates its list; later puts store the same list again.
                if(msgList == null) {
                	msgList = new ArrayList<MessageInfo>();
                }
                
                msgList.add(msgInfo);
                messageInfoMap.put(key, msgList);
                
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        return messageInfoMap;
    }
    
    
    /**
     * Gives one summary per distinct from_number, newest group first. For each group, SQLite takes
     * the other columns from the row that holds max(_id), and that max compares TEXT ids as
     * strings, so "9" wins over "10". _id, direction and attachment are selected but are not
     * copied into NumberInfo.
     */
    public ArrayList<NumberInfo> GetNumberInfos() {
    	
        String query = "select max(" +
        					MESSAGE_ID +  ") as " + MESSAGE_ID +", " + 
        					MESSAGE_FROM_NUM + ", " +
        					MESSAGE_TO_NUM + ", " +
        					MESSAGE_MSG + ", " +
        					MESSAGE_DIRECTION + ", " +
        					MESSAGE_TIME + ", " +
        					MESSAGE_READ + ", " +
        					MESSAGE_ATTACHMENT +
        				" from " + MESSAGE_TABLE +
        				" group by " + MESSAGE_FROM_NUM + 
        				" order by " + MESSAGE_TIME + " desc";

        Cursor cursor = database.rawQuery(query, null);
        ArrayList<NumberInfo> numberInfos = new ArrayList<NumberInfo>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	
            	NumberInfo numberInfo = new NumberInfo();

                for(int i = 0; i < cursor.getColumnCount(); i++) {
                	
                	if(cursor.getColumnName(i).equals(MESSAGE_FROM_NUM)) {
                		numberInfo.fromNumber = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_TO_NUM)) {
                		numberInfo.toNumber = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_MSG)) {
                		numberInfo.lastMessage = cursor.getString(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_TIME)) {
                		numberInfo.lastMsgTime = cursor.getInt(i);
                	}
                	else if(cursor.getColumnName(i).equals(MESSAGE_READ)) {
                		numberInfo.viewed = cursor.getInt(i);
                	}
                }
                
                // This string is built only for the debug log below.
                String result = "FROM : " + numberInfo.fromNumber +
                			", TO : " +	numberInfo.toNumber + 
                			", MSG : " + numberInfo.lastMessage +
                			", TIME : " + numberInfo.lastMsgTime +
                			", VIEW : " + numberInfo.viewed;
                
            	Log.d(TAG, "RESULT : " + result);
            	
            	numberInfos.add(numberInfo);
            	
                cursor.moveToNext();
            }
        }
        cursor.close();
    	
    	return numberInfos;
    }
    
    
    /**
     * Returns the _id of the row with the largest time, or null when the table is empty. The limit
     * of "1" means the loops see at most one row and one column.
     */
    public String GetLastMessageId() {
    	
    	String id = null;
    	
        Cursor cursor = database.query(true, MESSAGE_TABLE, new String[]{MESSAGE_ID}, null, null, null, null, MESSAGE_TIME + " DESC", "1");

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                	
                	id = cursor.getString(i);                	
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        Log.d(TAG, "LAST ID : " + id);
    	
    	return id;
    }
    

    /**
     * Fills one compiled "insert or ignore" from each JSON object and runs it, all in one
     * transaction. The keys id, to, from and text are renamed to columns; status, direction, time
     * and read already match column names; attachments is stored as its JSON text; any other key
     * is ignored. Parameters an object doesn't set stay NULL, because bindings are cleared after
     * each row.
     */
    private void InsertMessageFromJSONArray(JSONArray jsonArray) {
    	
    	if(jsonArray != null) {
	        String query = "insert or ignore into " + MESSAGE_TABLE + " (" + // 기존에 같은 Id가 있을 시에는 덮어쓰는 것이 아니라 무시하도록 한다.
	        				MESSAGE_ID + ", " +
	        				MESSAGE_STATUS + ", " +
	        				MESSAGE_TO_NUM + ", " + 
	        				MESSAGE_FROM_NUM + ", " + 
	        				MESSAGE_MSG + ", " + 
	        				MESSAGE_DIRECTION + ", " + 
	        				MESSAGE_TIME + ", " +  
	        				MESSAGE_READ + ", " + 
	        				MESSAGE_ATTACHMENT +
	        				") values (?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
	       
	        database.beginTransactionNonExclusive();
	        
	        SQLiteStatement statement = database.compileStatement(query);
	        
	        for (int i = 0; i < jsonArray.length(); i++) {
	        	
	        	try {	
	        		JSONObject jsonObject = jsonArray.getJSONObject(i);
	    
		            // direction is read before the key loop because it decides where to and from
		            // go; an object without a numeric direction throws and is skipped.
		            boolean bEven = false;
		            
		            // message 객체의 direction 이 1일 경우 bEven = true;
		            if(jsonObject.getInt("direction") == 1) {
		            	bEven = true;
		            }
		            
		            Iterator<String> iter = jsonObject.keys();
		
		            while (iter.hasNext()) {
		
		                String key = iter.next();
		                Object value = jsonObject.get(key);
		                
		                // 들어오는 모든 key에 대해서 적절히 처리한 key 값으로 매핑!
		                if (key.equals("id")) {
		                	key = MESSAGE_ID;
		                }
		                if (key.equals("to")) {
		                	key = MESSAGE_TO_NUM;
		                }
		                if (key.equals("from")) {
		                	key = MESSAGE_FROM_NUM;
		                }
		                if (key.equals("text")) {
		                	key = MESSAGE_MSG;
		                }
		                
		                
		                // 첨부 정보는 DB 에 JSON 문자열로 저장한다.
		                if (key.equals("attachments")) {
		                	JSONArray jsonAttachments = jsonObject.getJSONArray(key);
		                	statement.bindString(9, jsonAttachments.toString());
		                }
		                else if (key.equals(MESSAGE_ID)) {
		                	statement.bindString(1, String.valueOf(value));
		                }
		                else if (key.equals(MESSAGE_STATUS)) {
		                	// A value that is no number throws JSONException, and the message is
		                	// skipped.
		                	statement.bindLong(2, jsonObject.getLong(key));
		                }
		                else if (key.equals(MESSAGE_MSG)) {
		                	statement.bindString(5, String.valueOf(value));
		                }
		                else if (key.equals(MESSAGE_DIRECTION)) {
		                	statement.bindLong(6, jsonObject.getLong(key));
		                }
		                else if (key.equals(MESSAGE_TIME)) {
		                	statement.bindLong(7, jsonObject.getLong(key));
		                }
		                else if (key.equals(MESSAGE_READ)) {
		                	// "read" must be a boolean and is stored as 1 or 0.
		                	statement.bindLong(8, jsonObject.getBoolean(key) ? 1 : 0);
		                }
		                else if (key.equals(MESSAGE_TO_NUM) || key.equals(MESSAGE_FROM_NUM)) {
		                	
		                	// bEven이 아니면 from 과 to 에 들어가는 전화번호가 뒤집어진다.
		                	if(bEven) {
		                		// Example: direction 1 with to "A" and from "B" is stored as
		                		// to_number "A", from_number "B". Direction 0 with to "B" and from
		                		// "A" is stored the same way, so both sides of one conversation
		                		// share the key used by GetMessageInfos.
		                		if(key.equals(MESSAGE_TO_NUM)) {
			                		statement.bindString(3, String.valueOf(value));
			                	}
			                	else if (key.equals(MESSAGE_FROM_NUM)) {
			                		statement.bindString(4, String.valueOf(value));
			                	}
		                	} else {
			                	if(key.equals(MESSAGE_TO_NUM)) {
			                		statement.bindString(4, String.valueOf(value));
			                	}
			                	else if (key.equals(MESSAGE_FROM_NUM)) {
			                		statement.bindString(3, String.valueOf(value));
			                	}
		                	}
		                	
		                }
		            }
			    } catch (JSONException e) {
					e.printStackTrace();
					// A message that can't be read is not stored.
					statement.clearBindings();
					continue;
				}
	        	
	        	// With an _id that is already stored, this does nothing, and the earlier row keeps
	        	// all its values.
	        	statement.execute();
	        	statement.clearBindings();
	        }
	        statement.close();
	        
	        database.setTransactionSuccessful();
	        database.endTransaction();
        }
    }

    
    /**
     * Each bitmap becomes one new row under msgId, and rows are only ever added, so two calls with
     * the same id store the images twice. PNG is lossless, and Android ignores the quality value
     * of 100 for it.
     */
    private void InsertAttachment(ArrayList<Bitmap> images, String msgId) {	//메시지에 붙인 Attachment들은 테이블에 PNG 바이트 Array로 저장된다.
    	if(images != null) {
	        String query = "insert into " + ATTACH_TABLE + " (" + 
	        				ATTACH_ID + ", " +
	        				ATTACH_IMAGE +
	        			") values (?, ?)";
	       
	        database.beginTransactionNonExclusive();
	        
	        SQLiteStatement statement = database.compileStatement(query);
	        
	        for (int i = 0; i < images.size(); i++) {
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
    			images.get(i).compress(Bitmap.CompressFormat.PNG, 100, stream);
    			byte[] byteArray = stream.toByteArray();
    			
	        	// msgId is bound again for every row because clearBindings clears both parameters;
	        	// a null msgId is stored as the text "null".
	        	statement.bindString(1, String.valueOf(msgId));
	        	statement.bindBlob(2, byteArray);
	        	
	        	statement.execute();
	        	statement.clearBindings();
	        }
	        statement.close();
	        
	        database.setTransactionSuccessful();
	        database.endTransaction();
	        
		}
    }
    
    
    /**
     * Decodes the image rows for msgId. Returns null when no row matches, and also null, dropping
     * images already decoded, as soon as one row is NULL. The query is DISTINCT, so byte-identical
     * images come back as one bitmap. A blob that BitmapFactory cannot decode adds a null entry.
     */
    private ArrayList<Bitmap> GetAttachmentsWithId(String msgId) {
    	
        Cursor cursor = database.query(true, 
        								ATTACH_TABLE,
        								new String[]{ATTACH_IMAGE},
        								ATTACH_ID + "=?",                   // The columns for the WHERE clause
        								new String[]{msgId},            	// The values for the WHERE clause
        								null,                         		// don't group the rows
        								null,                         		// don't filter by row groups
        								null,                         		// The sort order
        								null);							// limit
        
        ArrayList<Bitmap> image = null;
        
        if (cursor.moveToFirst()) {
        	image = new ArrayList<Bitmap>();
            while (!cursor.isAfterLast()) {

                for(int i = 0; i < cursor.getColumnCount(); i++) {
                	Log.d(TAG, "ETC........" + cursor.getType(i));
                	if(cursor.isNull(i) || cursor.getBlob(i) == null) {
                		cursor.close();
                		return null;
                	}
                	
                	Bitmap bMapCache = BitmapFactory.decodeByteArray(cursor.getBlob(i), 0, cursor.getBlob(i).length);
                	image.add(bMapCache);
                }
                
                cursor.moveToNext();
            }
        }
        cursor.close();
    	
    	return image;
    }
    
    
    
    /**
     * 안 쓰고 있다.
     * @deprecated
     */
    private void FetchMessages() {
    	
        // Logs each row's integer and text columns by name; for other types, such as blobs, only
        // the type code is logged.
        String query = "select * from " + MESSAGE_TABLE;
        
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	
            	String result = "RESULT : ";
            	
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                	if(cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    	result += cursor.getColumnName(i) + " : " + cursor.getInt(i) + ", ";
                	} else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                		result += cursor.getColumnName(i) + " : " +cursor.getString(i) + ", ";
                	} else {
                		Log.d(TAG, "ETC........" + cursor.getType(i));
                	}
                }
                
                Log.d(TAG, result);
                
                cursor.moveToNext();
            }
        }
    }
    
    
    
    /**
     * Logs every key of every object with its JSON type, renaming id to _id only in the log.
     * Nothing is put into the ContentValues, so any non-null array gives an empty one and a null
     * array gives null.
     */
    public ContentValues GetContentValuesFromJSON(JSONArray jsonArray) {
    	
    	ContentValues contentValues = null;
    	
    	if(jsonArray != null) {
			contentValues = new ContentValues();
	
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
		
					Iterator<String> iter = jsonObject.keys();
		
					while (iter.hasNext()) {
		
						String key = iter.next();
						Object value = jsonObject.get(key);
		
						if (key.equals("id")) {
							key = MESSAGE_ID;
						}
		
						if (value instanceof Integer) {
							Log.d(TAG, "INT KEY : " + key + ", Value : " + value);
						} else if (value instanceof Boolean) {
							Log.d(TAG, "BOOL KEY : " + key + ", Value : " + value);
						} else if (value instanceof String) {
							Log.d(TAG, "String KEY : " + key + ", Value : " + value);
						} else {
							Log.d(TAG, "ETC KEY : " + key + ", Value : " + value);
						}
		
					}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	}
    	
		return contentValues;
    }

	
	
	
	//
	//
	//			Basis Method 
	//
	//
	
	
    public void DeleteAllData() {
    	
    	// Keeps the schema and the connection; only the rows of both tables go.
    	database.execSQL(SQL_DELETE_DATA_MESSAGE);
    	database.execSQL(SQL_DELETE_DATA_ATTACHMENT);
    }
	
	
	/**
	 * Drops the tables and indexes and then closes the helper. instance() will reopen the file,
	 * but the tables return only through CreateDatabase, because the stored version is unchanged
	 * and the helper won't run onCreate by itself.
	 */
	public void DeleteAllDatabase() {
		database.execSQL(SQL_DELETE_TABLE_MESSAGE);
		for (String idx_deleteIdx : SQL_DELETE_MESSAGE_IDX) {
			database.execSQL(idx_deleteIdx);
		}
		database.execSQL(SQL_DELETE_TABLE_ATTACHMENT);
		close();
	}
	
	/**
	 * Needs the tables to be absent, as after DeleteAllDatabase, since onCreate's CREATE TABLE
	 * statements fail on existing tables.
	 */
	public void CreateDatabase() {
		open();
		dbHelper.onCreate(database);
	}
	
	
	/**
	 * getWritableDatabase gives back the helper's cached connection while it is still open;
	 * returning this allows chained calls.
	 */
	public DatabaseManager open() {
		database = dbHelper.getWritableDatabase();
		return this;
    }

    /**
     * Closes the connection that the database field still points to, so open() or instance() must
     * run before any other method is called.
     */
    public void close() {
		dbHelper.close();
    }
    
	
    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    public long insert(String table_to_insert, ContentValues contentValues) {
		return database.insert(table_to_insert, null, contentValues);
    }
    
    
    /**
     * A null where clause deletes every row of the named table.
     */
    public void deleteAll(String table_to_deleteAll) {
		database.delete(table_to_deleteAll, null, null);
    }
    
}
