/*
 * Base for objects that report their own changes. Each instance starts with the notification
 * center as its listener and passes itself to it on every dataChange while propagatesChanges is
 * true. setCash sets the cache that delete later removes the object from, by its unique id.
 */
package ch.fenrivo.smoohscan.orm;

public abstract class SMManagedObject {

	protected SMCacheManager<?> objectCache;

	private DataChangeListener listener = null;
	protected Boolean propagatesChanges = true;

	protected SMManagedObject() {
		setListener(SMNotificationCenter.getInstance());
	}

	public void setCash(SMCacheManager<?> cacheManager) {
		this.objectCache = cacheManager;
	}

	protected void setListener(DataChangeListener listener) {
		this.listener = listener;
	}

	public abstract Integer getUniqueCashID();

	/**
	 * Turning propagation back on fires one dataChange, so listeners see changes made while it was
	 * off; any other transition fires nothing.
	 */
	public synchronized void setChangePropagationEnabled(Boolean enable) {
		boolean oldVal = propagatesChanges;
		propagatesChanges = enable;
		if (propagatesChanges && !oldVal) {
			dataChange();
		}
	}

	/**
	 * setCash must have been called first, because the cache is used here without a check.
	 */
	public synchronized void delete() {
		objectCache.remove(getUniqueCashID());
		dataChangeFromDelete();
	}

	protected synchronized void dataChangeFromDelete() {
		dataChange();
        }

	protected synchronized void dataChange() {
		if (null != listener && propagatesChanges)
			listener.dataChanged(this);
	}
}
