/*
 * Takes changed objects through dataChanged, queues them, and lets a worker thread, started in the
 * constructor, pull them out with getDataChange and hand each one to listeners held by weak
 * references. Callers and the worker share the changes queue and the filters map under this
 * object's monitor.
 */
package ch.fenrivo.smoohscan.orm;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singelton thats fire's modelchanges on an update of a entity manages a filter
 * for changes. If a filter is set for a class no event fired for this class but
 * the last change is kept and fired when the filter is removed.
 */
public class SMNotificationCenter implements DataChangeListener {
	private static final String TAG = "DATAC";
	private static SMNotificationCenter instance; 
	private HashMap<String, SMManagedObject> filters = new HashMap<String, SMManagedObject>();
	private ArrayList<SMManagedObject> changes = new ArrayList<SMManagedObject>();
	private ArrayList<WeakReference<DataChangeListener>> listeners = new ArrayList<WeakReference<DataChangeListener>>();
	private SMNotificationWorker worker = new SMNotificationWorker(this);

	private SMNotificationCenter() {
		
		new Thread(worker).start();
	}

	public static synchronized SMNotificationCenter getInstance() {
		if (instance == null) {
			instance = new SMNotificationCenter();
		}
		return instance;
	}

	public synchronized void addFilter(Class<? extends SMManagedObject> cl) {
		if (!this.filters.containsKey(getIdFromClass(cl))) {
			// A null value means the filter is active but no change has been held back yet.
			this.filters.put(getIdFromClass(cl), null);
		}
		Log.d(TAG, "filter added for " + getIdFromClass(cl));
	}

	public synchronized void removeFilter(Class<? extends SMManagedObject> cl) {
		if (this.filters.containsKey(getIdFromClass(cl))) {
			Log.d(TAG, "filter removed" + getIdFromClass(cl));
			SMManagedObject object = this.filters.get(getIdFromClass(cl));
			// The entry is removed before dataChanged is called, so the replayed change is queued
			// and not held back again.
			this.filters.remove(getIdFromClass(cl));
			if (object != null) {
				// do the fire to keep data conststent
				dataChanged(object);
			}
		}
	}

	public synchronized void addListener(DataChangeListener listener) {
		// Weak references keep listeners from being held alive by the center. Adding the same
		// listener twice adds two entries.
		this.listeners.add(new WeakReference<DataChangeListener>(listener));
		
	}

	public synchronized void removeListener(DataChangeListener listener) {
		for (WeakReference<DataChangeListener> w : this.listeners) {
			// Only the first matching entry is removed; the loop stops right after the removal.
			if (w.get() != null && w.get().equals(listener)) {
				Log.d(TAG, "Removed listener" + listener.getClass());
				this.listeners.remove(w);
				break;
			}
		}
	}

	protected synchronized ArrayList<WeakReference<DataChangeListener>> getListeners() {
		// Returns a copy, so the worker can go through listeners without holding the lock.
		return new ArrayList<WeakReference<DataChangeListener>>(this.listeners);
	}

	protected synchronized SMManagedObject getDataChange() {
		while (this.changes.size() == 0) {
			try {
				// wait releases the monitor, and the loop checks the queue again after each
				// wake-up or interrupt.
				wait();
			} catch (InterruptedException e) {
				Log.d(TAG, "SMNotificationCenter-worker thread could not wait");
			}
		}
		return this.changes.remove(0);
	}

	@Override
	public synchronized void dataChanged(SMManagedObject o) {
		Log.d(TAG, "got change object :" + o.toString());
		if (!this.filters.containsKey(getIdFromClass(o.getClass()))) {
			changes.add(o);
			// Notifies only when the queue goes from empty to one item, because the worker waits
			// only on an empty queue.
			if (changes.size() == 1) {
				notify();
			}
		} else {
			// While filtered, each new change replaces the held one, so only the latest is
			// replayed.
			this.filters.put(getIdFromClass(o.getClass()), o);
		}
	}

	private String getIdFromClass(Class<? extends SMManagedObject> cl) {
		// Keys use the exact class name, so a filter on a class does not cover its subclasses.
		return cl.getName();
	}

}
