/*
 * Error codes of the console.
 */
package kd.ai.aicc.core;

import kd.bos.exception.ErrorCode;

public class Constant {

    /** The error of a request to a model server that could not be made. */
    public static ErrorCode httpError(String host, String message) {
        return new ErrorCode("aicc.http.error", String.format("请求模型服务%s失败：%s", host, message));
    }
}
