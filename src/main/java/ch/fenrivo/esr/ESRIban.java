/*
 * Matches a code line of ten digits, sixteen digits, a digit and '+', then ' 07', six digits, a
 * digit, '>' and nine digits with '>'. It passes the ten-, sixteen- and six-digit runs to
 * createScanIBAN.
 */
package ch.fenrivo.esr;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ESRIban extends ESR {

    protected ESRIban(SMManagedObjectFactory mof)
    {
        super(mof);
        mPattern = Pattern.compile("^([0-9]{10})([0-9]{16})[0-9]{1}[\\+]{1} 07([0-9]{6})[0-9]{1}>([0-9]{9})>$");

    }

    @Override
    boolean createScan(String text)
    {
        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            //If we have matched with ESRIBAN format
            String searchText = text.replaceAll("([0-9]{9})>$", "");
            mMof.createScanIBAN(searchText, m.group(1), m.group(2), m.group(3));
            return true;
        }else
        {
            return false; //did not match ESR
        }
    }
}
