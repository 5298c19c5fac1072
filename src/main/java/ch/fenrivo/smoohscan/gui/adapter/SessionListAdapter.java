/*
 * Loads every session from the factory. Each day is shown in the default locale's full date
 * format, above its scan count formatted into the session_count string.
 */
package ch.fenrivo.smoohscan.gui.adapter;

import android.view.LayoutInflater;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SessionWrapper;

import java.text.DateFormat;
import java.util.List;

/**
 * One row per day with scans: the day and its number of scans, newest day first.
 */
public class SessionListAdapter extends TwoLineAdapter<SessionWrapper> {

	private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

	public SessionListAdapter(LayoutInflater inflater) {
		super(inflater);
		items = loadItems();
	}

	@Override
	protected List<SessionWrapper> loadItems() {
		return SMManagedObjectFactory.getInstance().findAllSessions();
	}

	@Override
	protected String getTitle(int position) {
		return dateFormat.format(items.get(position).getTimestamp());
	}

	@Override
	protected String getValue(int position) {
		// The count goes in through String.format, so session_count needs a matching placeholder
		// for the number to appear.
		return String.format(SMManagedObjectFactory.getContext().getString(R.string.session_count),
				items.get(position).getCount());
	}
}
