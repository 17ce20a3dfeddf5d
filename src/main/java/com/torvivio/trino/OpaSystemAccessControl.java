/*
 * Implements Trino's system access control by handing each authorization question to an OPA server
 * over HTTP. Every hook builds an OpaRequest carrying the caller's identity plus whichever
 * catalogs, schemata, tables, columns or impersonated user apply, and posts it through callOpa to
 * a rule path under /v1/data/rules. Filter and mask hooks use the rule "main" and read the
 * returned filter; check hooks use a rule named after the action and rely on callOpa throwing
 * AccessDeniedException on a deny decision or an I/O failure. Host and port live in static fields
 * set by the constructor, so all instances share them. Overrides with empty bodies return normally
 * and let the action through without contacting OPA.
 */
package com.torvivio.trino;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.torvivio.trino.models.Input;
import com.torvivio.trino.models.OpaDecision;
import com.torvivio.trino.models.OpaRequest;

import io.airlift.log.Logger;
import io.trino.spi.connector.CatalogSchemaName;
import io.trino.spi.connector.CatalogSchemaRoutineName;
import io.trino.spi.connector.CatalogSchemaTableName;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.security.AccessDeniedException;
import io.trino.spi.security.Identity;
import io.trino.spi.security.Privilege;
import io.trino.spi.security.SystemAccessControl;
import io.trino.spi.security.SystemSecurityContext;
import io.trino.spi.security.TrinoPrincipal;
import io.trino.spi.security.ViewExpression;
import io.trino.spi.type.Type;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Under Trino's contract, a check method that returns normally means allowed and one that throws
 * AccessDeniedException means denied; filter methods return the subset the user may see.
 */
public class OpaSystemAccessControl implements SystemAccessControl {

    /**
     * Static, so each constructor call overwrites the host and port seen by every existing
     * instance; both are read on every callOpa.
     */
    private static String host;
    private static String port;
    /**
     * One transport shared by all instances and threads; callOpa builds a fresh request factory
     * from it on each call.
     */
    private static HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static JsonFactory JSON_FACTORY = new GsonFactory();
    private static final Logger log = Logger.get(OpaSystemAccessControl.class);

    /**
     * Reads "opa-hostname" and "opa-port", falling back to "opa" and "8181". The port is kept as
     * text and pasted into the URL unchecked, so a value like "abc" only fails when a request is
     * sent.
     */
    public OpaSystemAccessControl(Map<String, String> config) {
        if (config.containsKey("opa-hostname"))
            host = config.get("opa-hostname");
        else
            host = "opa";

        if (config.containsKey("opa-port"))
            port = config.get("opa-port");
        else
            port = "8181";
    }

    /**
     * Posts the request to the given rule and returns the parsed decision, or throws
     * AccessDeniedException. Every public hook that consults OPA goes through here, so one denied
     * or failed call aborts that hook.
     */
    private OpaDecision callOpa(OpaRequest req, String rule) {
        // The JSON parser must be set on each request, or resp.parseAs below has no way to turn
        // the body into an OpaDecision.
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(request -> {
            request.setParser(new JsonObjectParser(JSON_FACTORY));
        });

        try {
            String url = String.format("http://%s:%s/v1/data/rules/%s", host, port, rule);
            // The OpaRequest is wrapped in Input and sent as a JSON body. A non-success HTTP
            // status makes execute throw HttpResponseException, which is an IOException and ends
            // up in the catch below.
            HttpResponse resp = requestFactory.buildPostRequest(new GenericUrl(url),
                    new JsonHttpContent(new GsonFactory(), new Input(req))).execute();
            OpaDecision res = resp.parseAs(OpaDecision.class);
            // A deny decision becomes an exception here. If OPA gives no reason, the message falls
            // back to "OPA denied request".
            if (res.isDeny())
                throw new AccessDeniedException(Optional.ofNullable(res.getReason()).orElse("OPA denied request"));
            return res;
        } catch (IOException e) {
            log.error(e, "OPA not reachable");
            throw new AccessDeniedException("OPA not reachable");
        }
    }

    /**
     * Rule "main" is the one the filter, mask and row-filter hooks use; they read getFilter() from
     * its decision.
     */
    private OpaDecision callOpa(OpaRequest req) {
        return callOpa(req, "main");
    }

    /**
     * Returns normally only if OPA allowed the action. Denials, including those raised inside
     * callOpa, surface as AccessDeniedException, which is what Trino's check methods expect.
     */
    private void checkOpa(OpaRequest req, String rule) {
        OpaDecision dec = callOpa(req, rule);
        if (dec.isDeny())
            throw new AccessDeniedException(dec.getReason());
    }

    /**
     * Sends tables as qualified "schema.table" strings, which is how SchemaTableName.toString
     * renders them. For example, ("junk","private_table") goes out as "junk.private_table". The
     * names OPA returns are then mapped back to the caller's own objects.
     */
    @Override
    public Set<SchemaTableName> filterTables(SystemSecurityContext context, String catalogName,
            Set<SchemaTableName> tableNames) {
        OpaRequest req = new OpaRequest().setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(catalogName))
                .setSchemata(tableNames.stream().map(n -> n.getSchemaName()).collect(Collectors.toSet()))
                .setTables(tableNames.stream().map(n -> n.toString()).collect(Collectors.toSet()));

        return callOpa(req).getFilter().getTables().stream()
                .map(t -> getSchemaTableName(t, tableNames))
                .collect(Collectors.toSet());
    }

    /* Utility for interacting with OPA response and SchemaTableNames */
    private SchemaTableName getSchemaTableName(String name, Set<SchemaTableName> tableNames) {
        // Finds the input table whose string form equals the OPA name. If OPA returns a name that
        // was not sent, the empty Optional's get throws NoSuchElementException.
        return tableNames.stream().filter((tn) -> tn.toString().equals(name)).findFirst().get();
    }

    /**
     * Returns OPA's catalog set exactly as given. It is not intersected with the input, so
     * anything OPA lists is exposed.
     */
    @Override
    public Set<String> filterCatalogs(SystemSecurityContext context, Set<String> catalogs) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(catalogs);

        return callOpa(req).getFilter().getCatalogs();
    }

    /**
     * Sends the candidate schemata together with their single catalog and returns OPA's schemata
     * set unchanged.
     */
    @Override
    public Set<String> filterSchemas(SystemSecurityContext context, String catalogName, Set<String> schemaNames) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setSchemata(schemaNames)
                .setCatalogs(Set.of(catalogName));

        return callOpa(req).getFilter().getSchemata();
    }

    /**
     * Unlike filterTables, the table goes out as a bare name without its schema; the schema
     * travels separately in schemata.
     */
    @Override
    public Set<String> filterColumns(SystemSecurityContext context, CatalogSchemaTableName table, Set<String> columns) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()))
                .setColumns(columns);

        return callOpa(req).getFilter().getColumns();
    }

    /**
     * Asks rule "main" about one column and expects any mask in a map keyed by column name.
     */
    @Override
    public Optional<ViewExpression> getColumnMask(SystemSecurityContext context, CatalogSchemaTableName tableName, String columnName, Type type) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(tableName.getCatalogName()))
                .setSchemata(Set.of(tableName.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(tableName.getSchemaTableName().getTableName()))
                .setColumns(Set.of(columnName));
        OpaDecision dec = callOpa(req);

        // No mask map, or no entry for this column, means the column is left unmasked. For
        // example, a mask map of {"email": "'hidden'"} with columnName "email" yields expression
        // "'hidden'".
        if (dec.getFilter().getMask() != null && dec.getFilter().getMask().containsKey(columnName)) {
            // The expression runs as the querying user, resolved against the table's own catalog
            // and schema.
            return Optional.of(new ViewExpression(context.getIdentity().getUser(),
                Optional.ofNullable(tableName.getCatalogName()),
                Optional.ofNullable(tableName.getSchemaTableName().getSchemaName()),
                dec.getFilter().getMask().get(columnName)
            ));
        }
        return Optional.empty();
    }

    /**
     * The row-filter map is keyed by bare table name, so tables with the same name in different
     * schemas of one catalog share an entry.
     */
    @Override
    public Optional<ViewExpression> getRowFilter(SystemSecurityContext context, CatalogSchemaTableName tableName) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(tableName.getCatalogName()))
                .setSchemata(Set.of(tableName.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(tableName.getSchemaTableName().getTableName()));
        OpaDecision dec = callOpa(req);

        if (dec.getFilter().getRows() != null && dec.getFilter().getRows().containsKey(tableName.getSchemaTableName().getTableName())) {
            return Optional.of(new ViewExpression(context.getIdentity().getUser(),
                Optional.ofNullable(tableName.getCatalogName()),
                Optional.ofNullable(tableName.getSchemaTableName().getSchemaName()),
                dec.getFilter().getRows().get(tableName.getSchemaTableName().getTableName())
            ));
        }
        return Optional.empty();
    }

    /**
     * Answers from the SPI default without consulting OPA.
     */
    @Override
    public Set<String> filterViewQueryOwnedBy(SystemSecurityContext context, Set<String> queryOwners) {
        return SystemAccessControl.super.filterViewQueryOwnedBy(context, queryOwners);
    }

    /**
     * Sends only the user and the catalog; rule "canAccessCatalog" decides.
     */
    @Override
    public void checkCanAccessCatalog(SystemSecurityContext context, String catalogName) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(catalogName));

        checkOpa(req, "canAccessCatalog");
    }

    /**
     * Only the target table is sent; the new column's name and type are not part of the request.
     */
    @Override
    public void checkCanAddColumn(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canAddColumn");
    }

    /**
     * Catalog and new schema name go to rule "canCreateSchema".
     */
    @Override
    public void checkCanCreateSchema(SystemSecurityContext context, CatalogSchemaName schema) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(schema.getCatalogName()))
                .setSchemata(Set.of(schema.getSchemaName()));

        checkOpa(req, "canCreateSchema");
    }

    /**
     * Fully qualified target goes to rule "canCreateTable".
     */
    @Override
    public void checkCanCreateTable(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canCreateTable");
    }

    /**
     * An empty override returns normally, which Trino reads as permission; the same holds for
     * every other empty check method below.
     */
    @Override
    public void checkCanCreateView(SystemSecurityContext context, CatalogSchemaTableName view) {
    }

    @Override
    public void checkCanCreateViewWithSelectFromColumns(SystemSecurityContext context, CatalogSchemaTableName table, Set<String> columns) {
    }

    /**
     * Same table-scoped request as the create and drop checks, against rule "canDeleteFromTable".
     */
    @Override
    public void checkCanDeleteFromTable(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canDeleteFromTable");
    }

    /**
     * As with adding a column, only the table is sent, so the rule cannot tell which column is
     * dropped.
     */
    @Override
    public void checkCanDropColumn(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canDropColumn");
    }

    /**
     * Catalog and schema go to rule "canDropSchema".
     */
    @Override
    public void checkCanDropSchema(SystemSecurityContext context, CatalogSchemaName schema) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(schema.getCatalogName()))
                .setSchemata(Set.of(schema.getSchemaName()));

        checkOpa(req, "canDropSchema");
    }

    /**
     * Fully qualified table goes to rule "canDropTable".
     */
    @Override
    public void checkCanDropTable(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canDropTable");
    }

    @Override
    public void checkCanDropView(SystemSecurityContext context, CatalogSchemaTableName view) {
    }

    @Override
    public void checkCanExecuteFunction(SystemSecurityContext systemSecurityContext, String functionName) {
    }

    @Override
    public void checkCanExecuteProcedure(SystemSecurityContext systemSecurityContext, CatalogSchemaRoutineName procedure) {
    }

    /**
     * Only the user is sent, so rule "canExecuteQuery" can judge nothing but identity.
     */
    @Override
    public void checkCanExecuteQuery(SystemSecurityContext context) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity());

        checkOpa(req, "canExecuteQuery");
    }

    @Override
    public void checkCanGrantExecuteFunctionPrivilege(SystemSecurityContext context, String functionName, TrinoPrincipal grantee, boolean grantOption) {
    }

    @Override
    public void checkCanGrantSchemaPrivilege(SystemSecurityContext context, Privilege privilege, CatalogSchemaName schema, TrinoPrincipal grantee, boolean grantOption) {
    }

    /**
     * Privilege, grantee and grant option are not put in the request; the rule sees only who is
     * granting on which table.
     */
    @Override
    public void checkCanGrantTablePrivilege(SystemSecurityContext context, Privilege privilege, CatalogSchemaTableName table, TrinoPrincipal grantee, boolean grantOption) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canGrantTablePrivilege");
    }

    /**
     * Sends the caller and the target user; rule "canImpersonateUser" decides.
     */
    @Override
    public void checkCanImpersonateUser(SystemSecurityContext context, String userName) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setImpersonatedUser(userName);

        checkOpa(req, "canImpersonateUser");
    }

    /**
     * Table-scoped request against rule "canInsertIntoTable".
     */
    @Override
    public void checkCanInsertIntoTable(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canInsertIntoTable");
    }

    @Override
    public void checkCanKillQueryOwnedBy(SystemSecurityContext context, String queryOwner) {
    }

    @Override
    public void checkCanReadSystemInformation(SystemSecurityContext context) {
    }

    @Override
    public void checkCanRenameColumn(SystemSecurityContext context, CatalogSchemaTableName table) {
    }

    @Override
    public void checkCanRenameSchema(SystemSecurityContext context, CatalogSchemaName schema, String newSchemaName) {
    }

    @Override
    public void checkCanRenameTable(SystemSecurityContext context, CatalogSchemaTableName table, CatalogSchemaTableName newTable) {
    }

    @Override
    public void checkCanRenameView(SystemSecurityContext context, CatalogSchemaTableName view, CatalogSchemaTableName newView) {
    }

    @Override
    public void checkCanRevokeSchemaPrivilege(SystemSecurityContext context, Privilege privilege, CatalogSchemaName schema, TrinoPrincipal revokee, boolean grantOption) {
    }

    @Override
    public void checkCanRevokeTablePrivilege(SystemSecurityContext context, Privilege privilege, CatalogSchemaTableName table, TrinoPrincipal revokee, boolean grantOption) {
    }

    /**
     * The full column set is sent, so a rule that denies any one column fails the whole check.
     */
    @Override
    public void checkCanSelectFromColumns(SystemSecurityContext context, CatalogSchemaTableName table, Set<String> columns) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()))
                .setColumns(columns);

        checkOpa(req, "canSelectFromColumns");
    }

    @Override
    public void checkCanSetCatalogSessionProperty(SystemSecurityContext context, String catalogName, String propertyName) {
    }

    @Override
    public void checkCanSetColumnComment(SystemSecurityContext context, CatalogSchemaTableName table) {
    }

    @Override
    public void checkCanSetSchemaAuthorization(SystemSecurityContext context, CatalogSchemaName schema, TrinoPrincipal principal) {
    }

    @Override
    public void checkCanSetSystemSessionProperty(SystemSecurityContext context, String propertyName) {
    }

    @Override
    public void checkCanSetTableAuthorization(SystemSecurityContext context, CatalogSchemaTableName table, TrinoPrincipal principal) {
    }

    @Override
    public void checkCanSetTableComment(SystemSecurityContext context, CatalogSchemaTableName table) {
    }

    /**
     * This runs before a session identity exists, so the caller's identity is rebuilt from the
     * authenticated principal.
     */
    @Override
    public void checkCanSetUser(Optional<Principal> principal, String userName) {
        // With no principal there is no OPA call and the method returns, allowing the requested
        // user. Only the principal's name goes into the identity; groups and roles are not carried
        // over.
        principal.ifPresent(p -> checkOpa(new OpaRequest()
                .setUserFromIdentity(Identity.forUser(p.getName()).build())
                .setImpersonatedUser(userName), "canSetUser"));
    }

    @Override
    public void checkCanSetViewAuthorization(SystemSecurityContext context, CatalogSchemaTableName view, TrinoPrincipal principal) {
    }

    /**
     * Table-scoped request against rule "canShowColumns".
     */
    @Override
    public void checkCanShowColumns(SystemSecurityContext context, CatalogSchemaTableName table) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(table.getCatalogName()))
                .setSchemata(Set.of(table.getSchemaTableName().getSchemaName()))
                .setTables(Set.of(table.getSchemaTableName().getTableName()));

        checkOpa(req, "canShowColumns");
    }

    @Override
    public void checkCanShowCreateSchema(SystemSecurityContext context, CatalogSchemaName schemaName) {
    }

    @Override
    public void checkCanShowCreateTable(SystemSecurityContext context, CatalogSchemaTableName table) {
    }

    /**
     * Only user and catalog are sent to rule "canShowRoles".
     */
    @Override
    public void checkCanShowRoles(SystemSecurityContext context, String catalogName) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(catalogName));

        checkOpa(req, "canShowRoles");
    }

    /**
     * Only user and catalog are sent to rule "canShowSchemas".
     */
    @Override
    public void checkCanShowSchemas(SystemSecurityContext context, String catalogName) {
        OpaRequest req = new OpaRequest()
                .setUserFromIdentity(context.getIdentity())
                .setCatalogs(Set.of(catalogName));

        checkOpa(req, "canShowSchemas");
    }

    @Override
    public void checkCanShowTables(SystemSecurityContext context, CatalogSchemaName schema) {
    }

    @Override
    public void checkCanUpdateTableColumns(SystemSecurityContext securityContext, CatalogSchemaTableName table, Set<String> updatedColumnNames) {
    }

    @Override
    public void checkCanViewQueryOwnedBy(SystemSecurityContext context, String queryOwner) {
    }

    @Override
    public void checkCanWriteSystemInformation(SystemSecurityContext context) {
    }

    /**
     * Uses the SPI default rather than registering any listener of its own.
     */
    @Override
    public Iterable<EventListener> getEventListeners() {
        return SystemAccessControl.super.getEventListeners();
    }

}
