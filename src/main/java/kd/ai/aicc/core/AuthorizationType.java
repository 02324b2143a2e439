/*
 * How an algorithm instance authenticates. The names are the values stored in the instance's
 * authtype field.
 */
package kd.ai.aicc.core;

public enum AuthorizationType {
    NONE,
    OAUTHTOKEN,
    BAIDU,
    XMINDAI,
    KD_DATA_PACKAGE,
    Lingee;

    /** An empty or unknown value gives NONE. */
    public static AuthorizationType parse(String value) {
        for (AuthorizationType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return NONE;
    }
}
