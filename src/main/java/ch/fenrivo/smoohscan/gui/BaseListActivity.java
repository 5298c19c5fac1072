/*
 * Shared base for the list screens. It inflates the common main view, ties the single-shot
 * checkbox to the stored preferences, and offers the scan, about, overlay, server and mail
 * actions. While resumed, it listens for data changes and refreshes the subclass adapter when a
 * ScanDBO changes; ServerMenuItemHelper keeps the connection icon current. Subclasses must set
 * mAdapter in their onCreate and supply the overlay plus the mail subject and body.
 */
package ch.fenrivo.smoohscan.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.fenrivo.scanview.SMScanActivity;
import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.ServerMenuItemHelper;
import ch.fenrivo.smoohscan.mail.Mailable;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.PreferencesDBO;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ScanDBO;

abstract public class BaseListActivity extends AppCompatActivity implements
		Mailable, DataChangeListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent extra keys shared by the screens: DETAIL_DATA_KEY carries a scan's id for the detail
     * screen, and SESSION_DATA_KEY carries a session timestamp in milliseconds for the scan list.
     */
    public static final String DETAIL_DATA_KEY = "detaildata";
    public static final String SESSION_DATA_KEY = "sessiondata";
    /**
     * Set by each subclass; update calls notifyDataSetChanged on it.
     */
    protected BaseAdapter mAdapter;
    private static final String TAG = "BASEActivity";
    private ServerMenuItemHelper mServerMenuHelper;
    private CheckBox singleShot;
    private ImageButton takePhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main_view);
        mServerMenuHelper = new ServerMenuItemHelper(this);
        singleShot = (CheckBox) findViewById(R.id.singleshot_checkbox);
        singleShot.setOnCheckedChangeListener(this);
        takePhoto = (ImageButton) findViewById(R.id.take_foto_button_id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// The listener is registered before update, so a change arriving after this refresh still
		// triggers another one; onPause removes both listeners.
		SMNotificationCenter.getInstance().addListener(this);
		update();
        mServerMenuHelper.start();
		super.onResume();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on the connection item sitting at index 1 of the inflated main menu.
        MenuItem item = menu.getItem(1);
        mServerMenuHelper.updateMenuItem(item);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onPause() {
		SMNotificationCenter.getInstance().removeListener(this);
        mServerMenuHelper.stop();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both branches still fall through to the superclass, and its result is returned.
		if (item.getItemId() == R.id.connect) {
            startActivity(new Intent(this, ServerListActivity.class));
		} else if (item.getItemId() == R.id.mail) {
			startMailIntent();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void startMailIntent() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		final String subject = getSubject();
		final String content = getContent();
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);
		try {
			startActivity(Intent.createChooser(emailIntent,
				getString(R.string.about_mail_with)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the scanner at once if camera permission is held; otherwise it asks for permission,
	 * and onRequestPermissionsResult opens the scanner after a grant.
	 */
	public void showScanView(View v) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, SMScanActivity.class));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);

        }

	}

    public void showScanView() {
        startActivity(new Intent(this, SMScanActivity.class));
    }

	public void showOverlay(View v) {
		RelativeLayout overlay = getOverlay();

		// GONE and INVISIBLE both count as hidden, so either becomes VISIBLE; a second tap hides
		// the overlay with INVISIBLE, which keeps its layout space.
		if (overlay.getVisibility() != View.VISIBLE) {
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.INVISIBLE);
		}
	}

	public abstract RelativeLayout getOverlay();

	public void showAboutView(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * setChecked fires onCheckedChanged only when the checkbox state actually changes, and that
	 * writes the same preference value back.
	 */
	public void update() {
        PreferencesDBO preferences = SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO();
        singleShot.setChecked(preferences.getIsSingleScan());
        setFotoButton(preferences.getIsSingleScan());
		mAdapter.notifyDataSetChanged();
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the choice, so later update calls and other screens read it back.
        SMManagedObjectFactory.getInstance().findOrCreatePreferencesDBO().setIsSingleScan(isChecked);
        setFotoButton(isChecked);
    }

    private void setFotoButton(Boolean isSingleScan){
        if(isSingleScan){
            takePhoto.setImageResource(R.drawable.foto_single_shot);
        }else{
            takePhoto.setImageResource(R.drawable.foto_multi_shot);
        }

    }

	@Override
	public void dataChanged(SMManagedObject object) {
		// Only scan changes refresh this screen; the update touches views, so it is posted to the
		// UI thread.
		if (object instanceof ScanDBO) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                // A denial, or an empty result array as when the request is interrupted, leaves
                // the user on this screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanView();
                }
                return;
            }
        }
    }
}
