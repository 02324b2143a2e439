/*
 * The outcome of a task: an error code ("0" for none) and a message.
 */
package kd.ai.aicc.core.domain;

public class AiccResult {

    private String errorCode;
    private String message;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
