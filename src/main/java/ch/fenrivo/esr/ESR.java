package ch.fenrivo.esr;

import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

import java.util.regex.Pattern;

public abstract class ESR {

    //This references to the object factory in the model layer
    protected SMManagedObjectFactory mMof;
    //Each class implements its own pattern to match a string and parsing stuff
    protected Pattern mPattern;

    /**
     * parseVesr
     *
     * This method parses the ESR references, in form of TT-NNNNNN-P
     * @param String vesr ESR Vorgangssnummer
     * @return String repesenting the concatenated TT-NNNNNN-P value
    */

    protected String parseVesr(String vesr)
    {
        // Strips the leading zeros of the middle part but keeps at least one digit, so "000"
        // becomes "0".
        Pattern relevantVesr = Pattern.compile("^0+(?!$)");
        // Needs at least three characters. The first two and the last stay as they are, e.g.
        // "010001628" gives "01-162-8".
        String middleVesr = vesr.substring(2, vesr.length()-1);
        middleVesr = relevantVesr.matcher(middleVesr).replaceFirst("");
        vesr = String.format("%s-%s-%s", vesr.substring(0,2),middleVesr,vesr.substring(vesr.length()-1,vesr.length()));
        return vesr;
    }

    protected ESR(SMManagedObjectFactory mof)
    {
        mMof = mof;
    }

    /**
     * createScan
     *
     * Matches according to mPattern of instance and returns result in data model
     * if string is a valid to _its_ own spec false otherwise.
     *
     * @param String text The string to be matched against the mPattern
     * @return True if string matches false otherwise
     */
    abstract boolean createScan(String text);

}
