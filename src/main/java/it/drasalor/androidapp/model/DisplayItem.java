/*
 * Contract for objects that supply a name to show in the interface.
 */
package it.drasalor.androidapp.model;

public interface DisplayItem {
	public String getDisplayName();
}
