/*
 * Decides whether a typed answer matches an expected one. Both are lowercased and stripped of
 * punctuation first. Any non-empty answer passes the <any> wildcard, and an exact or prefix match
 * also passes. Otherwise it accepts a number in any word equal to a numeric expected answer, or a
 * word within an edit distance that grows with the expected answer's length. CheckAnswers tries
 * each accepted answer in turn.
 */
package com.alterel.utility;

import android.annotation.SuppressLint;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

public class AnswerValidator {
	// Punctuation, except a point or minus sign that starts or sits inside a number.
	private static final String PUNCTUATION = "[^a-zA-Z0-9\\s.-]|[.-](?![0-9])";

	@SuppressLint("DefaultLocale")
	public static boolean CheckAnswer(String cleanAnswer, String cleanCorrect)  {
		// For example, "It's 3.5!" becomes "its 3.5", because the point before a digit survives.
		cleanAnswer = cleanAnswer.toLowerCase().replaceAll(PUNCTUATION, "").trim();
		cleanCorrect = cleanCorrect.toLowerCase().trim();
		// The wildcard is kept as written, because stripping punctuation would turn it into plain
		// "any".
		if (!cleanCorrect.equals("<any>"))
			cleanCorrect = cleanCorrect.replaceAll(PUNCTUATION, "").trim();
		
		// <any> Base case...
		if (cleanCorrect.equals("<any>") && cleanAnswer != null && !cleanAnswer.isEmpty())
			return true;
		
		// Base case...
		if (cleanAnswer.equals(cleanCorrect)) {
			return true;
		}
		
		// For example, "paris france" matches "paris". An empty expected answer matches every
		// answer at this step.
		if (cleanAnswer.startsWith(cleanCorrect))
			return true;
		
		String[] words = cleanAnswer.split(" ");
		
		// NumberFormat.parse reads only a leading number, so an expected "12 apples" counts as
		// numeric 12.
		Number correctValue = getNumeric(cleanCorrect);
		if (correctValue == null) {
			//use damerau levenshtein distance
			int maxDistance = 0;
			// The allowed edits depend on the expected answer's length: more than 15 characters
			// allows 3, 8 to 15 allows 2, 4 to 7 allows 1, and 3 or fewer needs an exact word. For
			// example, a word within one edit of "london" passes.
			if (cleanCorrect.length() > 15)
				maxDistance = 3;
			else if (cleanCorrect.length() > 7)
				maxDistance = 2;
			else if (cleanCorrect.length() > 3)
				maxDistance = 1;
			
			DamerauLevenshteinAlgorithm algo = new DamerauLevenshteinAlgorithm();
			for (int i=0; i< words.length; i++) {
				if (words[i].startsWith(cleanCorrect))
					return true;
				
				int distance = algo.calculate(words[i], cleanCorrect);
				if (distance <= maxDistance)
					return true;
			}
		} else {
			//use num comparisons
			NumberFormat nf = NumberFormat.getInstance();
			for (String word : words) {
				try {
				    Number n = nf.parse(word);
				    if (n.equals(correctValue)) {
				    	// num match
				    	return true;
				    }
				} catch(ParseException ignore){
					// not a num
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false for an empty list.
	 */
	public static boolean CheckAnswers(String answer, List<String> answerList) {
		int totalAnswers = answerList.size();
		for (int idx = 0; idx < totalAnswers; idx++) {
			boolean isValid = CheckAnswer(answer, answerList.get(idx));
			if (isValid) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the string does not begin with a number in the default locale's format.
	 */
	public static Number getNumeric(String stringValue) {
		Number number = null;
		try {
		    number = NumberFormat.getInstance().parse(stringValue);
		} catch(ParseException e){
			
		}
		return number;
	}
}
