// Stand-in for the host server's input validator.
package com.wm.app.b2b.server.util.validator;

public class InputValidator {
    private static final InputValidator INSTANCE = new InputValidator();

    public static InputValidator getInstance() {
        return INSTANCE;
    }

    /** The text when every character is ASCII, else null. */
    public String validateAscii(String text) {
        return text.chars().allMatch(ch -> ch < 128) ? text : null;
    }
}
