package ch.fenrivo.smoohscan.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens smoohscan.db through ORMLite. It creates the scan, server and preference tables on first
 * use and adds columns on upgrade.
 */
class SMDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String LOGTAG = "DBHELPER";
	private static final String DATABASE_NAME = "smoohscan.db";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 4;

	/**
	 * Constructor for the database helper
	 * 
	 * @param context
	 */
	public SMDatabaseHelper(Context context) {
		// This version decides whether onCreate or onUpgrade runs. onUpgrade covers every step up
		// to 4.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// If one createTable throws, the exception is passed on: the open helper rolls the
			// tables back and records no version, so the next open creates them again.
			database.setLockingEnabled(true);
			Log.i(this.getClass().getSimpleName(), "create DB...");
			Log.i(this.getClass().getSimpleName(), "create Scan-Table...");
			// A fresh install gets the schema straight from the annotated classes. Columns added
			// to those classes must also be added in onUpgrade for existing databases.
			TableUtils.createTable(connectionSource, ScanDBO.class);
			Log.i(this.getClass().getSimpleName(), "create Server-Table...");
			TableUtils.createTable(connectionSource, ServerDBO.class);
			Log.i(this.getClass().getSimpleName(), "create Pref-Table...");
			TableUtils.createTable(connectionSource, PreferencesDBO.class);
			Log.i(this.getClass().getSimpleName(), "DB created.");
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldV, int newV) {
		// Each step runs for every older version. A version 2 database gets the version 3 change,
		// then the version 4 changes, in that order. A failed step is passed on, so the open
		// helper rolls the upgrade back and keeps the old version for the next open.
		if (oldV < 3) {
			try {
				Dao<ServerDBO, ?> sDAO = DaoManager.createDao(connectionSource,
						ServerDBO.class);
				// Existing server rows get froyo_port 0.
				sDAO.executeRaw("ALTER TABLE `ServerDBO` ADD COLUMN froyo_port INTEGER DEFAULT 0;");
				Log.i(LOGTAG, "did update db");
			} catch (SQLException e) {
				Log.e(LOGTAG, "could not update db");
				throw new RuntimeException(e);
			}
		}
		if (oldV < 4) {
			// All version 4 columns share one try. If one ALTER fails, the later ones are skipped.
			try {
				Dao<ScanDBO, ?> sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				// The new TEXT columns are null for scans stored before the upgrade.
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN ref_type TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_name TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_street TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_building_number TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_post_code TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_town TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN creditor_country TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_name TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_street TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_building_number TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_post_code TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_town TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN debitor_country TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN unstructered_message TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN structered_banking_information TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN alternative_payment_information_one TEXT;");
				sDAO = DaoManager.createDao(connectionSource,
						ScanDBO.class);
				sDAO.executeRaw("ALTER TABLE `Scan` ADD COLUMN alternative_payment_information_two TEXT;");
				Log.i(LOGTAG, "did update db");
			} catch (SQLException e) {
				Log.e(LOGTAG, "could not update db");
				throw new RuntimeException(e);
			}
		}
	}
}
