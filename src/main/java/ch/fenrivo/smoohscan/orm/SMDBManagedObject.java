/*
 * Adds ORMLite persistence to a managed object: dataChange first saves the object with
 * createOrUpdate, unless autoCreateByChange is off, and then notifies listeners. delete removes
 * the row, then drops the object from the cache and marks it deleted. Subclasses supply the DAO,
 * their id and themselves typed as VALUE.
 */
package ch.fenrivo.smoohscan.orm;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public abstract class SMDBManagedObject<ID, VALUE> extends SMManagedObject {

	private boolean autoCreateByChange = true;
	private boolean isDeleted = false;

	protected SMDBManagedObject() {
		super();
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setAutoCreateByChange(boolean autoCreateByChange) {
		this.autoCreateByChange = autoCreateByChange;
	}

	/**
	 * The save runs even while change propagation is off, because only the base class checks that
	 * flag before notifying. A SQLException is logged, and listeners are still notified.
	 */
	@Override
	protected synchronized void dataChange() {
		if (autoCreateByChange) {
			VALUE data = getSelf();
			try {
				getDao().createOrUpdate(data);
			} catch (SQLException e) {
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
			}
		}
		super.dataChange();
	}

	/**
	 * Notifies listeners without saving the row.
	 */
	protected synchronized void dataChangeTransientProperty() {
		super.dataChange();
	}

	@Override
	public Integer getUniqueCashID() {
		return getDBId();
	}

	@Override
        protected synchronized void dataChangeFromDelete() {
                isDeleted = true;
                super.dataChange();
        }

	@Override
	public synchronized void delete() {
		VALUE data = getSelf();
		try {
			Log.d(getClass().getSimpleName(), "delete object");
			int delete = getDao().delete(data);
			Log.d(getClass().getSimpleName(), "delete object: "+delete);
			super.delete();
		} catch (SQLException e) {
			Log.e(getClass().toString(), e.getLocalizedMessage());
		}
	}

	protected abstract int getDBId();

	public abstract Dao<VALUE, ID> getDao();

	public abstract VALUE getSelf();
}
