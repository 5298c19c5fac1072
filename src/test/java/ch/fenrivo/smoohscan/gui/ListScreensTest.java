/*
 * Tests the list screens: sessions grouped by day, the scans of one day, a scan's detail, the
 * single-shot switch, the help, about and photo buttons, and the server list. Each test first
 * stores scans or servers through SMManagedObjectFactory and only then opens a screen, so the
 * screen's adapter loads them. Rows are read by asking the adapter to build each row view.
 * Deletions and status changes finish later on the main looper, so those checks wait with waitFor.
 */
package ch.fenrivo.smoohscan.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.scanview.SMScanActivity;
import ch.fenrivo.smoohscan.AppTestSupport;
import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.util.Date;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ListScreensTest extends AppTestSupport {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ScanDBO scan(String account, int amount, long time) {
        // The account is used both in the code string and as the account, so rows and mails can be
        // matched to their scan.
        ScanDBO scan = SMManagedObjectFactory.getInstance().createScan("CODE " + account, account, "REF", "CHF", amount);
        // Setting the timestamp moves the scan onto the day the test needs.
        scan.setTimestamp(new Date(time));
        return scan;
    }

    private static String row(ListView list, int position, int view) {
        // Passing a null convertView makes the adapter inflate a fresh row on each call.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(view)).getText().toString();
    }

    /** The mail that the options menu's mail item hands to the chooser. */
    private static Intent mailed(BaseListActivity screen) {
        // The click runs the screen's options handler; the started chooser is taken from the queue
        // here.
        shadowOf(screen).clickMenuItem(R.id.mail);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private SessionListActivity launcher() {
        return open(SessionListActivity.class, new Intent(app(), SessionListActivity.class));
    }

    @Test
    public void sessionsListOneRowPerDayOpenAndDeleteIt() {
        long today = System.currentTimeMillis();
        scan("01-1-1", 100, today - 1000);
        scan("01-2-2", 200, today);
        // Two scans today and one two days back should give two day rows, with today's row first.
        scan("01-3-3", 300, today - 2 * DAY);
        SessionListActivity sessions = launcher();
        ListView list = sessions.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 Scans", row(list, 0, R.id.row_value));
        assertEquals("1 Scans", row(list, 1, R.id.row_value));
        // The row title is the day in the default locale's FULL date format.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new Date(today)),
                row(list, 0, R.id.row_title));

        // Position 1 is the older day, which holds only the scan two days back.
        list.performItemClick(null, 1, 1);
        ScanListActivity older = openStarted(sessions, ScanListActivity.class);
        ListView olderList = older.findViewById(R.id.list);
        assertEquals(1, olderList.getAdapter().getCount());
        assertEquals("01-3-3", row(olderList, 0, R.id.row_value));

        Intent mail = mailed(sessions);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Scans vom "));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The session screen's mail covers every scan, across days.
        assertTrue(body.contains("01-1-1") && body.contains("01-2-2") && body.contains("01-3-3"));
        assertTrue(mailed(older).getStringExtra(Intent.EXTRA_TEXT).startsWith("1 Scans:"));

        sessions.onContextItemSelected(new RoboMenuItem(0));
        // The delete finishes asynchronously; one scan left means the two-scan day was removed.
        waitFor("day deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, SMManagedObjectFactory.getInstance().getScanCount());
    }

    @Test
    public void emptyListsShowNoRows() {
        assertEquals(0, launcher().<ListView>findViewById(R.id.list).getAdapter().getCount());
        // A session key of 0 names a day with no scans.
        Intent day = new Intent(app(), ScanListActivity.class).putExtra(BaseListActivity.SESSION_DATA_KEY, 0L);
        assertEquals(0, open(ScanListActivity.class, day).<ListView>findViewById(R.id.list).getAdapter().getCount());
    }

    @Test
    public void scansOfADayNewestFirstOpenAndDelete() {
        long now = System.currentTimeMillis();
        ScanDBO first = scan("01-1-1", 1250, now - 60000);
        ScanDBO second = scan("01-2-2", 0, now);
        Intent day = new Intent(app(), ScanListActivity.class).putExtra(BaseListActivity.SESSION_DATA_KEY, now);
        ScanListActivity scans = open(ScanListActivity.class, day);
        ListView list = scans.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Scans of a day are listed newest first, so the scan made at now is in row 0.
        assertEquals("01-2-2", row(list, 0, R.id.row_value));
        // Amounts are stored in hundredths: 1250 is shown as 12.50, in the locale's number format,
        // followed by the currency.
        assertTrue(row(list, 1, R.id.row_title).endsWith(String.format("%.2f", 12.5) + " CHF"));

        // Row 1 is the older scan, and the detail screen receives its database id.
        list.performItemClick(null, 1, 1);
        ScanDetailActivity detail = openStarted(scans, ScanDetailActivity.class);
        assertEquals(first.getDBId(), detail.getIntent().getIntExtra(BaseListActivity.DETAIL_DATA_KEY, -1));

        scans.onContextItemSelected(new RoboMenuItem(0));
        waitFor("scan deleted", () -> list.getAdapter().getCount() == 1);
        // The context action removed the newest scan, and the stored object reports it as deleted.
        assertTrue(second.isDeleted());
    }

    @Test
    public void detailShowsFieldsPushesRowsAndMailsTheScan() {
        ScanDBO scan = scan("01-162-8", 4250, System.currentTimeMillis());
        Intent intent = new Intent(app(), ScanDetailActivity.class)
                .putExtra(BaseListActivity.DETAIL_DATA_KEY, scan.getDBId());
        ScanDetailActivity detail = open(ScanDetailActivity.class, intent);
        ListView list = detail.findViewById(R.id.list);
        // account, amount, currency, refnr, code: bank, konto, creditor, debitor, message unset
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Konto", row(list, 0, R.id.row_title));
        assertEquals("01-162-8", row(list, 0, R.id.row_value));
        // 4250 hundredths are shown as 42.50.
        assertEquals(String.format("%.2f", 42.5), row(list, 1, R.id.row_value));
        assertEquals("CODE 01-162-8", row(list, 4, R.id.row_value));

        // Tapping a row pushes it to the server; with none connected, the banner reports that
        // instead.
        list.performItemClick(null, 0, 0);
        TextView banner = detail.findViewById(R.id.status_banner);
        waitFor("status message", () -> "Kein Server verbunden".equals(banner.getText().toString()));

        Intent mail = mailed(detail);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Scan vom "));
        // The mail body is the scan's own string representation, unchanged.
        assertEquals(scan.getStringRepresentation(), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void singleShotSwitchIsStoredAndShown() {
        SessionListActivity sessions = launcher();
        CheckBox single = sessions.findViewById(R.id.singleshot_checkbox);
        ImageButton photo = sessions.findViewById(R.id.take_foto_button_id);
        // A fresh database starts in single-shot mode, with the matching photo button image.
        assertTrue(single.isChecked());
        assertEquals(R.drawable.foto_single_shot, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // The click stores the new value immediately, so a newly opened launcher shows the box
        // unchecked.
        single.performClick();
        assertFalse(SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO().getIsSingleScan());
        assertEquals(R.drawable.foto_multi_shot, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertFalse(launcher().<CheckBox>findViewById(R.id.singleshot_checkbox).isChecked());
    }

    @Test
    public void helpAboutAndPhotoButtons() {
        SessionListActivity sessions = launcher();
        View overlay = sessions.findViewById(R.id.overlay_session_id);
        // The handler is called directly, with null for its view.
        sessions.showOverlay(null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        // Tapping the overlay hides it as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        sessions.showAboutView(null);
        openStarted(sessions, AboutActivity.class);

        // Without the camera permission, the photo button first requests it, and Robolectric
        // records the request and its permission activity.
        sessions.findViewById(R.id.take_foto_button_id).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(sessions).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(sessions).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand after the grant, and only then does the scan screen
        // start.
        sessions.onRequestPermissionsResult(BaseListActivity.CAMERA_PERMISSION_REQUEST_CODE,
                new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertNotNull(openStarted(sessions, SMScanActivity.class).findViewById(R.id.scan_camera_view));
    }

    @Test
    public void serverListShowsStateTogglesAndLeadsToManualEntry() {
        // The server is stored before the launcher opens, so the server list loads it.
        ServerDBO server = SMManagedObjectFactory.getInstance().findOrCreateServerByHostname("desk");
        SessionListActivity sessions = launcher();
        shadowOf(sessions).clickMenuItem(R.id.connect);
        ServerListActivity servers = openStarted(sessions, ServerListActivity.class);
        ListView list = servers.findViewById(R.id.list);
        assertEquals("desk", row(list, 0, R.id.row_title));
        assertTrue(row(list, 0, R.id.row_value).endsWith("nicht verbunden"));

        // The first tap marks the same stored object as connecting, and a second tap cancels that.
        list.performItemClick(null, 0, 0);
        assertTrue(server.getIsConnecting());
        // The row text updates only after the main looper runs.
        waitFor("connecting shown", () -> row(list, 0, R.id.row_value).endsWith("verbindet…"));
        list.performItemClick(null, 0, 0);
        assertFalse(server.getIsConnecting());

        servers.findViewById(R.id.server_manual_button).performClick();
        // The manual button opens the screen for entering a server by hand.
        openStarted(servers, ServerFroyoActivity.class);
    }
}
