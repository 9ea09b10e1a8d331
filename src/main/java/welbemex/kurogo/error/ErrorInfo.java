/*
 * Carries an error message as a serializable value, so it can travel as an intent extra.
 */
package welbemex.kurogo.error;

import java.io.Serializable;

public class ErrorInfo implements Serializable {
    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
