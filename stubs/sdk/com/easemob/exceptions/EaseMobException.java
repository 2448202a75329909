// Stand-in for the Easemob chat SDK's EaseMobException: a failure with its error code
// (-1015 = the account exists already, -1001 = the server cannot be reached).
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    private final int errorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
