/*
 * Stand-in for the desktop program that the app sends its scans to, which is not in this
 * repository. It speaks the app's protocol (ch.fenrivo.connection): one JSON object a line over
 * TCP, each request answered in turn. It keeps the scans each device sends, tells a device whether
 * it is in step, shows pushed text, computes Swiss IBANs for bank slips, prints each exchange and
 * announces itself by mDNS as _smoohsmartscan._tcp.local. on the address it is given.
 *
 * Usage: DesktopServer <port> <address to listen and announce on, e.g. 127.0.0.1>
 */
package desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopServer {
    static final String SERVICE_TYPE = "_smoohsmartscan._tcp.local.";

    /** The data_hash each device was last synchronised with. */
    private final Map<String, String> syncedHashes = new ConcurrentHashMap<>();
    /** Each device's scans by scanid. */
    private final Map<String, Map<Integer, JSONObject>> scans = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        InetAddress address = InetAddress.getByName(args[1]);
        DesktopServer server = new DesktopServer();
        try (ServerSocket socket = new ServerSocket(port, 50, address);
                JmDNS mdns = JmDNS.create(address, "smoohscan-desktop")) {
            mdns.registerService(ServiceInfo.create(SERVICE_TYPE, "SmoohScan Desktop", port, "stand-in"));
            System.out.println("listening and announced on " + address.getHostAddress() + ":" + port);
            // The accept loop never ends, so withdraw the announcement when the process is stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                mdns.unregisterAllServices();
                try {
                    mdns.close();
                } catch (IOException e) {
                    System.out.println("closing mDNS: " + e);
                }
                System.out.println("announcement withdrawn");
            }));
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> server.serve(client)).start();
            }
        }
    }

    void serve(Socket client) {
        String device = client.getRemoteSocketAddress().toString();
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(device + " <- " + line);
                JSONObject request = new JSONObject(line);
                if (request.optString("type").equals("hello")) {
                    device = request.optString("deviceid", request.optString("name", device));
                }
                for (JSONObject answer : answer(device, request)) {
                    System.out.println(device + " -> " + answer);
                    out.write(answer + "\r\n");
                }
                out.flush();
            }
            System.out.println(device + " closed");
        } catch (Exception e) {
            System.out.println(device + " lost: " + e);
        }
    }

    JSONObject[] answer(String device, JSONObject request) {
        JSONObject ack = new JSONObject().put("type", "ack");
        Map<Integer, JSONObject> kept = scans.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
        switch (request.optString("type")) {
            case "hello":
                boolean inStep = request.optString("data_hash").equals(syncedHashes.get(device));
                return new JSONObject[] { ack,
                        new JSONObject().put("type", "paired").put("synchron", inStep ? "YES" : "NO") };
            case "synchronize":
                kept.clear();
                JSONArray all = request.optJSONArray("scans");
                for (int i = 0; all != null && i < all.length(); i++) {
                    kept.put(all.getJSONObject(i).getInt("scanid"), all.getJSONObject(i));
                }
                syncedHashes.put(device, request.optString("data_hash"));
                System.out.println(device + ": " + kept.size() + " scans kept");
                return new JSONObject[] { ack };
            case "update":
                JSONObject scan = request.getJSONObject("scan");
                kept.put(scan.getInt("scanid"), scan);
                return new JSONObject[] { ack };
            case "delete":
                kept.remove(request.getInt("scanid"));
                return new JSONObject[] { ack };
            case "push":
                System.out.println("PUSHED: " + request.optString("content"));
                return new JSONObject[] { ack };
            case "iban":
                return new JSONObject[] { iban(request.optString("konto", null), request.optString("bank", null)) };
            default:
                return new JSONObject[] { new JSONObject().put("type", "error").put("error", "unbekannte Anfrage") };
        }
    }

    /**
     * The Swiss IBAN of a bank slip: the clearing number is the last five of the konto's six
     * digits, the account number the last twelve of the bank's sixteen; CH and the two mod-97
     * check digits go before them.
     */
    static JSONObject iban(String konto, String bank) {
        JSONObject answer = new JSONObject().put("type", "iban");
        if (konto == null || bank == null || !konto.matches("[0-9]{6}") || !bank.matches("[0-9]{16}")) {
            return answer.put("error", "IBAN nicht bestimmbar aus Konto " + konto + " und Bank " + bank);
        }
        String bban = konto.substring(1) + bank.substring(4);
        int remainder = 0;
        for (char digit : (bban + "121700").toCharArray()) { // C = 12, H = 17, check digits 00
            remainder = (remainder * 10 + digit - '0') % 97;
        }
        return answer.put("iban", String.format("CH%02d%s", 98 - remainder, bban));
    }
}
