/*
 * Contract for turning one scanned string into a stored scan.
 */
package ch.fenrivo.esr;

public interface scanner {

    public boolean scanForString(String scanResult);

}
