package ch.fenrivo.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import ch.fenrivo.esr.Factory;
import ch.fenrivo.smoohscan.SMApplication;
import ch.fenrivo.smoohscan.orm.PreferencesDBO;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;

/**
 * The actual scanner application that will be called from the camera activity to pass all scanned
 * values to the ESR factory
 */
public class FenrivoScanner extends Scanner
{
    private final int cVibratime = 200; // ms
    private Factory mEsrFactory;
    private String mLastOkay;

    /**
     * Constructor
     *
     * @param appContext The context for the acutal activity
     */
    public FenrivoScanner(Activity appContext)
    {
        super(appContext);
        // Enables the scan rectangle, which the base class leaves off.
        isShowRect = true;
        mContext = appContext;
        mEsrFactory = new Factory();
    }

    /**
     * Kept as an Activity so navigation can be posted with runOnUiThread.
     */
    private Activity mContext;

    /**
     * Decode the scanned information with the ESR factory
     *
     * @param result The code dectected by the scanner as a string
     * @return True, when the scanned string was valid or false, otherwise
     */
    public boolean scanResult(String result) {
        // Puts a space after each '+', e.g. "12+34" becomes "12+ 34". This runs before the
        // duplicate check, so mLastOkay holds the changed form.
        result = result.replace("+", "+ ");


        // Only the last accepted string is remembered. A repeat returns true without vibrating or
        // pushing again.
        if (result.equals(mLastOkay))
            return true;
        final SMApplication app = (SMApplication) SMManagedObjectFactory.getContext().getApplicationContext();


        if (mEsrFactory.scanForString(result)) {
            Vibrator vibe = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(cVibratime);
            mLastOkay = result;
            PreferencesDBO prefs = SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO();

            if (prefs.getIsAutoPush()) {
                app.instaPush(result);

            }

            if (prefs.getIsSingleScan()) {
                // scanResult runs on the decoder thread, so navigation is posted to the UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.jumpToLastScan(mContext);
                    }
                });
            }

            return true;
        }

        return false;
    }
}
