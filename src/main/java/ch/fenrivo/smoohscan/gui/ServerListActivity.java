/*
 * Lists the known servers through a ServerListAdapter and turns a tap into a flip of that server's
 * connecting flag. The list never opens a connection itself. While resumed it listens on the
 * SMNotificationCenter and reloads the adapter whenever a ServerDBO changes. The reload is posted
 * to the UI thread, so the adapter is only ever touched there, whatever thread sends the
 * notification.
 */
package ch.fenrivo.smoohscan.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.gui.adapter.ServerListAdapter;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import com.android.actionbarcompat.ActionBarActivity;

/**
 * The known servers with their state. A tap connects or disconnects a server through its
 * connecting flag, which the ConnectionManager acts on. Refreshes on ServerDBO changes while
 * resumed.
 */
public class ServerListActivity extends ActionBarActivity implements DataChangeListener,
		AdapterView.OnItemClickListener {
	private ServerListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_list);

		ListView serverList = (ListView) findViewById(R.id.list);
		serverList.setAdapter(adapter = new ServerListAdapter(getLayoutInflater()));
		serverList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		// Registering before the reload means a change made while paused is picked up by the
		// reload, and any later change by the listener.
		SMNotificationCenter.getInstance().addListener(this);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with onResume, so a paused screen does no reloads.
		SMNotificationCenter.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ServerDBO server = (ServerDBO) adapter.getItem(position);
		// Only the flag changes here. The row's new state arrives later through dataChanged, once
		// something acts on the flag.
		server.setIsConnecting(!server.getIsConnecting());
	}

	public void showManualEntry(View v) {
		startActivity(new Intent(this, ServerFroyoActivity.class));
	}

	@Override
	public void dataChanged(SMManagedObject object) {
		// Changes to other managed objects, such as scans, are ignored.
		if (object instanceof ServerDBO) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
