/*
 * Lists four status kinds as plain constants without fields.
 */
package ch.fenrivo.smoohscan.orm;

public enum SMStatusTypes {
	METER_SYNC, LOGIN, RSS_SYNC, NEIGHBOUR
}
