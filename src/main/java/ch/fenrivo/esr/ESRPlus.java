/*
 * Handles code lines starting 04 or 41 that carry no amount digits. It stores the 27- or 16-digit
 * reference and the nine-digit account formatted by parseVesr, picks CHF or EUR from the prefix,
 * and passes 0 as createScan's last argument.
 */
package ch.fenrivo.esr;

import android.util.Log;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESRPlus extends ESR {

    protected ESRPlus(SMManagedObjectFactory mof)
    {
        super(mof);
        mPattern = Pattern.compile("^(04|41)[0-9]{1}>([0-9]{27}|[0-9]{16})[\\+]{1} ([0-9]{9})>$");
    }

    @Override
    boolean createScan(String text) {

        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            //If we have ESR+
            Log.v("smoohscan", "group 0 is: "+m.group(1));
            String currency = "CHF";
            // Only '04' keeps CHF; the pattern allows just one other prefix, '41', which gives
            // EUR.
            if (!m.group(1).equals("04")) {
                currency = "EUR";
            }
            mMof.createScan(text, parseVesr(m.group(3)), m.group(2), currency, 0 );
            return true;
        }else
        {
            return false;
        }
    }
}
