/*
 * Drives the app's connection to a desktop peer end to end under Robolectric. Each test starts a
 * Peer on the loopback and brings the app to it by manual entry, a server list tap, a stored
 * server with a restart, or a JmDNS announcement. It then checks both the JSON requests the peer
 * received and what the screens show. The helpers enter, connect and waitForMessage build on
 * AppTestSupport's open, waitFor and field. The expected texts are the app's own message strings,
 * so a change to those resources changes the assertions.
 */
package ch.fenrivo.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.smoohscan.AppTestSupport;
import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.gui.BaseListActivity;
import ch.fenrivo.smoohscan.gui.ScanDetailActivity;
import ch.fenrivo.smoohscan.gui.ServerFroyoActivity;
import ch.fenrivo.smoohscan.gui.ServerListActivity;
import ch.fenrivo.smoohscan.gui.SessionListActivity;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class ConnectionTest extends AppTestSupport {

    private static SMManagedObjectFactory factory() {
        return SMManagedObjectFactory.getInstance();
    }

    private ServerFroyoActivity enter(String host, String port) {
        // Each call opens a fresh ServerFroyoActivity, so repeated entries in one test each go
        // through a new screen.
        ServerFroyoActivity screen = open(ServerFroyoActivity.class, new Intent(app(), ServerFroyoActivity.class));
        // the banner stops listening, so the status messages stay queued for the test to read
        screen.findViewById(R.id.status_banner).onWindowFocusChanged(false);
        ((EditText) screen.findViewById(R.id.server_ip_id)).setText(host);
        ((EditText) screen.findViewById(R.id.server_port_id)).setText(port);
        // The click only starts the connection; enter returns without waiting for its outcome.
        screen.findViewById(R.id.server_connect_button).performClick();
        return screen;
    }

    private ServerDBO connect(Peer peer) throws Exception {
        enter("127.0.0.1", "" + peer.port());
        // get(0) relies on the entered server being the first froyo server stored.
        ServerDBO server = factory().findAllFroyoServers().get(0);
        waitFor("connected", server::getIsConnected);
        return server;
    }

    private static void waitForMessage(String text) {
        // Each poll removes a message from the status queue. Messages before the wanted one are
        // therefore consumed and are gone for later checks.
        waitFor("message " + text, () -> {
            SMMessage m = factory().getStatus().getNextMessage();
            return m != null && m.getMessage().equals(text);
        });
    }

    private static String banner(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.status_banner)).getText().toString();
    }

    @Test
    public void manualEntryConnectsSynchronisesAndTurnsGreen() throws Exception {
        // The scan exists before the peer does. Because the peer answers hello with synchron "NO",
        // the app follows up with a synchronize listing its scans.
        factory().createScan("CODE", "01-162-8", "REF", "CHF", 4250);
        try (Peer peer = new Peer("NO")) {
            ServerFroyoActivity screen = enter("127.0.0.1", "" + peer.port());
            JSONObject hello = peer.next("hello");
            JSONObject sync = peer.next("synchronize");
            // Both requests carry the same data hash, since the data did not change between them.
            assertEquals(hello.getString("data_hash"), sync.getString("data_hash"));
            assertEquals("01-162-8", sync.getJSONArray("scans").getJSONObject(0).getString("account"));

            Button button = screen.findViewById(R.id.server_connect_button);
            // Waits for the button text the app shows once connected.
            waitFor("green button", () -> button.getText().toString().equals("Verbunden"));
            assertEquals(R.drawable.button_green, shadowOf(button.getBackground()).getCreatedFromResId());
            SessionListActivity sessions = open(SessionListActivity.class, new Intent(app(), SessionListActivity.class));
            // The connected state also shows on another screen: the session list's connect icon is
            // green.
            int icon = shadowOf(shadowOf(sessions).getOptionsMenu().findItem(R.id.connect).getIcon()).getCreatedFromResId();
            assertEquals(R.drawable.connect_green, icon);
        }
    }

    @Test
    public void badPortOrNobodyListeningConnectsNothing() throws Exception {
        // An empty port and port 0 are both refused with the same message, and neither stores a
        // server.
        enter("127.0.0.1", "");
        waitForMessage("Bitte einen Port grösser als 0 eingeben.");
        enter("127.0.0.1", "0");
        waitForMessage("Bitte einen Port grösser als 0 eingeben.");
        assertTrue(factory().findAllServer().isEmpty());

        int closed;
        // Binding port 0 yields a free port; closing the probe leaves nobody listening there, so
        // the connection attempt is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = probe.getLocalPort();
        }
        ServerFroyoActivity screen = enter("127.0.0.1", "" + closed);
        // Even a refused connection leaves a stored server record; only the connecting flag is
        // cleared.
        waitForMessage("Verbindungsfehler");
        ServerDBO server = factory().findAllFroyoServers().get(0);
        // After the failure the spinner hides and the button reappears orange, ready for another
        // try.
        waitFor("spinner stops", () -> screen.findViewById(R.id.server_connect_loading).getVisibility() == View.GONE);
        assertFalse(server.getIsConnecting());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_connect_button).getVisibility());
        assertEquals(R.drawable.button_orange,
                shadowOf(screen.findViewById(R.id.server_connect_button).getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale that writes a decimal comma
    public void connectedAppSendsScansDeletesPushesAndAsksForIbans() throws Exception {
        try (Peer peer = new Peer("YES")) {
            connect(peer);
            peer.next("hello");
            // With synchron "YES" there is no synchronize. The poll returns null only if nothing
            // else has arrived after hello by this point.
            assertNull("no synchronize when in step", peer.received.poll());

            ScanDBO scan = factory().createScan("CODE", "01-162-8", "REF", "CHF", 4250);
            // A scan created while connected is sent at once as an update carrying its database
            // id.
            JSONObject update = peer.next("update").getJSONObject("scan");
            assertEquals(scan.getDBId(), update.getInt("scanid"));
            // 4250 cents go out as "42.50" with a point, even under the decimal-comma locale set
            // for this test.
            assertEquals("42.50", update.getString("amount"));
            // A bank slip scan makes the app ask the peer for the IBAN of its konto and bank. The
            // peer's default answer is a fixed IBAN, which then becomes the scan's account.
            ScanDBO bank = factory().createScanIBAN("CODE", "1234567890", "0000000012345678", "123456");
            JSONObject ask = peer.next("iban");
            assertEquals("123456", ask.getString("konto"));
            assertEquals("0000000012345678", ask.getString("bank"));
            waitFor("iban as account", () -> "CH9300762011623852957".equals(bank.getAccount()));
            // the scan's updates follow; the last one carries the IBAN
            String sent;
            // Updates sent while the account was still "-IBAN-" are skipped; the loop stops at the
            // first update with any other account.
            do {
                sent = peer.next("update").getJSONObject("scan").getString("account");
            } while (sent.equals("-IBAN-"));
            assertEquals("CH9300762011623852957", sent);

            // From here the peer refuses IBAN requests with an error and acks everything else. The
            // error text reaches the status queue, and the account keeps its placeholder.
            peer.answer = request -> new String[] { request.optString("type").equals("iban")
                    ? "{\"type\":\"iban\",\"error\":\"Konto ungültig\"}" : "{\"type\":\"ack\"}" };
            ScanDBO refused = factory().createScanIBAN("CODE", "1234567890", "12", "x");
            waitForMessage("Konto ungültig");
            assertEquals("-IBAN-", refused.getAccount());

            Intent detailIntent = new Intent(app(), ScanDetailActivity.class)
                    .putExtra(BaseListActivity.DETAIL_DATA_KEY, scan.getDBId());
            ScanDetailActivity detail = open(ScanDetailActivity.class, detailIntent);
            // The first detail row is the account, and clicking a row pushes its value to the
            // peer.
            detail.<ListView>findViewById(R.id.list).performItemClick(null, 0, 0);
            assertEquals("01-162-8", peer.next("push").getString("content"));
            // The banner shows the pushed text followed by "gesendet".
            waitFor("sent message", () -> banner(detail).equals("01-162-8 gesendet"));
            // Deleting the scan sends a delete with the same id.
            scan.delete();
            assertEquals(scan.getDBId(), peer.next("delete").getInt("scanid"));
        }
    }

    @Test
    public void serverListDisconnectsAndReconnects() throws Exception {
        try (Peer peer = new Peer("YES")) {
            ServerDBO server = connect(peer);
            ServerListActivity servers = open(ServerListActivity.class, new Intent(app(), ServerListActivity.class));
            ListView list = servers.findViewById(R.id.list);
            // Each click flips the server's connecting flag. The first click disconnects, which
            // the peer records as "closed"; the second connects again with a new hello.
            list.performItemClick(null, 0, 0);
            waitFor("disconnected", () -> !server.getIsConnected());
            peer.next("closed");
            list.performItemClick(null, 0, 0);
            peer.next("hello");
            waitFor("connected again", server::getIsConnected);
        }
    }

    @Test
    public void newStartReconnectsToTheLastServerWithAPort() throws Exception {
        try (Peer peer = new Peer("YES")) {
            // A stored server with a manual port is the only source for the reconnect; no screen
            // takes part.
            ServerDBO stored = factory().findOrCreateServerByHostname("127.0.0.1");
            stored.setManual_port(peer.port());
            restartApp();
            peer.next("hello");
            ServerDBO server = factory().findAllFroyoServers().get(0);
            waitFor("reconnected", server::getIsConnected);
        }
    }

    @Test
    public void discoveredServerIsStoredConnectedAndClearedWhenItGoes() throws Exception {
        try (Peer peer = new Peer("YES");
                JmDNS desktop = JmDNS.create(InetAddress.getByName("127.0.0.1"), "desktop")) {
            ServiceInfo service = ServiceInfo.create("_smoohsmartscan._tcp.local.", "Desktop", peer.port(), "");
            desktop.registerService(service);
            peer.next("hello");
            ServerDBO server = factory().findAllServer().get(0);
            assertEquals(peer.port(), server.getPort());
            assertEquals("127.0.0.1", server.getInetAdress().getHostAddress());
            waitFor("connected", server::getIsConnected);

            // When the announcement goes away, the app keeps the server record but sets its port
            // to 0 and stops connecting.
            desktop.unregisterService(service);
            waitFor("cleared", () -> server.getPort() == 0 && !server.getIsConnecting());
        }
    }

    @Test
    public void unknownAnswerOrLostConnectionStopsConnecting() throws Exception {
        try (Peer peer = new Peer("YES")) {
            // An answer of unknown type counts as a connection error. The manager drops its
            // current server, and both flags end cleared.
            peer.answer = request -> new String[] { "{\"type\":\"nope\"}" };
            enter("127.0.0.1", "" + peer.port());
            waitForMessage("Verbindungsfehler");
            ServerDBO server = factory().findAllFroyoServers().get(0);
            // field reads private state: the application's connection manager, and then its
            // current server, which has to become null.
            Object manager = field(app(), "mConnectionManager");
            waitFor("connection dropped", () -> field(manager, "mCurrentServer") == null);
            assertFalse(server.getIsConnecting());
            assertFalse(server.getIsConnected());

            // A null answer makes the peer close the connection right after the hello, so a lost
            // connection is checked with the same message.
            peer.answer = request -> null;
            // Setting the flag directly starts a connection, just as a tap in the server list
            // does.
            server.setIsConnecting(true);
            peer.next("hello");
            waitForMessage("Verbindungsfehler");
            waitFor("not connecting", () -> !server.getIsConnecting());
        }
    }

    @Test
    public void unansweredHelloTimesOutAndCloses() throws Exception {
        try (Peer peer = new Peer("YES")) {
            // An empty answer keeps the connection open but never replies. The app's hello waits
            // until it times out; the app then closes the socket, which the peer records as
            // "closed".
            peer.answer = request -> new String[0];
            enter("127.0.0.1", "" + peer.port());
            peer.next("hello");
            waitForMessage("Verbindungsfehler");
            waitFor("not connecting", () -> !factory().findAllFroyoServers().get(0).getIsConnecting());
            peer.next("closed");
        }
    }

    @Test
    public void statusBannerShowsQueuedMessagesInTurn() throws Exception {
        SessionListActivity screen = open(SessionListActivity.class, new Intent(app(), SessionListActivity.class));
        TextView banner = screen.findViewById(R.id.status_banner);
        // An error message shows at once, with the warning background.
        factory().getStatus().addMessage(new SMMessage(SMMessageType.ERROR, "Fehler A"));
        waitFor("error shown", () -> banner.getText().toString().equals("Fehler A"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.message_warning_shadow, shadowOf(banner.getBackground()).getCreatedFromResId());

        factory().getStatus().addMessage(new SMMessage(SMMessageType.MESSAGE, "Hinweis B"));
        // settle lets queued work run. The second message waits while the first is still showing.
        settle();
        assertEquals("Fehler A", banner.getText().toString());
        // Once the banner's timer is set, a click dismisses the current message and shows the next
        // one, now with the plain background. That message then closes on its own when its time
        // runs out.
        waitFor("shown", () -> field(banner, "timer") != null);
        banner.performClick();
        waitFor("next shown", () -> banner.getText().toString().equals("Hinweis B"));
        assertEquals(R.drawable.message_shadow, shadowOf(banner.getBackground()).getCreatedFromResId());
        waitFor("closed after its time", () -> !(Boolean) field(banner, "isShowing"));
    }
}
