package cern.accsoft.commons.util;

/**
 * Argument and state assertions. Every failed assertion throws {@link IllegalArgumentException}.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * @param arg the argument to check
     * @param argName the name of the argument, used in the message
     */
    public static void argNotNull(Object arg, String argName) {
        if (arg == null) {
            throw new IllegalArgumentException(argName + " must not be null");
        }
    }

    public static void notNull(Object object) {
        notNull(object, "Object must not be null");
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    /**
     * Fails when the text is null, empty or only whitespace.
     */
    public static void hasText(String text, String message) {
        isTrue(text != null && !text.trim().isEmpty(), message);
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
