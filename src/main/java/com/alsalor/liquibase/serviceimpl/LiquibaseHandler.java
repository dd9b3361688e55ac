/*
 * Applies a Liquibase changelog, received as bytes over the Vert.x event bus, to a PostgreSQL
 * database. handle reads the "action" header, sends "update.postgres" requests to updatePostgres
 * and answers anything else with an error reply. updatePostgres writes the "file" bytes to a
 * temporary XML file, opens a JDBC connection from the fields of the "db" object, runs the update
 * and replies with the outcome. Its finally block closes the connection and deletes the temporary
 * file.
 */
package com.alsalor.liquibase.serviceimpl;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.resource.FileSystemResourceAccessor;

public class LiquibaseHandler implements Handler<Message<JsonObject>> {

    private Vertx vertx;
    public Future inicialized = Promise.promise().future();
    private static final String STAGE = "development";

    protected static final Logger logger = LoggerFactory.getLogger(LiquibaseHandler.class);

    public LiquibaseHandler(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void handle(Message<JsonObject> message) {

        String action = message.headers().get("action");
        // String.valueOf turns a missing header (null) into the text "null", so the switch doesn't
        // throw and the request falls through to the default reply.
        switch (String.valueOf(action)) {

            case "update.postgres":

                updatePostgres(message);

                break;
            default:
                message.reply(new JsonObject()
                        .put("error", "No se encontró el action recibido: " + action)
                );

        }
    }

    private void updatePostgres(Message<JsonObject> message) {

        JsonObject msg = message.body();

        // A random UUID name keeps concurrent requests from overwriting each other's changelog.
        // The path is relative, so it resolves against the working directory, the same root the
        // resource accessor is given below.
        Path path = Paths.get(UUID.randomUUID().toString() + ".xml");
        JdbcConnection jdbcConnection = null;

        try {

            JsonObject dbjson = msg.getJsonObject("db");

            if (msg.containsKey("file")) {

                byte[] binary = msg.getBinary("file");

                Files.write(path, binary);

                String file = path.toString();

                // motor de base de datos
                Class.forName("org.postgresql.Driver");
                String connectionStr = "jdbc:postgresql://" + dbjson.getString("host") + ":" + dbjson.getString("port") + "/" + dbjson.getString("name");

                Connection connection = DriverManager.getConnection(connectionStr, dbjson.getString("user"), dbjson.getString("pass"));
                jdbcConnection = new JdbcConnection(connection);

                Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(jdbcConnection);

                // The changelog name is looked up relative to ".", which finds the file just
                // written.
                Liquibase liquiBase = new Liquibase(file, new FileSystemResourceAccessor(new File(".")), db);
                // STAGE is passed as the Liquibase contexts filter.
                liquiBase.update(STAGE);

                jdbcConnection.close();

                message.reply(new JsonObject()
                        .put("response", "liquibase OK: " + file)
                );

            } else {
                message.reply(new JsonObject()
                        .put("error", "No se recibió ningún file")
                );
            }

        } catch (Exception ex) {

            logger.error("error", ex);

            // Only error replies from a caught exception carry "liquibase": false. A null
            // exception message becomes the text "null".
            message.reply(new JsonObject()
                    .put("liquibase", false)
                    .put("error", String.valueOf(ex.getMessage()))
            );

        } finally {

            try {
                // The isClosed check skips a second close when the success path already closed the
                // connection.
                if (jdbcConnection != null && !jdbcConnection.isClosed()) {
                    jdbcConnection.close();
                }
            } catch (DatabaseException ex) {
                logger.error("error", ex);
            }

            // The file exists only if the write succeeded. A failed delete is logged and not
            // rethrown, so cleanup never replaces the reply already sent.
            if (Files.exists(path)) {

                try {
                    Files.delete(path);
                    logger.info("Archivo temporal eliminado:" + path.toString());
                } catch (IOException ex) {
                    logger.error("error", ex);
                }
            }
        }

    }

}
