/*
 * Checks how the app starts: the manifest's launcher, a fresh database, the migration of version 2
 * and 3 databases to version 4, a failed migration, and the About and licence screens. The tests
 * build an old database directly with SQLiteDatabase. Then SMManagedObjectFactory.getInstance
 * makes the factory's helper open that file, which runs the create or upgrade step. Before a file
 * is deleted or rewritten, closeDatabase drops the factory singleton, so the next getInstance
 * opens the new file rather than a stale handle.
 */
package ch.fenrivo.smoohscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.TextView;

import ch.fenrivo.smoohscan.gui.AboutActivity;
import ch.fenrivo.smoohscan.gui.LicenseActivity;
import ch.fenrivo.smoohscan.gui.SessionListActivity;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

/**
 * The base class starts the app from its manifest before each test and closes the factory's
 * database after it.
 */
public class AppStartTest extends AppTestSupport {

    @Test
    public void startsFromItsManifestWithTheSessionList() {
        // Resolves the activity that the manifest marks as launcher; a null intent means none is
        // declared.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launch);
        assertEquals(SessionListActivity.class.getName(), launch.getComponent().getClassName());
        // Opening through the base class gives the launcher window focus, as on a device.
        SessionListActivity launcher = open(SessionListActivity.class, launch);
        assertTrue(launcher.findViewById(R.id.list).isShown());
        assertEquals("SmoohScan", launcher.getTitle().toString());
    }

    @Test
    public void freshDatabaseHasAllTables() {
        SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
        // The first getInstance creates the database, so a count of zero shows the Scan table
        // exists and is empty.
        assertEquals(0, factory.getScanCount());
        factory.createScan("CODE", "01-1-2", "REF", null, 500);
        // The port is set on the object returned here and read back through a different finder
        // below, so the write must have reached the ServerDBO table.
        factory.findOrCreateServerByHostname("desk").setManual_port(4711);
        assertEquals(1, factory.getScanCount());
        assertEquals(4711, factory.findAllFroyoServers().get(0).getManual_port());
        // A preferences row created on demand starts in single-scan mode.
        assertTrue(factory.findOrCreatePreferencesDBO().getIsSingleScan());
    }

    @Test
    public void olderDatabasesAreUpgradedToVersionFour() throws Exception {
        // Versions 2 and 3 differ only in the froyo_port column of ServerDBO, so both upgrade
        // paths get the same check.
        for (int version : new int[] { 2, 3 }) {
            // The factory must let go of the file before it is deleted and rebuilt in the old
            // layout.
            closeDatabase();
            File file = app().getDatabasePath("smoohscan.db");
            SQLiteDatabase.deleteDatabase(file);
            // On a fresh app the databases directory may not exist yet, and openOrCreateDatabase
            // needs it.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // These old tables lack columns such as creditor_name and ref_type, which only the
            // upgrade can add.
            old.execSQL("CREATE TABLE `Scan` (`account` VARCHAR, `amount` INTEGER, `code` VARCHAR,"
                    + " `currency` VARCHAR, `batch` SMALLINT, `isMailSynced` VARCHAR,"
                    + " `isFenrivoSynced` VARCHAR, `isFenrivoSyncing` SMALLINT, `isIBAN` SMALLINT,"
                    + " `bank` VARCHAR, `konto` VARCHAR, `refnr` VARCHAR, `timestamp` VARCHAR,"
                    + " `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
            old.execSQL("CREATE TABLE `ServerDBO` (`lconnected` VARCHAR, `hostname` VARCHAR,"
                    + " `id` INTEGER PRIMARY KEY AUTOINCREMENT"
                    + (version == 3 ? ", `froyo_port` INTEGER)" : ")"));
            old.execSQL("CREATE TABLE `prefs` (`mail` VARCHAR, `isSingleScan` SMALLINT,"
                    + " `isAutoPush` SMALLINT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
            ContentValues scan = new ContentValues();
            scan.put("account", "01-162-8");
            scan.put("amount", 1250);
            scan.put("timestamp", "2020-05-04 10:11:12.000000");
            old.insert("Scan", null, scan);
            ContentValues server = new ContentValues();
            server.put("hostname", "desk");
            old.insert("ServerDBO", null, server);
            // SQLiteOpenHelper compares this user_version with its own version, 4, and calls
            // onUpgrade on the next open.
            old.setVersion(version);
            old.close();

            SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
            // Reading the rows triggers the upgrade, and the account value shows the old row
            // survived it.
            ScanDBO stored = factory.findAllScan().get(0);
            assertEquals("01-162-8", stored.getAccount());
            // The raw query below finds these values without any save call, so these setters write
            // straight to the database.
            stored.setCreditorName("Muster AG");
            stored.setRefType("QRR");
            factory.findAllServer().get(0).setManual_port(4711);

            // A second, separate read-write connection (flag 0) sees what the factory committed.
            SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
            assertEquals(4, upgraded.getVersion());
            Cursor row = upgraded.rawQuery("SELECT creditor_name, ref_type FROM Scan", null);
            assertTrue(row.moveToFirst());
            assertEquals("Muster AG", row.getString(0));
            assertEquals("QRR", row.getString(1));
            row.close();
            // For version 2 this column exists only because the upgrade added it.
            Cursor port = upgraded.rawQuery("SELECT froyo_port FROM ServerDBO", null);
            assertTrue(port.moveToFirst());
            assertEquals(4711, port.getInt(0));
            port.close();
            upgraded.close();
        }
    }

    @Test
    public void failedCreateOrUpgradeKeepsTheOldVersionForTheNextOpen() throws Exception {
        // a table that is there already makes the create fail; a column that is there already,
        // the upgrade from version 3
        String[][] cases = { { "0", "CREATE TABLE `ServerDBO` (`hostname` VARCHAR)" },
                { "3", "CREATE TABLE `Scan` (`timestamp` VARCHAR, `creditor_street` TEXT, `id` INTEGER PRIMARY KEY)" } };
        // SQLiteOpenHelper runs onCreate or onUpgrade and the version change in one transaction,
        // so a failure rolls back both.
        for (String[] c : cases) {
            closeDatabase();
            File file = app().getDatabasePath("smoohscan.db");
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(c[1]);
            old.setVersion(Integer.parseInt(c[0]));
            old.close();
            try {
                // Any call that needs the database forces the open; SQLiteException is a
                // RuntimeException, so the catch below takes it.
                SMManagedObjectFactory.getInstance().getScanCount();
                fail("opened a database whose version " + c[0] + " could not be brought to 4");
            } catch (RuntimeException expected) {
            }
            SQLiteDatabase kept = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
            // Because the version is unchanged, the next open attempts the same create or upgrade
            // again.
            assertEquals(Integer.parseInt(c[0]), kept.getVersion());
            kept.close();
        }
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensItsEntries() {
        AboutActivity about = open(AboutActivity.class, new Intent(app(), AboutActivity.class));
        // The label joins the app name and its version name.
        assertEquals("SmoohScan 1.0", ((TextView) about.findViewById(R.id.versionnr_id)).getText().toString());

        about.findViewById(R.id.about_developer_id).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click's intent is
        // checked before the next click.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.scanapp.example", web.getDataString());

        about.findViewById(R.id.about_liz_id).performClick();
        // openStarted fails unless the next started intent names LicenseActivity.
        openStarted(about, LicenseActivity.class);

        about.findViewById(R.id.about_support_id).performClick();
        // The support mail is wrapped in a chooser; the ACTION_SEND intent travels in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@scanapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support-Anfrage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void licenceScreenLoadsTheBundledPage() throws Exception {
        LicenseActivity licences = open(LicenseActivity.class, new Intent(app(), LicenseActivity.class));
        assertEquals("Lizenzen", licences.getTitle().toString());
        WebView page = licences.findViewById(R.id.license_webview);
        // The shadow records the URL, which points into the app's assets folder.
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream html = app().getAssets().open("licenses.html")) {
            // With the delimiter \A, Scanner returns the whole stream as one token, so the check
            // searches the entire page.
            assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("ORMLite"));
        }
    }
}
