/*
 * Wraps an OpaRequest under the single "input" key that each JSON request body to OPA needs.
 */
package com.torvivio.trino.models;

import com.google.api.client.util.Key;

/* The request body of OPA's Data API: {"input": {...}} */
public class Input {

    @Key
    private OpaRequest input;

    public Input(OpaRequest input) {
        this.input = input;
    }

}
