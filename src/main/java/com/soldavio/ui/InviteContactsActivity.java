/*
 * Lets the user tick phone contacts, opens the SMS composer with an invitation addressed to all of
 * them, and reports back which numbers were actually sent. getContacts builds the list once in
 * onCreate, the ContactsAdapter checkboxes fill phoneNumbers and the count on the title button,
 * and the right title button joins those numbers for the composer. While the activity is started,
 * SendObserver rescans the SMS outbox on every SMS change and gathers matching numbers into
 * phoneNumbersSend. When the user comes back, onRestart uploads that set through saveSentResult,
 * and a successful upload is both queued in pendingEvents and posted as a sticky EventBus event.
 */
package com.soldavio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ll.R;
import com.ll.model.Contact;
import com.ll.ui.frameworks.BaseActivity;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InviteContactsActivity extends BaseActivity
				 implements View.OnClickListener {
	
	/**
	 * Shown list view; searchTextChanged replaces its adapter on every edit of the search box.
	 */
	private ListView lvContacts;
	/**
	 * Invite button; disabled and grey until at least one contact is ticked.
	 */
	private Button titleBtnRight;
	/**
	 * Full contact list from getContacts, one entry per phone row; filtered views are built from
	 * it and never change it.
	 */
	private ArrayList<Contact> listContacts;
	private ImageView ivDelete;
	private EditText searchText;
	/**
	 * Set to the live activity in onCreate and returned by get().
	 */
	private static InviteContactsActivity instance;
	/**
	 * Number of ticked checkboxes; kept in step with phoneNumbers by the checkbox listener and
	 * shown on the title button.
	 */
	private int count = 0;
	private String strMobile;
	/**
	 * Mobiles of ticked contacts, in tick order; a list, so a number ticked under two entries is
	 * held twice.
	 */
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	/**
	 * Outbox numbers whose message body matched the invitation marker; filled by SendObserver,
	 * drained and cleared in onRestart.
	 */
	private HashSet<String> phoneNumbersSend = new HashSet<String>();
	/**
	 * Created with a Handler on the thread that builds the activity, so onChange is delivered on
	 * that thread.
	 */
	SendObserver observer = new SendObserver(new Handler());

	/**
	 * Payload posted after a successful upload; rows copies the server's rows count.
	 */
	public static class InviteContactsEvent {
		public int rows;
	}
	/**
	 * Success events in arrival order, read by other code through getPendingEvents; this class
	 * only appends.
	 */
	private final LinkedList<InviteContactsEvent> pendingEvents = new LinkedList<InviteContactsEvent> ();
	
	public static InviteContactsActivity get() {
		if (instance == null) {
			instance = new InviteContactsActivity();
		}
		return instance;
	}
	public static void actionInvite(Activity activity) {
		Intent intent = new Intent(activity, InviteContactsActivity.class);
		activity.startActivity(intent);
	}
	
	public LinkedList<InviteContactsEvent> getPendingEvents() {
		return pendingEvents;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contacts_activity);
		
		// Loaded before the adapter is made, because the adapter and the search filter both read
		// this list.
		listContacts = getContacts();// 获取联系人列表
		
		instance = this;
		lvContacts = (ListView) findViewById(R.id.listView_contacts);
		ContactsAdapter adapterContacts = new ContactsAdapter(this, listContacts);
		lvContacts.setAdapter(adapterContacts);
		
		titleBtnRight = (Button) findViewById(R.id.titleBtnRight);
		titleBtnRight.setText("邀请");
		titleBtnRight.setOnClickListener(this);
		
		// Starts in the same grey, disabled state that the checkbox listener restores when count
		// falls back to zero.
		titleBtnRight.setTextColor(getResources().getColor(R.color.btn_bg_grey));
		titleBtnRight.setEnabled(false);
		
		searchTextChanged();
		// An empty or null list is taken as a sign that contacts permission was not granted, so a
		// notice is shown instead of an empty screen.
		if (listContacts == null || listContacts.size() == 0) {
			new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("请授予访问通讯录的权限").create().show();
		}
	}
	
	/**
	 * Watches the SMS provider and collects the numbers that invitations were sent to.
	 */
	class SendObserver extends ContentObserver {
	    public SendObserver(Handler handler) {
	        super(handler);
	    }
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// scan the outbox for sent invitation messages
			  Uri outboxUri = Uri.parse("content://sms/outbox");
		      // Every outbox row is read on each change, so a number already seen is added again,
		      // which the HashSet absorbs.
		      Cursor cursor = getContentResolver().query(outboxUri, null, null, null,null);
		      while(cursor.moveToNext()){
		 		String phoneNumber = cursor.getString(cursor.getColumnIndex("address"));
		 		String smsBody = cursor.getString(cursor.getColumnIndex("body"));
		 		// Only messages containing the app name from the invitation text count as sent
		 		// invitations; other outbox messages are ignored.
		 		if (smsBody.contains("橄榄公社"))
		 			phoneNumbersSend.add(phoneNumber);
		      }
		      cursor.close();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		
		// Register the SMS observer
		this.getContext().getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, observer);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		Log.e("发送短信数量：", String.valueOf(phoneNumbersSend.size()));
		// onRestart runs when the user comes back from the SMS app; only a non-empty set triggers
		// an upload.
		if(phoneNumbersSend.size() > 0){
			this.saveSentResult(phoneNumbersSend.toArray(new String[phoneNumbersSend.size()]));
		}
		// Cleared after the upload is queued, so each return from the SMS app reports only numbers
		// gathered since the last one.
		phoneNumbersSend.clear();
	}
	
	@Override
	public void onDestroy() {
		this.getContext().getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBtnLeft:
			onBackPressed();
			break;
		case R.id.titleBtnRight:
			// Joins with semicolons as the composer's multi-recipient address, e.g. ["A","B"]
			// becomes "A;B".
			strMobile = StringUtils.join(phoneNumbers.toArray(new String[phoneNumbers.size()]), ";");
			Log.e("wantnvtie", strMobile);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);   
			intent.putExtra("address", strMobile);  
			intent.putExtra("sms_body", "我发现一个能找工作找朋友的手机软件，挺好玩的。名字叫“橄榄公社”，" +
					"快下载和我一起玩吧！地址：http://app.example");
			// Sets the MIME type the SMS app handles; address and sms_body extras prefill
			// recipients and text.
			intent.setType("vnd.android-dir/mms-sms");
			startActivity(intent);
		
			break;
		}
	}
	
	public static class SaveSentNumbersResponse extends BaseResponse {
		public int rows;
	};
	
	private void saveSentResult(String[] phoneNumbersSendArray){
		// The signed-in user is the host in the upload; its mobile and name go in the host object.
		User userMyself = UserStorage.get().loadUser();
		String myNumber = userMyself.mobile;
		String myName = userMyself.fullname;
		
		Map<String, Object> host = new HashMap<String, Object> ();
		host.put("mobile", myNumber);
		host.put("name", myName);

		// One guest map per sent number, each with an empty name because only the address is known
		// from the outbox.
		ArrayList<Map> guestArray = new ArrayList<Map> (); 
		
		for(String number:phoneNumbersSendArray){
			Map<String, Object> guest = new HashMap<String, Object> ();
			guest.put("mobile", number);
			guest.put("name", "");
			guestArray.add(guest);
		}
		
		JSONObject hostJson = (JSONObject)JSONObject.toJSON(host);
		
		Map<String, Object> paramPost = new HashMap<String, Object> ();
		Log.w("host", hostJson.toString());
		Log.w("guest", JSONArray.toJSONString(guestArray));
		// host and guest go as JSON strings inside form parameters, not as a JSON body.
		paramPost.put("host", hostJson.toString());
		paramPost.put("guest", JSONArray.toJSONString(guestArray));
		this.getSpiceManager().execute(new SimpleRequest("/invite/add",
				paramPost, SaveSentNumbersResponse.class), 
				new BaseListener<SaveSentNumbersResponse>(this) {
			
			@Override
			protected void onSuccess(SaveSentNumbersResponse response) {
				Log.w(InviteContactsActivity.class.getSimpleName(), "保存到后台成功");
				
				// Built only on success; a failed upload is only logged and the numbers are not
				// kept for a retry.
				InviteContactsEvent event = new InviteContactsEvent();
				event.rows = response.rows;
				// Queued before posting so getPendingEvents already holds the event when sticky
				// subscribers receive it.
				pendingEvents.addLast(event);
				EventBus.getDefault().postSticky(event);
			}
			
			@Override
			public void onFail(String errorMessage) {
				Log.w(InviteContactsActivity.class.getSimpleName(), "保存到后台失败");
			}
			
			@Override
			public void onFinish(String result) {
				super.onFinish(result);
			}
		});
 
	}
	private void searchTextChanged() {
		searchText = (EditText)findViewById(R.id.etSearch);
		
		
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text restores the full list; otherwise a new list keeps contacts whose
				// name contains the text as a case-sensitive substring.
				if (s.length() == 0) {
					ContactsAdapter adapterContacts = new ContactsAdapter(getContext(), listContacts);
					lvContacts.setAdapter(adapterContacts);
				} else {
					ArrayList<Contact> listContactsAfterSearch = new ArrayList<Contact>();
					for (Contact contact : listContacts) {
						if (contact.getName().contains(s.toString())) {
							listContactsAfterSearch.add(contact);
						}
					}
					// Filtered lists reuse the same Contact objects, so ticked state set in one
					// view shows in every other.
					ContactsAdapter adapterContacts = new ContactsAdapter(getContext(), listContactsAfterSearch);
					lvContacts.setAdapter(adapterContacts);
				}
			}
		});
	}
	
	/**
	 * Rows show the contact name and a checkbox whose state is read from and written to the
	 * Contact itself, so recycled row views show the right state.
	 */
	private class ContactsAdapter extends ArrayAdapter<Contact> {
		public ContactsAdapter(Context context, ArrayList<Contact> contacts) {
			super(context, 0, contacts);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final Contact contact = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_contact, parent, false);
			}

			// Lookup view for data population
			TextView tvName = (TextView) view.findViewById(R.id.tvContactName);
			
			// Populate the data into the template view using the data object
			tvName.setText(contact.getName());
			
			// Bind checkbox for each item
			CheckBox checkBoxContanct = (CheckBox) view.findViewById(R.id.checkBoxContanct);
			checkBoxContanct.setChecked(contact.getSelected());
			// A new listener is attached on every bind, replacing the one left by the row's
			// previous contact.
			checkBoxContanct.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
		            // Toggles the model first; the new state decides whether the mobile is added
		            // or removed.
		            contact.setSelected(!contact.getSelected());
		            if (contact.getSelected()) {
		            	count ++;
		            	phoneNumbers.add(contact.getMobile());
		            } else {
		            	count --;
		            	// Removes one equal entry, so with the same number ticked twice a single
		            	// untick leaves one copy.
		            	phoneNumbers.remove(contact.getMobile()); 
		            }
		            
		            // Two ticks give a white enabled button labelled with (2); unticking both
		            // returns it to the plain grey, disabled state.
		            if (count > 0) {
		            	titleBtnRight.setText("邀请(" + count + ")");
		            	titleBtnRight.setTextColor(0xFFFFFFFF);
		            	titleBtnRight.setEnabled(true);
		            } else {
		            	titleBtnRight.setText("邀请");
		            	titleBtnRight.setTextColor(getResources().getColor(R.color.btn_bg_grey));
		            	titleBtnRight.setEnabled(false);
		            }
		        }	
		    });
			// Return the completed view to render on screen
			return view;
		}	
	}
	
	/**
	 * Joins two provider queries: contact id to display name, then one Contact per phone row,
	 * named from the first query.
	 */
	private ArrayList<Contact> getContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		// 获得所有联系人姓名id表
	    HashMap<Integer, Contact> contactsById = new HashMap<Integer, Contact>();		 
	    // Columns are read by position: 0 is _id, 1 is display_name; sort_key is fetched but not
	    // read.
	    Cursor nameCursor = this.getContentResolver().query(
	            ContactsContract.Contacts.CONTENT_URI,
	            new String[] { "_id", "display_name", "sort_key" }, null, null, null);

	    if (nameCursor != null) {
	        if (nameCursor.moveToFirst()) {
	            do {
	            	// Each id maps to a Contact holding only the name; the mobile comes from the
	            	// phone query.
	            	int id = nameCursor.getInt(0);
	                String name = nameCursor.getString(1);  
	                Contact rec = new Contact();
	                rec.setName(name);
	                contactsById.put(id, rec);
	            } while (nameCursor.moveToNext());
	        }
	            nameCursor.close();
	    }
	    
	    // 获得所有联系人电话表
	    HashMap<String, Contact> contactsByPhone = new HashMap<String, Contact>();
	    
	    // Column 0 is the owning contact_id, column 1 is the number; a contact with two numbers
	    // gives two list entries.
	    Cursor phoneCursor = this.getContentResolver().query(
	            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	            new String[] { "contact_id", "data1" }, null, null, null);

	    if (phoneCursor != null) {
	        if (phoneCursor.moveToFirst()) {
	            do {
	            	int id = phoneCursor.getInt(0);
	            	Contact namedContact = contactsById.get(id);
	            	String phone = phoneCursor.getString(1);
	            	Contact contact = new Contact();
	            	// Phone rows whose contact id was not found are skipped; in a do-while,
	            	// continue still runs moveToNext.
	            	if (namedContact == null)
	            		continue;
	            	
	            	contact.setName(namedContact.getName());
	            	// A null number becomes an empty string so the selection code gets a non-null
	            	// mobile.
	            	contact.setMobile(phone != null ? phone : "");
	            	contacts.add(contact);
	            	
	            	contactsByPhone.put(phone, contact);
	            } while (phoneCursor.moveToNext());
	        }
	            phoneCursor.close();
	    }
	    
	    return contacts;
	}
}
