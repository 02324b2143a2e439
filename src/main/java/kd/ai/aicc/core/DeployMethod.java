/*
 * How this system is deployed, as the licence tells it. UNKNOWN is what a licence that cannot be
 * read, or that the licence service refuses, maps to.
 */
package kd.ai.aicc.core;

public enum DeployMethod {
    PUBLIC_CLOUND_CLIENT,
    UNKNOWN
}
