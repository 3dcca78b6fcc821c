/*
 * Hands out a stable notification id for each download file, kept in a process-wide synchronized
 * map until remove is called for that file.
 */
package org.lorbevik.android.common.downloads;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NotificationID {
	
	private static NotificationID instance = null;
	
	public static synchronized NotificationID getInstance() {
		if (instance == null) {
			instance = new NotificationID();
		}
		
		return instance;
	}
	
	private Map<File, Integer> idMap = null;
	
	private NotificationID() {
		idMap = new HashMap<File, Integer>();
	}
	
	public synchronized int getID(File file) {
		Integer id = idMap.get(file);
		if (id == null) {
			do {
				// Candidate ids are the clock's milliseconds modulo 1000, so they lie between 0
				// and 999; the loop repeats until it finds one that no other file holds.
				id = (int) (System.currentTimeMillis() % 1000);
			} while (containsValue(id));
			idMap.put(file, id);
		}
		return id;
		
	}
	
	private synchronized boolean containsValue(Integer v) {
		for (File key : idMap.keySet()) {
			Integer value = idMap.get(key);
			if (v.equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	synchronized void remove(File file) {
		idMap.remove(file);
	}
}
