/*
 * Sets up process-wide state when the app starts. It gives the object factory its context, loads
 * the native libraries, creates the connection manager, starts discovery on API levels above 8,
 * and flags one stored server as connecting. jumpToLastScan rebuilds the session, scan list and
 * scan detail screens for one scan, and instaPush forwards a text message to the connection
 * manager created in onCreate.
 */
package ch.fenrivo.smoohscan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.fenrivo.connection.ConnectionManager;
import ch.fenrivo.mdns.discoveryThing;
import ch.fenrivo.smoohscan.gui.BaseListActivity;
import ch.fenrivo.smoohscan.gui.ScanDetailActivity;
import ch.fenrivo.smoohscan.gui.ScanListActivity;
import ch.fenrivo.smoohscan.gui.SessionListActivity;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.util.List;

public class SMApplication extends Application {
    private discoveryThing mDiscoverThing;
    private ConnectionManager mConnectionManager;

    @Override
    public void onCreate() {
        // The factory gets the application context before anything in this method looks it up
        // through getInstance.
        SMManagedObjectFactory.setContext(getApplicationContext());
        super.onCreate();
        System.loadLibrary("opencv_java3");
        System.loadLibrary("ch.fenrivo.scanner");
        mConnectionManager = new ConnectionManager();
        // FROYO is API level 8, so on that level and below discovery never starts and
        // mDiscoverThing stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            mDiscoverThing = new discoveryThing(this);
            mDiscoverThing.start();
        }
        connectToLastServerWithPort();
    }

    /**
     * Starts three activities in order so the back stack runs session list, scan list, scan
     * detail; CLEAR_TOP on the first closes anything above an existing session list. It uses the
     * first element of findAllScan, so an empty store makes get(0) throw.
     */
    public void jumpToLastScan(Context context) {
        SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
        List<ScanDBO> scans = factory.findAllScan();
        ScanDBO lastScan = scans.get(0);

        Intent session = new Intent(context, SessionListActivity.class);
        session.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(session);

        Intent scanList = new Intent(context, ScanListActivity.class);
        scanList.putExtra(BaseListActivity.SESSION_DATA_KEY, lastScan
                .getTimestamp().getTime());
        context.startActivity(scanList);

        Intent scanDetail = new Intent(context, ScanDetailActivity.class);
        scanDetail.putExtra(BaseListActivity.DETAIL_DATA_KEY,
                lastScan.getUniqueCashID());
        context.startActivity(scanDetail);
    }

    private void connectToLastServerWithPort() {
        SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
        List<ServerDBO> servers = factory.findAllServer();

        // Walks the list from the end, so only the last server in list order with a positive port
        // is flagged; ports of 0 or below are skipped, and with no match nothing changes.
        for (int i = servers.size() - 1; i >= 0; i--) {
            if (servers.get(i).getPort() > 0) {
                servers.get(i).setIsConnecting(true);
                break;
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void instaPush(String message) {
        mConnectionManager.instaPush(message);
    }
}
