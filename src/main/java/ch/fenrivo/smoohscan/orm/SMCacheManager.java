/*
 * Maps integer ids to objects through soft references, so the garbage collector may drop cached
 * objects under memory pressure. An optional list of hard references can keep them alive. Every
 * method synchronizes on the manager.
 */
package ch.fenrivo.smoohscan.orm;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SMCacheManager<VALUE extends SMManagedObject> {

	private HashMap<Integer, SoftReference<VALUE>> cash;
	/**
	 * When keepHardRef is on, put also adds each object here, which keeps it reachable; a repeated
	 * put adds it again.
	 */
	private ArrayList<VALUE> hardref;
	private boolean keepHardRef = false;

	public SMCacheManager() {
		cash = new HashMap<Integer, SoftReference<VALUE>>();
		hardref = new ArrayList<VALUE>();
	}

	/**
	 * A cleared reference is removed from the map and returns null, the same as an unknown id, so
	 * callers must then load the object again.
	 */
	public synchronized VALUE get(int cashID) {
		if (cash.containsKey(cashID)) {
			VALUE value = cash.get(cashID).get();
			if (value == null)
				cash.remove(cashID);
			return value;
		} else
			return null;
	}

	public synchronized void put(int cashID, VALUE data) {
		if (keepHardRef)
			hardref.add(data);
		cash.put(cashID, new SoftReference<VALUE>(data));
	}

	public synchronized void remove(int cashID) {
		cash.remove(cashID);
	}

	public synchronized int getSize() {
		return cash.size();
	}

	/**
	 * Returns the referent of whichever entry the HashMap iterates first, which is null if that
	 * reference was cleared; returns null when the map is empty.
	 */
	public synchronized SMManagedObject getFirstByKeySet() {
		for (int i : cash.keySet())
			return cash.get(i).get();
		return null;
	}

	/**
	 * Turning the flag off drops the whole hard list, leaving the objects reachable only through
	 * soft references.
	 */
	public synchronized void setKeepHardReference(Boolean keepHardReference) {
		keepHardRef = keepHardReference;
		if (!keepHardRef)
			hardref = new ArrayList<VALUE>();
	}
}
