/*
 * Reloads all servers from the factory on each notifyDataSetChanged. Each row shows the hostname
 * over a line of address, port and state. The state is worked out per row from the connected and
 * connecting flags.
 */
package ch.fenrivo.smoohscan.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.net.InetAddress;
import java.util.List;

/**
 * The known servers: hostname, then address, port and state.
 */
public class ServerListAdapter extends TwoLineAdapter<ServerDBO> {

	public ServerListAdapter(LayoutInflater inflater) {
		super(inflater);
		items = loadItems();
	}

	@Override
	protected List<ServerDBO> loadItems() {
		return SMManagedObjectFactory.getInstance().findAllServer();
	}

	@Override
	protected String getTitle(int position) {
		return items.get(position).getHostname();
	}

	@Override
	protected String getValue(int position) {
		ServerDBO server = items.get(position);
		Context context = SMManagedObjectFactory.getContext();
		// Connected takes precedence over connecting; with neither flag set, the state is not
		// connected.
		int state = R.string.server_state_not_connected;
		if (server.getIsConnected()) {
			state = R.string.server_state_connected;
		} else if (server.getIsConnecting()) {
			state = R.string.server_state_connecting;
		}
		// getInetAdress may resolve the hostname, and posts an error when it cannot: ask once.
		InetAddress inetAddress = server.getInetAdress();
		String address = inetAddress == null ? "-" : inetAddress.getHostAddress();
		return address + ":" + server.getPort() + "  " + context.getString(state);
	}
}
