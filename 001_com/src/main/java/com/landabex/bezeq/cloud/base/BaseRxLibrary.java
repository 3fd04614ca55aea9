/*
 * Base class with the same logging setup as BaseLibrary: a LoggerOperations named after the
 * runtime class, with each logging method forwarding to it.
 */
package com.landabex.bezeq.cloud.base;

import com.landabex.bezeq.cloud.base.operations.LoggerOperations;

public class BaseRxLibrary 
{
	protected LoggerOperations logOperations;
	
	public BaseRxLibrary()
	{
		// getClass() resolves to the concrete subclass, so each subclass logs under its own name
		// rather than BaseRxLibrary.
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
