/*
 * Sends free text to the server as a push and confirms it to the user once acknowledged.
 */
package ch.fenrivo.connection;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InstaPushCommand implements Command {
	private String mStringToPush;

	public InstaPushCommand(String s) {
		mStringToPush=s;
	}

	@Override
	public void run(Connection con) throws JSONException, IOException {
		JSONObject o= new JSONObject();
		o.put("type", "push");
		o.put("content", mStringToPush);
		con.send(o);
		o=con.read();
		// A non-ack reply is reported as unknown, and only an ack shows the success message naming
		// the text.
		if (!o.get("type").equals("ack")) {
			con.errorHappend("unbekannte Server Antwort");
		} else {
			SMManagedObjectFactory.getInstance().getStatus().addMessage(new SMMessage(SMMessageType.MESSAGE,mStringToPush+" gesendet"));
		}
	}
}
