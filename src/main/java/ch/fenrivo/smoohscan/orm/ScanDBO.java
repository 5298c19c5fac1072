/*
 * Persists one scanned payment slip as a row of the Scan table through ORMLite, and turns it into
 * JSON for upload or into labelled text for mail. Most setters store the value and then call the
 * inherited dataChange, while setAllParameter assigns thirteen fields with a single such call. The
 * DAO comes from the SMManagedObjectFactory singleton. The same factory supplies the Android
 * context that getStringRepresentation uses for its localized labels. handleConnect lets a
 * Connection queue extra work for scans whose account holds the IBAN marker.
 */
package ch.fenrivo.smoohscan.orm;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.connection.Connection;
import ch.fenrivo.connection.IbanCommand;
import ch.fenrivo.smoohscan.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan DB Object
 */
@DatabaseTable(tableName = ScanDBO.DB_TABLE_NAME)
public class ScanDBO extends SMDBManagedObject<Integer, ScanDBO> {
	/**
	 * Hands the base class the scan DAO kept by the factory singleton, rather than building one
	 * per object.
	 */
	@Override
	public Dao<ScanDBO, Integer> getDao() {
		return SMManagedObjectFactory.getInstance().getScanDAO();
	}
	/**
	 * Table and column names referenced by the annotations below; changing one changes the schema,
	 * so existing databases would need a matching change.
	 */
	public static final String DB_TABLE_NAME = "Scan";
	public static final String DBID_FIELD_NAME = "id";
	public static final String TIMESTAMP_FIELD_NAME = "timestamp";
	public static final String ISBATCH_FIELD_NAME = "batch";
	public  static final String REFTYPE_FIELD_NAME="ref_type";

    public static final String STRUCTERED_BANKING_INFORMATION_FIELD_NAME = "structered_banking_information";

    public static final String CREDITOR_NAME_FIELD_NAME = "creditor_name";
    public static final String CREDITOR_STREET_FIELD_NAME = "creditor_street";
    public static final String CREDITOR_BUILDING_NUMBER_FIELD_NAME = "creditor_building_number";
    public static final String CREDITOR_POST_CODE_FIELD_NAME = "creditor_post_code";
    public static final String CREDITOR_TOWN_FIELD_NAME = "creditor_town";
    public static final String CREDITOR_COUNTRY_FIELD_NAME = "creditor_country";

    public static final String DEBITOR_NAME_FIELD_NAME = "debitor_name";
    public static final String DEBITOR_STREET_FIELD_NAME = "debitor_street";
    public static final String DEBITOR_BUILDING_NUMBER_FIELD_NAME = "debitor_building_number";
    public static final String DEBITOR_POST_CODE_FIELD_NAME = "debitor_post_code";
    public static final String DEBITOR_TOWN_FIELD_NAME = "debitor_town";
    public static final String DEBITOR_COUNTRY_FIELD_NAME = "debitor_country";

    public static final String UNSTRUCTERED_MESSAGE_FIELD_NAME = "unstructered_message";

    public static final String ALTERNATIVE_PAYMENT_INFORMATION_1_FIELD_NAME = "alternative_payment_information_one";
    public static final String ALTERNATIVE_PAYMENT_INFORMATION_2_FIELD_NAME = "alternative_payment_information_two";

	/**
	 * generatedId lets the database assign the key on insert; on a new object the field stays 0
	 * until ORMLite writes the created id back.
	 */
	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int dbID;
	
	/**
	 * Fields annotated without columnName map to a column named after the Java field, so renaming
	 * such a field renames its column too.
	 */
	@DatabaseField
	private String account;
	
	/**
	 * Amount in hundredths of the currency unit, since both the JSON and the text output divide it
	 * by 100; getStringRepresentation treats 0 as no amount.
	 */
	@DatabaseField
	private int amount;
	
	@DatabaseField
	private String code;
	
	@DatabaseField
	private String currency;
	
	@DatabaseField(columnName = ISBATCH_FIELD_NAME)
	private Boolean isBatch=false;
	
	@DatabaseField
	private Date isMailSynced;
	
	@DatabaseField
	private Date isFenrivoSynced;
	
	@DatabaseField
	private Boolean isFenrivoSyncing=false;
	
	@DatabaseField
	private Boolean isIBAN=false;
	
	
	@DatabaseField
	private String bank;
	
	@DatabaseField
	private String konto;
	
	@DatabaseField(columnName=REFTYPE_FIELD_NAME)
	private String refType;
	
	@DatabaseField
	private String refnr;
	
	/**
	 * Stored as a formatted date string rather than a number, and indexed so queries filtering on
	 * this column can use the index.
	 */
	@DatabaseField(columnName = TIMESTAMP_FIELD_NAME,  dataType = DataType.DATE_STRING, index=true)
	private Date timestamp;

    @DatabaseField(columnName = STRUCTERED_BANKING_INFORMATION_FIELD_NAME)
    private String structuredBankingInformation;

    @DatabaseField(columnName = CREDITOR_NAME_FIELD_NAME)
    private String creditorName;
    @DatabaseField(columnName = CREDITOR_STREET_FIELD_NAME)
    private String creditorStreetName;
    @DatabaseField(columnName = CREDITOR_BUILDING_NUMBER_FIELD_NAME)
    private String creditorBuildingNumber;
    @DatabaseField(columnName = CREDITOR_POST_CODE_FIELD_NAME)
    private String creditorPostCode;
    @DatabaseField(columnName = CREDITOR_TOWN_FIELD_NAME)
    private String creditorTownName;
    @DatabaseField(columnName = CREDITOR_COUNTRY_FIELD_NAME)
    private String creditorCountry;

    @DatabaseField(columnName = DEBITOR_NAME_FIELD_NAME)
    private String debitorName;
    @DatabaseField(columnName = DEBITOR_STREET_FIELD_NAME)
    private String debitorStreetName;
    @DatabaseField(columnName = DEBITOR_BUILDING_NUMBER_FIELD_NAME)
    private String debitorBuildingNumber;
    @DatabaseField(columnName = DEBITOR_POST_CODE_FIELD_NAME)
    private String debitorPostCode;
    @DatabaseField(columnName = DEBITOR_TOWN_FIELD_NAME)
    private String debitorTownName;
    @DatabaseField(columnName = DEBITOR_COUNTRY_FIELD_NAME)
    private String debitorCountry;

    @DatabaseField(columnName = UNSTRUCTERED_MESSAGE_FIELD_NAME)
    private String unstructeredMessage;

    @DatabaseField(columnName = ALTERNATIVE_PAYMENT_INFORMATION_1_FIELD_NAME)
    private String alternativePaymentInfo1;
    @DatabaseField(columnName = ALTERNATIVE_PAYMENT_INFORMATION_2_FIELD_NAME)
    private String alternativePaymentInfo2;

	/**
	 * ORMLite needs this no-argument constructor to build objects when reading rows; the creation
	 * time set here is then replaced by the stored timestamp, while a scan created in code keeps
	 * it.
	 */
	public ScanDBO() {
		super();
		timestamp=new Date();
	}
	
	/**
	 * Assigns the core fields in one go and reports a single dataChange instead of one per setter;
	 * refType and the creditor, debitor, message, structured and alternative payment fields keep
	 * their current values.
	 */
	protected void setAllParameter(String account, int amount, String code,
			String currency, Boolean isBatch, Date isMailSynced,
			Date isFenrivoSynced, Boolean isFenrivoSyncing,String refnr,Date timestamp,
			String bank,String konto,Boolean isIBAN) {

		this.account = account;
		this.amount = amount;
		this.code = code;
		this.currency = currency;
		this.isBatch = isBatch;
		this.isMailSynced = isMailSynced;
		this.isFenrivoSynced = isFenrivoSynced;
		this.isFenrivoSyncing = isFenrivoSyncing;
		this.refnr=refnr;
		this.timestamp=timestamp;
		this.bank=bank;
		this.konto=konto;
		this.isIBAN=isIBAN;
		this.dataChange();
	}
	
	
	public Boolean getIsIBAN() {
		return isIBAN;
	}
	/**
	 * Each setter of this kind stores the value and then calls dataChange, so the base class is
	 * told of the edit.
	 */
	public void setIsIBAN(Boolean isIBAN) {
		this.isIBAN = isIBAN;
		this.dataChange();
	}
	public String getBank() {
		return bank;
	}
	public void setBank(String bank) {
		this.bank = bank;
		this.dataChange();
	}
	public String getKonto() {
		return konto;
	}
	public void setKonto(String konto) {
		this.konto = konto;
		this.dataChange();
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
		this.dataChange();
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
		this.dataChange();
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
		this.dataChange();
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
		this.dataChange();
	}
	public Boolean getIsBatch() {
		return isBatch;
	}
	public void setIsBatch(Boolean isBatch) {
		this.isBatch = isBatch;
		this.dataChange();
	}
	public Date getIsMailSynced() {
		return isMailSynced;
	}
	public void setIsMailSynced(Date isMailSynced) {
		this.isMailSynced = isMailSynced;
		this.dataChange();
	}
	public Date getIsFenrivoSynced() {
		return isFenrivoSynced;
	}
	public void setIsFenrivoSynced(Date isFenrivoSynced) {
		this.isFenrivoSynced = isFenrivoSynced;
		this.dataChange();
	}
	public Boolean getIsFenrivoSyncing() {
		return isFenrivoSyncing;
	}
	public void setIsFenrivoSyncing(Boolean isFenrivoSyncing) {
		this.isFenrivoSyncing = isFenrivoSyncing;
		this.dataChange();
	}
	public String getRefType() {
		return refType;
	}
	public void setRefType(String refType) {
		this.refType = refType;
		this.dataChange();
	}
	public String getRefnr() {
		return refnr;
	}

	public void setRefnr(String refnr) {
		this.refnr = refnr;
		this.dataChange();
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		this.dataChange();
	}


    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
        this.dataChange();
    }

    public String getCreditorStreetName() {
        return creditorStreetName;
    }

    public void setCreditorStreetName(String creditorStreetName) {
        this.creditorStreetName = creditorStreetName;
        this.dataChange();
    }

    public String getCreditorBuildingNumber() {
        return creditorBuildingNumber;
    }

    public void setCreditorBuildingNumber(String creditorBuildingNumber) {
        this.creditorBuildingNumber = creditorBuildingNumber;
        this.dataChange();
    }

    public String getCreditorPostCode() {
        return creditorPostCode;
    }

    public void setCreditorPostCode(String creditorPostCode) {
        this.creditorPostCode = creditorPostCode;
        this.dataChange();
    }

    public String getCreditorTownName() {
        return creditorTownName;
    }

    public void setCreditorTownName(String creditorTownName) {
        this.creditorTownName = creditorTownName;
        this.dataChange();
    }

    public String getCreditorCountry() {
        return creditorCountry;
    }

    public void setCreditorCountry(String creditorCountry) {
        this.creditorCountry = creditorCountry;
        this.dataChange();
    }

    public String getDebitorName() {
        return debitorName;
    }

    public void setDebitorName(String debitorName) {
        this.debitorName = debitorName;
        this.dataChange();
    }

    public String getDebitorStreetName() {
        return debitorStreetName;
    }

    public void setDebitorStreetName(String debitorStreetName) {
        this.debitorStreetName = debitorStreetName;
        this.dataChange();
    }

    public String getDebitorBuildingNumber() {
        return debitorBuildingNumber;
    }

    public void setDebitorBuildingNumber(String debitorBuildingNumber) {
        this.debitorBuildingNumber = debitorBuildingNumber;
        this.dataChange();
    }

    public String getDebitorPostCode() {
        return debitorPostCode;
    }

    public void setDebitorPostCode(String debitorPostCode) {
        this.debitorPostCode = debitorPostCode;
        this.dataChange();
    }

    public String getDebitorTownName() {
        return debitorTownName;
    }

    public void setDebitorTownName(String debitorTownName) {
        this.debitorTownName = debitorTownName;
        this.dataChange();
    }

    public String getDebitorCountry() {
        return debitorCountry;
    }

    public void setDebitorCountry(String debitorCountry) {
        this.debitorCountry = debitorCountry;
        this.dataChange();
    }

    public String getUnstructeredMessage() {
        return unstructeredMessage;
    }

    public void setUnstructeredMessage(String unstructeredMessage) {
        this.unstructeredMessage = unstructeredMessage;
        this.dataChange();
    }

    public String getStructuredBankingInformation() {
        return structuredBankingInformation;
    }

    public void setStructuredBankingInformation(String structuredBankingInformation) {
        this.structuredBankingInformation = structuredBankingInformation;
    }

    public String getAlternativePaymentInfo1() {
        return alternativePaymentInfo1;
    }

    public void setAlternativePaymentInfo1(String alternativePaymentInfo1) {
        this.alternativePaymentInfo1 = alternativePaymentInfo1;
    }

    public String getAlternativePaymentInfo2() {
        return alternativePaymentInfo2;
    }

    public void setAlternativePaymentInfo2(String alternativePaymentInfo2) {
        this.alternativePaymentInfo2 = alternativePaymentInfo2;
    }

    /**
     * Returns the generated key, which is 0 until the row has been created; getJsonRepresentation
     * sends it as scanid.
     */
    @Override
	public int getDBId() {
		return dbID;
	}

    /**
     * Builds the upload payload with scalar fields at the top level, creditor and debitor as
     * nested objects, and alternative payment lines as an array. The timestamp must be non-null,
     * because it is dereferenced twice. With Android's org.json, putting a null value removes the
     * key, so unset strings are left out rather than sent as null.
     */
    public JSONObject getJsonRepresentation() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("account", getAccount());
        // Seconds since the epoch; the integer division drops the milliseconds, so
        // 1,000,000,000,123 ms becomes 1,000,000,000.
        json.put("timestamp", getTimestamp().getTime() / 1000);
        json.put("code", getCode());
        json.put("scanid", getDBId());
        // Whole days since the epoch in UTC, so every scan from the same UTC day gets the same
        // sessionid; 1,000,000,000,000 ms / 86,400,000 truncates to 11574.
        json.put("sessionid", getTimestamp().getTime() / (1000 * 60 * 60 * 24)); // day_no_since_epoch
        Log.v("smoohscan","ammount +"+getAmount());
        // amount is stored in hundredths, so 1250 is sent as the string "12.50", with a point
        // whatever the device's locale.
        json.put("amount", String.format(Locale.ROOT, "%.02f",(double)getAmount()/100));
        json.put("currency", getCurrency());
        json.put("refnr", getRefnr());
        json.put("reftype", getRefType());

        // Uses the same six keys as the debitor object below; parts that are null are left out of
        // the nested object.
        JSONObject creditor = new JSONObject();
        creditor.put("name", getCreditorName());
        creditor.put("streetname", getCreditorStreetName());
        creditor.put("buildingnumber", getCreditorBuildingNumber());
        creditor.put("postcode", getCreditorPostCode());
        creditor.put("townname", getCreditorTownName());
        creditor.put("country", getCreditorCountry());

        json.put("creditor", creditor);

        JSONObject debitor = new JSONObject();
        debitor.put("name", getDebitorName());
        debitor.put("streetname", getDebitorStreetName());
        debitor.put("buildingnumber", getDebitorBuildingNumber());
        debitor.put("postcode", getDebitorPostCode());
        debitor.put("townname", getDebitorTownName());
        debitor.put("country", getDebitorCountry());

        json.put("debitor", debitor);

        json.put("unstructeredmessage", getUnstructeredMessage());
        json.put("structuredbankinginformation", getStructuredBankingInformation());

        // Only non-null, non-empty entries are added, so the array holds zero to two strings and
        // is sent empty when neither is set; a filled first entry with an empty second gives a
        // one-element array.
        JSONArray alternativePayments = new JSONArray();
        if (getAlternativePaymentInfo1()!=null&&!getAlternativePaymentInfo1().isEmpty())
            alternativePayments.put(getAlternativePaymentInfo1());

        if (getAlternativePaymentInfo2()!=null&&!getAlternativePaymentInfo2().isEmpty())
            alternativePayments.put(getAlternativePaymentInfo2());

        json.put("alternativepayments", alternativePayments);

        return json;
    }

    /**
     * Builds the readable block that SessionWrapper puts into mail bodies, one labelled line per
     * field, with labels taken from string resources through the factory's context. Account and
     * code always appear and print as "null" when unset. Amount is skipped when 0, and currency,
     * bank and refnr are skipped when null.
     */
    public String getStringRepresentation() {

        Context context = SMManagedObjectFactory.getContext();
        StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.scan_detail_title_account));
        stringBuilder.append(": "+this.getAccount()+"\n");
        if (this.getAmount()!=0)
            stringBuilder.append(context.getString(R.string.scan_detail_title_amount)+": "+String.format("%.2f",(double)this.getAmount()/100)+"\n");
        if (this.getCurrency()!=null)
            stringBuilder.append(context.getString(R.string.scan_detail_title_currency)+": "+this.getCurrency()+"\n");
        if (this.getBank()!=null)
            stringBuilder.append(context.getString(R.string.scan_detail_title_bank)+": "+this.getBank()+"\n");
        if (this.getRefnr()!=null)
            stringBuilder.append(context.getString(R.string.scan_detail_title_refnr)+": "+this.getRefnr()+"\n");


        stringBuilder.append(context.getString(R.string.scan_detail_title_code)+": "+this.getCode()+"\n");

        return stringBuilder.toString();
    }

    /**
     * Queues an IbanCommand carrying this scan only when the account is exactly the marker string
     * -IBAN-; any other account adds nothing. The account must be non-null, because equals is
     * called on it.
     */
    public void handleConnect(Connection connection) throws JSONException {
        if (this.getAccount().equals("-IBAN-")) {
            connection.addCommand(new IbanCommand(this));
        }
    }

    /**
     * Returns this, typed as ScanDBO to match the self type given to SMDBManagedObject.
     */
    @Override
    public ScanDBO getSelf() {
        return this;
    }
}
