/*
 * Base class that gives each subclass its own LoggerOperations, named after the runtime class.
 * Each logging method passes its arguments straight to that object.
 */
package com.landabex.bezeq.cloud.base;

import com.landabex.bezeq.cloud.base.operations.LoggerOperations;

public class BaseLibrary 
{
	protected LoggerOperations logOperations;
	
	public BaseLibrary()
	{
		// getClass() returns the concrete subclass, so log lines carry the subclass name rather
		// than BaseLibrary.
		logOperations = new LoggerOperations(getClass().getName());
	}
	
	public void entry(String msg)
	{
		logOperations.entry(msg);
	}
	
	public void entry(String msg, Object data)
	{
		logOperations.entry(msg, data);
	}
	
	public void debug(String msg)
	{
		logOperations.debug(msg);
	}
	
	public void debug(String title, Object data)
	{
		logOperations.debug(title, data);
	}
	
	public void exit(String msg)
	{
		logOperations.exit(msg);
	}
	
	public void exit(String msg, Object data)
	{
		logOperations.exit(msg, data);
	}
	
	public void error(String msg)
	{
		logOperations.error(msg);
	}
	
	public void exception(String msg, Throwable e)
	{
		logOperations.exception(msg, e);
	}
	
	public void announcement(String msg)
	{
		logOperations.announcement(msg);
	}
}
