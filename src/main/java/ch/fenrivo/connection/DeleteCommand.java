/*
 * Asks the server to delete one scan by its database id and expects an ack.
 */
package ch.fenrivo.connection;

import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommand implements Command {
	/**
	 * The id is copied at construction, so running the command needs no live scan object.
	 */
	private int mScanId;

	public DeleteCommand(ScanDBO s) {
		this.mScanId = s.getDBId();
	}

	@Override
	public void run(Connection con) throws JSONException, IOException {
		JSONObject o= new JSONObject();
		o.put("type","delete");
		o.put("scanid",mScanId);
		con.send(o);
		o=con.read();
		if (!o.get("type").equals("ack")) {
			con.errorHappend("unbekannte Server Antwort");
		}
	}
}
