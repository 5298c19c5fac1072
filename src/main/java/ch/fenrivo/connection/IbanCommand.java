/*
 * Sends the scan's getKonto() and getBank() values and stores the iban the server returns on the
 * scan.
 */
package ch.fenrivo.connection;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IbanCommand implements Command {
	private ScanDBO mScan;
	public IbanCommand(ScanDBO s) throws JSONException {
		mScan=s;
	}
	@Override
	public void run(Connection con) throws JSONException, IOException {

		JSONObject o= new JSONObject();
		o.put("type", "iban");
		o.put("konto",mScan.getKonto());
		o.put("bank",mScan.getBank());
		con.send(o);
		o=con.read();
		// An iban reply carrying an error is shown to the user and leaves the scan unchanged. Any
		// other reply must hold an iban string, or getString throws JSONException and ends the
		// connection loop.
		if (o.get("type").equals("iban")&&o.opt("error")!=null) {
				SMManagedObjectFactory.getInstance().getStatus().addMessage(
						new SMMessage(SMMessageType.ERROR, o.getString("error")));
		} else {
			mScan.setAccount(o.getString("iban"));
		}
	}
}
