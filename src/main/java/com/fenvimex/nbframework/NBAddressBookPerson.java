package com.fenvimex.nbframework;

import java.util.List;

/**
 * One person of the address book, as NBAndroid.queryAddressBook merges the rows by name.
 */
public class NBAddressBookPerson {
	/**
	 * The merge key. phones and emails gather those of every row with this name.
	 */
	public String name;
	public List<String> phones;
	public List<String> emails;
}
