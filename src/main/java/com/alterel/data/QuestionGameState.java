/*
 * Stores per-question play flags (hint requested, incorrect response) under a generated id.
 * AlteRel looks the state up by its question_id column and saves it with createOrUpdate.
 */
package com.alterel.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class QuestionGameState {
	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField(foreign = true)
	Question question;
	
	@DatabaseField
	public boolean hint_requested;
		
	@DatabaseField
	public boolean incorrect_response;

	public QuestionGameState() {
	}
}
