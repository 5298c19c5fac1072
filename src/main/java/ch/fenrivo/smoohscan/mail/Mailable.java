/*
 * Contract for objects that give a subject and body text for a mail.
 */
package ch.fenrivo.smoohscan.mail;

public interface Mailable {
	public String getSubject();
	public String getContent();
}
