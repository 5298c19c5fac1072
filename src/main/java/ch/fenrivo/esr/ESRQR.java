/*
 * Parses the line-based text of a QR-bill payload and writes each field into one ScanDBO. The
 * constructor builds a single pattern that fixes the order of every line and accepts LF or CRLF
 * breaks. createScan copies its numbered groups into setters, and isValidESRQR runs the same
 * pattern without storing anything. The pattern is compiled without DOTALL, so '.' never crosses a
 * line break and each captured field stays on one line. A payload with a missing or extra line
 * therefore fails as a whole.
 */
package ch.fenrivo.esr;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESRQR extends ESR {
    protected ESRQR(SMManagedObjectFactory mof) {
        super(mof);


        // createScan relies on this group order: 1 is everything from SPC through EPD, 2 the IBAN,
        // and 3 to 8 the creditor name, street, house number, postcode, town and country. 9 and 10
        // are the amount's whole and two-digit parts, 11 the currency, 12 to 17 the debtor fields,
        // 18 the reference type, 19 the reference, 20 the message, and 21 to 23 up to three lines
        // after EPD.
        mPattern =
                Pattern.compile(
                                    "^(" +
                                        "SPC" +
                                    "(?:\\r\\n|\\n)" +
                                    "\\d{4}" +                                  // Version
                                    "(?:\\r\\n|\\n)" +
                                    "1" +                                       // Encoding (UTF-8 char per char)
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        "(?:CH|LI)[a-zA-Z0-9]{19}" +            // IBAN
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(?:S|K)" +                                 // Address Type (Structured / Combined)
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".+" +                                   // Creditor Name
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                   // Creditor Street ("" in combined address))
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Creditor House Number (See above)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Creditor Postcode (Combined: Contains name)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Creditor Town (Combined: Contains postcode and name)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".{2}" +                                  // Creditor Country, ISO 3166-1
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(?:\\r\\n|\\n){7}" +                         // Skip empty fields
                                    "(?:(\\d+)\\.(\\d{2}))?" +                     // Parse amount
                                    "(?:\\r\\n|\\n)" +
                                    "(CHF|EUR)" +                                  // Currency, could be CHF or EUR
                                    "(?:\\r\\n|\\n)" +
                                    "(?:" +
                                        "(?:S|K)" +
                                    ")?" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".+" +                                    // Debitor Name (optional)
                                    ")?" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Debitor Street (optional)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Debitor House Number (optional)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Debitor Postcode (ditto)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                    // Debitor Town (ditto)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".{2}" +                                   // Debitor Country, ISO 3166-1, optional
                                    ")?" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        "(?:QRR|SCOR|NON)" +                       // QR reference (QRR) or creditor reference (SCOR), no reference (NON)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                     // Reference payment number (optional)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "(" +
                                        ".*" +                                     // Unstructured message (optional)
                                    ")" +
                                    "(?:\\r\\n|\\n)" +
                                    "EPD" +
                                    ")" +
                                    "(?:\\r\\n|\\n)?" +                              // OPTIONAL linebreak!
                                    "(" +
                                        ".*" +                                     // Structured Banking Information
                                    ")" +
                                    "(?:\\r\\n|\\n)?" +                              // OPTIONAL linebreak!
                                    "(" +
                                        ".*" +                                     // Alternative Payment Information 1 (optional)
                                    ")" +
                                    "(?:\\r\\n|\\n)?" +                              // OPTIONAL linebreak!
                                    "(" +
                                        ".*" +                                     // Alternative Payment Information 2 (optional)
                                    ")$"
                );
    }

    @Override
    boolean createScan(String text) {
        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            // A fresh object is handed to prepareToBatchUpdate before any field is set and passed
            // to saveToDb only after all groups are copied.
            ScanDBO scanDbo = new ScanDBO();
            mMof.prepareToBatchUpdate(scanDbo);
            // Group 1 ends at EPD, so the trailing lines in groups 21 to 23 are not part of the
            // stored code.
            scanDbo.setCode(m.group(1));
            scanDbo.setIsIBAN(true);
            scanDbo.setAccount(m.group(2));
            scanDbo.setCreditorName(m.group(3));
            // Street and house number may be empty strings; the pattern's own notes say combined
            // addresses leave them empty and carry more in the postcode and town lines.
            scanDbo.setCreditorStreetName(m.group(4));
            scanDbo.setCreditorBuildingNumber(m.group(5));
            scanDbo.setCreditorPostCode(m.group(6));
            scanDbo.setCreditorTownName(m.group(7));
            // The country is any two characters. The pattern then demands seven empty lines before
            // the amount, so text in those fields makes the whole payload fail.
            scanDbo.setCreditorCountry(m.group(8));
            // An empty amount line leaves both groups null and no amount is set. Otherwise the
            // amount is kept in hundredths: '1250.05' gives 1250 * 100 + 5 = 125005.
            if (m.group(9) != null && m.group(10) != null) {
                Integer amount = Integer.parseInt(m.group(9)) * 100 + Integer.parseInt(m.group(10));
                scanDbo.setAmount(amount);
            }
            scanDbo.setCurrency(m.group(11));
            // Groups 12 and 17 are optional and come back null for an empty line, while groups 13
            // to 16 give empty strings.
            scanDbo.setDebitorName(m.group(12));
            scanDbo.setDebitorStreetName(m.group(13));
            scanDbo.setDebitorBuildingNumber(m.group(14));
            scanDbo.setDebitorPostCode(m.group(15));
            scanDbo.setDebitorTownName(m.group(16));
            scanDbo.setDebitorCountry(m.group(17));
            // Only QRR, SCOR or NON reach this point; the reference line after it may be empty
            // whatever the type.
            scanDbo.setRefType(m.group(18));
            scanDbo.setRefnr(m.group(19));
            scanDbo.setUnstructeredMessage(m.group(20));
            // The breaks after EPD are optional, so with nothing after EPD groups 21 to 23 are all
            // empty strings, and a single following line fills group 21 only.
            scanDbo.setStructuredBankingInformation(m.group(21));
            scanDbo.setAlternativePaymentInfo1(m.group(22));
            scanDbo.setAlternativePaymentInfo2(m.group(23));
            mMof.saveToDb(scanDbo);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs the same test as createScan without touching the object factory; Factory calls it so QR
     * payloads skip the mod-10 checks applied to other codes.
     */
    boolean isValidESRQR(String text) {
        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }
}
