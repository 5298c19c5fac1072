/*
 * Feeds scan texts straight into the scan screen's FenrivoScanner through scanResult and checks
 * what gets stored. The inputs cover orange slips, ESR+, participant-only and bank slips, QR
 * bills, rejected texts, and the single-scan, repeat and auto-push preferences. withCheck, esr and
 * qr build valid inputs, so each test varies exactly the field it checks. scanned and
 * assertRejected each open a fresh scan screen with camera permission granted and scan one text.
 * Camera frames and decoding are not exercised.
 */
package ch.fenrivo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ListView;

import ch.fenrivo.scanview.SMScanActivity;
import ch.fenrivo.smoohscan.AppTestSupport;
import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.gui.BaseListActivity;
import ch.fenrivo.smoohscan.gui.ScanDetailActivity;
import ch.fenrivo.smoohscan.gui.ScanListActivity;
import ch.fenrivo.smoohscan.gui.SessionListActivity;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.util.List;

import org.junit.Test;

public class ScanningTest extends AppTestSupport {

    /** Appends the mod-10 (recursive) check digit of the ESR code line. */
    static String withCheck(String digits) {
        int[] table = { 0, 9, 4, 6, 8, 2, 7, 1, 3, 5 };
        int carry = 0;
        for (char c : digits.toCharArray()) {
            // Each digit is added to the carry and then looked up in the table. For "01", the
            // carry goes 0, then table[1] = 9, so the check digit is (10 - 9) % 10 = 1 and the
            // result is "011".
            carry = table[(carry + c - '0') % 10];
        }
        return digits + (10 - carry) % 10;
    }

    static final String REF = withCheck("00000000000000000012345678");
    /**
     * These carry their own check digits, so changing any single digit makes the scanner reject
     * the text; the scanner stores PARTICIPANT as the account "01-162-8".
     */
    static final String PARTICIPANT = withCheck("01000162");

    static String esr(String type, String amount) {
        // Builds an orange slip code line: type and amount in cents with their check digit, then
        // '>', the reference, '+', the participant and '>'. For example, esr("01", "0000004250")
        // is a CHF slip over 42.50.
        return withCheck(type + amount) + ">" + REF + "+" + PARTICIPANT + ">";
    }

    static String qr(String nl, String amount, boolean debtor, String afterEpd) {
        // With debtor false, all seven debtor lines stay empty.
        String[] lines = { "SPC", "0200", "1", "CH4431999123000889012", "S", "Muster AG",
                "Bahnhofstrasse", "7", "8000", "Zürich", "CH", "", "", "", "", "", "", "",
                amount, "CHF", debtor ? "S" : "", debtor ? "Hans Meier" : "", debtor ? "Weg" : "",
                debtor ? "3" : "", debtor ? "3000" : "", debtor ? "Bern" : "", debtor ? "CH" : "",
                "QRR", "210000000003139471430009017", "Rechnung 17", "EPD" };
        // nl lets a test choose CRLF or LF line ends. afterEpd appends whatever follows EPD, such
        // as the structured and alternative info lines.
        return String.join(nl, lines) + afterEpd;
    }

    private FenrivoScanner scanner(SMScanActivity screen) throws Exception {
        // Reads the private mScanner field by reflection; it is the scanner the activity feeds its
        // camera frames to.
        return (FenrivoScanner) field(screen, "mScanner");
    }

    private SMScanActivity scanScreen() {
        // The permission is granted before the scan screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        return open(SMScanActivity.class, new Intent(app(), SMScanActivity.class));
    }

    private ScanDBO scanned(String text) throws Exception {
        assertTrue(text, scanner(scanScreen()).scanResult(text));
        // get(0) relies on findAllScan listing the newest scan first, since some tests scan
        // several times.
        return SMManagedObjectFactory.getInstance().findAllScan().get(0);
    }

    private void assertRejected(String text) throws Exception {
        assertFalse(text, scanner(scanScreen()).scanResult(text));
        // A rejected text stores nothing, so the scan count stays 0.
        assertEquals(0, SMManagedObjectFactory.getInstance().getScanCount());
    }

    @Test
    public void slipScannedFromThePhotoButtonIsStoredListedAndOpened() throws Exception {
        SessionListActivity sessions = open(SessionListActivity.class, new Intent(app(), SessionListActivity.class));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The photo button starts the scan screen; openStarted follows that start.
        sessions.findViewById(R.id.take_foto_button_id).performClick();
        SMScanActivity screen = openStarted(sessions, SMScanActivity.class);

        String slip = esr("01", "0000004250");
        // scanResult runs on a thread of its own instead of the test thread. The list update it
        // triggers is then awaited with waitFor.
        Thread decoder = new Thread(() -> {
            try {
                scanner(screen).scanResult(slip);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        decoder.start();
        decoder.join();
        waitFor("listed", () -> sessions.<ListView>findViewById(R.id.list).getAdapter().getCount() == 1);

        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // A successful scan vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        ScanDBO scan = SMManagedObjectFactory.getInstance().findAllScan().get(0);

        // started in this order: session list (cleared to), that day's scans, the new scan
        Intent detailIntent = shadowOf(screen).getNextStartedActivity();
        Intent dayIntent = shadowOf(screen).getNextStartedActivity();
        Intent first = shadowOf(screen).getNextStartedActivity();
        assertEquals(SessionListActivity.class.getName(), first.getComponent().getClassName());
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ScanListActivity day = open(ScanListActivity.class, dayIntent);
        assertEquals(1, day.<ListView>findViewById(R.id.list).getAdapter().getCount());
        ScanDetailActivity detail = open(ScanDetailActivity.class, detailIntent);
        assertEquals(scan.getDBId(), detail.getIntent().getIntExtra(BaseListActivity.DETAIL_DATA_KEY, -1));
        // The stored code has a space inserted after each '+'.
        assertEquals(slip.replace("+", "+ "), scan.getCode());
    }

    @Test
    public void orangeSlipsCarryAccountAmountReferenceAndCurrency() throws Exception {
        // Type 01 gives CHF, and the amount is kept in cents: "0000004250" becomes 4250.
        ScanDBO chf = scanned(esr("01", "0000004250"));
        assertEquals("01-162-8", chf.getAccount());
        assertEquals(4250, chf.getAmount());
        assertEquals(REF, chf.getRefnr());
        assertEquals("CHF", chf.getCurrency());
        assertFalse(chf.getIsIBAN());

        // Type 21 gives EUR.
        ScanDBO eur = scanned(esr("21", "0000100000"));
        assertEquals(100000, eur.getAmount());
        assertEquals("EUR", eur.getCurrency());
    }

    @Test
    public void esrPlusBcOnlyAndBankSlips() throws Exception {
        // Types 04 and 41 carry no amount: they store 0, with CHF and EUR respectively.
        ScanDBO plus = scanned(withCheck("04") + ">" + REF + "+" + PARTICIPANT + ">");
        assertEquals("01-162-8", plus.getAccount());
        assertEquals(0, plus.getAmount());
        assertEquals("CHF", plus.getCurrency());
        assertEquals(REF, plus.getRefnr());
        assertEquals("EUR", scanned(withCheck("41") + ">" + REF + "+" + PARTICIPANT + ">").getCurrency());

        // A participant number alone still yields the account, with neither currency nor
        // reference.
        ScanDBO bcOnly = scanned(PARTICIPANT + ">");
        assertEquals("01-162-8", bcOnly.getAccount());
        assertNull(bcOnly.getCurrency());
        assertNull(bcOnly.getRefnr());

        // A bank slip: reference and bank number with their check digit, then '+', then type 07
        // with the konto and its check digit. The account stays "-IBAN-" until the IBAN is asked
        // for while connected.
        String head = withCheck("1234567890" + "0000000012345678");
        String bank = head + "+" + withCheck("07" + "123456") + ">" + PARTICIPANT + ">";
        ScanDBO iban = scanned(bank);
        assertEquals("-IBAN-", iban.getAccount());
        assertEquals("1234567890", iban.getRefnr());
        assertEquals("0000000012345678", iban.getBank());
        assertEquals("123456", iban.getKonto());
        assertTrue(iban.getIsIBAN());
        assertEquals(head + "+ " + withCheck("07123456") + ">", iban.getCode());
    }

    @Test
    public void qrBillsFillEveryGroup() throws Exception {
        // CRLF lines, a debtor and three lines after EPD fill every field. "1949.75" is stored in
        // cents as 194975.
        ScanDBO full = scanned(qr("\r\n", "1949.75", true, "\r\n//S1/10/1234\r\neBill/B/x\r\nalt2"));
        assertEquals("CH4431999123000889012", full.getAccount());
        assertTrue(full.getIsIBAN());
        assertEquals("Muster AG", full.getCreditorName());
        assertEquals("Bahnhofstrasse", full.getCreditorStreetName());
        assertEquals("7", full.getCreditorBuildingNumber());
        assertEquals("8000", full.getCreditorPostCode());
        assertEquals("Zürich", full.getCreditorTownName());
        assertEquals("CH", full.getCreditorCountry());
        assertEquals(194975, full.getAmount());
        assertEquals("CHF", full.getCurrency());
        assertEquals("Hans Meier", full.getDebitorName());
        assertEquals("Weg", full.getDebitorStreetName());
        assertEquals("3", full.getDebitorBuildingNumber());
        assertEquals("3000", full.getDebitorPostCode());
        assertEquals("Bern", full.getDebitorTownName());
        assertEquals("CH", full.getDebitorCountry());
        assertEquals("QRR", full.getRefType());
        assertEquals("210000000003139471430009017", full.getRefnr());
        assertEquals("Rechnung 17", full.getUnstructeredMessage());
        assertEquals("//S1/10/1234", full.getStructuredBankingInformation());
        assertEquals("eBill/B/x", full.getAlternativePaymentInfo1());
        assertEquals("alt2", full.getAlternativePaymentInfo2());
        assertTrue(full.getCode().startsWith("SPC\r\n0200") && full.getCode().endsWith("EPD"));

        // LF lines, an empty amount and no debtor: the amount becomes 0, the debtor fields stay
        // null, and the missing structured info becomes an empty string.
        ScanDBO bare = scanned(qr("\n", "", false, ""));
        assertEquals(0, bare.getAmount());
        assertNull(bare.getDebitorName());
        assertNull(bare.getDebitorCountry());
        assertEquals("Rechnung 17", bare.getUnstructeredMessage());
        assertEquals("", bare.getStructuredBankingInformation());
        // The two bills have different codes, so both are stored.
        assertEquals(2, SMManagedObjectFactory.getInstance().getScanCount());
    }

    @Test
    public void wrongCheckDigitUnreadableAndUnknownTextAreRejected() throws Exception {
        String good = esr("01", "0000004250");
        // Each text breaks exactly one thing. The participant's check digit is replaced by 9; the
        // reference's check digit is replaced by '_'; a five-digit head with a valid check matches
        // no known layout; and plain text is not a slip at all.
        assertRejected(good.replace(PARTICIPANT, "010001629"));
        assertRejected(good.replace(REF, REF.substring(0, 26) + "_"));
        assertRejected(withCheck("12345") + ">");
        assertRejected("Hallo Welt");
    }

    @Test
    public void repeatIsIgnoredMultiShotStaysAutoPushPushes() throws Exception {
        // Multi-shot keeps the scan screen open, and auto-push tries to push each new scan.
        SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO().setIsSingleScan(false);
        SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO().setIsAutoPush(true);
        SMScanActivity screen = scanScreen();
        String slip = esr("01", "0000004250");
        assertTrue(scanner(screen).scanResult(slip));
        // The identical second scan still returns true but stores nothing.
        assertTrue(scanner(screen).scanResult(slip));
        settle();
        List<ScanDBO> scans = SMManagedObjectFactory.getInstance().findAllScan();
        assertEquals(1, scans.size());
        // Multi-shot starts no activity after a scan.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // auto-push without a server: the push is refused with its message
        assertEquals("Kein Server verbunden",
                SMManagedObjectFactory.getInstance().getStatus().getNextMessage().getMessage());
    }
}
