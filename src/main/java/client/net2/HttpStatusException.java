/*
 * An IOException that keeps the HTTP status code apart from its message, which joins code and
 * text, so 302 with "Found" reads "302 Found".
 */
package client.net2;

import java.io.IOException;

/**
 * Failure for every HTTP status other than 200.
 */
public class HttpStatusException extends IOException {
    private final int code;

    public HttpStatusException(final int code, final String message) {
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
