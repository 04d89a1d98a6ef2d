package so.util;

/**
 * Debug output settings read from system properties.
 */
public final class DebugOutput {

    private DebugOutput() {
    }

    /**
     * The log level given as text; a missing or non-numeric text gives 0, which logs nothing.
     */
    public static int parseLevel(String level) {

        if (level == null) {
            return 0;
        }

        try {

            // Trimmed, so " 3 " gives 3; a negative number passes through; a number beyond int
            // range gives 0.
            return Integer.parseInt(level.trim());

        } catch (NumberFormatException ex) {

            return 0;
        }
    }
}
