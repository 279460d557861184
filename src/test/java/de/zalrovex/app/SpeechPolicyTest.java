/*
 * Pins down SpeechPolicy with fixed inputs and expected strings: choosing a username by setting,
 * turning names and messages into speakable text, and picking a speech language. Each test feeds
 * literal values straight to the static methods and shares no state.
 */
package de.zalrovex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpeechPolicyTest {

    @Test
    void usernamePicksFirstNonBlankCandidateBySetting() {
        // "display" takes the display name and "account" the account name, each trimmed; the next
        // cases show fallback when the chosen one is blank or null.
        assertEquals("Anna", SpeechPolicy.username(" max ", " Anna ", "42", "display"));
        assertEquals("max", SpeechPolicy.username(" max ", " Anna ", "42", "account"));
        assertEquals("max", SpeechPolicy.username("max", "  ", "42", "display"));
        assertEquals("42", SpeechPolicy.username(null, "", " 42 ", "account"));
        // When every candidate is null or blank, the result is an empty string rather than null.
        assertEquals("", SpeechPolicy.username(null, " ", null, "display"));
    }

    @Test
    void spokenUsernameCleansAndFallsBack() {
        // Underscores in an account name become spaces, while letters and digits stay as they are.
        assertEquals("max mustermann", SpeechPolicy.spokenUsername("max_mustermann", "Anna", "42", "account"));
        assertEquals("tom83", SpeechPolicy.spokenUsername("tom83", "Tom", "42", "account"));
        assertEquals("Anna", SpeechPolicy.spokenUsername("max_mustermann", "🔥 Anna (live)", "42", "display"));
        // The display name cleans to nothing (emoji only), so the cleaned account name is used
        // instead.
        assertEquals("max mustermann", SpeechPolicy.spokenUsername("max_mustermann", "🔥✨", "42", "display"));
        assertEquals("u42", SpeechPolicy.spokenUsername(null, "🔥", "u42", "display"));
        // A blank account, a null display name and the user code "Unknown" still give an empty
        // result.
        assertEquals("", SpeechPolicy.spokenUsername(" ", null, "Unknown", "display"));
    }

    @Test
    void cleanDisplayNameKeepsAReadableShortName() {
        // Emoji, keycap digits and symbols such as the star and euro sign are removed, leaving
        // only the word.
        assertEquals("Anna", SpeechPolicy.cleanDisplayName("1️⃣ Anna ★ € 🎮"));
        assertEquals("Anna Berg", SpeechPolicy.cleanDisplayName("Anna (live) [DE] Berg"));
        // Everything after a vertical bar is dropped along with bracketed parts.
        assertEquals("Anna", SpeechPolicy.cleanDisplayName("Anna | Berg (x)"));
        // Styled mathematical letters and circled letters are folded to plain ones.
        assertEquals("Anna b", SpeechPolicy.cleanDisplayName("𝐀𝐧𝐧𝐚 ⓑ"));
        // The combining accent is merged into one letter, and trailing punctuation is removed.
        assertEquals("André", SpeechPolicy.cleanDisplayName("Andre\u0301!"));
        assertEquals("Anna Maria Luise von", SpeechPolicy.cleanDisplayName("Anna Maria Luise von Berg"));
        assertEquals("", SpeechPolicy.cleanDisplayName(null));
    }

    @Test
    void cleanDisplayNameCutsLongNames() {
        // Adding the third word would make 45 characters, so it is dropped whole; in the next case
        // the result is exactly 40 characters, with the 34-letter word cut to 29.
        assertEquals("Abcdefghij Abcdefghijklm",
                SpeechPolicy.cleanDisplayName("Abcdefghij Abcdefghijklm Abcdefghijklmnopqrst"));
        assertEquals("Abcdefghij Abcdefghijklmnopqrstuvwxyzabc",
                SpeechPolicy.cleanDisplayName("Abcdefghij Abcdefghijklmnopqrstuvwxyzabcdefgh"));
    }

    @Test
    void cleanSpeechDropsEmoticonsAndPunctuation() {
        // ":-)", "<3" and "xD" go as emoticons while "xDD" stays; the apostrophe becomes a word
        // break and double spaces collapse.
        assertEquals("Hallo wie geht s xDD ok",
                SpeechPolicy.cleanSpeech("Hallo :-) wie  geht's? <3 xD xDD 🎉 ok!"));
        // A ")" after digits and "8)" are removed, and "10:30" becomes two numbers.
        assertEquals("Jahrgang 1988 um 10 30", SpeechPolicy.cleanSpeech("Jahrgang 1988) um 10:30 8)"));
        assertEquals("", SpeechPolicy.cleanSpeech(null));
    }

    @Test
    void languagePrefersTargetThenDetectionThenMode() {
        // A supported target language wins over both detection and mode.
        assertEquals("en-US", SpeechPolicy.language("de-DE", true, "de", "en-US"));
        assertEquals("de-DE", SpeechPolicy.language("en-US", true, "en", "fr"));
        // A regional detection such as "de-AT" maps to "de-DE".
        assertEquals("de-DE", SpeechPolicy.language("en-US", true, "de-AT", null));
        assertEquals("en-US", SpeechPolicy.language("de-DE", true, "fr", ""));
        // With automatic off, the mode is returned even though a language was detected.
        assertEquals("en-US", SpeechPolicy.language("en-US", false, "de", null));
        assertEquals("de-DE", SpeechPolicy.language("auto", true, null, null));
    }
}
