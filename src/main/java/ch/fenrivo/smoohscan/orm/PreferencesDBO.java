/*
 * Stores the user preferences in table prefs: a mail address and flags for single scan and auto
 * push, under a generated integer id. setMail and setIsSingleScan go through dataChange, which in
 * the base class saves the row with createOrUpdate and then notifies listeners. The auto-push
 * methods change only the in-memory field and fire no dataChange. The DAO comes from the shared
 * object factory.
 */
package ch.fenrivo.smoohscan.orm;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "prefs")
public class PreferencesDBO extends SMDBManagedObject<Integer, PreferencesDBO> {

    public static final String DBID_FIELD_NAME = "id";
    /**
     * Assigned by the database on first insert; getDBId returns it, and the base class uses it as
     * the cache key.
     */
    @DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
    private int dbID;
    @DatabaseField
    private String mail;
    @DatabaseField
    private Boolean isSingleScan = true;
    @DatabaseField
    private Boolean isAutoPush= false;

    public PreferencesDBO() {
        super();
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
        dataChange();
    }

    public void toggleAutoPush() {
        isAutoPush = !isAutoPush;
    }

    public boolean getIsAutoPush() {
        return isAutoPush;
    }

    public void setIsAutoPush(boolean isAutoPush) {
        this.isAutoPush = isAutoPush;
    }

    @Override
    public Dao<PreferencesDBO, Integer> getDao() {
        return SMManagedObjectFactory.getInstance().getPreferencesDAO();
    }

    @Override
    protected int getDBId() {
        return dbID;
    }

    public Boolean getIsSingleScan() {
        return isSingleScan;
    }

    public void setIsSingleScan(Boolean isSingleScan) {
        this.isSingleScan = isSingleScan;
        dataChange();
    }

    @Override
    public PreferencesDBO getSelf() {
        return this;
    }

}
