/*
 * First name, last name and e-mail nested in Request's profile.
 */
package com.nordenia.gateway.optimal.entity;

public class Profile {

	public String firstName;

	public String lastName;

	public String email;
}
