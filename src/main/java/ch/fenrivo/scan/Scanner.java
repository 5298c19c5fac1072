/*
 * Processes camera preview frames and reads QR codes from them. FindFeatures turns each frame to
 * match the screen, makes a grayscale copy and passes both to native feature detection; the colour
 * Mat it returns is what gets displayed. When the decoder is idle, a copy of the turned frame is
 * stored for a background thread. That thread, started in onCameraViewStarted, turns the copy into
 * a bitmap, decodes it with ZXing's QRCodeReader and passes any non-empty text to the subclass's
 * scanResult. The volatile flag mQRMatAvailable hands frames between the camera thread and the
 * decoder thread, and onCameraViewStarted must run before FindFeatures because it allocates the
 * buffers.
 */
package ch.fenrivo.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Base scanner using computer vision to find features in the camera image and to extract
 * information from its content
 */
public abstract class Scanner {

    protected Boolean isShowRect = false;

    protected Boolean isShowContours = true;

    private static final String TAG = "Scanner";

    /**
     * Fraction of the screen width used as the scan area, passed to native detection with every
     * frame.
     */
    private float xPercentage = 1;
    private float yScanOffset = 0.5f;

    private Mat mRgba;
    private Mat mGrayMat;
    private int mOrientation;
    private int mRotation;

    /**
     * True while mQRMatCopy holds a frame not yet decoded; the camera side writes a new copy only
     * while this is false, and the decoder clears it when done.
     */
    private volatile boolean mQRMatAvailable = false;
    private volatile Mat mQRMatCopy;
    private Bitmap mQRBitmap;
    private Thread mQRDecoderThread;
    private Size targetViewSize = null;

    /**
     * Prevent waiting commands in the thread queue
     */
    private final ThreadPoolExecutor mDiscardExecutor = new ThreadPoolExecutor(
            1 /*core*/, 1 /*max*/, 0 /*keep alive*/, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * The actual runner implementation decoding the image copied into mQRMatCopy by FindFeatures.
     */
    private Runnable mQRDecoder = new Runnable() {
        public void run() {
            // Polls for a new frame about every 30 ms until onCameraViewStopped interrupts this
            // thread.
            while (!Thread.currentThread().isInterrupted()) {
                if (mQRMatAvailable) {
                    // Utils.matToBitmap needs the bitmap and Mat to be the same size, so the
                    // bitmap is rebuilt when the copied frame's width differs.
                    if (mQRBitmap.getWidth() != mQRMatCopy.width()) {
                        mQRBitmap.recycle();
                        mQRBitmap = Bitmap.createBitmap(
                                mQRMatCopy.width(),
                                mQRMatCopy.height(),
                                Bitmap.Config.ARGB_8888
                        );
                    }
                    Utils.matToBitmap(mQRMatCopy, mQRBitmap);
                    Log.d(TAG, "width: " + mQRMatCopy.width());

                    String result = decodeQRCode();
                    if (result != null && !result.equals("")) {
                        // Runs on the decoder thread, not the UI thread, so an implementation must
                        // post any UI work itself, as FenrivoScanner does with runOnUiThread.
                        scanResult(result);
                    }

                    // Cleared only after decoding ends, so frames that arrive meanwhile are shown
                    // on screen but not decoded.
                    mQRMatAvailable = false;
                }
                try {
                    Thread.sleep(30); // wait a tiny bit
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop here; an interrupt during
                    // decoding is caught by the while check.
                    break;
                }
            }
        }
    };

    public Scanner(Context context) {
        mContext = context;
        copyAndInit(context);
    }

    private Context mContext;

    /**
     * Copies the nn.xml asset into the app's private files directory, overwriting any earlier
     * copy, because initDetection takes a file path and assets are not plain files.
     */
    private void copyAndInit(Context context) {

        String fileName = "nn.xml";

        try {
            InputStream is = context.getAssets().open(fileName);
            FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            os.close();
            is.close();

            File path = context.getFilesDir();
            String detector = path.getAbsolutePath() + File.separator + fileName;
            initDetection(detector);

        } catch (IOException e) {
            // On any IO failure initDetection is not called.
            Log.d("smartscan", "failed to write file" + e);
        }
    }

    /**
     * Scan the camera picture for features and their coordinates to actually draw them in the view
     * @param aInputFrame The preview image from the camera
     * @return A transformed image with all the necessary information to finally show it in the view
     */
    public Mat FindFeatures(Mat aInputFrame) {
        aInputFrame.copyTo(mRgba);

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is queried on every frame; a sensor orientation of 270 is corrected by flipping
        // both axes, which rotates the image 180 degrees.
        Camera.getCameraInfo(0, info);
        if (info.orientation == 270) {
            // rotate the input Mat
            Core.flip(mRgba, mRgba, -1);
        }

        // Portrait
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
            // Transposing and then flipping around the vertical axis rotates the frame 90 degrees
            // clockwise for portrait display.
            Core.transpose(mRgba, mRgba);
            Core.flip(mRgba, mRgba, 1);
        }

        // Landscape, display rotated by 270 degrees
        if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            // mOrientation and mRotation are read once in onCameraViewStarted, so a rotation
            // during a session is not picked up until the view restarts.
            if(mRotation == Surface.ROTATION_270) {
                Core.flip(mRgba, mRgba, -1);
            }
        }

        // The gray image is made after all flips, so both Mats passed to native code line up pixel
        // for pixel.
        Imgproc.cvtColor(mRgba, mGrayMat, Imgproc.COLOR_RGBA2GRAY);
        if (!mQRMatAvailable) { // copy mRgba to mQRMatCopy, so we can do the decoding in another thread.
            // The copy is taken before native detection draws into mRgba, so the decoder sees the
            // frame without overlays.
            mRgba.copyTo(mQRMatCopy);
            mQRMatAvailable = true; // mRgba now available for display
        }

        // Native code gets the addresses of both Mats and works on those buffers, so whatever it
        // leaves in mRgba is what gets returned for display.
        FindFeatures(
                mGrayMat.getNativeObjAddr(),
                mRgba.getNativeObjAddr(),
                isShowRect,
                isShowContours,
                xPercentage,
                yScanOffset
        );

        return mRgba;
    }

    private int getViewPadding(int scaledWidth, int scaledHeight) {
        if (targetViewSize != null) {
            // For example, a target of 1080x1920 with scaledWidth 720 gives a ratio of 1.5 and a
            // scaled height of 1280; with scaledHeight 1440 the padding is (1440 - 1280) / 2 = 80.
            double viewRatio = getScaledHeight(scaledWidth, scaledHeight);
            return (int) ((scaledHeight - viewRatio) / 2);
        }
        return 0;
    }

    private int getScaledHeight(int scaledWidth, int scaledHeight) {
        if (targetViewSize != null) {
            double scaledRatio = (double) targetViewSize.width / scaledWidth;
            return (int) (targetViewSize.height / scaledRatio);
        } else {
            return scaledHeight;
        }
    }

    public void onCameraViewStarted(int width, int height) {
        // These Mats are made once per session and reused for every frame until
        // onCameraViewStopped releases them.
        mRgba = new Mat(height, width, CvType.CV_8UC4);
        mGrayMat = new Mat(height, width, CvType.CV_8UC1);
        mQRMatCopy = new Mat(height, width, CvType.CV_8UC1);

        // Creates a bitmap for the QR decoder
        // mQRBitmap has the original image not the colored with mask image
        mQRBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

        // Orientation and display rotation are captured here and used by FindFeatures to decide
        // how to turn each frame.
        mOrientation = mContext.getResources().getConfiguration().orientation;
        WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mRotation  = wm.getDefaultDisplay().getRotation();
        mQRMatAvailable = false;

        mQRDecoderThread = new Thread(mQRDecoder);
        mQRDecoderThread.start();
    }

    public void onCameraViewStopped() {
        mQRMatAvailable = false;
        // Interrupting and then joining makes sure the decoder thread has finished with mQRMatCopy
        // and mQRBitmap before they are released below.
        mQRDecoderThread.interrupt();
        try {
            mQRDecoderThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "decoder-thread join failed!", e);
        }

        Log.d(TAG, "onCameraViewStopped - releasing mats...");
        mRgba.release();
        mGrayMat.release();
        if (mQRMatCopy != null)
            mQRMatCopy.release();
        if (mQRBitmap != null)
            mQRBitmap.recycle();
    }

    /**
     * Receives each non-empty decoded QR text from the decoder thread.
     */
    public abstract boolean scanResult(String result);

    /* Getters and Setters */
    public boolean getShowContours() {
        return isShowContours;
    }

    public void setShowContours(boolean s) {
        isShowContours = s;
    }

    public float getXPercentage() {
        return xPercentage;
    }

    /**
     * Set the width of the scan area
     * @param xPercentage value from 0.0 to 1.0 of screen width
     */
    public void setXPercentage(float xPercentage) {
        this.xPercentage = xPercentage;
    }

    /**
     * Scanner vertical offset
     * @return value from 0.0 to 1.0
     */
    public float getYScanOffset() {
        return yScanOffset;
    }

    public void setYScanOffset(float yOffset) {
        this.yScanOffset = yOffset;
    }

    public void setShowRect(Boolean show) {
        isShowRect = show;
    }

    public void setTargetViewSize (Size targetViewSize) {
        this.targetViewSize = targetViewSize;
    }

    /**
     * Get decoded string from the simple scan camera view
     * @return decoded result as string
     */
    private String decodeQRCode() {

        Reader reader;
        BinaryBitmap binaryBitmap;
        LuminanceSource luminanceSource;
        HashMap<DecodeHintType, Object> hintsMap;

        // Reads the bitmap's ARGB pixels, row by row, into one array from which RGBLuminanceSource
        // computes brightness.
        int[] intArray = new int[mQRBitmap.getWidth() * mQRBitmap.getHeight()];
        // copying pixels to int array
        mQRBitmap.getPixels(
                intArray,
                0,
                mQRBitmap.getWidth(),
                0,
                0,
                mQRBitmap.getWidth(),
                mQRBitmap.getHeight()
        );
        // init LuminanceSource from pixels array original image
        luminanceSource = new RGBLuminanceSource(mQRBitmap.getWidth(), mQRBitmap.getHeight(), intArray);

        binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
        reader = new QRCodeReader();

        hintsMap = new HashMap<>();
        // Without the extra effort of TRY_HARDER, and with only QR codes allowed, each frame
        // decodes quickly enough to keep up with the 30 ms polling loop.
        hintsMap.put(DecodeHintType.TRY_HARDER, false);
        hintsMap.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));

        try {
            Result resultData = reader.decode(binaryBitmap, hintsMap);
            return resultData.getText();
        } catch (NotFoundException | ChecksumException | FormatException ignored) {
        }
        return null;
    }

    /**
     * Called with the path of the nn.xml copy written by copyAndInit.
     */
    public native void initDetection(String path);

    private native void FindFeatures(long matAddrGr, long matAddrRgba, boolean isRect, boolean isContours, float xPercentage, float yOffset);
}
