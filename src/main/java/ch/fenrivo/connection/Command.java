/*
 * Contract for one protocol step, run on the connection's worker thread.
 */
package ch.fenrivo.connection;

import java.io.IOException;

import org.json.JSONException;

public interface Command {
	void run(Connection con) throws JSONException, IOException;
}
