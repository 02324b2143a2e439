/*
 * A request run on an algorithm instance: its id, whether it streams, its JSON body and the code of
 * the caller that made it.
 */
package kd.ai.aicc.core.domain;

public class Task {

    private long id;
    private boolean stream;
    private String requestBody;
    private String sourceCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }
}
