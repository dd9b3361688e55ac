/*
 * Integration tests that start the service in-process, join its Hazelcast cluster as a second
 * Vert.x node and send it event-bus requests carrying a database description and changelog bytes.
 * Each test builds a changelog with uniquely named tables, sends it, then checks the reply, checks
 * over plain JDBC that the tables exist, and checks that the temp directory empties. Failing
 * changelogs are also sent to check that the database connection count returns to its baseline.
 * Postgres settings come from the standard PG environment variables, while the Derby test runs its
 * own network server. start must finish before any send, since every request goes through the
 * shared client.
 */
package com.alsalor.liquibase.serviceimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the service as Main does and talks to it from a second node of the Hazelcast cluster. */
class LiquibaseServiceTest {

    static final String PG_HOST = System.getenv().getOrDefault("PGHOST", "127.0.0.1");
    static final String PG_PORT = System.getenv().getOrDefault("PGPORT", "5432");
    static final String PG_NAME = System.getenv().getOrDefault("PGDATABASE", "test");
    static final String PG_USER = System.getenv().getOrDefault("PGUSER", "postgres");
    static final String PG_PASS = System.getenv().getOrDefault("PGPASSWORD", "");
    static final String PG_URL = "jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + PG_NAME;
    /**
     * Counts other sessions on the current database and excludes the asking connection, so a
     * connection the service leaves open shows up as a higher count.
     */
    static final String PG_CONNECTIONS = "select count(*) from pg_stat_activity where datname = current_database() and pid <> pg_backend_pid()";

    /**
     * Set once in start and shared by every test and helper.
     */
    static Vertx client;

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[0]);
        // Joins the cluster described by cluster.yaml so the service's consumers become reachable,
        // waiting up to two minutes for the join.
        VertxOptions options = new VertxOptions().setClusterManager(new HazelcastClusterManager(new FileSystemYamlConfig("cluster.yaml")));
        client = Vertx.clusteredVertx(options).toCompletionStage().toCompletableFuture().get(2, TimeUnit.MINUTES);
    }

    static JsonObject send(String address, String action, JsonObject body) throws Exception {
        // Each attempt may wait 120000 ms, that is two minutes, for a reply.
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(120000);
        // A null action sends no header at all, which errorReplies uses to reach the
        // missing-header reply.
        if (action != null) {
            opts.addHeader("action", action);
        }
        // Any exception, a timeout included, leads to a retry. The throw comes when i reaches 121,
        // so there are 122 attempts with about 60 s of sleeping between them.
        for (int i = 0;; i++) {
            try {
                return client.eventBus().<JsonObject>request(address, body, opts).toCompletionStage().toCompletableFuture().get().body();
            } catch (Exception ex) { // no handler yet: the service is still starting
                if (i > 120) {
                    throw ex;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Builds the "db" object the service reads: host, port, name, user and pass, all as strings.
     */
    static JsonObject db(String host, String port, String name, String user, String pass) {
        return new JsonObject().put("host", host).put("port", port).put("name", name).put("user", user).put("pass", pass);
    }

    static JsonObject postgres() {
        return db(PG_HOST, PG_PORT, PG_NAME, PG_USER, PG_PASS);
    }

    /**
     * Two changesets, ids 1 and 2, each creating one int-column table: name_a and then name_b. The
     * bytes use the platform default charset.
     */
    static byte[] changelog(String table) {
        String cs = "<changeSet id=\"%s\" author=\"test\"><createTable tableName=\"%s\"><column name=\"id\" type=\"int\"/></createTable></changeSet>";
        String ns = "http://www.liquibase.org/xml/ns/dbchangelog";
        return ("<databaseChangeLog xmlns=\"" + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + ns + " " + ns + "/dbchangelog-latest.xsd\">" + String.format(cs, 1, table + "_a")
                + String.format(cs, 2, table + "_b") + "</databaseChangeLog>").getBytes();
    }

    /**
     * Gives "t" plus 12 hex characters, so the name starts with a letter and does not collide with
     * tables from earlier runs against the same Postgres.
     */
    static String table() {
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static boolean hasTable(String url, String user, String pass, String table) throws Exception {
        // The metadata lookup matches the stored name, so callers must pass the case the database
        // folds to: lowercase for Postgres, uppercase for Derby.
        try (Connection c = DriverManager.getConnection(url, user, pass); ResultSet rs = c.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        }
    }

    static void assertUpdated(JsonObject reply) throws Exception {
        // Expects "liquibase OK: " followed by a UUID-shaped .xml file name; on failure the whole
        // reply is shown.
        assertTrue(reply.getString("response", "").matches("liquibase OK: [-0-9a-f]{36}\\.xml"), reply.encode());
        assertTempEmpty();
    }

    /** The service deletes its temp file just after replying. */
    static void assertTempEmpty() throws Exception {
        // Starting at 1 forces at least one look. The polling gives up after 50 checks spaced 100
        // ms apart, about 5 s. Files.list throws if .tmp_liquibase does not exist.
        long count = 1;
        for (int i = 0; i < 50 && count > 0; i++, Thread.sleep(100)) {
            try (Stream<?> files = Files.list(Paths.get(".tmp_liquibase"))) {
                count = files.count();
            }
        }
        assertEquals(0, count);
    }

    /** A changelog that fails must not leave the service's connection open: the count of connections comes back. */
    static void assertFailureClosesConnection(String address, String action, JsonObject db, String url, String sql) throws Exception {
        // This connection is open for both counts, so it adds equally to before and after.
        try (Connection c = DriverManager.getConnection(url, db.getString("user"), db.getString("pass")); Statement st = c.createStatement()) {
            long before = count(st, sql);
            // An unterminated root tag, so parsing the changelog fails.
            JsonObject bad = send(address, action, new JsonObject().put("db", db).put("file", "<databaseChangeLog".getBytes()));
            assertNotNull(bad.getString("error"));
            long after = count(st, sql);
            // Gives the service about 1 s (ten 100 ms polls) to release its connection after
            // replying.
            for (int i = 0; i < 10 && after > before; i++, Thread.sleep(100)) {
                after = count(st, sql);
            }
            assertEquals(before, after);
        }
    }

    static long count(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void updatePostgres() throws Exception {
        String table = table();
        assertUpdated(send("liquibase", "update.postgres", new JsonObject().put("db", postgres()).put("file", changelog(table))));
        assertTrue(hasTable(PG_URL, PG_USER, PG_PASS, table + "_a"));
        assertTrue(hasTable(PG_URL, PG_USER, PG_PASS, table + "_b"));
    }

    @Test
    void updateDerby() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again before Derby binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
        server.start(null);
        try {
            // The server starts in the background; ping is retried up to 52 times at 200 ms
            // intervals, about 10 s.
            for (int i = 0;; i++) {
                try {
                    server.ping();
                    break;
                } catch (Exception ex) {
                    if (i > 50) {
                        throw ex;
                    }
                    Thread.sleep(200);
                }
            }
            String table = table();
            // The create=true suffix makes Derby create the in-memory database on first connect;
            // the check URL on the next lines omits it because the database already exists in the
            // server.
            JsonObject derby = db("127.0.0.1", "" + port, "memory:" + table + ";create=true", "app", "app");
            assertUpdated(send("liquibase", "update.derby", new JsonObject().put("db", derby).put("file", changelog(table))));
            String url = "jdbc:derby://127.0.0.1:" + port + "/memory:" + table;
            // Derby folds unquoted identifiers to uppercase.
            assertTrue(hasTable(url, "app", "app", table.toUpperCase() + "_A"));
            assertTrue(hasTable(url, "app", "app", table.toUpperCase() + "_B"));
            // Derby's diagnostic transaction table stands in for pg_stat_activity as the
            // open-connection count.
            assertFailureClosesConnection("liquibase", "update.derby", derby, url, "select count(*) from SYSCS_DIAG.TRANSACTION_TABLE");
        } finally {
            server.shutdown();
        }
    }

    @Test
    void errorReplies() throws Exception {
        JsonObject noFile = send("liquibase", "update.postgres", new JsonObject().put("db", postgres()));
        assertEquals("No se recibió ningún file", noFile.getString("error"));
        JsonObject unknown = send("liquibase", "update.mysql", new JsonObject());
        assertEquals("No se encontró el action recibido: update.mysql", unknown.getString("error"));
        // Only checks that some error comes back when the action header is missing.
        assertNotNull(send("liquibase", null, new JsonObject()).getString("error"));
        assertFailureClosesConnection("liquibase", "update.postgres", postgres(), PG_URL, PG_CONNECTIONS);
        assertTempEmpty();
    }

    @Test
    void liquibaseHandler() throws Exception {
        // Registers a handler on this client node, so requests to "liquibase.handler" exercise it
        // directly. Its reply check below only looks at the prefix.
        client.eventBus().consumer("liquibase.handler", new LiquibaseHandler(client));
        String table = table();
        JsonObject reply = send("liquibase.handler", "update.postgres", new JsonObject().put("db", postgres()).put("file", changelog(table)));
        assertTrue(reply.getString("response", "").startsWith("liquibase OK: "), reply.encode());
        assertTrue(hasTable(PG_URL, PG_USER, PG_PASS, table + "_b"));
        assertFailureClosesConnection("liquibase.handler", "update.postgres", postgres(), PG_URL, PG_CONNECTIONS);
    }

    @Test
    void streamResourceAccessor() throws Exception {
        String table = table();
        String yaml = "databaseChangeLog:\n- changeSet:\n    id: 1\n    author: test\n    changes:\n    - createTable:\n        tableName: " + table
                + "\n        columns:\n        - column: {name: id, type: int}\n";
        try (Connection c = DriverManager.getConnection(PG_URL, PG_USER, PG_PASS)) {
            // Runs Liquibase directly, with the YAML served under the name table.yaml; the .yaml
            // extension picks the YAML parser, and "development" is passed as the contexts.
            new Liquibase(table + ".yaml", new StreamResourceAccessor(yaml.getBytes()),
                    DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(c))).update("development");
        }
        assertTrue(hasTable(PG_URL, PG_USER, PG_PASS, table));
    }
}
