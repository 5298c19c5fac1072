/*
 * A thread whose run watches the local network over mDNS for services of one fixed type and
 * mirrors them into ServerDBO records. setUp takes a Wi-Fi multicast lock, binds JmDNS to the
 * device's Wi-Fi address and registers a listener. In the listener, an added service triggers an
 * info request, a resolved one fills in address and port on the server found or created by
 * hostname, and a removed one clears them. The listener keeps a name-to-host map, since removal
 * looks up what resolution recorded. teardown removes the listener, closes JmDNS and releases the
 * lock, so it expects setUp to have run first.
 */
package ch.fenrivo.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class discoveryThing extends Thread {
    private String type = "_smoohsmartscan._tcp.local.";
    private JmDNS jmdns = null;
    private ServiceListener listener = null;
    private Context mContext;
    /**
     * Acquired in setUp and released once in teardown.
     */
    WifiManager.MulticastLock lock;

    public discoveryThing(Context context) {
        mContext = context;
    }

    Handler handler = new Handler();

    // Log a status message
    private void notifyUser(String message) {
        Log.v("smoohscan", message);
    }

    private void setUp() {
        // Create a new Multicast Lock
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("mylockthereturn");
        WifiInfo wifiInfo = wifi.getConnectionInfo();

        // With reference counting on, each acquire needs its own release before the lock is freed.
        lock.setReferenceCounted(true);
        lock.acquire();
        // Try to get the device address
        try {
            // formatIpAddress turns the int IPv4 address from WifiInfo into dotted form, so JmDNS
            // listens on the Wi-Fi interface.
            InetAddress deviceAddress = InetAddress.getByName(Formatter.formatIpAddress(wifiInfo.getIpAddress()));
            // Create a JmDNS instance
            jmdns = JmDNS.create(deviceAddress);
            // Add a service listener
            jmdns.addServiceListener(type, listener = new ServiceListener() {
                private SMManagedObjectFactory mObjectFactory = SMManagedObjectFactory.getInstance();
                // The host each service resolved to, since a removal event carries no address.
                private Map<String, String> mHostnames = new HashMap<String, String>();

                @Override
                public void serviceResolved(ServiceEvent event) {

                    // Stays an empty string when the event carries no addresses; it is used only
                    // in the log message.
                    String address = "";
                    if (event.getInfo().getInetAddresses() != null
                            && event.getInfo().getInetAddresses().length > 0) {
                        address = event.getInfo().getInetAddresses()[0]
                                .getHostAddress();
                    }

                    ServiceInfo info = event.getInfo();
                    String hostname = info.getInetAddresses()[0].getHostName();
                    // A later resolution of the same qualified name overwrites the earlier host.
                    mHostnames.put(info.getQualifiedName(), hostname);
                    ServerDBO srv = mObjectFactory.findOrCreateServerByHostname(hostname);
                    Log.d("Dings", "Create " + info.getQualifiedName() + " id "+srv.toString() +" db: "+srv.getUniqueCashID() + "addr: "+ event.getInfo().getInetAddresses());
                    // The edits below run with change propagation switched off; it is switched
                    // back on at the end, after the connecting flag is decided.
                    srv.setChangePropagationEnabled(false);
                    srv.setInetAdress(info.getInetAddresses()[0]);
                    srv.setPort(info.getPort());
                    Log.v("smoohscan-resolved", "Port: " + info.getPort());
                    Log.v("smoohscan-resolved", "found server: " + event.getName() + srv + srv.getHostname()+ srv.getInetAdress()+":"+srv.getPort());

                    // The count is taken after findOrCreate, so a newly found first server counts
                    // itself and is marked as connecting.
                    if (srv.getLastConnected() != null || mObjectFactory.findAllServer().size() == 1) {
                        srv.setIsConnecting( true );
                    }

                    srv.setChangePropagationEnabled(true);

                    notifyUser("Service resolved: " + event.getInfo().getQualifiedName() + " port:" + event.getInfo().getPort() + address+ event.getInfo().getInetAddresses()[0]);
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    // Removal is ignored for names this listener never resolved, and each name is
                    // handled once because it leaves the map here.
                    String hostname = mHostnames.remove(event.getInfo().getQualifiedName());
                    if (hostname == null) {
                        return;
                    }
                    ServerDBO srv = mObjectFactory.findOrCreateServerByHostname(hostname);
                    srv.setChangePropagationEnabled(false);
                    srv.setInetAdress(null);
                    srv.setPort(0);
                    srv.setIsConnecting( false );
                    srv.setChangePropagationEnabled(true);

                    // Notify user
                    notifyUser("Service removed: " + event.getName());
                }

                // The last argument is the request timeout in milliseconds; the result arrives
                // through serviceResolved.
                @Override
                public void serviceAdded(ServiceEvent event) {
                    // Request the service info so that serviceResolved gets called
                    jmdns.requestServiceInfo(event.getType(), event.getName(),
                            1);
                }
            });
        } catch (IOException e) {
            // If the address lookup or JmDNS creation fails, jmdns stays null and the multicast
            // lock stays held until teardown.
            Log.d("Dings","crashed " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // run returns once setUp finishes; events keep arriving on JmDNS's own threads afterwards.
        setUp();
    }

    public void teardown() {
        interrupt();
        if (jmdns != null) {
            if (listener != null) {
                // The listener is detached before closing so no further events reach the record
                // updates.
                jmdns.removeServiceListener(type, listener);
                listener = null;
            }
            jmdns.unregisterAllServices();
            // Try to close JmDNS
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so a second teardown skips the JmDNS steps.
            jmdns = null;
        }
        lock.release();
    }
}
