package com.alterel.utility;

/**
 * Edit distance counting insertions, deletions, substitutions and transpositions of adjacent
 * characters (optimal string alignment form: no substring is edited twice).
 */
public class DamerauLevenshteinAlgorithm {

	public int calculate(String source, String target) {
		int n = source.length();
		int m = target.length();
		int[][] d = new int[n + 1][m + 1];

		for (int i = 0; i <= n; i++) {
			d[i][0] = i;
		}
		for (int j = 0; j <= m; j++) {
			d[0][j] = j;
		}

		for (int i = 1; i <= n; i++) {
			for (int j = 1; j <= m; j++) {
				int cost = (source.charAt(i - 1) == target.charAt(j - 1)) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				// swap of two adjacent characters
				if (i > 1 && j > 1 && source.charAt(i - 1) == target.charAt(j - 2)
						&& source.charAt(i - 2) == target.charAt(j - 1)) {
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
				}
			}
		}
		return d[n][m];
	}
}
