/*
 * Contract for timeline items: whether to display one, and its category.
 */
package it.drasalor.androidapp.model;

public interface TimelineObject {
	
	
	public boolean showObject();
	public SharedMomentType getType();
	

}
