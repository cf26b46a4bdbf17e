package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the user's search text into LIKE tests. Words and "quoted phrases" are terms, joined with
 * AND unless the word OR stands between them; NOT or a leading '-' excludes a term. For example
 * [hall "room b" OR lobby -closed] on column c gives
 * "c LIKE ? AND c LIKE ? OR c LIKE ? AND c NOT LIKE ?" with "%hall%", "%room b%", "%lobby%" and
 * "%closed%".
 */
public class BooleanSearch {
	private static class Term {
		String text;
		boolean or;
		boolean not;
	}

	private List<Term> terms = new ArrayList<Term>();

	public BooleanSearch() {
	}

	public void setSearchString(String search) {
		terms = new ArrayList<Term>();
		if (search == null) {
			return;
		}

		boolean or = false;
		boolean not = false;
		int i = 0;
		int length = search.length();
		while (i < length) {
			char ch = search.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
				continue;
			}

			String word;
			boolean quoted = false;
			if (ch == '"') {
				int end = search.indexOf('"', i + 1);
				if (end < 0) {
					end = length;
				}
				word = search.substring(i + 1, end).trim();
				i = end + 1;
				quoted = true;
			} else {
				int end = i;
				while (end < length && !Character.isWhitespace(search.charAt(end))) {
					end++;
				}
				word = search.substring(i, end);
				i = end;
			}

			if (!quoted && word.equals("OR")) {
				or = true;
			} else if (!quoted && word.equals("AND")) {
				or = false;
			} else if (!quoted && word.equals("NOT")) {
				not = true;
			} else {
				if (!quoted && word.startsWith("-")) {
					not = true;
					word = word.substring(1);
				}
				if (word.length() > 0) {
					Term term = new Term();
					term.text = word;
					term.or = or && !terms.isEmpty();
					term.not = not;
					terms.add(term);
				}
				or = false;
				not = false;
			}
		}
	}

	/**
	 * One "%term%" value per term, in the order of the placeholders of getQuery.
	 */
	public String[] getQueryParams() {
		String[] params = new String[terms.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = "%" + terms.get(i).text + "%";
		}
		return params;
	}

	public String getQuery(String column) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < terms.size(); i++) {
			Term term = terms.get(i);
			if (i > 0) {
				query.append(term.or ? " OR " : " AND ");
			}
			query.append(column).append(term.not ? " NOT LIKE ?" : " LIKE ?");
		}
		return query.toString();
	}

	/**
	 * weight for every term found in text, less weight for every excluded term found. Case is
	 * ignored.
	 */
	public double score(String text, int weight) {
		if (text == null) {
			return 0;
		}
		String haystack = text.toLowerCase(Locale.getDefault());
		double score = 0;
		for (Term term : terms) {
			if (haystack.contains(term.text.toLowerCase(Locale.getDefault()))) {
				score += term.not ? -weight : weight;
			}
		}
		return score;
	}
}
