package ch.fenrivo.smoohscan.orm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Goes in a loop and wait for datachanges. If change comes up it will notify
 * all listeners
 */
public class SMNotificationWorker implements Runnable {
	private boolean run = true;
	SMNotificationCenter nCenter;

	public SMNotificationWorker(SMNotificationCenter nCenter) {
		super();
		this.nCenter = nCenter;
	}

	public void stopWorker() {
		this.run = false;
	}

	@Override
	public void run() {
		// The flag is checked only after a change is delivered, so stopWorker takes effect after
		// the next change, not while the worker waits.
		while (run) {
			SMManagedObject o = nCenter.getDataChange();
			ArrayList<WeakReference<DataChangeListener>> listeners = nCenter
					.getListeners();
			for (int i = 0; i < listeners.size(); i++) {

				// Listeners already collected are skipped.
				DataChangeListener listener = listeners.get(i).get();
				if (listener != null) {
					listener.dataChanged(o);
				}
			}
		}
	}

}
