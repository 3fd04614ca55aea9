/*
 * Holds the email and password of one login, fixed at construction since the class has no setters.
 */
package com.landabex.bezeq.cloud.library.dataapi.representations.user;

public class LoginRequest
{
	private String email;
	private String password;

	public LoginRequest(String email, String password)
	{
		this.email = email;
		this.password = password;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPassword()
	{
		return password;
	}
}
