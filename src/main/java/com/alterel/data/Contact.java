package com.alterel.data;

import java.io.Serializable;

/**
 * An invitee: an email and an optional display name.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mEmail;
	private String mName;

	public Contact(String email, String name) {
		mEmail = email;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}
}
