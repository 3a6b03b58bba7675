/*
 * Works out TAB completion of player names in a chat line. currentWord finds the span to replace:
 * the trailing run of name characters, or for staff commands everything after the command word, or
 * an empty word when the line ends inside a link. matchNames filters a candidate list by comparing
 * names with case and separators ignored. complete joins the two, falls back to shorter prefixes
 * when nothing matches, and picks which match to insert. No state is kept here, so the caller must
 * hold cycleIndex between key presses and pass it back.
 */
package org.alredor.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * TAB name autocomplete for public chat / PM fields:
 * longest common prefix expansion, cycling matches, and case-insensitive matching.
 */
public final class ChatNameAutocomplete {
	/**
	 * Caps exact and prefix matches combined; once reached, the scan stops, so names later in the
	 * input list are never looked at, even exact ones.
	 */
	public static final int MAX_CANDIDATES = 32;

	private ChatNameAutocomplete() {
	}

	public static WordRange currentWord(String text) {
		return currentWord(text, false);
	}

	/**
	 * @param staffCommand when true, complete the player name after {@code ::kick },
	 *        {@code ::tele}, etc., when the rest of the line is not a URL.
	 */
	public static WordRange currentWord(String text, boolean staffCommand) {
		if (text == null || text.length() == 0) {
			return new WordRange(0, 0, "");
		}
		// An empty word at the end of the line makes complete return null, so TAB never rewrites
		// the tail of a link.
		if (endsInsideUrl(text)) {
			return new WordRange(text.length(), text.length(), "");
		}
		if (staffCommand) {
			WordRange commandArg = currentStaffCommandNameArg(text);
			if (commandArg != null) {
				return commandArg;
			}
		}
		int end = text.length();
		int start = end;
		// Spaces stop the backward scan, so "hello Mar" gives start 6, end 9, word "Mar", and a
		// multi-word name can only be completed through the staff-command path.
		while (start > 0 && isNameChar(text.charAt(start - 1))) {
			start--;
		}
		return new WordRange(start, end, text.substring(start, end));
	}

	/**
	 * Returns the first argument range after a completed staff command (e.g. {@code ::kick Mar} →
	 * range for {@code Mar}). Trailing space after the name yields an empty word at end of line.
	 */
	public static WordRange currentStaffCommandNameArg(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		int i = 0;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		if (i >= text.length()) {
			return null;
		}
		boolean command = false;
		// Both "::" and "/" start a command, after any leading whitespace.
		if (text.startsWith("::", i)) {
			i += 2;
			command = true;
		} else if (text.charAt(i) == '/') {
			i++;
			command = true;
		}
		if (!command) {
			return null;
		}
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		int cmdStart = i;
		while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		// No command word (for example just "::" or ":: ") returns null, and currentWord then
		// falls back to the normal backward scan.
		if (i <= cmdStart) {
			return null;
		}
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		// A command followed only by whitespace gives an empty word at end of line, which complete
		// treats as nothing to complete.
		if (i >= text.length()) {
			return new WordRange(i, i, "");
		}
		// The word is the whole rest of the line, spaces included, so "::kick Staff War" yields
		// "Staff War", which matchNames can match against "Staff_War".
		return new WordRange(i, text.length(), text.substring(i));
	}

	/**
	 * Players whose normalized names are equal to the current name sort first, then prefix matches.
	 * Spaces, underscores, and dots are treated as equivalent so e.g. {@code Staff War} matches
	 * {@code Staff_War}.
	 */
	public static List<String> matchNames(String currentWord, List<String> names) {
		if (currentWord == null || currentWord.length() == 0 || names == null || names.isEmpty()) {
			return Collections.emptyList();
		}
		String needle = normalizeNameSeparators(currentWord);
		ArrayList<String> exact = new ArrayList<String>();
		ArrayList<String> prefix = new ArrayList<String>();
		// The size test counts both lists, so the cap limits the total returned.
		for (int i = 0; i < names.size() && exact.size() + prefix.size() < MAX_CANDIDATES; i++) {
			String candidate = names.get(i);
			if (candidate == null || candidate.length() == 0) {
				continue;
			}
			String normalizedCandidate = normalizeNameSeparators(candidate);
			if (normalizedCandidate.equals(needle)) {
				// Duplicates are detected ignoring case, so of "Bob" and "bob" only the one seen
				// first is kept.
				if (!containsIgnoreCase(exact, candidate) && !containsIgnoreCase(prefix, candidate)) {
					exact.add(candidate);
				}
			} else if (normalizedCandidate.startsWith(needle)) {
				if (!containsIgnoreCase(exact, candidate) && !containsIgnoreCase(prefix, candidate)) {
					prefix.add(candidate);
				}
			}
		}
		// Only prefix matches are sorted; exact matches keep the order of the input list.
		Collections.sort(prefix, String.CASE_INSENSITIVE_ORDER);
		ArrayList<String> out = new ArrayList<String>(exact.size() + prefix.size());
		out.addAll(exact);
		out.addAll(prefix);
		return out;
	}

	public static String normalizeNameSeparators(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		// A fixed locale keeps lowercasing independent of the default locale. Example:
		// "Staff__War." becomes "staff  war ", then "staff war" after collapsing spaces and
		// trimming.
		String lower = text.toLowerCase(Locale.ENGLISH);
		lower = lower.replace('.', ' ').replace('_', ' ');
		lower = lower.replaceAll(" +", " ");
		return lower.trim();
	}

	public static final class CompletionResult {
		public final String newText;
		public final List<String> matches;
		public final int selectedIndex;

		public CompletionResult(String newText, List<String> matches, int selectedIndex) {
			this.newText = newText;
			this.matches = matches;
			this.selectedIndex = selectedIndex;
		}
	}

	public static CompletionResult complete(String text, List<String> candidates, int cycleIndex, boolean shiftTab) {
		return complete(text, candidates, cycleIndex, shiftTab, false);
	}

	/**
	 * Returns null when there is no word or no match; otherwise newText keeps everything before
	 * range.start and replaces the rest with the chosen name.
	 */
	public static CompletionResult complete(String text, List<String> candidates, int cycleIndex, boolean shiftTab, boolean staffCommand) {
		WordRange range = currentWord(text, staffCommand);
		if (range.word.length() == 0) {
			return null;
		}
		List<String> matches = matchNames(range.word, candidates);
		// When the word matches nothing, the longest typed prefix that has matches is tried; that
		// result is kept only if it contains the typed word, otherwise matching is retried with
		// the word cut to its first letter when it equals a candidate, or with the word itself.
		if (matches.isEmpty()) {
			String shared = longestSharedPrefixAmong(candidates, range.word);
			matches = matchNames(shared, candidates);
			if (matches.isEmpty() || !containsIgnoreCase(matches, range.word)) {
				matches = matchNames(stripLastCompletedSuffix(range.word, candidates), candidates);
			}
		}
		if (matches.isEmpty()) {
			return null;
		}
		// A completed name that matches only itself is widened to the names sharing its first
		// letter, so further TABs can still reach the other names.
		if (matches.size() == 1 && containsIgnoreCase(matches, range.word)) {
			List<String> wider = matchNames(stripLastCompletedSuffix(range.word, candidates), candidates);
			if (containsIgnoreCase(wider, range.word)) {
				matches = wider;
			}
		}
		int mi;
		// The word already equals a match, as after an earlier TAB, so step from its position.
		// Example: matches [Bob, Bobby, Bobo] and word "Bobby" gives cur 1, TAB picks 2 ("Bobo"),
		// shift-TAB picks 0 ("Bob").
		if (containsIgnoreCase(matches, range.word) && matches.size() > 1) {
			int cur = indexOfIgnoreCase(matches, range.word);
			if (shiftTab) {
				mi = (cur - 1 + matches.size()) % matches.size();
			} else {
				mi = (cur + 1) % matches.size();
			}
		} else {
			int size = matches.size();
			if (shiftTab) {
				// Adding size before the final modulo keeps negative cycleIndex values in range.
				// Example with size 3: cycleIndex 4 gives 1 on TAB and 0 on shift-TAB; cycleIndex
				// -1 gives 2 on TAB.
				mi = ((cycleIndex % size) + size - 1) % size;
			} else {
				mi = ((cycleIndex % size) + size) % size;
			}
			if (mi < 0) {
				mi = 0;
			}
		}
		String replacement = matches.get(mi);
		String newText = text.substring(0, range.start) + replacement;
		return new CompletionResult(newText, matches, mi);
	}

	/**
	 * Returns only the first character when the word equals a candidate ignoring case, otherwise
	 * the word unchanged.
	 */
	private static String stripLastCompletedSuffix(String word, List<String> candidates) {
		if (word == null || word.length() == 0) {
			return "";
		}
		for (String candidate : candidates) {
			if (candidate != null && candidate.equalsIgnoreCase(word) && word.length() > 0) {
				return word.substring(0, 1);
			}
		}
		return word;
	}

	/**
	 * Tries prefixes from longest to shortest, e.g. "Marx" then "Mar", calling matchNames for
	 * each, so the cost grows with word length times list size.
	 */
	private static String longestSharedPrefixAmong(List<String> candidates, String typed) {
		if (typed == null || typed.length() == 0) {
			return "";
		}
		for (int len = typed.length(); len >= 1; len--) {
			String prefix = typed.substring(0, len);
			if (!matchNames(prefix, candidates).isEmpty()) {
				return prefix;
			}
		}
		return "";
	}

	/**
	 * Only the last link matters: its end equal to the text length means the line ends inside it.
	 */
	private static boolean endsInsideUrl(String text) {
		List<ChatUrlSupport.UrlSpan> spans = ChatUrlSupport.findUrls(text);
		if (spans.isEmpty()) {
			return false;
		}
		ChatUrlSupport.UrlSpan last = spans.get(spans.size() - 1);
		return last.end == text.length();
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		return indexOfIgnoreCase(list, value) >= 0;
	}

	private static int indexOfIgnoreCase(List<String> list, String value) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) != null && list.get(i).equalsIgnoreCase(value)) {
				return i;
			}
		}
		return -1;
	}

	public static final class WordRange {
		public final int start;
		public final int end;
		public final String word;

		public WordRange(int start, int end, String word) {
			this.start = start;
			this.end = end;
			this.word = word;
		}
	}

	private static boolean isNameChar(char c) {
		// Apostrophes and dots count as name characters; spaces, hyphens and other symbols end the
		// word.
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '\'' || c == '.';
	}
}
