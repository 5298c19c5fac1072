/*
 * Builds the detail rows of one scan: once in the constructor, and again on each
 * notifyDataSetChanged. loadItems looks the scan up by its database id and adds a title/value pair
 * for each non-empty field, in a fixed order. The creditor and debitor addresses each become a
 * single joined row. The amount is shown in units with two decimals. An unknown id gives an empty
 * list.
 */
package ch.fenrivo.smoohscan.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one scan that are set, as rows of title and value. getItem gives a row's value,
 * getItemId the scan's id on every row.
 */
public class DetailListAdapter extends TwoLineAdapter<String[]> {

	private final int scanId;

	public DetailListAdapter(LayoutInflater inflater, int scanId) {
		super(inflater);
		this.scanId = scanId;
		// loadItems needs scanId, so the first load can only run after the field is set.
		items = loadItems();
	}

	@Override
	protected List<String[]> loadItems() {
		List<String[]> rows = new ArrayList<String[]>();
		ScanDBO scan = SMManagedObjectFactory.getInstance().findScanByDBID(scanId);
		if (scan == null) {
			return rows;
		}
		addRow(rows, R.string.scan_detail_title_account, scan.getAccount());
		// An amount of 0 gives no row. Otherwise cents become units: 4250 shows as "42.50".
		// String.format uses the default locale, so a decimal-comma locale shows "42,50".
		if (scan.getAmount() != 0) {
			addRow(rows, R.string.scan_detail_title_amount,
					String.format("%.2f", (double) scan.getAmount() / 100));
		}
		addRow(rows, R.string.scan_detail_title_currency, scan.getCurrency());
		addRow(rows, R.string.scan_detail_title_bank, scan.getBank());
		addRow(rows, R.string.scan_detail_title_konto, scan.getKonto());
		addRow(rows, R.string.scan_detail_title_refnr, scan.getRefnr());
		// join drops null and empty parts. An address with no parts gives "", which addRow then
		// leaves out.
		addRow(rows, R.string.scan_detail_title_creditor, join(scan.getCreditorName(),
				scan.getCreditorStreetName(), scan.getCreditorBuildingNumber(),
				scan.getCreditorPostCode(), scan.getCreditorTownName(), scan.getCreditorCountry()));
		addRow(rows, R.string.scan_detail_title_debitor, join(scan.getDebitorName(),
				scan.getDebitorStreetName(), scan.getDebitorBuildingNumber(),
				scan.getDebitorPostCode(), scan.getDebitorTownName(), scan.getDebitorCountry()));
		addRow(rows, R.string.scan_detail_title_message, scan.getUnstructeredMessage());
		addRow(rows, R.string.scan_detail_title_code, scan.getCode());
		return rows;
	}

	private void addRow(List<String[]> rows, int title, String value) {
		// Null and empty values give no row, so the number of rows varies from scan to scan.
		if (value != null && !value.isEmpty()) {
			// The title string is resolved through the factory's static context.
			Context context = SMManagedObjectFactory.getContext();
			rows.add(new String[] { context.getString(title), value });
		}
	}

	private String join(String... parts) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			if (part != null && !part.isEmpty()) {
				// A space goes only between non-empty parts: ("Weg", null, "3") gives "Weg 3".
				joined.append(joined.length() > 0 ? " " : "").append(part);
			}
		}
		return joined.toString();
	}

	@Override
	public Object getItem(int position) {
		// The item is the shown value, not the row array, so a click handler reading getItem gets
		// the displayed text.
		return items.get(position)[1];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same scan id, so a click on any row identifies the scan.
		return scanId;
	}

	@Override
	protected String getTitle(int position) {
		return items.get(position)[0];
	}

	@Override
	protected String getValue(int position) {
		return items.get(position)[1];
	}
}
