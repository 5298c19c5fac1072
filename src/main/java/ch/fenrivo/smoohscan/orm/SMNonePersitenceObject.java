package ch.fenrivo.smoohscan.orm;

import java.util.Date;

/**
 * Objects that are not suite to store on DB
 */
public abstract class SMNonePersitenceObject extends SMManagedObject {
	/**
	 * Set when the object is built and never stored.
	 */
	private Date created = new Date();

	public Date getCreatedTimestamp() {
		return created;
	}

}
