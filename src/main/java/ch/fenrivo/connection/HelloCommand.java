/*
 * Performs the opening handshake by sending the device id, model and scan hash. It then expects
 * ack followed by paired, and uploads the whole snapshot when the server reports it is not
 * synchronized.
 */
package ch.fenrivo.connection;

import android.os.Build;
import android.provider.Settings;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloCommand implements Command {
	@Override

	public void run(Connection con) throws JSONException, IOException{

		String deviceId= Settings.Secure.getString(SMManagedObjectFactory.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String name=Build.MODEL;

		JSONObject o= new JSONObject();
		o.put("type", "hello");
		o.put("deviceid", deviceId);
		o.put("name", name);
		o.put("data_hash",con.dataHash());

		// Only the wait for the first reply is bounded by the one-second timer, so later reads
		// here can block without limit.
		con.setupTimer();
		con.send(o);
		o=con.read();
		con.cancelTimer();

		if (o.get("type").equals("ack")) {
			o=con.read();
			if (o.get("type").equals("paired")) {

				// Any other synchron value counts as in sync and marks the server connected
				// without an upload.
				if (o.get("synchron").equals("NO")) {
					o=new JSONObject();
					o.put("type","synchronize");
					o.put("data_hash",con.dataHash());
					o.accumulate("scans",con.getScans());
					con.send(o);
					o=con.read();
					if (o.get("type").equals("ack")) {
						con.setIsConnected();
					} else {
						con.errorHappend("unbekannte Server Antwort");
						return;
					}
				} else {
					con.setIsConnected();
				}
			} else {
				con.errorHappend("unbekannte Server Antwort");
			}
		} else {
			con.errorHappend("unbekannte Server Antwort");
		}
	}
}
