/*
 * Keeps the app's syncing flag and a set of pending messages, and calls dataChange after each
 * change to either.
 */
package ch.fenrivo.smoohscan.orm;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Holds the current sync status and pending messages of the app
 */
public class SMStatusNPO extends SMNonePersitenceObject {

	private HashMap<String, SMMessage> messages = new HashMap<String, SMMessage>();
	private boolean isSyncing;

	@Override
	public Integer getUniqueCashID() {
		// The fixed id gives this status object one cache slot that never changes.
		return SMManagedObjectFactory.SYNC_STATUS_OBJECT_ID;
	}

	public synchronized boolean isSyncing() {
		return isSyncing;
	}

	public synchronized void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
		dataChange();
	}

	public synchronized void addMessage(SMMessage sm) {
		// Messages are keyed by their text, so adding a message with the same text replaces the
		// earlier one.
		messages.put(sm.getMessage(), sm);
		dataChange();
	}

	public synchronized SMMessage getNextMessage() {
		String id;
		SMMessage sm;
		try {
			// The HashMap gives no order, so the message returned is not necessarily the oldest.
			id = messages.keySet().iterator().next();
		} catch (NoSuchElementException e) {
			return null;
		}
		sm = messages.get(id);
		messages.remove(id);
		return sm;

	}

}
