/*
 * Loads the plug-in through ServiceLoader, points it at a stub OPA process started once for the
 * whole class, and checks that catalog, schema, table and column filtering, column masks, row
 * filters and permission checks follow the stub's policy. startOpa must run before any test, since
 * every test except the last reads opaPort. Each test builds its own access control instance from
 * that port. The last test instead points at a port with nothing listening and expects a denial.
 */
package com.torvivio.trino;

import io.trino.spi.Plugin;
import io.trino.spi.connector.CatalogSchemaName;
import io.trino.spi.connector.CatalogSchemaTableName;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.security.AccessDeniedException;
import io.trino.spi.security.BasicPrincipal;
import io.trino.spi.security.Identity;
import io.trino.spi.security.PrincipalType;
import io.trino.spi.security.Privilege;
import io.trino.spi.security.SystemAccessControl;
import io.trino.spi.security.SystemAccessControlFactory;
import io.trino.spi.security.SystemSecurityContext;
import io.trino.spi.security.TrinoPrincipal;
import io.trino.spi.security.ViewExpression;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import static io.trino.spi.type.VarcharType.VARCHAR;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/* Runs the plug-in, as Trino loads it, against stubs/opa_server.py with stubs/policy.json */
class OpaSystemAccessControlTest {

    /**
     * Two tables in one catalog and schema: ORDERS has a row filter and PEOPLE a column mask, and
     * each is the case the other rule must leave alone.
     */
    private static final CatalogSchemaTableName ORDERS = new CatalogSchemaTableName("hive", "sales", "orders");
    private static final CatalogSchemaTableName PEOPLE = new CatalogSchemaTableName("hive", "sales", "people");

    /**
     * Shared by all tests: the stub process and the port it reported, set once in startOpa and
     * used until stopOpa ends the process.
     */
    private static Process opa;
    private static String opaPort;

    @BeforeAll
    static void startOpa() throws Exception {
        // Standard error is discarded so the stub cannot stall on a full, unread pipe; standard
        // output stays piped because its first line is read below.
        opa = new ProcessBuilder("python3", "stubs/opa_server.py", "stubs/policy.json", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Blocks until the stub prints its first line, which is used as the port exactly as
        // printed.
        opaPort = new BufferedReader(new InputStreamReader(opa.getInputStream())).readLine();
    }

    @AfterAll
    static void stopOpa() {
        opa.destroy();
    }

    /**
     * Takes the first Plugin that ServiceLoader finds and its factory named OPA, failing with
     * NoSuchElementException if there is none. Only host and port are passed as configuration.
     */
    private static SystemAccessControl accessControl(String port) {
        SystemAccessControlFactory factory = StreamSupport
                .stream(ServiceLoader.load(Plugin.class).iterator().next().getSystemAccessControlFactories().spliterator(), false)
                .filter(f -> f.getName().equals("OPA"))
                .findFirst().get();
        return factory.create(Map.of("opa-hostname", "localhost", "opa-port", port));
    }

    /**
     * The identity carries only a user name, and the context has no query id.
     */
    private static SystemSecurityContext context(String user) {
        return new SystemSecurityContext(Identity.forUser(user).build(), Optional.empty());
    }

    @Test
    void filtersDropWhatThePolicyHides() {
        SystemAccessControl ac = accessControl(opaPort);
        SystemSecurityContext alice = context("alice");
        SchemaTableName junk = new SchemaTableName("junk", "junk");
        SchemaTableName notPrivate = new SchemaTableName("junk", "not_private");

        // alice keeps hive but loses private_catalog, and keeps sales but loses private_schema.
        assertEquals(Set.of("hive"), ac.filterCatalogs(alice, Set.of("hive", "private_catalog")));
        assertEquals(Set.of("sales"), ac.filterSchemas(alice, "hive", Set.of("sales", "private_schema")));
        SchemaTableName otherJunk = new SchemaTableName("other", "junk");
        SchemaTableName otherPrivate = new SchemaTableName("other", "private_table");
        // Only junk.private_table is dropped while other.private_table stays, so hiding depends on
        // the schema as well as the table name. junk.not_private also stays, so a name that merely
        // contains "private" is not hidden.
        assertEquals(Set.of(junk, notPrivate, otherJunk, otherPrivate), ac.filterTables(alice, "hive",
                Set.of(junk, notPrivate, otherJunk, otherPrivate, new SchemaTableName("junk", "private_table"))));
        // Of the three PEOPLE columns only salary is hidden; ssn stays visible and is masked
        // instead, as the next test shows.
        assertEquals(Set.of("name", "ssn"), ac.filterColumns(alice, PEOPLE, Set.of("name", "ssn", "salary")));
    }

    @Test
    void columnMaskAppliesToMaskedColumnOnly() {
        SystemAccessControl ac = accessControl(opaPort);
        // get() fails the test if no mask comes back for ssn.
        ViewExpression mask = ac.getColumnMask(context("alice"), PEOPLE, "ssn", VARCHAR).get();

        // The mask runs as the asking user and resolves names in the table's own catalog and
        // schema.
        assertEquals("alice", mask.getIdentity());
        assertEquals(Optional.of("hive"), mask.getCatalog());
        assertEquals(Optional.of("sales"), mask.getSchema());
        assertEquals("'XXX-XX-' || substr(ssn, 8)", mask.getExpression());
        // A column of the same table with no mask entry yields an empty Optional, not an empty
        // expression.
        assertEquals(Optional.empty(), ac.getColumnMask(context("alice"), PEOPLE, "name", VARCHAR));
    }

    @Test
    void rowFilterAppliesToFilteredTableOnly() {
        SystemAccessControl ac = accessControl(opaPort);

        // ORDERS has a row-filter entry. PEOPLE, in the same schema, has none, so it gets an empty
        // Optional.
        assertEquals("region = 'EU'", ac.getRowFilter(context("alice"), ORDERS).get().getExpression());
        assertEquals(Optional.empty(), ac.getRowFilter(context("alice"), PEOPLE));
    }

    @Test
    void checksFollowEachUsersDenyRules() {
        SystemAccessControl ac = accessControl(opaPort);
        CatalogSchemaName schema = new CatalogSchemaName("hive", "sales");
        // One check per kind of operation. checkCanSetUser takes no context, so its principal is
        // built from the context's user name to keep it under the same per-user rule.
        List<Consumer<SystemSecurityContext>> checks = List.of(
                c -> ac.checkCanAccessCatalog(c, "hive"),
                c -> ac.checkCanAddColumn(c, ORDERS),
                c -> ac.checkCanCreateSchema(c, schema),
                c -> ac.checkCanCreateTable(c, ORDERS),
                c -> ac.checkCanDeleteFromTable(c, ORDERS),
                c -> ac.checkCanDropColumn(c, ORDERS),
                c -> ac.checkCanDropSchema(c, schema),
                c -> ac.checkCanDropTable(c, ORDERS),
                c -> ac.checkCanExecuteQuery(c),
                c -> ac.checkCanShowColumns(c, ORDERS),
                c -> ac.checkCanShowRoles(c, "hive"),
                c -> ac.checkCanShowSchemas(c, "hive"),
                c -> ac.checkCanGrantTablePrivilege(c, Privilege.SELECT, ORDERS, new TrinoPrincipal(PrincipalType.USER, "dave"), false),
                c -> ac.checkCanImpersonateUser(c, "dave"),
                c -> ac.checkCanInsertIntoTable(c, ORDERS),
                c -> ac.checkCanSelectFromColumns(c, ORDERS, Set.of("region")),
                c -> ac.checkCanSetUser(Optional.of(new BasicPrincipal(c.getIdentity().getUser())), "dave"));

        // carol must pass every check and bob must fail every one, so a check that ignored the
        // policy or always denied would fail here.
        for (Consumer<SystemSecurityContext> check : checks) {
            assertDoesNotThrow(() -> check.accept(context("carol")));
            assertThrows(AccessDeniedException.class, () -> check.accept(context("bob")));
        }
    }

    @Test
    void unreachableOpaDenies() throws Exception {
        String closedPort;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = String.valueOf(socket.getLocalPort());
        }
        SystemAccessControl ac = accessControl(closedPort);

        // With OPA unreachable, a query check is denied rather than allowed, and the message names
        // the cause.
        AccessDeniedException e = assertThrows(AccessDeniedException.class, () -> ac.checkCanExecuteQuery(context("alice")));
        assertEquals("Access Denied: OPA not reachable", e.getMessage());
    }

}
