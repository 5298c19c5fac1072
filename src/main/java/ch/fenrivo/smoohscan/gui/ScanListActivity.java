/*
 * Lists the scans of one session, given by a millisecond timestamp in the intent, through
 * ScanListAdapter. Tapping a scan opens its detail screen, and a long press offers to delete it.
 * The mail subject and body come from a SessionWrapper over the session date and the row count.
 */
package ch.fenrivo.smoohscan.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.gui.adapter.ScanListAdapter;
import ch.fenrivo.smoohscan.orm.ScanDBO;
import ch.fenrivo.smoohscan.orm.SessionWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanListActivity extends BaseListActivity {

	private ListView scanlist;
	private Date sessionDate = null;
	protected static final String TAG = "SLISTA";
	private SimpleDateFormat timeformater;
	private RelativeLayout scan_overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 24-hour time used in the delete menu label; for example, a scan at 2:05 pm shows as
		// 14:05.
		timeformater = new SimpleDateFormat("HH:mm");
		Bundle extras = getIntent().getExtras();
		// Defaults to now; a missing or zero timestamp keeps that default, since getLong returns 0
		// for a missing key.
		sessionDate = new Date();
		if (extras != null) {
			long sessionData = extras.getLong(ScanListActivity.SESSION_DATA_KEY);
			if (sessionData != 0)
				sessionDate.setTime(sessionData);
		}

		scanlist = (ListView) findViewById(R.id.list);
		scanlist.setOnItemClickListener(this);
		scanlist.setAdapter(mAdapter = new ScanListAdapter(getLayoutInflater(),
				sessionDate));
		registerForContextMenu(scanlist);
		scan_overlay = (RelativeLayout) findViewById(R.id.overlay_session_id);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			menu.setHeaderTitle(getString(R.string.context_menu_title_delete_item));
			final Object object = mAdapter.getItem(info.position);
			if (object instanceof ScanDBO) {
				final ScanDBO scan = (ScanDBO) object;
				// The list position is stored as the menu item id, so onContextItemSelected can
				// look up the same row again; rows that are not ScanDBO get the header but no
				// option.
				menu.add(Menu.NONE, info.position, Menu.NONE, getString(R.string.context_menu_option_delete_item)
						+ " " + timeformater.format(scan.getTimestamp()));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		final Object object = mAdapter.getItem(position);
		if (object instanceof ScanDBO) {
			final ScanDBO scan = (ScanDBO) object;
			scan.delete();
		}
		// Returns true for any item, so the selection counts as handled even when the row is not a
		// scan.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, ScanDetailActivity.class);
		ScanDBO scanDBO = (ScanDBO) parent.getItemAtPosition(position);
		// Passes the scan's unique id under the detail key that ScanDetailActivity reads.
		i.putExtra(ScanListActivity.DETAIL_DATA_KEY,
				scanDBO.getUniqueCashID());
		startActivity(i);
	}

	@Override
	public String getSubject() {
		// Builds a new wrapper on each call, so the mail reflects the current row count.
		SessionWrapper wrapper = new SessionWrapper(sessionDate,
				mAdapter.getCount(), false);
		return wrapper.getSubject();
	}

	@Override
	public String getContent() {
		SessionWrapper wrapper = new SessionWrapper(sessionDate,
				mAdapter.getCount(), false);
		return wrapper.getContent();
	}

	@Override
	public RelativeLayout getOverlay() {
		return scan_overlay;
	}
}
