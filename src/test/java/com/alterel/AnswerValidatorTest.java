/*
 * Checks the static answer check that compares a typed answer with one correct answer or with a
 * list of them. The accepts helper asserts each case and labels a failure with the typed and
 * correct text. The cases cover ignored case and punctuation, typo allowances that grow with word
 * length, numbers compared by value, the <any> answer, and correct answers that carry punctuation,
 * signs or decimals.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alterel.utility.AnswerValidator;

/** AnswerValidator with its DamerauLevenshteinAlgorithm, as ActivityQuestion checks a typed answer. */
public class AnswerValidatorTest {

	@Test
	public void wordsMatchExactlyByPrefixOrWithinTheTyposTheirLengthAllows() {
		accepts(true, "Gold Anchor!", "gold anchor");
		accepts(true, "lighthouses", "lighthouse");
		accepts(true, "the lighthouse", "lighthouse");
		accepts(false, "the golden anchor", "golden anchor");
		// Turning 'ankor' into 'anchor' takes two edits (c to k, insert h), which is more than a
		// six-letter word allows.
		accepts(false, "gold ankor", "gold anchor");
		// up to 3 letters: no typo
		accepts(false, "rde", "red");
		// 4 to 7 letters: one typo, a swap of neighbours counting as one
		accepts(true, "paer", "pear");
		accepts(true, "lantrn", "lantern");
		accepts(false, "latnren", "lantern");
		// 8 to 15 letters: two
		accepts(true, "mraigodl", "marigold");
		accepts(false, "mraigodlx", "marigold");
		// more than 15 letters: three
		accepts(true, "konstantinopolys", "constantinopolis");
		accepts(true, "konstantinopolys!x", "constantinopolis");
		// Two letter changes plus the extra x make three edits, which is allowed; the second x
		// makes four, and the ignored '!' does not count.
		accepts(false, "konstantinopolysxx", "constantinopolis");
		assertEquals(true, AnswerValidator.CheckAnswers("gold anchor", Arrays.asList("golden anchor", "gold anchor")));
	}

	@Test
	public void numbersCompareByValueAndAnyTakesAnythingButNothing() {
		accepts(true, "42", "42");
		accepts(true, "about 042 steps", "42");
		accepts(false, "41", "42");
		accepts(false, "forty two", "42");
		accepts(false, "16", "6");
		accepts(true, "the fishmonger", "<any>");
		accepts(false, "", "<any>");
		accepts(false, "?!", "<any>");
		accepts(false, "", "lighthouse");
	}

	@Test
	public void correctAnswersWithPunctuationOrSignedAndDecimalNumbersMatchAsTyped() {
		accepts(true, "St. Mary's", "St. Mary's");
		accepts(true, "st marys", "St. Mary's");
		accepts(true, "3.5", "3.5");
		accepts(true, "about 3.5 miles.", "3.5");
		// The decimal point is kept when numbers are compared, so 35 is not 3.5.
		accepts(false, "35", "3.5");
		accepts(true, "-10", "-10");
		accepts(false, "10", "-10");
	}

	private static void accepts(boolean expected, String typed, String correct) {
		assertEquals(typed + " for " + correct, expected, AnswerValidator.CheckAnswer(typed, correct));
	}
}
