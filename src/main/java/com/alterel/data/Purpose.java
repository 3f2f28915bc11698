/*
 * Maps rows of the purposes table, pairing an integer value with its description.
 */
package com.alterel.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "purposes")
public class Purpose {

	public Purpose() {
	}

	@DatabaseField
	public int value;

	@DatabaseField
	public String description;

}
