/*
 * Wraps the outcome of one reader call as an optional result plus an integer status code, where
 * only code 0 counts as success. Error text is not stored; it is looked up from VupClient by the
 * code each time it is asked for.
 */
package com.milerio.reader;

import com.milerio.reader.vup.VupClient;

public class APIResponse<R> {
    private final R result;
    private int code = 0;

    public APIResponse(R result, int code) {
        this.result = result;
        this.code = code;
    }

    public APIResponse(int code) {
        // A code-only response always has a null result, so result() is null even when the code is
        // 0 and isSuccess returns true.
        this(null, code);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public R result() {
        return this.result;
    }

    public String getErrorMessage() {
        return VupClient.getErrorMessage(code);
    }

    public static APIResponse<Void> ok() {
        return new APIResponse<>(null, 0);
    }

    /**
     * Response carrying only the given code, without a result.
     */
    public static <R> APIResponse<R> byCode(int code) {
        return new APIResponse<R>(null, code);
    }

    public static <R> APIResponse<R> ok(R result) {
        return new APIResponse<>(result, 0);
    }

    public int getCode() {
        return code;
    }
}
