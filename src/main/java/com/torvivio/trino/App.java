/*
 * Runs a one-off local check of the table filter. It builds three tables in schema junk, asks an
 * OpaSystemAccessControl with default settings to filter them for user alice in catalog "catalog",
 * and prints the surviving set.
 */
package com.torvivio.trino;

import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.security.Identity;
import io.trino.spi.security.SystemSecurityContext;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class App 
{
    public static void main( String[] args )
    {
        Set<SchemaTableName> tables = Set.of(
            new SchemaTableName("junk", "junk"),
            new SchemaTableName("junk", "private_table"),
            new SchemaTableName("junk", "not_private")
        );

        // An empty config means host opa and port 8181; if that server cannot be reached,
        // filterTables throws AccessDeniedException and nothing is printed.
        Set<SchemaTableName> filteredTables = new OpaSystemAccessControl(Collections.emptyMap())
            .filterTables(new SystemSecurityContext(Identity.forUser("alice").build(), Optional.empty()), "catalog", tables);

        System.out.println(filteredTables);
    }
}
