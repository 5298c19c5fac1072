package ch.fenrivo.esr;

import android.util.Log;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.ArrayList;

public class Factory implements scanner{

    private  ArrayList<ESR> mArrayFactory;
    private ESRQR esrQR;

    public Factory() {
        SMManagedObjectFactory mof = SMManagedObjectFactory.getInstance();
        mArrayFactory = new ArrayList<ESR>();
        // Parsers are tried in this order and only the first match is stored. esrQR is also kept
        // for isValidEsr.
        mArrayFactory.add(new ESRIban(mof));
        mArrayFactory.add(new ESRPlus(mof));
        mArrayFactory.add(new ESRStd(mof));
        mArrayFactory.add(new ESRBCOnly(mof));
        esrQR = new ESRQR(mof);
        mArrayFactory.add(esrQR);

    }

    /**
     * Recursive mod-10 check. Every character but the last must be a digit, and the last is the
     * check digit. For "11": table[1] = 9, then (10 - 9) % 10 = 1, which matches. s must be
     * non-empty.
     */
    public boolean mod10(String s) {
        int parsed = 0;
        char character;
        int digit;
        int defaultTable[] = {0, 9, 4, 6, 8, 2, 7, 1, 3, 5};
        for (int i = 0; i < s.length()-1; i++) {
            character = s.charAt(i);
            if (!Character.isDigit(character)) {
                return false;
            }
            digit = (character - 48);
            parsed = defaultTable[(parsed + digit) % 10];
        }
        parsed = (10 - parsed) % 10;
        int control = s.charAt(s.length()-1) - 48;
        Log.v("ESR", "Result should be " + parsed + " is " + control);
        return parsed == control;
    }


    /*
     * We create sub range strings by splitting on + and space, mod-10 check it, if not ok, return false
     */

    public boolean isValidEsr(String code) {

        // QR text is accepted whole, since its lines are not digit blocks.
        if (esrQR.isValidESRQR(code))
        {
            //qr code is valid
            return true;
        }

        // The text is valid only if it ends on a separator. "010001628>" passes, but trailing
        // digits without one fail. Empty text passes.
        int lastIndex = 0;

        for (int i = 0; i < code.length(); i++)
        {
            char currentChar = code.charAt(i);


            // Separators end a block. Runs of them are skipped, so no empty block reaches mod10.
            if (currentChar == ' ' || currentChar == '+' || currentChar == '>') {
                if (lastIndex == i) {//Did we already find this character?
                    lastIndex++;
                    continue;
                }
                //Found a number section
                String sub = code.substring(lastIndex, i);
                if (!mod10(sub))
                {
                    //not a valid string
                    return false;
                }
                lastIndex = i + 1;

            }else if (currentChar == '_')
            {
                //couldn't decipher ESR, no cross check
                return false;
            }
        }

        //All "islands" were valid
        return lastIndex == code.length();

    }

    /**
     * scanForString
     *
     * Factory iterates through all ESR parser instances and
     * returns true on the first that matches according to the pattern
     *
     * @param String - the input string to be matched
     * @return true on match and false otherwise
     *
     */

    @Override
    public boolean scanForString(String text) {

        if (!isValidEsr(text)) {
            return false;
        }
        //Hooray valid esr string lets check for types
        for (ESR parser : mArrayFactory) {
            if (parser.createScan(text)) {
                return true;
            }
        }

        return false;
    }

}
