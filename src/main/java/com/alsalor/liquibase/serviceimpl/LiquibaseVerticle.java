/*
 * Runs Liquibase database updates on request from the Vert.x event bus, choosing PostgreSQL or
 * Derby from the message's "action" header. A request carries changelog bytes under "file" and
 * connection details under "db". The handler writes the bytes to a uniquely named XML file in the
 * temp directory and runs the update against that file. It then replies with the file name or an
 * error and deletes the file. start must complete first, because it sets the shared temp path,
 * resets the directory and only then registers the consumer.
 */
package com.alsalor.liquibase.serviceimpl;

import ar.gob.misiones.msbase.BaseVerticle;

import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.resource.FileSystemResourceAccessor;

public class LiquibaseVerticle extends BaseVerticle implements Handler<Message<JsonObject>> {

    /**
     * Liquibase context passed to every update, so changesets are filtered against "development".
     */
    private static final String STAGE = "development";

    /**
     * Static, so all instances share it; it is assigned in start before the consumer exists, so
     * handlers never see it unset.
     */
    private static String tmppath;

    @Override
    public void start(Promise<Void> startPromise) {
        // Startup waits on this init; if it fails, the deploy promise fails and no consumer is
        // registered.
        super.init("liquibase.json").onSuccess(result -> {
            tmppath = config().getString("tempPath", ".tmp_liquibase/");
            // Start from an empty temporary directory
            vertx.fileSystem().deleteRecursive(tmppath, true).onComplete(done -> {
                try {
                    // If this fails, for example because a parent directory is missing, the error
                    // is only logged and startup still completes.
                    Files.createDirectory(Paths.get(tmppath));
                } catch (IOException ex) {
                    Logger.getLogger(LiquibaseVerticle.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Registered only after the directory is prepared, so no request runs before its
                // temp location exists.
                vertx.eventBus().consumer("liquibase", this);
                startPromise.complete();
            });
        }).onFailure(cause -> {
            printEx(cause);
            startPromise.fail(cause);
        });
    }

    @Override
    public void handle(Message<JsonObject> e
    ) {
        if (valid(e)) {
            String action = e.headers().get("action");
            // Any other value, including a missing header, falls to the error reply.
            switch (action) {
                case "update.postgres":
                    updatePostgres(e);
                    break;
                case "update.derby":
                    updateDerby(e);
                    break;
                default:
                    replyEx(e, "No se encontró el action recibido: " + action);
            }
        }
    }

    private void updatePostgres(Message<JsonObject> e) {
        JsonObject msg = e.body();
        // A random name keeps concurrent requests from overwriting each other's changelog files in
        // the shared directory.
        String file = UUID.randomUUID().toString() + ".xml";
        Path path = Paths.get(tmppath, file);
        JdbcConnection jdbcConnection = null;
        try {
            JsonObject dbjson = msg.getJsonObject("db");
            // Without "file" no connection is opened and the caller gets an error reply.
            if (msg.containsKey("file")) {
                byte[] binary = msg.getBinary("file");
                Files.write(path, binary);
                Class.forName("org.postgresql.Driver");
                String connectionStr = "jdbc:postgresql://" + dbjson.getString("host") + ":" + dbjson.getString("port") + "/" + dbjson.getString("name");
                Connection connection = DriverManager.getConnection(connectionStr, dbjson.getString("user"), dbjson.getString("pass"));
                jdbcConnection = new JdbcConnection(connection);
                Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(jdbcConnection);
                // The changelog is named by its bare file name and resolved against the temp
                // directory by the file-system accessor.
                Liquibase liquiBase = new Liquibase(file, new FileSystemResourceAccessor(new File[]{new File(tmppath)}), db);
                liquiBase.update(STAGE);
                // Closed on success so the connection is released before replying; the finally
                // block covers the paths that throw first.
                jdbcConnection.close();
                reply(e,"liquibase OK: " + file);
            } else {
                replyEx(e, "No se recibió ningún file");
            }
        } catch (Exception ex) {
            // Any failure, whether driver loading, connecting or a changeset error, becomes an
            // error reply instead of propagating.
            replyEx(e, ex);
        } finally {
            try {
                // The isClosed check avoids a second close after the success path, and close
                // errors are ignored.
                if (jdbcConnection != null && !jdbcConnection.isClosed()) {
                    jdbcConnection.close();
                }
            } catch (DatabaseException ex) {
            }
            // The file is removed after success or failure; if the write never happened, nothing
            // exists to delete.
            if (Files.exists(path)) {
                try {
                    Files.delete(path);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Same flow as the PostgreSQL update, but it uses the Derby network client driver and URL.
     */
    private void updateDerby(Message<JsonObject> e) {
        JsonObject msg = e.body();
        String file = UUID.randomUUID().toString() + ".xml";
        Path path = Paths.get(tmppath, file);
        JdbcConnection jdbcConnection = null;
        try {
            JsonObject dbjson = msg.getJsonObject("db");
            if (msg.containsKey("file")) {
                byte[] binary = msg.getBinary("file");
                Files.write(path, binary);
                Class.forName("org.apache.derby.jdbc.ClientDriver");
                String connectionStr = "jdbc:derby://" + dbjson.getString("host") + ":" + dbjson.getString("port") + "/" + dbjson.getString("name");
                Connection connection = DriverManager.getConnection(connectionStr, dbjson.getString("user"), dbjson.getString("pass"));
                jdbcConnection = new JdbcConnection(connection);
                Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(jdbcConnection);
                Liquibase liquiBase = new Liquibase(file, new FileSystemResourceAccessor(new File[]{new File(tmppath)}), db);
                liquiBase.update(STAGE);
                jdbcConnection.close();
                reply(e,"liquibase OK: " + file);
            } else {
                replyEx(e, "No se recibió ningún file");
            }
        } catch (Exception ex) {
            replyEx(e, ex);
        } finally {
            try {
                if (jdbcConnection != null && !jdbcConnection.isClosed()) {
                    jdbcConnection.close();
                }
            } catch (DatabaseException ex) {
            }
            if (Files.exists(path)) {
                try {
                    Files.delete(path);
                } catch (IOException ex) {
                }
            }
        }
    }

}
