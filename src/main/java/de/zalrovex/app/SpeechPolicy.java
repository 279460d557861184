package de.zalrovex.app;

import java.text.Normalizer;
import java.util.Arrays;

/** Pure speech decisions without Android dependencies. */
final class SpeechPolicy {

    static String username(String stableUserName, String displayName,
                                  String wireUserCode, String settingKey) {
        // The first non-blank candidate wins, trimmed; all blank or null gives an empty string.
        String[] candidates = "display".equals(settingKey)
                ? new String[]{displayName, stableUserName, wireUserCode}
                : new String[]{stableUserName, displayName, wireUserCode};
        for (String candidate : candidates) {
            if (candidate != null && !candidate.trim().isEmpty()) return candidate.trim();
        }
        return "";
    }

    /**
     * Speaks the account name, or in display mode the cleaned display name
     * with fallbacks to the account name and the user code.
     */
    static String spokenUsername(String stableUserName, String displayName,
                                         String wireUserCode, String settingKey) {
        if (!"display".equals(settingKey)) {
            // The account setting always uses account name, then display name, then user code,
            // cleaned with the lighter speech filter.
            return cleanSpeech(username(stableUserName, displayName, wireUserCode, "account"));
        }
        String label = cleanDisplayName(displayName);
        if (!label.isEmpty()) return label;
        String fallback = cleanSpeech(stableUserName);
        if (!fallback.isEmpty()) return fallback;
        // The literal "Unknown" code is treated as having no name, so nothing is spoken instead of
        // that word.
        return "Unknown".equals(wireUserCode) ? "" : cleanDisplayName(wireUserCode);
    }

    /**
     * Speak a short, readable name instead of arbitrary decorated display text.
     * Emoji and symbols, bracketed additions and everything after a '|'
     * separator are removed before keeping the first four words and
     * hard-capping the result.
     */
    static String cleanDisplayName(String value) {
        if (value == null) return "";
        // Keycap sequences such as a digit with U+20E3 are removed whole, so the digit is not
        // spoken on its own.
        String withoutKeycaps = value.replaceAll("[0-9#*]\\uFE0F?\\u20E3", " ");
        StringBuilder withoutDecorations = new StringBuilder();

        withoutKeycaps.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            String compatible = Normalizer.normalize(
                    new String(Character.toChars(cp)), Normalizer.Form.NFKC);
            int first = compatible.codePointAt(0);
            int firstType = Character.getType(first);
            // Styled letters such as mathematical bold or circled digits fold under NFKC to one
            // letter or digit and are kept, so they are not treated as decorative symbols.
            boolean stylizedOrdinaryCharacter = compatible.codePointCount(0, compatible.length()) == 1
                    && (Character.isLetterOrDigit(first)
                    || firstType == Character.LETTER_NUMBER
                    || firstType == Character.OTHER_NUMBER);
            boolean decorative = (cp >= 0x1f000 && cp <= 0x1faff)
                    || (cp >= 0x2600 && cp <= 0x27ff)
                    || cp == 0x2139 || cp == 0x24c2
                    || cp == 0x3297 || cp == 0x3299
                    || ((type == Character.MATH_SYMBOL
                    || type == Character.CURRENCY_SYMBOL
                    || type == Character.MODIFIER_SYMBOL
                    || type == Character.OTHER_SYMBOL)
                    && cp != '|' && cp != '｜' && cp != '¦'
                    && !stylizedOrdinaryCharacter);
            if (decorative) withoutDecorations.append(' ');
            else withoutDecorations.appendCodePoint(cp);
        });

        // Normalize Unicode compatibility characters to their readable form,
        // drop bracketed additions and stop at a '|' separator.
        String readable = Normalizer.normalize(withoutDecorations, Normalizer.Form.NFKC);
        StringBuilder withoutWrappers = new StringBuilder();
        int i = 0;
        int bracketDepth = 0;
        while (i < readable.length()) {
            int cp = readable.codePointAt(i);
            i += Character.charCount(cp);
            // Everything after the first separator is ignored, including text outside brackets.
            if (cp == '|' || cp == '｜' || cp == '¦') break;
            if ("([{\uff08\u3010\u300c\u300e\u3008\u300a\u3016".indexOf(cp) >= 0) { bracketDepth++; continue; }
            // A closing bracket without an open one is not dropped here; the pass after this turns
            // it into a space.
            if (")]}\uff09\u3011\u300d\u300f\u3009\u300b\u3017".indexOf(cp) >= 0 && bracketDepth > 0) { bracketDepth--; continue; }
            if (bracketDepth == 0) withoutWrappers.appendCodePoint(cp);
        }

        StringBuilder spaced = new StringBuilder();
        boolean keepMarks = false;
        i = 0;
        while (i < withoutWrappers.length()) {
            int cp = withoutWrappers.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            if (Character.isLetterOrDigit(cp) || type == Character.LETTER_NUMBER
                    || type == Character.OTHER_NUMBER) {
                spaced.appendCodePoint(cp);
                keepMarks = true;
            } else if (keepMarks && cp != 0xfe0e && cp != 0xfe0f
                    && (type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK)) {
                // Preserve accents inside André, but not decorative emoji halos.
                spaced.appendCodePoint(cp);
            } else {
                spaced.append(' ');
                keepMarks = false;
            }
        }
        String collapsed = spaced.toString().replaceAll("\\s+", " ").trim();

        String[] wordsArray = collapsed.split(" ");
        String wordLimited = String.join(" ", Arrays.copyOfRange(wordsArray, 0, Math.min(4, wordsArray.length)));
        // Example: five words "Anna Maria Luise von Berg" keep "Anna Maria Luise von"; only names
        // over 40 code points are shortened further.
        if (wordLimited.codePointCount(0, wordLimited.length()) <= 40) return wordLimited;
        int last = wordLimited.offsetByCodePoints(0, 40);
        String shortened = wordLimited.substring(0, last);
        int space = shortened.lastIndexOf(' ');
        // A last space at index 20 or later cuts at a word boundary; an earlier one would leave
        // too short a name, so the hard 40-code-point cut is kept instead.
        return (space >= 20 ? shortened.substring(0, space) : shortened).trim();
    }

    /**
     * Remove emoticons, emoji, symbols and punctuation that lose their meaning
     * when read one character after another.
     */
    static String cleanSpeech(String value) {
        if (value == null) return "";
        // Text emoticons like ":-)", "<3" and a standalone "xD" are replaced before the
        // per-character pass, which would otherwise keep their letters and digits. Eyes right after
        // a digit, or an "8" inside a word, are not emoticons, so "1983" and "10:30" stay whole.
        String withoutEmoticons = value.replaceAll("[0-9#*]\\uFE0F?\\u20E3"
                + "|<[/]?3|(?:(?<![0-9])[:;=]|\\b8)[-^']?[)(/\\\\|DPpOo3]|\\b[xX][dD]\\b", " ");
        StringBuilder spoken = new StringBuilder();
        withoutEmoticons.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            boolean symbol = (cp >= 0x1f000 && cp <= 0x1faff)
                    || (cp >= 0x2600 && cp <= 0x27ff)
                    || cp == 0x200d || cp == 0xfe0f || cp == 0x20e3
                    || type == Character.OTHER_SYMBOL
                    || type == Character.MATH_SYMBOL
                    || type == Character.MODIFIER_SYMBOL
                    || type == Character.CURRENCY_SYMBOL
                    || type == Character.CONNECTOR_PUNCTUATION
                    || type == Character.DASH_PUNCTUATION
                    || type == Character.START_PUNCTUATION
                    || type == Character.END_PUNCTUATION
                    || type == Character.OTHER_PUNCTUATION
                    || type == Character.INITIAL_QUOTE_PUNCTUATION
                    || type == Character.FINAL_QUOTE_PUNCTUATION;
            if (symbol) spoken.append(' ');
            else spoken.appendCodePoint(cp);
        });
        return spoken.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Choose the speech voice from the translation target, then from the
     * detected message language if automatic selection is on, and otherwise
     * from the configured mode.
     */
    static String language(String mode, boolean automaticLanguage,
                                   String detectedLanguage, String translationTarget) {
        String fallback = "en-US".equals(mode) ? "en-US" : "de-DE";
        // A translation target overrides both automatic detection and mode; any target other than
        // "en-US" selects German.
        if (translationTarget != null && !translationTarget.isEmpty()) {
            return "en-US".equals(translationTarget) ? "en-US" : "de-DE";
        }
        if (!automaticLanguage || detectedLanguage == null || detectedLanguage.isEmpty()) {
            return fallback;
        }
        // Only tags starting with "de" get German; every other detected language is spoken with
        // the English voice.
        return detectedLanguage.startsWith("de") ? "de-DE" : "en-US";
    }
}
