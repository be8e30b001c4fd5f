/*
 * Shows one chat conversation, identified by the room number and the user's own number, and lets
 * the user send text with at most one picture. Messages come from the static USER_INFO.messages
 * cache, which is filled from DatabaseManager and kept current through HerokuManager, and they are
 * drawn by the inner ChatListAdapter in a pull-to-refresh list. Opening or refreshing the room
 * marks every unread message as read and syncs those ids with the server. A send runs from
 * OnClickSend on a new thread into SendMessage, then SendTextMessage directly or SendMedia, which
 * uploads first; bSending and the progress HUD keep a second send from starting while one is open.
 * The menu deletes the room, renames it in preferences or shares the text rows as a PNG, and
 * leaving returns a RESULT_CHAT extra that tells the room list how to refresh.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

public class ChatRoom extends ActionBarActivity {

	private final static String TAG = "ChatRoom";
	/**
	 * Set true in SendMessage just before the network call and cleared in the send callbacks;
	 * OnClickSend checks it together with the HUD to drop taps while a send is open.
	 */
	boolean bSending = false;

	protected Application mApplication;

	//UI Reference
	RelativeLayout mAttachmentLayout;
	/**
	 * Read in SendMessage on the send thread and emptied on the UI thread after a successful send.
	 */
	EditText mTextMessage;

	Context		mContext;

	/**
	 * Room number comes from the intent extra named "CHAT_ROOM_TITLE" and own number from
	 * "CHAT_ROOM_MY_NUM"; own number may be empty and is then filled from the first send response.
	 */
	String		mRoomNumber, mMyNumber;
	/**
	 * Built as room + ":" + own number, e.g. "A" and "B" give "A:B"; keys both USER_INFO.messages
	 * and the stored room title, so both must use the same value.
	 */
	String		mMessageKey;
	String		mRoomTitle;

	/**
	 * listMessage is the list object held in USER_INFO.messages for this key, so changes to it
	 * show up in the cache too; list holds the row ids "0".."n-1" the ArrayAdapter counts.
	 */
	PullToRefreshListView listView;
	ChatListAdapter adapter;
	ArrayList<MessageInfo> listMessage;
	/**
	 * Ids marked read locally but not yet confirmed by the server; they stay here after a failed
	 * sync and go out again on the next CheckReadMessages.
	 */
	ArrayList<String> listUnreadMessageId;
	ArrayList<String> list;
	/**
	 * Holds at most one pending picture, because AddAttachment clears it before adding.
	 */
	ArrayList<Attachment> attachments;

	/**
	 * File written by UTILS.StoreBitmap for the pending picture; AttachmentDisable and
	 * FinishWithRefresh delete it and reset this to null.
	 */
	Uri			removePicturePath;
	/**
	 * Output location handed to the camera in OnClickPicture and read back when the TAKE_PICTURE
	 * result arrives.
	 */
	private Uri						cameraCaptureUri;

	/**
	 * The bubble's tag is the message id set in getView, which FindIndexFromMessages turns back
	 * into a position in listMessage. A message with null or empty text opens no dialog.
	 */
	private View.OnLongClickListener ChatBubbleLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(final View view) {
			String numberTag = view.getTag().toString();
			int messageIndex = UTILS.FindIndexFromMessages(listMessage, numberTag);
			final String message = listMessage.get(messageIndex).message;
			if((message == null) || (message.equals("")))
				return false;
			final List<String> popupBubble = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.chat_long_press_bubble)));
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, popupBubble);
			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String strName = arrayAdapter.getItem(which);
					dialog.dismiss();
					// The copy action is picked by its label containing "copy" in any case, so the
					// string array labels decide which item copies.
					if(strName.toLowerCase().contains("copy")) {
						// ClipData and android.content.ClipboardManager need API 11, so older
						// devices use the text-only clipboard.
						if(android.os.Build.VERSION.SDK_INT < 11) {
							android.text.ClipboardManager clipboardMgr = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
							clipboardMgr.setText(message);
						}
						else {
							android.content.ClipboardManager clipboardMgr = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Copied text", message);
							clipboardMgr.setPrimaryClip(clip);
						}
					}
				}
			});
			builderSingle.show();
			// Returning false reports the long press as not consumed, even after the dialog is
			// shown.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_room);
		
		// Fresco must be initialized before ChatDataLoad builds the adapter, whose rows hold
		// SimpleDraweeView slots.
		Fresco.initialize(this);
		mContext = this;
		// InitChatRoom must run before ChatDataLoad, because the message list is looked up with
		// the mMessageKey that InitChatRoom builds.
		mApplication = (Application)getApplicationContext();
		
		//Initialize properties
		InitChatRoom();

		//Read chat messages with ChatRoomKey({RoomNumber}:MyNumber)
		ChatDataLoad();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unbind in onStop, so each visible period holds exactly one binding.
		mApplication.bind();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Picture results are handled only on RESULT_OK. The share cleanup runs whatever the
		// result code is.
		if(resultCode == RESULT_OK){
			// A gallery pick is downscaled with GetResizedBitmap(…, 1024), saved as
			// "Upload-<millis>", and its path is kept so the copy can be deleted later.
			if(requestCode == ACTIVITY_RESULT.LOAD_IMAGE){
				if(data != null){
					try {
						Bitmap bitmap = UTILS.GetResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()), 1024);
						String pictureFilePath = UTILS.StoreBitmap(bitmap, "Upload-" + System.currentTimeMillis());
						removePicturePath = Uri.parse(pictureFilePath);
						AddAttachment(pictureFilePath);
						
					} catch (IOException e) {
						e.getStackTrace();
						UTILS.MakeAlert(mContext, "Failed to get images.");
					}
				}
			}
			else if(requestCode == ACTIVITY_RESULT.TAKE_PICTURE){
				// The camera writes to cameraCaptureUri, so the picture is read from that field
				// and data is not used.
				Log.d(TAG, "Take Picture : " + cameraCaptureUri);
				try {
					Bitmap bitmap = UTILS.GetResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), cameraCaptureUri), 1024);
					//First store the bitmap as file
					String pictureFilePath = UTILS.StoreBitmap(bitmap, "Upload-" + System.currentTimeMillis());
					removePicturePath = Uri.parse(pictureFilePath);	//Store it to remove file
					AddAttachment(pictureFilePath);
					
				} catch (IOException e) {
					e.getStackTrace();
					UTILS.MakeAlert(mContext, "Failed to get images.");
				}
			}
		}
		// The temporary PNG made by OnShare is deleted once the share chooser returns, whatever
		// its result code.
		if (requestCode == ACTIVITY_RESULT.SHARE_ACTION){
			if(localAbsoluteFile.exists()){
				localAbsoluteFile.delete();
			}
			localAbsoluteFile = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the Application each time it comes to the front.
		mApplication.SetCurrentContext(mContext);
	}
	//******************************************************************************************************
	//***                       [ProtoTypes]                                                             ***
	//******************************************************************************************************
	
	/**
	 * Initialize Room with Room Number & My Number
	 */
	private void InitChatRoom(){
		mRoomNumber = getIntent().getStringExtra("CHAT_ROOM_TITLE");
		mMyNumber = getIntent().getStringExtra("CHAT_ROOM_MY_NUM");
		mMessageKey = mRoomNumber + ":" + mMyNumber;
	
		mTextMessage = (EditText)findViewById(R.id.et_text_message);
		
		// A title saved by OnChangeTitle wins; an empty stored title counts as none.
		if(!UTILS.GetRoomTitle(mContext, mMessageKey).equals("")){	//Check if preference has the Room title for specific room
			mRoomTitle = UTILS.GetRoomTitle(mContext, mMessageKey);
		}
		else{
			// Drops the first character of the room number before the contact lookup, e.g. "+123"
			// is looked up as "123"; the room number must have at least one character, since
			// substring(1, 0) throws.
			String roomNumber = mRoomNumber.substring(1, mRoomNumber.length());
			mRoomTitle = UTILS.GetContactName(mContext, roomNumber);	//Get Contact name from Phone
			
			// With no matching contact the formatted room number becomes the title.
			if(mRoomTitle == null)
				mRoomTitle = UTILS.PhoneNumberFormat(mRoomNumber);
		}
	
		//Set Title
		Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_chat_room);
		actionBarToolBar.setTitle(mRoomTitle);
		setSupportActionBar(actionBarToolBar);
	
		mAttachmentLayout = (RelativeLayout)findViewById(R.id.rl_attachment);
		// Kept hidden until AddAttachment shows a preview.
		mAttachmentLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Load Chat data with Chat room key
	 */
	private void ChatDataLoad(){
	
		listView = (PullToRefreshListView) findViewById(R.id.lv_chat_list);
		// Refresh starts when the user pulls past the bottom of the list, where the newest
		// messages are.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
	
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	
				// Do work to refresh the list here.
				new GetRefreshTask().execute();
			}
		});
	
		// The cache is loaded from the database once and shared through static USER_INFO by later
		// activities.
		if (USER_INFO.messages == null){
			USER_INFO.messages = new HashMap<String, ArrayList<MessageInfo>>();
			USER_INFO.messages = DatabaseManager.instance().GetMessageInfos();
		}
		
		// Null for a room with no stored messages; the list then has no rows and no reads are
		// checked.
		listMessage = USER_INFO.messages.get(mMessageKey);
		list = new ArrayList<String>();
		if(listMessage != null){
			// Row ids are the positions as strings, e.g. three messages give "0", "1", "2".
			for(int i=0; i<listMessage.size(); i++){
				messageId = i;
				list.add(String.valueOf(messageId));
			}
		}
		// The adapter gets both the id list and the message list; getView indexes the messages by
		// row position, so both must have the same length.
		adapter = new ChatListAdapter(this, R.layout.chat_list_row_odd, list, listMessage);
		listView.setAdapter(adapter);
		listView.setClickable(false);	//Disable list view items clickable
		
		if(listMessage != null) CheckReadMessages();
	}
	
	/**
	 * If it has unread messages, it should read all messages
	 */
	private void CheckReadMessages(){
		// Each unread message is flagged read in memory and its id queued, then the queue is sent
		// on a new thread. Only a successful answer writes the reads to the database and empties
		// the queue.
		if(listMessage != null){
			if(listUnreadMessageId == null)
				listUnreadMessageId = new ArrayList<String>();
			for(MessageInfo mi : listMessage){
				if(!mi.bRead){
					mi.bRead = true;
					listUnreadMessageId.add(mi.id);
				}
			}
		
			new Thread(){
				public void run(){
					// The same queue object is passed and later cleared in the callback, so ids
					// added between send and answer are cleared with it.
					HerokuManager.instance().SyncReadMessage("each", listUnreadMessageId, new HerokuManager.OnCompleteListener() {

						@Override
						public void onComplete(boolean bSuccess, JSONObject object) {
							Log.d(TAG, "READ Sync result : " + bSuccess + ", Response : " + object);

							if(bSuccess){
								DatabaseManager.instance().UpdateReadMessage(listUnreadMessageId);
								listUnreadMessageId.clear();
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Refresh messages with Server
	 */
	private void RefreshMessagesWithServer(){
		// Fetches messages newer than USER_INFO.lastMessageId; on success the data goes to
		// ActivityRoomList.SetMessages and the room is reloaded from the database. A failed fetch
		// changes nothing.
		HerokuManager.instance().FetchUserdata("messages", USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {

			@Override
			public void onComplete(boolean bSuccess, JSONObject object) {
				if(bSuccess){
					Log.d(TAG, "Refresh messages Success : " + bSuccess + " OBJECT : " + object);
					try {
						// A response without "data" is logged and RefreshMessages still runs on
						// the current database content.
						ActivityRoomList.SetMessages(object.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					RefreshMessages();
					// AttachmentDisable changes views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AttachmentDisable();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns the key from InitChatRoom, or the one rebuilt in SendTextMessage once the own number
	 * is known.
	 */
	public String GetCurrentRoomKey(){
		return mMessageKey;
	}

	/**
	 * Reloads the whole message cache from the database and rebuilds the row ids on the UI thread,
	 * so it may be called from callback threads. CheckReadMessages runs inside the posted update,
	 * after the list has been refilled.
	 */
	public void RefreshMessages(){
		Log.d(TAG, "Referesh messages......");
		if(USER_INFO.messages == null)
			USER_INFO.messages = new HashMap<String, ArrayList<MessageInfo>>();
		
		// The database read runs on the calling thread; only the list and adapter changes are
		// posted.
		USER_INFO.messages = DatabaseManager.instance().GetMessageInfos();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Rebuilds the ids from scratch, e.g. four messages give "0".."3" and leave
				// messageId at 4.
				list.clear();
				messageId = 0;
				listMessage = USER_INFO.messages.get(mMessageKey);
				// The adapter must see the new message list before notifyDataSetChanged, or
				// getView would index the old one.
				adapter.setMessages(listMessage);
				for(int i=0; listMessage!=null && i<listMessage.size(); i++){
					messageId++;
					list.add(String.valueOf(i));
				}
				// refreshIDs must follow any change to list, since getItemId unboxes a missing
				// key.
				adapter.refreshIDs(list);
				
				adapter.notifyDataSetChanged();
				CheckReadMessages();	//if it has unread messages, read all of them.
			}
		});
	}
	//********************************** Attachment ************************************//
	//Disable Attachment without attachment layout
	private void AttachmentDisable(){
		// Called after a server refresh, after a media send and from the preview's delete button,
		// so it tolerates an empty or null list.
		if(attachments != null && attachments.size() > 0){
			//Clear previous one, because we only support one attachment
			attachments.clear();
		}
		Log.d(TAG, "Clear Attachments.");
		if(removePicturePath != null){	//Remove the stored attachment file
			UTILS.RemoveFileWithPath(mContext, removePicturePath);
			removePicturePath = null;
		}
		
		if(mAttachmentLayout.getVisibility() == View.VISIBLE)
			mAttachmentLayout.setVisibility(View.INVISIBLE);
	}
	//Add attachment to layout and attachment list
	private void AddAttachment(String picturePath){
	
		// Upload name is built from the user id and the current milliseconds, e.g. id 7 at 1000
		// gives "attachment-7-1000-01.jpg"; url keeps the local file path.
		Attachment attachment = new Attachment();
		// The millisecond count itself keeps each picture's name apart.
		String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		attachment.filename = "attachment-"+USER_INFO.id+"-"+timestamp+"-01.jpg";
		attachment.filetype = "image/jpeg";
		attachment.url = picturePath;
	
		if(attachments == null)
			attachments = new ArrayList<Attachment>();
		else 
			attachments.clear();
			
		attachments.add(attachment);
		
		mAttachmentLayout.setVisibility(View.VISIBLE);
		ImageView ivAttachedImage = (ImageView)findViewById(R.id.iv_attachment);
		
		// The preview uses a reduced bitmap made from the same file.
		Bitmap bitmapPicture = UTILS.GetSmallBitmap(picturePath); 
		ivAttachedImage.setImageBitmap(bitmapPicture);
	}
	
	//Attached images delete Click
	public void OnAttachmentDelete(View view){
		//Clear Attachments and attachment layout
		AttachmentDisable();
	}

	/**
	 * Show Image
	 * @param uriPath
	 */
	//Intent to ActivityShowImage
	private void ShowImageIntent(Uri uriPath){
		// The image location is passed as a string extra "PICTURE_DETAIL".
		Intent intent = new Intent(mContext, ActivityShowImage.class);
		intent.putExtra("PICTURE_DETAIL", uriPath.toString());
		startActivity(intent);
	}
	
	public void OnClickPicture(View view){
		// Options come from R.array.chat_get_image and are matched against the take and choose
		// button strings; any other label does nothing.
		final List<String> attachmentType = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.chat_get_image)));
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, attachmentType);
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strName = arrayAdapter.getItem(which);
				dialog.dismiss();
				if(strName.equals(getResources().getString(R.string.button_picture_take))){
					// Stored in the field because the result handler reads the picture from here.
					cameraCaptureUri = UTILS.GetOutputMediaFileUri();	//get the media uri to save.
					//Intent For taking picture with camera
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri);
					startActivityForResult(cameraIntent, ACTIVITY_RESULT.TAKE_PICTURE);
					
				}
				else if(strName.equals(getResources().getString(R.string.button_picture_choose))){
					//Intent for choosing Photos
					Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picIntent, ACTIVITY_RESULT.LOAD_IMAGE);
				}
			}
		});
		builderSingle.show();
	}
	
	//******************************************************************************************************
	//***                                                                                                ***
	//******************************************************************************************************
	public void OnClickSend(View view){
		// Taps are ignored while a HUD is showing or a send is open; the HUD is shown only for
		// sends with a picture, so a text-only send shows none.
		if(SVProgressHUD.getEnabled() || bSending){
			Log.d(TAG, "In Progress.......");
			return;	
		}
		
		if(attachments != null && attachments.size() > 0)
			SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_uploading), true);
		
		// SendMessage leads to network calls, so it runs off the UI thread.
		new Thread()
		{
			public void run(){
				SendMessage();
			}
		}.start();
	}
	
	/**
	 * Runs on a worker thread. It sends when there is text or at least one attachment. bSending is
	 * set here and cleared when SendTextMessage or SendMedia has its answer.
	 */
	private void SendMessage(){
		
		// With empty text and no attachment nothing is sent and bSending stays false.
		String text = mTextMessage.getText().toString();
		if(text != null && (text.length() != 0 || (attachments != null && attachments.size() > 0))) {	//Check validate
			
			Log.d(TAG, "Send message start : " + mMyNumber + ", TO : " + mRoomNumber);
			
			bSending = true;
			//Upload medias and send message
			if(attachments == null || attachments.size() <= 0)
				SendTextMessage(text);
			else
				SendMedia(text);
		}
	}

	//Send With TEXT
	private void SendTextMessage(final String text){
		// Sends the text with the current attachments, which are null or empty for a text send and
		// the uploaded picture after SendMedia. On failure bSending is cleared and the server's
		// "error"."message" is shown if the response has one. On success the balance, messages,
		// own number, room key, last message id and the room's last message time are updated.
		HerokuManager.instance().SendMessage(mMyNumber, mRoomNumber, text, attachments, USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {

			@Override
			public void onComplete(boolean bSuccess, JSONObject object) {
				if(!bSuccess) {
					Log.d(TAG, "Fail to send message");
					bSending = false;

					if(object != null) {
						try {
							String err_message = object.getJSONObject("error").optString("message");
							UTILS.MakeToast(mContext, err_message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					Log.d(TAG, "Success Send message : " + object);

					List<MessageInfo> arrListCurrentMessage = null;
					try{
						// update coins...
						int coins = object.getJSONObject("data").optInt("coins");
						UTILS.SetPreference(mContext, "PREF_ACCOUNT_BALANCE", coins + "");

						//Refresh Messages......
						RefreshAllMessages(object.getJSONObject("data"));
						//If my number is not known yet, take it from the response
						if(mMyNumber == null || mMyNumber.length() == 0){
							// optString gives "" when "from" is missing.
							mMyNumber = object.getJSONObject("data").optString("from");
							if(mMyNumber == null)
								mMyNumber = "";
							// The key is rebuilt so the lookup below and later refreshes find the
							// room under the real own number.
							mMessageKey = mRoomNumber+":"+mMyNumber;
						}
						arrListCurrentMessage = USER_INFO.messages.get(mMessageKey);
						
						if(arrListCurrentMessage != null){
							// The last element is the newest message, whose id becomes the start
							// point for later fetches.
							MessageInfo messageInfo= arrListCurrentMessage.get(arrListCurrentMessage.size()-1);
							USER_INFO.lastMessageId = messageInfo.id;
						}

						Log.d(TAG, "LastMessageID : " + USER_INFO.lastMessageId + ", MyNumber : " + mMyNumber);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// CHECK if Client Already has Rooms or have to Fetch Rooms from Server //
					if(USER_INFO.numbers == null){
						USER_INFO.numbers = new ArrayList<>();
					}

					//find Room`s index
					int roomIdx = UTILS.FindIndexFromRoomList(mRoomNumber, mMyNumber);
					// Calendar milliseconds when the room has no messages, and otherwise the newest
					// message's time field.
					double lastMsgTime;
					// Falls back to the current Calendar milliseconds when this room has no
					// messages in the cache.
					if(arrListCurrentMessage == null){
						lastMsgTime = Calendar.getInstance().getTimeInMillis();
					}
					else{
						lastMsgTime = arrListCurrentMessage.get(arrListCurrentMessage.size()-1).time;
					}
					
					if(roomIdx < 0){	//there is no rooms, That`s why it have to refresh
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The HUD is shown on the UI thread while the room list is
								// fetched.
								SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_sending), true);
							}
						});

						// After SetNumbers the room index is looked up again and used directly, so
						// the fetched list is expected to contain this room.
						HerokuManager.instance().FetchUserdata("numbers", USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {

							@Override
							public void onComplete(boolean bSuccess, JSONObject object) {
								if(bSuccess){
									Log.d(TAG, "Number set Success : " + bSuccess + " OBJECT : " + object);
									try {
										ActivityRoomList.SetNumbers(object.getJSONObject("data"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Log.d(TAG, "Rooms : " + mRoomNumber + ", " + mMyNumber + ", " + UTILS.FindIndexFromRoomList(mRoomNumber, mMyNumber));
									USER_INFO.numbers.get(UTILS.FindIndexFromRoomList(mRoomNumber, mMyNumber)).lastMsgTime = lastMsgTime;
									RefreshMessages();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Clears the text and hides the preview; the
											// attachment list itself is cleared by
											// AttachmentDisable in SendMedia.
											mTextMessage.setText(null);
											mAttachmentLayout.setVisibility(View.INVISIBLE);
											SVProgressHUD.dismiss(mContext);
										}
									});
								} else {
									// On a failed numbers fetch the HUD closes and the typed text
									// stays in the box.
									SVProgressHUD.dismiss(mContext);
								}
							}
						});
					}
					else{
						USER_INFO.numbers.get(roomIdx).lastMsgTime = lastMsgTime;
						RefreshMessages();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTextMessage.setText(null);
								mAttachmentLayout.setVisibility(View.INVISIBLE);
							}
						});
					}
					// Cleared as soon as the room update is done or the numbers fetch is started,
					// not when that fetch answers.
					bSending = false;
				}
			}
		});
	}
	//Send with Media
	private void SendMedia(final String text){
		// Uploads the pending picture first; only a successful upload leads to SendTextMessage,
		// and then the attachment and HUD are cleared on the UI thread.
		if(attachments != null && attachments.size() > 0){
			HerokuManager.instance().UploadMedias(attachments, new HerokuManager.OnCompleteListener() {

				@Override
				public void onComplete(boolean bSuccess, JSONObject object) {
					Log.d(TAG, "UPLOAD RESULT : " + bSuccess);
					if(!bSuccess){
						// The attachment stays for another try.
						SVProgressHUD.dismiss(mContext);
						bSending = false;
						return;
					}

					SendTextMessage(text);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							AttachmentDisable();
							SVProgressHUD.dismiss(mContext);
						}
					});
				}
			});
		}
	}

	/**
	 * Merging of response data is left to ActivityRoomList.SetMessages.
	 */
	private void RefreshAllMessages(JSONObject data){
		ActivityRoomList.SetMessages(data);
	}

	/**
	 * Deletes any pending picture file, then returns the launching intent as the result with
	 * RESULT_CHAT set: the back key asks for "REFRESH_ROOM_LIST_SERVER", the home button and room
	 * deletion for "REFRESH_ROOM_LIST".
	 */
	private void FinishWithRefresh(boolean bServerRefresh){
		//Remove Previous Attachment
		if(removePicturePath != null){	//Remove the stored attachment file
			UTILS.RemoveFileWithPath(mContext, removePicturePath);
			removePicturePath = null;
		}
		//Tell the room list how it should refresh
		Intent intent = getIntent();

		if(bServerRefresh)
			intent.putExtra("RESULT_CHAT", "REFRESH_ROOM_LIST_SERVER");
		else
			intent.putExtra("RESULT_CHAT", "REFRESH_ROOM_LIST");
		// The result must be set before finish so the room list receives it.
		setResult(RESULT_OK, intent);

		finish();
	}
	//Delete Room
	private void OnDeleteRoom(){
		// Without an own number there is no room key on the server, so the method returns without
		// a dialog.
		if((mMyNumber == null) || (mMyNumber.equals(""))){
			return;
		}

		new AlertDialog.Builder(this)
		.setMessage(getResources().getString(R.string.message_chat_delete_room))
		.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_delete), true);
				HerokuManager.instance().DeleteRoom(mRoomNumber, mMyNumber, new HerokuManager.OnCompleteListener() {

					@Override
					public void onComplete(boolean bSuccess, JSONObject object) {
						//dismiss progressbar
						SVProgressHUD.dismiss(mContext);

						// On failure the server's error text is shown, or a generic message when
						// there is no response body.
						if(!bSuccess){
							if(object != null) {
								try {
									String err_message = object.getJSONObject("error").optString("message");
									UTILS.MakeToast(mContext, err_message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(mContext, getResources().getString(R.string.error_delete_room), Toast.LENGTH_SHORT).show();
							}
						}
						else{
							//Delete Messages from the database in the specific
							DatabaseManager.instance().DeleteMessages(mRoomNumber, mMyNumber);
							
							// On success the room is removed from the database, the room list, the
							// message cache and the title preferences before the activity
							// finishes.
							int removeIndex = UTILS.FindIndexFromRoomList(mRoomNumber, mMyNumber);
							if(removeIndex >= 0)
								USER_INFO.numbers.remove(removeIndex);
							USER_INFO.messages.remove(mMessageKey);
							//Remove Room title from preferences
							UTILS.RemoveRoomTitle(mContext, mMessageKey);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FinishWithRefresh(false);
								}
							});
						}
					}
				});
			}
		})
		.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}

	//Change room title
	private void OnChangeTitle(){
		// The dialog cannot be dismissed from outside and starts with the current title. Saving an
		// empty title stores "", which InitChatRoom treats as no title, so the contact name or
		// number returns next time.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		//init
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dialogView = inflater.inflate(R.layout.dialog_change_title, null);
		alertDialogBuilder.setView(dialogView);

		final EditText etRoomTitle = (EditText)dialogView.findViewById(R.id.et_chnage_title);
		etRoomTitle.setText(mRoomTitle);

		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String title = etRoomTitle.getText().toString();
				UTILS.SetRoomTitle(mContext, mMessageKey, title);
				mRoomTitle = title;
				
				Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_chat_room);
				actionBarToolBar.setTitle(mRoomTitle);
				// Hides the keyboard opened for the title field.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etRoomTitle.getWindowToken(), 0);
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	//Share
	private void OnShare(){
		// Skips when a HUD is already showing; the rows are rendered and saved on a new thread,
		// then the chooser is started for SHARE_ACTION so onActivityResult deletes the file.
		if(SVProgressHUD.getEnabled()){
			return;	
		}

		SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_loading), true);

		new Thread()
		{
			public void run(){
				Bitmap b = getWholeListViewItemsToBitmap(adapter, listView);
				if(b == null){
					SVProgressHUD.dismiss(mContext);
					UTILS.MakeAlert(mContext, getResources().getString(R.string.error_share_no_message));
				}
				else{
					localAbsoluteFile = saveImageLocally(b);
					if(localAbsoluteFile == null){
						SVProgressHUD.dismiss(mContext);
						UTILS.MakeAlert(mContext, "Failed to save the image.");
						return;
					}
					// A file scheme URI pointing at the saved PNG is what the share intent
					// carries.
					final Uri phototUri = Uri.fromFile(localAbsoluteFile);
					if(localAbsoluteFile.exists()){
						Log.d(TAG, "File exist");
					}
					else{
						Log.d(TAG, "File not exist");
					}
					SVProgressHUD.dismiss(mContext);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/png");
							shareIntent.putExtra(Intent.EXTRA_STREAM, phototUri);
							startActivityForResult(Intent.createChooser(shareIntent, "Share Via") , ACTIVITY_RESULT.SHARE_ACTION);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * mkdirs also returns false when the folder already exists, so the log line appears then as
	 * well; the File is returned either way.
	 */
	public File getAlbumStorageDir(String albumName) {
	    // Get the directory for the user's public pictures 
	    File file = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), albumName);
	    if (!file.mkdirs()) {
	        Log.e(TAG, "Directory not created");
	    }
	    return file;
	}
	
	File localAbsoluteFile;
	/**
	 * Writes a temporary PNG into a "Download" folder under the public Pictures directory, or
	 * returns null when no file can be made there. PNG is lossless, so the quality value 90 has
	 * no effect.
	 */
	private File saveImageLocally(Bitmap _bitmap){

		File file = getAlbumStorageDir(Environment.DIRECTORY_DOWNLOADS);
		File directory = null;
		try {
			// createTempFile adds a unique middle part, giving names like "tmp<digits>.png".
			directory =  File.createTempFile("tmp", ".png", file);
		}  catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Write errors are not reported, so the returned file can exist while being empty or
			// partly written.
			FileOutputStream out = new FileOutputStream(directory);  
			_bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch(Exception e){
		}
		Log.d(TAG, "File Save : " + directory.exists() + ", Path : " + directory.getAbsolutePath());
		return directory;
	}

	/**
	 * Each row is inflated fresh with adapter.getView, measured at the list width with unlimited
	 * height, and its drawing cache collected. Rows with attachments are skipped. The pieces are
	 * stacked top to bottom, e.g. rows of 80, 120 and 80 px make a 280 px tall bitmap, and each
	 * piece is recycled once drawn.
	 */
	public Bitmap getWholeListViewItemsToBitmap(ChatListAdapter adapter, PullToRefreshListView listview ){

		int itemscount = adapter.getCount(); 
		int allitemsheight = 0; 
		List<Bitmap> bmps = new ArrayList<Bitmap>(); 
		
		for( int i = 0; i < itemscount; i++ ){ 
			try{
			 View childView = adapter.getView(i, null, listview); 
			 // The row view is already built here, but rows with attachments are still left out of
			 // the image.
			 if(adapter.mMessages.get(i).attachments !=  null && adapter.mMessages.get(i).attachments.size() > 0) continue;
			 childView.measure( View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
			 childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight()); 
			 childView.setDrawingCacheEnabled(true); 
			 childView.buildDrawingCache(); 
			 bmps.add(childView.getDrawingCache()); 
			 allitemsheight+=childView.getMeasuredHeight(); 
			}catch(Exception e){
				e.getStackTrace();
			}
		} 

		Bitmap bigbitmap = null;
		// Zero height means no text rows, so OnShare shows its no-message alert.
		if(allitemsheight == 0){
			return null;
		}
		bigbitmap = Bitmap.createBitmap(listview.getMeasuredWidth(), allitemsheight, Bitmap.Config.ARGB_8888); 
		Canvas bigcanvas = new Canvas(bigbitmap); 


		Paint paint = new Paint(); 
		int iHeight = 0; 

		for( int i = 0; i < bmps.size(); i++ ){ 
			Bitmap bmp = bmps.get(i); 
			bigcanvas.drawBitmap(bmp, 0, iHeight, paint); 
			iHeight+=bmp.getHeight(); 

			// Each row bitmap is recycled after being copied onto the large canvas.
			bmp.recycle(); 
		}
		return bigbitmap;
	}
	
	//******************************************************************************************************
	//***                       [Overrrides]                                                             ***
	//******************************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat_room, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_delete_room) {
			//Delete Room
			OnDeleteRoom();
			return true;
		}
		else if(id == R.id.action_change_title){
			//Change Room Title
			OnChangeTitle();
			return true;
		}
		else if(id == R.id.action_share){
			//Share_text
			OnShare();
			return true;
		}
		else if(id == android.R.id.home){	//action bar Return Icon
			// Puts the current list back under this key before leaving, which stores null for a
			// room without messages.
			USER_INFO.messages.put(mMessageKey, listMessage);
			FinishWithRefresh(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The back key asks the room list for a server refresh.
		FinishWithRefresh(true);
	}
	//******************************************************************************************************
	//***                          Sub Classes                                                           ***
	//******************************************************************************************************
	static class ViewHolder {
		public TextView tvTime;
		public TextView tvMessage;
		public TextView tvError;
		public LinearLayout llAttachments;
		public ArrayList<SimpleDraweeView> ivAttachments;
	}

	/**
	 * ArrayAdapter over the string row ids; the data for each row comes from mMessages at the same
	 * position, and mIdMap turns a row id back into its position for stable item ids.
	 */
	private class ChatListAdapter extends ArrayAdapter<String> {
		List<MessageInfo> mMessages;
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
		Context mContext;

		public ChatListAdapter(Context context, int textViewResourceId, List<String> objects, List<MessageInfo> messages) {
			super(context, textViewResourceId, objects);
			mContext = context;
			mMessages = messages;
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		public void setMessages(List<MessageInfo> messages){
			mMessages = messages;
		}

		public void refreshIDs(List<String> objects){
			mIdMap.clear();
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}
		
		public void addItem(String key, MessageInfo info){
			mIdMap.put(key, mIdMap.size());
			mMessages.add(mMessages.size(), info);
			Log.d(TAG, "MESSAGE : " + info.message + ", EVEN : " + info.bEven);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageInfo mi = mMessages.get(position);
			Log.d(TAG, "Pos : " + position + ", ID : "+ getItemId(position) + ", Message : " + mi.message);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;

			if(!mi.bEven){
				rowView = inflater.inflate(R.layout.chat_list_row_odd, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_odd_time);
				viewHolder.tvMessage = (TextView) rowView.findViewById(R.id.tv_odd_text);
				viewHolder.tvError = (TextView) rowView.findViewById(R.id.error_message_status);
				viewHolder.llAttachments = (LinearLayout) rowView.findViewById(R.id.ll_odd_attachments);
				
				if(viewHolder.ivAttachments == null){
					viewHolder.ivAttachments = new ArrayList<SimpleDraweeView>();
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_1));
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_2));
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_3));
				}

				rowView.findViewById(R.id.ll_odd_bubble).setOnLongClickListener(ChatBubbleLongClickListener);
				rowView.findViewById(R.id.ll_odd_bubble).setTag(mi.id);

				rowView.setTag(viewHolder);
			}
			else {
				rowView = inflater.inflate(R.layout.chat_list_row_even, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_even_time);
				viewHolder.tvMessage = (TextView) rowView.findViewById(R.id.tv_even_text);
				viewHolder.tvError = (TextView) rowView.findViewById(R.id.error_message_status);
				viewHolder.llAttachments = (LinearLayout) rowView.findViewById(R.id.ll_even_attachments);
				
				if(viewHolder.ivAttachments == null){
					viewHolder.ivAttachments = new ArrayList<SimpleDraweeView>();
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_1));
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_2));
					viewHolder.ivAttachments.add((SimpleDraweeView) rowView.findViewById(R.id.attachment_3));
				}
				
				rowView.findViewById(R.id.ll_even_bubble).setOnLongClickListener(ChatBubbleLongClickListener);
				rowView.findViewById(R.id.ll_even_bubble).setTag(mi.id);
				rowView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();
			//Update Attachments
			if(mi.attachments != null){
				// At most three attachments are shown, one per slot; each slot opens the full
				// image on tap.
				for (int attachIdx=0; attachIdx<mi.attachments.size() && attachIdx < 3; attachIdx++) {
					final Attachment attachment = mi.attachments.get(attachIdx);
					final Uri imageUri = Uri.parse(attachment.url);
					SimpleDraweeView simpleDraweeView = holder.ivAttachments.get(attachIdx);
					simpleDraweeView.setImageURI(Uri.parse(attachment.url));
					simpleDraweeView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ShowImageIntent(imageUri);
						}
					});
					if(simpleDraweeView.getVisibility() != View.VISIBLE)
						simpleDraweeView.setVisibility(View.VISIBLE);
				}
			}
			// Status 0 or 200 hides the error label; any other status shows it.
			if(mi.status != 0 && mi.status != 200)
				holder.tvError.setVisibility(View.VISIBLE);
			else
				holder.tvError.setVisibility(View.INVISIBLE);

			// The stored time is cast to long before formatting.
			holder.tvTime.setText(UTILS.GetTodayTimeString((long)mi.time));
			holder.tvMessage.setText(mi.message);
			return rowView;
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			// The row id string maps to its position, e.g. "2" gives 2; a string missing from
			// mIdMap makes the unboxing throw.
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			// Ids equal positions, which refreshIDs keeps in step with the rebuilt list.
			return true;
		}
	}

	/**
	 * Row counter written by ChatDataLoad and RefreshMessages.
	 */
	long messageId;
	/**
	 * doInBackground only starts the server fetch when the room has messages; onPostExecute then
	 * redraws and closes the pull indicator, while the list itself is reloaded by RefreshMessages
	 * when the server answers.
	 */
	private class GetRefreshTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			if(listMessage != null){
				//Refresh with Messages... because it have to refresh from the Server/
				RefreshMessagesWithServer();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			listView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
}
