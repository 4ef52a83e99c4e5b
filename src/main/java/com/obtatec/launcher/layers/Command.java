/*
 * Single action that a caller runs by invoking doCommand.
 */
package com.obtatec.launcher.layers;

public interface Command 
{
	
	void doCommand();
	

}
