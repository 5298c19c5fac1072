/*
 * Recognises a bare nine-digit code followed by '>' and stores it formatted by parseVesr, passing
 * null for the two middle arguments of createScan and 0 as the last.
 */
package ch.fenrivo.esr;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESRBCOnly extends ESR {

    /**
     * Class for the pure "betragsanzeichenloses" BC
     */

    protected ESRBCOnly(SMManagedObjectFactory mof)
    {
        super(mof);
        mPattern = Pattern.compile("^([0-9]{9})>$");
    }

    @Override
    boolean createScan(String text) {
        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            //If we have betragsanzeichenloses ESR-BC
            mMof.createScan(text, parseVesr(m.group(1)), null, null,0);
            return true;
        }else{
            return false;
        }
    }
}
