/*
 * Holds what a decision allows a user to see: the visible catalog, schema, table and column names,
 * plus mask and row-filter expressions keyed by column or table name. Each getter returns the
 * parsed field itself, so a key absent from the reply leaves its getter returning null.
 */
package com.torvivio.trino.models;

import com.google.api.client.util.Key;

import java.util.Map;
import java.util.Set;

/* What a user may see, and the column masks and row filters that apply */
public class OpaFilter {

    @Key
    private Set<String> catalogs;

    @Key
    private Set<String> schemata;

    @Key
    private Set<String> tables;

    @Key
    private Set<String> columns;

    /* column name to SQL expression */
    @Key
    private Map<String, String> mask;

    /* table name to SQL expression */
    @Key
    private Map<String, String> rows;

    public Set<String> getCatalogs() {
        return catalogs;
    }

    public Set<String> getSchemata() {
        return schemata;
    }

    public Set<String> getTables() {
        return tables;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public Map<String, String> getMask() {
        return mask;
    }

    public Map<String, String> getRows() {
        return rows;
    }

}
