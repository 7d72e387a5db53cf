/*
 * Abstract callback base; each subclass implements execute, which receives a boolean success flag.
 */
package it.drasalor.androidapp.controller.util;

public abstract class CustomTask {
	
	public CustomTask() {
		
	}
	
	public abstract void execute(boolean success);
}
