/*
 * Detail screen for one scan. It reads the scan id from the intent, lists the scan's data through
 * DetailListAdapter, and sends a tapped row's text through the application's instant push. The
 * mail subject and body come from the scan looked up by the adapter's first item id.
 */
package ch.fenrivo.smoohscan.gui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.SMApplication;
import ch.fenrivo.smoohscan.gui.adapter.DetailListAdapter;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.ScanDBO;

public class ScanDetailActivity extends BaseListActivity {

	private ListView detailList;
    private RelativeLayout overlay_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// -1 remains only when the intent has no extras, and then no adapter is attached; getInt
		// returns 0 for a missing key.
		int id = -1;
		if (extras != null) {
			id = extras.getInt(ScanDetailActivity.DETAIL_DATA_KEY);
		}

		detailList = (ListView) findViewById(R.id.list);
		detailList.setOnItemClickListener(this);
		if (id != -1)
			detailList.setAdapter(mAdapter = new DetailListAdapter(
					getLayoutInflater(), id));
        overlay_detail = (RelativeLayout) findViewById(R.id.overlay_detail_id);
	}
	
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SMApplication app = (SMApplication) getApplication();
        Log.v("smoohscan", "will push" + mAdapter.getItem(position)+" to "+app);

        // Sends the row object's toString text, not the object itself.
        app.instaPush(mAdapter.getItem(position).toString());

    }

	@Override
	public String getSubject() {
		// Treats the adapter's item id at position 0 as the scan's database id.
		ScanDBO scan = SMManagedObjectFactory.getInstance().findScanByDBID(
				(int) mAdapter.getItemId(0));
		return String.format(getString(R.string.mail_scan_subject),
				scan.getTimestamp());
	}

	@Override
	public String getContent() {
		ScanDBO scan = SMManagedObjectFactory.getInstance().findScanByDBID(
				(int) mAdapter.getItemId(0));
		return scan.getStringRepresentation();
	}

	@Override
	public RelativeLayout getOverlay() {
		return overlay_detail;
	}

}
