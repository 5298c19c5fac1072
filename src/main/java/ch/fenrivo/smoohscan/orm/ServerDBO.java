/*
 * Stores a server the app can connect to, keeping hostname, manual port and last connection time
 * in the ServerDBO table, plus unpersisted state: a transient port, connection flags and a
 * resolved address. Setters of stored fields call dataChange, and those of the connection flags
 * and the address call dataChangeTransientProperty. setPort calls neither. getPort chooses between
 * the two ports, and getInetAdress resolves the hostname lazily.
 */
package ch.fenrivo.smoohscan.orm;

import android.util.Log;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.net.InetAddress;
import java.util.Date;

/**
 * DB Object for server to connect to
 *
 */
@DatabaseTable(tableName = ServerDBO.TABLE_NAME)
public class ServerDBO extends SMDBManagedObject<Integer, ServerDBO> {
	public static final String DBID_FIELD_NAME = "id";
	public static final String FROYO_PORT_FIELD_NAME = "froyo_port";
	public static final String LASTCONNECTED_FIELD_NAME = "lconnected";
	public static final String HOST_FIELD_NAME = "hostname";
	
	public static final String TABLE_NAME="ServerDBO";
	
	@DatabaseField(columnName = DBID_FIELD_NAME, generatedId = true)
	private int dbID=1;
	
	
	@DatabaseField(columnName = FROYO_PORT_FIELD_NAME,canBeNull = true)
	private int froyo_port;
	
	@DatabaseField(columnName = LASTCONNECTED_FIELD_NAME,canBeNull = true)
	private Date lastConnected;
	
	@DatabaseField(index=true, columnName = HOST_FIELD_NAME)
	private String hostname; 
	
	
	
	//VOLATILE
	
	private int port;
	
	private Boolean isConnected=false;
	public int getManual_port() {
		return froyo_port;
	}
	public void setManual_port(int manual_port) {
		this.froyo_port = manual_port;
		this.dataChange();
	}
	
	
	// a manually set port takes precedence over the transient one
	public int getPort() {
		// For example, froyo_port 8080 with port 5000 gives 8080, while froyo_port 0 falls back to
		// 5000; negative manual values also fall back.
		if(froyo_port > 0){
			return froyo_port;
		}else{
		return port;
		}
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	
	
	
	
	
	public Boolean getIsConnected() {
		return isConnected;
	}
	public void setIsConnected(Boolean isConnected) {
		this.isConnected = isConnected;
		this.dataChangeTransientProperty();
	}
	/**
	 * @return the isConnecting
	 */
	public Boolean getIsConnecting() {
		return isConnecting;
	}
	/**
	 * @param isConnecting the isConnecting to set
	 */
	public void setIsConnecting(Boolean isConnecting) {
		this.isConnecting = isConnecting;
		Log.d("DATAC","got dataCHange");
		this.dataChangeTransientProperty();
	}

	private Boolean isConnecting=false;

	
	
	
	private InetAddress inetAdress;
	public InetAddress getInetAdress() {
		// Resolves the hostname once and caches the result, and getByName may perform a DNS lookup
		// and block. On failure it adds an error message to the factory status and returns null,
		// so the next call tries again. With a null hostname it returns whatever setInetAdress
		// stored, possibly null.
		if (inetAdress==null && hostname!=null){
			try {
			inetAdress = InetAddress.getByName(hostname);
			} catch (Exception e){
				SMManagedObjectFactory.getInstance().getStatus().addMessage(new SMMessage(SMMessageType.ERROR,"Hostname kann nicht interpretiert werden."));
			}			
		}
			return inetAdress;
		
	}
	public void setInetAdress(InetAddress inetAdress) {
		this.inetAdress = inetAdress;
		this.dataChangeTransientProperty();
	}
	
	/**
	 * Resolves again even when an address is cached. On failure it only logs and keeps the
	 * previous address, and dataChangeTransientProperty is called in both cases.
	 */
	public void loadInetAdressFromHostname(){
		try{
		inetAdress = InetAddress.getByName(hostname);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Could not load inetAdress from Hostname");
		}
		this.dataChangeTransientProperty();
	}
	
	
	
	
	/*
	 * end of VOLATILE
	 */
	
	
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
		this.dataChange();
	}
	public Date getLastConnected() {
		return lastConnected;
	}
	public void setLastConnected(Date lastConnected) {
		this.lastConnected = lastConnected;
		this.dataChange();
	}

	@Override
	public Dao<ServerDBO, Integer> getDao() {
		return SMManagedObjectFactory.getInstance().getServerDAO();
	}
	@Override
	protected int getDBId() {
		return dbID;
	}
	@Override
	public ServerDBO getSelf() {
		return this;
	}
}
