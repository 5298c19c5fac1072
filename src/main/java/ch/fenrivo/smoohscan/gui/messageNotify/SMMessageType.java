/*
 * Kinds of drop-down message; ERROR gets the warning style.
 */
package ch.fenrivo.smoohscan.gui.messageNotify;

public enum SMMessageType {
	ERROR, MESSAGE
}
