/*
 * Builds the question sent to OPA. Callers chain the setters, each of which stores its argument
 * and returns this same object, and the finished object fits Input's constructor; fields that are
 * never set stay null.
 */
package com.torvivio.trino.models;

import com.google.api.client.util.Key;

import io.trino.spi.security.Identity;

import java.util.Set;

/* What OPA is asked about; a field that is never set is left out of the JSON */
public class OpaRequest {

    @Key
    private String user;

    @Key
    private Set<String> catalogs;

    @Key
    private Set<String> schemata;

    @Key
    private Set<String> tables;

    @Key
    private Set<String> columns;

    /* the user that "user" asks to act as */
    @Key
    private String impersonatedUser;

    /**
     * Keeps only the user name; nothing else from the Identity goes into the request.
     */
    public OpaRequest setUserFromIdentity(Identity identity) {
        this.user = identity.getUser();
        return this;
    }

    /**
     * Stores the given set itself, not a copy, so later changes to that set show in the request.
     */
    public OpaRequest setCatalogs(Set<String> catalogs) {
        this.catalogs = catalogs;
        return this;
    }

    public OpaRequest setSchemata(Set<String> schemata) {
        this.schemata = schemata;
        return this;
    }

    public OpaRequest setTables(Set<String> tables) {
        this.tables = tables;
        return this;
    }

    public OpaRequest setColumns(Set<String> columns) {
        this.columns = columns;
        return this;
    }

    public OpaRequest setImpersonatedUser(String impersonatedUser) {
        this.impersonatedUser = impersonatedUser;
        return this;
    }

}
