package ch.fenrivo.esr;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles code lines starting 01 or 21 that carry ten more digits. Like ESRPlus it stores the
 * reference and the account formatted by parseVesr, but 01 gives CHF, 21 gives EUR, and the ten
 * digits become createScan's last argument.
 */
public class ESRStd extends ESR {

    protected ESRStd(SMManagedObjectFactory mof)
    {
        super(mof);
        mPattern = Pattern.compile("^(01|21)([0-9]{10})[0-9]{1}>([0-9]{27}|[0-9]{16})[\\+]{1} ([0-9]{9})>$");
    }

    @Override
    boolean createScan(String text)
    {
        Matcher m = mPattern.matcher(text);
        if (m.matches()) {
            String currency = "CHF";
            if (!m.group(1).equals("01")) {
                currency = "EUR";
            }
            // parseInt drops leading zeros, so '0000012550' is passed as 12550.
            mMof.createScan(text, parseVesr(m.group(4)), m.group(3), currency, Integer.parseInt(m.group(2)));
            return true;
        }else{
            return false;
        }
    }
}
