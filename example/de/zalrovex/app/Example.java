/*
 * Runs one library call chosen by the first command-line argument and prints its result, or prints
 * a usage line when that argument is missing or unknown.
 */
package de.zalrovex.app;

import java.io.File;
import java.io.IOException;

/** Tries the library from the command line; see README.md for the subcommands. */
public final class Example {
    public static void main(String[] args) {
        // With no arguments the switch gets an empty string, which matches no case and falls to
        // the usage text.
        switch (args.length == 0 ? "" : args[0]) {
            case "name":
                // SETTING comes first on the command line but is passed as the last parameter, so
                // argument order here differs from the usage order.
                System.out.println(SpeechPolicy.username(args[2], args[3], args[4], args[1]));
                System.out.println(SpeechPolicy.spokenUsername(args[2], args[3], args[4], args[1]));
                break;
            case "text":
                System.out.println(SpeechPolicy.cleanSpeech(args[1]));
                break;
            case "voice":
                // TARGET is optional: with only four arguments null is passed, while an empty
                // fifth argument is passed as an empty string.
                System.out.println(SpeechPolicy.language(args[1], Boolean.parseBoolean(args[2]),
                        args[3], args.length > 4 ? args[4] : null));
                break;
            case "gain":
                try {
                    WavGain.apply(new File(args[1]), Double.parseDouble(args[2]));
                    System.out.println("Scaled " + args[1] + " by " + args[2]);
                } catch (IOException e) {
                    // Only IOException is caught and reduced to its message; a GAIN that
                    // Double.parseDouble cannot read is not handled here.
                    System.out.println(e.getMessage());
                }
                break;
            default:
                System.out.println("Usage: name SETTING ACCOUNT_NAME DISPLAY_NAME USER_CODE | text MESSAGE"
                        + " | voice MODE AUTOMATIC DETECTED [TARGET] | gain FILE GAIN");
        }
    }
}
