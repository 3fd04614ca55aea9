/*
 * Builds tagged log lines and writes them through a Vert.x Logger named after the given class.
 * Each line is prefixed with the class name and this instance's hash code. entry, debug and exit
 * write at debug level, announcement at info, and error and exception at error level.
 */
package com.landabex.bezeq.cloud.base.operations;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class LoggerOperations 
{
	private Logger logger;
	private String className;
	
	public <T> LoggerOperations(String className) 
	{
        logger	= LoggerFactory.getLogger(className);
        this.className = className;
    }
	
	public <T> LoggerOperations(Class<T> clz) 
	{
        logger	= LoggerFactory.getLogger(clz.getName());
        className = clz.getName();
    }
	
	private void printTrace(String msg)
	{
		// Example: className com.x.Foo with hash code 12345 turns "[Debug] >> hi" into
		// "com.x.Foo(12345) >> [Debug] >> hi". The hash code tells apart lines from different
		// instances of the same class.
		msg = className + "(" + hashCode() + ") >> " + msg;
		logger.debug(msg);
	}
	
	private void printLog(String msg)
	{
		msg = className + "(" + hashCode() + ") >> " + msg;
		logger.info(msg);
	}
	
	private void printError(String msg, Throwable e) 
	{
		msg = className + "(" + hashCode() + ") >> " + msg;

		if(e!=null)
		{
			logger.error(msg, e);
			// Besides going through the logger, the stack trace is also printed to standard error.
			e.printStackTrace();
			msg = msg + " " + e.getMessage();
		}
		else
		{
			logger.error(msg);
		}
	}
	
	public void entry(String msg)
	{
		String format = "[Enter] >> " + msg;
		printTrace(format);
	}
	
	public void entry(String msg, Object data)
	{
		// msg and data are joined with no separator, so callers end msg with any spacing they
		// need; data goes through string conversion, and null prints as "null".
		String format = "[Enter] >> " + msg + data;
		printTrace(format);
	}
	
	public void debug(String msg)
	{
		String format = "[Debug] >> " + msg;
		printTrace(format);
	}
	
	public void debug(String title, Object data)
	{
		String format = "[Debug] >> " + title + data;
		printTrace(format);
	}
	
	public void exit(String msg)
	{
		String format = "[Exit] >> " + msg;
		printTrace(format);			
	}
	
	public void exit(String msg, Object data)
	{
		String format = "[Exit] >> " + msg + data;
		printTrace(format);			
	}
	
	public void error(String msg)
	{
		String format = "[Error] >> " + msg;
		// A null throwable makes printError log only the message, with no stack trace.
		printError(format, null);
	}
	
	public void exception(String msg, Throwable e)
	{
		String format = "[Exception] >> " + msg;
		printError(format, e);			
	}
	
	public void announcement(String msg)
	{
		// Framed with hash marks and written at info level, so it shows even when debug output is
		// off.
		String format = "################ - " + msg + " - #################";
		printLog(format);
	}
	
}
