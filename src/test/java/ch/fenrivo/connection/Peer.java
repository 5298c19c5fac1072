/*
 * Accepts any number of connections on a daemon thread and serves each on a thread of its own.
 * Reconnects within a test therefore reach the same peer, and all their requests land in one
 * queue. Tests read that queue through next and may replace answer at any time. answer is
 * volatile, so serving threads see the new function.
 */
package ch.fenrivo.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * The tests' own desktop peer on the loopback: one JSON object a line; each request is kept and
 * answered by the lines that the answer function gives (none closes the connection). When the app
 * closes the connection, a request of type "closed" is kept.
 */
class Peer implements AutoCloseable {
    final ServerSocket socket;
    final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    volatile Function<JSONObject, String[]> answer;

    Peer(String synchron) throws IOException {
        // Port 0 asks for any free port. The socket has a backlog of 5 and is bound to the
        // loopback only.
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        answer = request -> {
            switch (request.optString("type")) {
                case "hello":
                    // hello is answered with an ack and then a paired line. Its synchron value
                    // comes from the constructor; the tests pass "YES" or "NO".
                    return new String[] { "{\"type\":\"ack\"}", "{\"type\":\"paired\",\"synchron\":\"" + synchron + "\"}" };
                case "iban":
                    return new String[] { "{\"type\":\"iban\",\"iban\":\"CH9300762011623852957\"}" };
                default:
                    return new String[] { "{\"type\":\"ack\"}" };
            }
        };
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // accept throws once close shuts the socket, which ends the loop and the
                    // thread with it.
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
            }
        });
        // As a daemon, the acceptor does not keep the JVM alive if a test never closes the peer.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            Writer out = new OutputStreamWriter(c.getOutputStream());
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                received.add(request);
                String[] lines = answer.apply(request);
                // A null answer closes this connection at once. The return skips the "closed"
                // entry, so none is queued.
                if (lines == null) {
                    return;
                }
                for (String l : lines) {
                    // Each line ends in CRLF, and all of a request's lines are flushed together.
                    out.write(l + "\r\n");
                }
                out.flush();
            }
            // readLine returned null, meaning the app closed its side of the connection.
            received.add(new JSONObject().put("type", "closed"));
        } catch (Exception ignored) {
        }
    }

    /** The next request of the given type, skipping others; fails after ten seconds. */
    JSONObject next(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        JSONObject request;
        // Each poll waits for the time left, at least 1 ms. Requests of other types are dropped
        // for good, and a null after the deadline ends the loop.
        while ((request = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(request.optString("type"))) {
                return request;
            }
        }
        throw new AssertionError("no " + type + " request");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
