/*
 * Keeps at most one live Connection, chosen from ServerDBO change events by the connecting flag.
 * If a different server with a nonzero port starts connecting, it replaces the current one, and if
 * the current server stops connecting, it is dropped.
 */
package ch.fenrivo.connection;

import android.util.Log;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ServerDBO;

public class ConnectionManager implements DataChangeListener {
	private ServerDBO mCurrentServer;
	private Connection mCurrentConnection;

	/**
	 * Servers are compared by identity. Teardown clears both flags on the old server before
	 * disconnecting it, and a non-null server gets a new Connection started at once.
	 */
	private void setServer(ServerDBO server) {
		if (mCurrentServer==server) {
			return;
		}

		if (mCurrentServer!=null) {
			mCurrentServer.setIsConnecting(false);
			mCurrentServer.setIsConnected(false);
			mCurrentConnection.disconnect();
			mCurrentConnection=null;
		}

		mCurrentServer=server;

		if (mCurrentServer!=null) {
			mCurrentConnection=new Connection(mCurrentServer);
			mCurrentConnection.connect();
		}
	}

	public ConnectionManager() {
		SMNotificationCenter.getInstance().addListener(this);
	}

	/**
	 * With no connection the text is not queued, and the user sees an error instead.
	 */
	public void instaPush(String s) {
		if (mCurrentConnection!=null) {
			mCurrentConnection.instaPush(s);
		} else {
			SMManagedObjectFactory.getInstance().getStatus().addMessage(new SMMessage(SMMessageType.ERROR,"Kein Server verbunden"));
		}
	}

	@Override
	public void dataChanged(SMManagedObject o) {
		Log.v("smoohscan","ConnectionManager data Changed: "+o);
		if (o instanceof ServerDBO) {
			ServerDBO s=(ServerDBO) o;
			Log.v("smoohscan","Is not current"+(s!=mCurrentServer) +" && "+ s.getIsConnecting()+" && 0!="+s.getPort());
			Log.d("Dings","Got event "+s.getHostname() + " id:"+s.toString());
			// A current server that is still connecting, or a different server that is not
			// connecting, changes nothing.
			if (s==mCurrentServer && !s.getIsConnecting()) {
				Log.d("Dings","Disconnect");
				setServer(null);
			} else if (s!=mCurrentServer && s.getIsConnecting() && s.getPort()!=0) {
				setServer(s);
				Log.d("Dings","Connect");
			}
		}
	}
}
