package ch.fenrivo.scanview;

import android.app.Activity;
import android.os.Bundle;

import ch.fenrivo.scan.FenrivoScanner;
import ch.fenrivo.smoohscan.R;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

/**
 * The camera screen: OpenCV's camera view hands each frame to the FenrivoScanner and shows the
 * frame that it returns.
 */
public class SMScanActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {
    private CameraBridgeViewBase mCameraView;
    private FenrivoScanner mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_view);
        mCameraView = (CameraBridgeViewBase) findViewById(R.id.scan_camera_view);
        mCameraView.setCvCameraViewListener(this);
        // This screen is opened only once the camera permission is granted (showScanView).
        mCameraView.setCameraPermissionGranted();
        mScanner = new FenrivoScanner(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraView.enableView();
    }

    @Override
    protected void onPause() {
        mCameraView.disableView();
        super.onPause();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        mScanner.onCameraViewStarted(width, height);
    }

    @Override
    public void onCameraViewStopped() {
        mScanner.onCameraViewStopped();
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        return mScanner.FindFeatures(inputFrame.rgba());
    }
}
