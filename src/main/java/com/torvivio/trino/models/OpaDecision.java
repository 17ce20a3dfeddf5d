/*
 * Maps OPA's JSON reply onto the nested Result object and exposes its deny flag, reason and filter
 * through getters that read straight from that object.
 */
package com.torvivio.trino.models;

import com.google.api.client.util.Key;

/* OPA's answer: the rule's value under "result" */
public class OpaDecision {

    public static class Result {

        @Key
        private boolean deny;

        @Key
        private String reason;

        @Key
        private OpaFilter filter;

    }

    @Key
    private Result result;

    public boolean isDeny() {
        return result.deny;
    }

    public String getReason() {
        return result.reason;
    }

    public OpaFilter getFilter() {
        return result.filter;
    }

}
