/*
 * Holds the status, body and flags of one HTTP exchange and derives success, auth failure and a
 * short loggable summary from them.
 */
package org.alredor.core.support;

/**
 * Outcome of an HTTP request: the status, the body, and an explicit {@code error}
 * explanation used to build a diagnostic.
 */
public final class SupportHttpResult {

    public final int statusCode;
    public final String body;
    public final String error;
    public final boolean timeout;
    public final boolean networkError;

    public SupportHttpResult(int statusCode, String body, String error,
                             boolean timeout, boolean networkError) {
        this.statusCode = statusCode;
        this.body = body;
        // After construction error is never null.
        this.error = error == null ? "" : error;
        this.timeout = timeout;
        this.networkError = networkError;
    }

    public boolean isOk() {
        return statusCode >= 200 && statusCode < 300 && body != null;
    }

    public boolean looksLikeAuthFailure() {
        if (statusCode == 401 || statusCode == 403) {
            return true;
        }
        if (body == null) {
            return false;
        }
        // Besides 401 and 403, a body that names unauthorized in quotes or contains token_ counts,
        // which also catches error envelopes sent with a 2xx status.
        return body.indexOf("\"unauthorized\"") >= 0 || body.indexOf("token_") >= 0;
    }

    public String diagnostic() {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP ").append(statusCode);
        if (timeout) {
            sb.append(" timeout");
        }
        if (networkError) {
            sb.append(" network");
        }
        if (error != null && error.length() > 0) {
            sb.append(' ').append(error);
        }
        if (body != null && body.length() > 0) {
            // Only the first 80 characters are kept, with line breaks flattened, and the redaction
            // check looks only at that prefix; status 0 with timeout and error x gives "HTTP 0
            // timeout x body=…".
            String safeBody = body.length() > 80 ? body.substring(0, 80) : body;
            safeBody = safeBody.replace('\n', ' ').replace('\r', ' ');
            // Hide bodies that carry a token
            if (safeBody.indexOf("rsc1.") >= 0) {
                safeBody = "(redacted)";
            }
            sb.append(" body=").append(safeBody);
        }
        return sb.toString();
    }
}
