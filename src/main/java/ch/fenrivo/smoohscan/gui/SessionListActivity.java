/*
 * Shows one row per day through a SessionListAdapter, wired up in onCreate on top of
 * BaseListActivity. A tap starts ScanListActivity with that day's timestamp, in milliseconds,
 * under SESSION_DATA_KEY. A long press offers a single menu entry that deletes the day by its
 * timestamp through the factory. getSubject, getContent and getOverlay supply the subject, body
 * and overlay view that BaseListActivity asks for, all built from the same adapter rows.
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
import ch.fenrivo.smoohscan.gui.adapter.SessionListAdapter;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SessionWrapper;

import java.text.DateFormat;

/**
 * The launcher: one row per day with scans. A tap opens that day's scans, the context menu
 * deletes them.
 */
public class SessionListActivity extends BaseListActivity {

	private ListView sessionList;
	private RelativeLayout session_overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sessionList = (ListView) findViewById(R.id.list);
		sessionList.setOnItemClickListener(this);
		// mAdapter is the BaseListActivity field, so the context menu, subject and content methods
		// all read these same rows.
		sessionList.setAdapter(mAdapter = new SessionListAdapter(getLayoutInflater()));
		// A long press on a row then calls onCreateContextMenu with the ListView as v.
		registerForContextMenu(sessionList);
		session_overlay = (RelativeLayout) findViewById(R.id.overlay_session_id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the session list gets a menu; any other view gets none.
		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			SessionWrapper session = (SessionWrapper) mAdapter.getItem(info.position);

			menu.setHeaderTitle(getString(R.string.context_menu_title_delete_item));
			// As in ScanListActivity, the list position is the menu item id.
			menu.add(Menu.NONE, info.position, Menu.NONE, getString(R.string.context_menu_option_delete_item)
					+ " " + DateFormat.getDateInstance().format(session.getTimestamp()));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the row position, so the session is looked up again from the adapter
		// by that position.
		SessionWrapper session = (SessionWrapper) mAdapter.getItem(item.getItemId());
		// Deletion goes by the session's timestamp, not by any scan id.
		SMManagedObjectFactory.getInstance().deleteSession(session.getTimestamp());
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SessionWrapper session = (SessionWrapper) parent.getItemAtPosition(position);
		Intent i = new Intent(this, ScanListActivity.class);
		// The timestamp travels as a long from getTime, so the receiver has to read it with
		// getLongExtra.
		i.putExtra(SESSION_DATA_KEY, session.getTimestamp().getTime());
		startActivity(i);
	}

	/**
	 * The newest day names the mail; the body holds every day's scans.
	 */
	@Override
	public String getSubject() {
		// getItem(0) would throw on an empty list, so the app name is used instead.
		if (mAdapter.getCount() == 0) {
			return getString(R.string.app_name);
		}
		return ((SessionWrapper) mAdapter.getItem(0)).getSubject();
	}

	@Override
	public String getContent() {
		StringBuilder content = new StringBuilder();
		// Rows are appended in list order, newest day first, with no separator added between them.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			content.append(((SessionWrapper) mAdapter.getItem(i)).getContent());
		}
		return content.toString();
	}

	@Override
	public RelativeLayout getOverlay() {
		return session_overlay;
	}
}
