/*
 * Presents a group of scans as a mail. The subject embeds the timestamp in the device's locale
 * format. The body starts with an intro built from count, then lists each scan returned by
 * findScanByDayTime for that timestamp, each followed by a dashed separator.
 */
package ch.fenrivo.smoohscan.orm;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.mail.Mailable;

import java.util.Date;
import java.util.List;

public class SessionWrapper implements Mailable {

	private Date timestamp;
	private Boolean isBatch;
	private int count;

	@Override
	public String getSubject() {
		return String.format(
				SMManagedObjectFactory.getContext().getString(
						R.string.mail_scans_subject), this.getTimestamp()
						.toLocaleString());
	}

	/**
	 * count is unboxed into an int, so a null count throws; getContent does not recompute it from
	 * the scans it lists.
	 */
	public SessionWrapper(Date timestamp, Integer count, Boolean isBatch) {
		this.timestamp = timestamp;
		this.isBatch = isBatch;
		this.count = count;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Boolean getIsBatch() {
		return isBatch;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String getContent() {
		String intro = String.format(
				SMManagedObjectFactory.getContext().getString(
						R.string.mail_scans_content), getCount());

		List<ScanDBO> scans = SMManagedObjectFactory.getInstance()
				.findScanByDayTime(this.getTimestamp());
		StringBuilder allscans = new StringBuilder();

		for (ScanDBO scan : scans) {
			allscans.append(scan.getStringRepresentation());
			allscans.append("\n-----------------------------\n");
		}

		return intro + "\n\n" + allscans.toString();
	}

}
