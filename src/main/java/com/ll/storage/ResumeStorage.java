/*
 * Keeps Resume objects per user id in a JSON preference store named "resume", with an in-memory
 * map in front so repeated reads skip the store.
 */
package com.ll.storage;

import com.ll.model.Resume;
import com.soldavio.storage.BaseStorage;
import com.soldavio.storage.JSONPreference;

import java.util.HashMap;

public class ResumeStorage extends BaseStorage {

	private static ResumeStorage sInstance;
	private static JSONPreference pref;

	public static ResumeStorage getInstance() {
		if (sInstance == null) {
			sInstance = new ResumeStorage();
			// The preference store is opened together with the first instance, so pref is set
			// before any lookup runs.
			pref = JSONPreference.getInstance(getContext(), "resume");
		}
		return sInstance;
	}

	HashMap<String, Resume> cache = new HashMap<String, Resume>();

	public Resume findResumeForUser(String userId) {
		Resume retn = null;
		if (null == userId) {
			retn = null;
		} else if (!cache.containsKey(userId)) {
			// A missing resume is not cached, so each later lookup for that user reads the store
			// again.
			retn = pref.getObject(userId, Resume.class);
			if (null != retn)
				cache.put(userId, retn);
		} else {
			retn = cache.get(userId);
		}
		return retn;
	}

	/**
	 * A null userId is ignored; otherwise the map and the store are both updated, keeping later
	 * reads consistent.
	 */
	public void saveResumeForUser(String userId, Resume resume) {
		if (null != userId) {
			cache.put(userId, resume);
			pref.putObject(userId, resume);
		}
	}
}
