/*
 * Wraps an ArangoDB driver exception and pulls a response code and an error code out of its
 * message text. Both constructors set the two codes to -1 before parsing, so -1 remains whenever
 * the message does not match the expected layout.
 */
package com.landabex.bezeq.arangodb.driver.exceptions;

import com.arangodb.ArangoDBException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArangoDBExceptionWrapper extends ArangoDBException
{
	private static final long serialVersionUID = -7490488397300382970L;
	
	private int errorCode;
	private int responseCode;
	
	public ArangoDBExceptionWrapper(String message) 
	{
		super(message);
		errorCode = -1;
		responseCode= -1;
		
		parseMessage();
	}
	
	public ArangoDBExceptionWrapper(Throwable cause) 
	{
		super(cause);
		errorCode = -1;
		responseCode= -1;
		
		parseMessage();
	}
	
	private void parseMessage()
	{
		String error = getMessage();
		
		// Matches messages shaped like "prefix: Response: 500, Error: 7 - text", where group 2
		// becomes responseCode 500 and group 3 becomes errorCode 7; the greedy groups let the last
		// separator in the text win.
		Pattern pattern = Pattern.compile("(.*): Response: (.*), Error: (.*) - (.*)");
		Matcher matcher = pattern.matcher(error);
		
		if(matcher.find())
		{
			String resp = matcher.group(2);
			if(resp!=null)
				responseCode = Integer.parseInt(resp);
			
			String err = matcher.group(3);
			if(err!=null)
				errorCode = Integer.parseInt(err);
		}
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public Integer getResponseCode() 
	{
		return responseCode;
	}

}
