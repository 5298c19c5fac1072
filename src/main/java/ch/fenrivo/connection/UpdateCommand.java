/*
 * Sends one scan's JSON to the server as an update and expects an ack.
 */
package ch.fenrivo.connection;

import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCommand implements Command{
	private JSONObject mScan;

	/**
	 * The JSON is captured when the command is queued, so the server receives the scan as it was
	 * then.
	 */
	public UpdateCommand(ScanDBO s) throws JSONException {
		this.mScan= s.getJsonRepresentation();
	}

	@Override
	public void run(Connection con) throws JSONException, IOException {
		JSONObject o= new JSONObject();
		o.put("type", "update");
		o.accumulate("scan", mScan);

		con.send(o);

		o=con.read();
		if (!o.get("type").equals("ack")) {
			con.errorHappend("unbekannte Server Antwort");
		}
	}
}
