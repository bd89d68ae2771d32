/*
 * Reads one contact's name, email and phone from the platform contacts provider into a plain
 * holder. It queries that contact's data rows and sorts each row by its MIME type. Fields with no
 * matching row stay null.
 */
package com.soldavio.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ContactBridge {

	public static class ContactHolder {
		public long id;
		public String name;
		public String email;
		public String phone;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("contractID=").append(id);
			sb.append(",name=").append(name);
			sb.append(",email=").append(email);
			sb.append(",phone=").append(phone);
			return sb.toString();
		}
	}

	/**
	 * Every row of a matching kind overwrites the field. A contact with two emails therefore ends
	 * up with whichever email row the cursor returns last.
	 */
	public static ContactHolder retreiveContactData(final Context ctx,
			long contactId) {

		ContactHolder contactHolder = new ContactHolder();
		contactHolder.id = contactId;

		// This is the data directory of the given contact id, which holds one row per stored
		// detail such as a name, an email or a phone.
		Uri uri = Uri.parse("content://com.android.contacts/contacts/"
				+ contactId + "/data");
		Cursor cursor = ctx.getContentResolver().query(uri, new String[] {
				"mimetype", "data1", "data2" }, null, null, null);

		while (cursor.moveToNext()) {
			String value = cursor
					.getString(cursor
							.getColumnIndex(android.provider.ContactsContract.Data.DATA1));
			String type = cursor
					.getString(cursor
							.getColumnIndex(android.provider.ContactsContract.Data.MIMETYPE));

			// Rows of any other MIME type are ignored.
			if (android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					.equals(type)) {
				contactHolder.name = value;
			} else if (android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					.equals(type)) {
				contactHolder.email = value;
			} else if (android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					.equals(type)) {
				contactHolder.phone = value;
			}
		}

		// The cursor is closed only after the loop has read every row.
		cursor.close();
		return contactHolder;
	}

}
