/*
 * Callback that receives a managed object after it has changed.
 */
package ch.fenrivo.smoohscan.orm;

public interface DataChangeListener {
	public void dataChanged(SMManagedObject newValue);
}
