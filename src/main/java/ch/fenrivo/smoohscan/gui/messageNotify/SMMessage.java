/*
 * Holds a message text and its type for the drop-down bar; a null type reads as MESSAGE.
 */
package ch.fenrivo.smoohscan.gui.messageNotify;

public class SMMessage {
	private SMMessageType type;
	private String message;

	public SMMessage(SMMessageType type, String message) {
		super();
		this.type = type;
		this.message = message;
	}

	public SMMessageType getType() {
		return type == null ? SMMessageType.MESSAGE : type;
	}

	public String getMessage() {
		return message;
	}
}
