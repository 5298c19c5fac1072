/*
 * Loads the scans of one day from the factory, in the constructor and on each reload. Each row has
 * a title of time, amount and currency, with the account below. getItemId gives the scan's
 * database id, so a click can open that scan.
 */
package ch.fenrivo.smoohscan.gui.adapter;

import android.view.LayoutInflater;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The scans of one day, newest first. A row shows the time with amount and currency, and the
 * account.
 */
public class ScanListAdapter extends TwoLineAdapter<ScanDBO> {

	private final Date day;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	public ScanListAdapter(LayoutInflater inflater, Date day) {
		super(inflater);
		this.day = day;
		// loadItems needs day, so the load runs only after the field is set.
		items = loadItems();
	}

	@Override
	protected List<ScanDBO> loadItems() {
		return SMManagedObjectFactory.getInstance().findScanByDayTime(day);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getDBId();
	}

	@Override
	protected String getTitle(int position) {
		ScanDBO scan = items.get(position);
		StringBuilder title = new StringBuilder(timeFormat.format(scan.getTimestamp()));
		if (scan.getAmount() != 0) {
			// The amount is preceded by two spaces: 4250 at 14:03:21 gives "14:03:21  42.50". A
			// zero amount is left out.
			title.append("  ").append(String.format("%.2f", (double) scan.getAmount() / 100));
		}
		// A null currency, as on slips carrying only a participant number, adds nothing.
		if (scan.getCurrency() != null) {
			title.append(" ").append(scan.getCurrency());
		}
		return title.toString();
	}

	@Override
	protected String getValue(int position) {
		return items.get(position).getAccount();
	}
}
