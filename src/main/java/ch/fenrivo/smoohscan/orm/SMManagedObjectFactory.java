/*
 * Provides one lazily built, shared factory that opens the database, creates ORMLite DAOs for
 * scans, servers and preferences, and gives out entities through per-type SMCacheManager caches,
 * so that each row in use is held by one shared instance. Lookups usually query only the id
 * column, swap in any cached instance with the same unique id, and refresh and register the rest.
 * Every instance put in a cache also gets that cache through setCash. setContext must run before
 * the first getInstance, because the constructor builds the database helper from the static
 * context.
 */
package ch.fenrivo.smoohscan.orm;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SMManagedObjectFactory {
	public static final int SYNC_STATUS_OBJECT_ID = 1;
	private static final String TAG = "SMFAC";
	private static SMManagedObjectFactory instance = null;
	private static Context context = null;
	private Dao<ScanDBO, Integer> scanDao;

	private Dao<ServerDBO, Integer> serverDao;

	private Dao<PreferencesDBO, Integer> prefDao;

	private SMCacheManager<ScanDBO> cachedScan;

	private SMCacheManager<ServerDBO> cachedServer;
	private SMCacheManager<PreferencesDBO> cachedPrefs;
	private SMDatabaseHelper db;

	private SMStatusNPO status = null;

	/**
	 * Matches the strftime('%d-%m-%Y') pattern used in findScanByDayTime, so both sides give a
	 * zero-padded day, month and four-digit year joined by dashes.
	 */
	private SimpleDateFormat scanDateFormater = new SimpleDateFormat("dd-MM-yyyy");

	private SMManagedObjectFactory() {
		status = new SMStatusNPO();
		this.cachedScan = new SMCacheManager<ScanDBO>();
		this.cachedServer = new SMCacheManager<ServerDBO>();
		// Only the server cache has keepHardReference turned on; the scan and preference caches
		// keep the default.
		this.cachedServer.setKeepHardReference(true);
		this.cachedPrefs = new SMCacheManager<PreferencesDBO>();
		db = new SMDatabaseHelper(context);
		try {
			scanDao = DaoManager.createDao(db.getConnectionSource(),
					ScanDBO.class);
			serverDao = DaoManager.createDao(db.getConnectionSource(),
					ServerDBO.class);
			prefDao = DaoManager.createDao(db.getConnectionSource(),
					PreferencesDBO.class);
		} catch (SQLException e) {
			// On failure the DAO fields stay null, and the instance is still stored and returned
			// by getInstance.
			Log.e("" + getClass(), "cant create daos");
		}
	}

	public synchronized SMStatusNPO getStatus() {
		return status;
	}

	public synchronized Dao<ScanDBO, Integer> getScanDAO() {
		return scanDao;
	}

	public synchronized Dao<PreferencesDBO, Integer> getPreferencesDAO() {
		return prefDao;
	}

	public Dao<ServerDBO, Integer> getServerDAO() {
		return serverDao;
	}

	public static void setContext(Context _context) {
		Log.d("DATAC", "SET CONTEXT");
		context = _context;
	}

	public static Context getContext() {
		return context;
	}

	public synchronized static SMManagedObjectFactory getInstance() {
		if (instance == null) {
			// The context read here is the one set when getInstance is first called; a later
			// setContext does not rebuild the helper or the DAOs.
			instance = new SMManagedObjectFactory();
		}
		return instance;
	}

	/**
	 * Returns the first froyo server with its hostname updated, or finds or
	 * creates a server with the given hostname if there is none.
	 */
	public synchronized ServerDBO findFirstFroyoServerOrCreateNewServerWith(
			String hostname) {
		ServerDBO sb;
		List<ServerDBO> sbl = findAllFroyoServers();
		// findAllFroyoServers keeps the lconnected ascending order, so the first element is the
		// server with the lowest lconnected value.
		if (sbl.size() > 0) {
			sb = sbl.get(0);
			// The hostname is set on the shared cached instance, so every holder of that server
			// sees the new value.
			sb.setHostname(hostname);
		} else {
			sb = findOrCreateServerByHostname(hostname);
		}
		return sb;

	}

	/**
	 * Finds all servers that have a manual port set.
	 */
	public synchronized List<ServerDBO> findAllFroyoServers() {
		List<ServerDBO> obl = findAllServer();
		List<ServerDBO> obl_res = new ArrayList<ServerDBO>();
		for (ServerDBO sb : obl) {
			// Servers with a manual port of zero or below are left out.
			if (sb.getManual_port() > 0) {
				obl_res.add(sb);
			}
		}
		return obl_res;
	}

	public synchronized List<ServerDBO> findAllServer() {
		// Only the id column is selected here; servers not already cached are refreshed to load
		// their full rows before they are cached.
		return getAllItemOfTypeAndUseCacheIfPossibleSort(serverDao,
				cachedServer, "id", "lconnected", true);
	}

	public synchronized PreferencesDBO findOrCreatePreferencesDBO() {
		PreferencesDBO po;
		List<PreferencesDBO> ob = this
				.getAllItemOfTypeAndUseCacheIfPossible(this.prefDao,
						this.cachedPrefs, "id");
		// With no row, a new preferences object is inserted through the DAO and cached, so later
		// calls find it.
		if (ob.size() == 0) {
			po = new PreferencesDBO();
			setUpCacheForSMManagedObjectWithAutocreate(true, po, cachedPrefs,
					prefDao);
		} else {
			po = ob.get(0);
		}
		// When more than one row exists, the first one the query returns is used and the
		// duplicates stay in place.
		if (ob.size() > 1) {
			Log.e(TAG, "Dublicated prefs!");
		}
		return po;
	}

	public synchronized ServerDBO findOrCreateServerByHostname(String hostname) {
		ServerDBO sb = findfirstSMManagedObjectByEq_CacheAssured(
				"id", "hostname",
				hostname, serverDao, cachedServer);
		if (sb == null) {
			// The new server is inserted through the DAO and cached before its hostname is set.
			sb = new ServerDBO();
			setUpCacheForSMManagedObjectWithAutocreate(true, sb, cachedServer,
					serverDao);
			// Both flags are off while setHostname runs and are turned back on right after it.
			sb.setAutoCreateByChange(false);
			sb.setChangePropagationEnabled(false);
			sb.setHostname(hostname);
			sb.setAutoCreateByChange(true);
			sb.setChangePropagationEnabled(true);
		}
		return sb;
	}

	public synchronized void deleteAllServer() {
		// Builds a delete with no where clause, so every server row is removed.
		DeleteBuilder<ServerDBO, Integer> db = serverDao.deleteBuilder();
		try {
			serverDao.delete(db.prepare());
		} catch (SQLException e) {
			Log.e(TAG, "could not delete servers");
		}
	}

	public synchronized ScanDBO createScan(String type, String hostid,
			String value, String note, int counter) {
		// Plain scans are created with sent, simulator mode and batch set to false, and with no
		// dates, hostname or range id.
		return createScan(hostid, counter, type, note, false, null, null,
				false, value, null, null, false);
	}

	public synchronized ScanDBO createScanIBAN(String type, String value,
			String hostname, String rangeid) {
		// IBAN scans use the fixed host id "-IBAN-", number 0 and batch true.
		return createScan("-IBAN-", 0, type, null, false, null, null, false,
				value, hostname, rangeid, true);
	}

	private synchronized ScanDBO createScan(String hostid, int number,
			String type, String note, Boolean sent, Date sentDate,
			Date alarmEnd, Boolean simulatorModus, String value,
			String hostname, String rangeid, Boolean batch) {
		ScanDBO so = new ScanDBO();
		// The sent argument is not used; false is passed. The scan gets the current time as its
		// timestamp.
		so.setAllParameter(hostid, number, type, note, false, sentDate,
				alarmEnd, simulatorModus, value, new Date(), hostname, rangeid,
				batch);

		// Autocreate is false, so no row is inserted here; the scan is only given the cache and
		// put into it.
		setUpCacheForSMManagedObjectWithAutocreate(false, so, cachedScan,
				scanDao);
		return so;
	}

	/**
	 * Turns off change propagation and autocreate so that several setters can run before saveToDb.
	 */
	public synchronized void prepareToBatchUpdate(ScanDBO so) {
		so.setChangePropagationEnabled(false);
		so.setAutoCreateByChange(false);
	}

	public synchronized void saveToDb(ScanDBO so) {
		// Turns the flags back on in the reverse order of prepareToBatchUpdate, then puts the scan
		// in the cache again without calling create.
		so.setAutoCreateByChange(true);
		so.setChangePropagationEnabled(true);
		setUpCacheForSMManagedObjectWithAutocreate(false, so, cachedScan,
				scanDao);
	}

	public synchronized List<ScanDBO> findAllScan() {
		// Newest scans come first, because the sort on timestamp is descending.
		return getAllItemOfTypeAndUseCacheIfPossibleSort(scanDao, cachedScan,
				"id", "timestamp",
				false);
	}

	public synchronized ScanDBO findScanByDBID(int id) {
		return findSMManagedObjectById_CacheAssured(id, scanDao, this.cachedScan);
	}

	public synchronized void deleteSession(Date order) {
		// Each scan from the given day deletes itself through its own delete method.
		List<ScanDBO> sobl = findScanByDayTime(order);
		for (Iterator<ScanDBO> i = sobl.iterator(); i.hasNext();) {
			ScanDBO so = i.next();
			so.delete();
		}
	}

	public synchronized long getScanCount() {
		// Returns 0 when the count query fails.
		return getCountForObject(scanDao, "id");

	}

	public synchronized List<ScanDBO> findScanByDayTime(Date day) {
		String formattedDay = scanDateFormater
				.format(day);
		List<ScanDBO> resultList = new ArrayList<ScanDBO>();
		QueryBuilder<ScanDBO, Integer> scanQueryBuilder = scanDao
				.queryBuilder();
		Log.d(TAG, "Find scans for " + formattedDay);
		// The day string goes straight into the SQL text. Only the date part of timestamp is
		// compared, so all scans from that calendar day match.
		scanQueryBuilder.where().raw(
				"strftime('%d-%m-%Y',timestamp) = '" + formattedDay + "'");
		scanQueryBuilder.orderBy("timestamp", false);
		try {
			resultList = scanQueryBuilder.query();
			// build cache based on given result but check first if there is
			// already an instance for the uniqueID
			for (int i = 0; i < resultList.size(); i++) {
				ScanDBO so = resultList.get(i);
				// Rows that are already cached are replaced by the cached instance, so callers
				// share one object for each scan.
				ScanDBO cso = this.cachedScan.get(so.getUniqueCashID());
				if (cso != null) {
					resultList.set(i, cso);
				} else {
					setUpCacheForSMManagedObjectWithAutocreate(false, so,
							cachedScan, scanDao);
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		// Returns an empty list if the query fails.
		return resultList;
	}

	public synchronized List<SessionWrapper> findAllSessions() {
		List<Object[]> values;
		List<SessionWrapper> swl = new ArrayList<SessionWrapper>();
		try {
			GenericRawResults<Object[]> rawResults = scanDao
					.queryRaw("select min(timestamp) , count(*), max(batch)  from Scan "
							+ " group by strftime('%m-%d-%Y', timestamp) order by timestamp DESC",
							new DataType[] { DataType.DATE_STRING,
									DataType.INTEGER, DataType.BOOLEAN });
			values = rawResults.getResults();
			for (Iterator<Object[]> iterator = values.iterator(); iterator
					.hasNext();) {
				Object[] objects = iterator.next();
				// The column types given to queryRaw make these casts line up with Date, Integer
				// and Boolean.
				swl.add(new SessionWrapper((Date) objects[0],
						(Integer) objects[1], (Boolean) objects[2]));
			}
		} catch (SQLException e) {
			Log.e(TAG, "Could not find sessions: " + e.getLocalizedMessage());
		}
		return swl;
	}

	private <TYPE extends SMManagedObject> void setUpCacheForSMManagedObjectWithAutocreate(
			boolean autocreate, TYPE smo, SMCacheManager<TYPE> cache,
			Dao<TYPE, Integer> scope) {
		if (autocreate) {
			try {
				// A failed insert is only logged; the object is still cached after that.
				scope.create(smo);
			} catch (SQLException e) {
				Log.e(this.getClass().getSimpleName(), e.getCause().getMessage());
				e.printStackTrace();
			}
		}
		// inject cache to smo it will use it to propagate his changes

		smo.setCash(cache);
		Log.d(TAG, "put in cache id: " + smo.getUniqueCashID() + " tocache "
				+ cache.toString());
		// Objects are keyed by getUniqueCashID. When autocreate is false, the DAO may be null, as
		// some callers pass it.
		cache.put(smo.getUniqueCashID(), smo);
	}

	private <TYPE extends SMManagedObject, ID> List<TYPE> getAllItemOfTypeAndUseCacheIfPossible(
			Dao<TYPE, ID> scope, SMCacheManager<TYPE> cacheStore, String colum) {
		return getObjectsFromCacheOrDB(scope, cacheStore,
				getPreperedStatmentForIDOnly(scope, colum));
	}

	private <TYPE extends SMManagedObject, ID> List<TYPE> getAllItemOfTypeAndUseCacheIfPossibleSort(
			Dao<TYPE, ID> scope, SMCacheManager<TYPE> cacheStore, String colum,
			String orderColumn, boolean order) {
		QueryBuilder<TYPE, ID> query = getPreperedStatmentForIDOnly(scope,
				colum);
		query.orderBy(orderColumn, order);
		return getObjectsFromCacheOrDB(scope, cacheStore, query);

	}

	/**
	 * Looks first if the object already in cache before he hits the db it will
	 * put each loaded object in cache.
	 */

	private <TYPE extends SMManagedObject, ID> List<TYPE> getObjectsFromCacheOrDB(
			Dao<TYPE, ID> scope, SMCacheManager<TYPE> cacheStore,
			QueryBuilder<TYPE, ID> query) {
		List<TYPE> resultList = new ArrayList<TYPE>();
		try {
			// Rows come back holding only the selected column. Cached hits replace them, and each
			// miss is filled by refresh before it is cached.
			resultList = scope.query(query.prepare());
			for (int i = 0; i < resultList.size(); i++) {
				TYPE entity = cacheStore.get(resultList.get(i)
						.getUniqueCashID());
				if (entity != null) {
					Log.d(TAG,
							"nLoad object from Cache: " + entity.toString());
					resultList.set(i, entity);
				}
				if (entity == null) {
					Log.d(TAG,
							"nLoad object from DB"
									+ resultList.get(i).getUniqueCashID());
					// Without this refresh, an uncached entity would enter the cache with only its
					// id set.
					scope.refresh(resultList.get(i));
					setUpCacheForSMManagedObjectWithAutocreate(false,
							resultList.get(i), cacheStore, null);
				}
			}
		} catch (SQLException e) {
			Log.e(getClass().toString(), e.getLocalizedMessage());
		}
		return resultList;
	}

	private <TYPE, ID> long getCountForObject(Dao<TYPE, ID> scope, String column) {
		// Counts the given column through setCountOf instead of loading any rows.
		QueryBuilder<TYPE, ID> queryBuilder = scope.queryBuilder();
		queryBuilder.selectColumns(column);
		queryBuilder.setCountOf(true);
		long res = 0;
		try {
			res = scope.countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	private <TYPE, ID> QueryBuilder<TYPE, ID> getPreperedStatmentForIDOnly(
			Dao<TYPE, ID> scope, String colum) {
		QueryBuilder<TYPE, ID> serverQueryBuilder = scope.queryBuilder();
		serverQueryBuilder.selectColumns(colum);
		return serverQueryBuilder;
	}

	public synchronized <TYPE extends SMManagedObject> TYPE findSMManagedObjectById_CacheAssured(
			int itemID, Dao<TYPE, Integer> scope, SMCacheManager<TYPE> cacheStore) {
		TYPE smo = null;
		try {
			smo = cacheStore.get(itemID);
			if (smo == null) {
				// On a cache miss the full row is loaded. The result is null if no row has that
				// id.
				smo = scope.queryForId(itemID);
				if (smo != null) {
					// the cache lookup above uses the db id, so this relies on
					// the db id matching the unique cache id of the entity
					setUpCacheForSMManagedObjectWithAutocreate(false, smo,
							cacheStore, null);
				}
			}
		} catch (SQLException e) {
			Log.e(getClass().toString(), e.getLocalizedMessage());
		}
		return smo;
	}

	public synchronized <TYPE extends SMManagedObject> TYPE findfirstSMManagedObjectByEq_CacheAssured(
			String column, String key, Object value, Dao<TYPE, Integer> scope,
			SMCacheManager<TYPE> cacheStore) {
		// build the select for the element
		TYPE smo = null;
		QueryBuilder<TYPE, Integer> scopeBuilder = scope.queryBuilder();
		// The first query selects only the given column, which is enough to get the unique id for
		// the cache check.
		scopeBuilder.selectColumns(column);
		try {
			scopeBuilder.where().eq(key, value);
			smo = scope.queryForFirst(scopeBuilder.prepare());
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
		}

		if (smo != null) {
			// A cache hit replaces the partial row with the shared instance.
			smo = cacheStore.get(smo.getUniqueCashID());
			if (smo != null) {
				Log.d(TAG, "Load object from Cash");
			}
			if (smo == null) {
				try {
					// On a cache miss, a second query loads full rows for the same key and value
					// and uses the first one.
					List<TYPE> smo_l = scope.queryForEq(key, value);
					if (smo_l.size() > 0) {
						smo = smo_l.get(0);
					}
					
					Log.d(TAG, "Load object from DB " + smo.getUniqueCashID());
					setUpCacheForSMManagedObjectWithAutocreate(false, smo,
							cacheStore, scope);
				} catch (SQLException e) {
					Log.e(this.getClass().getSimpleName(),
							e.getLocalizedMessage());
				}

			}
		}
		// Returns null when no row matches the key and value.
		return smo;
	}
}
