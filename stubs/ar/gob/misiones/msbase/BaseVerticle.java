// Stand-in for the msbase library's BaseVerticle, which is not to be had here:
// only the members that LiquibaseVerticle calls, written from those calls.
package ar.gob.misiones.msbase;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public abstract class BaseVerticle extends AbstractVerticle {

    protected static final Logger logger = LoggerFactory.getLogger(BaseVerticle.class);

    /** Reads the JSON file (working directory, else classpath) and merges it into config(). */
    public Future<JsonObject> init(String file) {
        return vertx.fileSystem().readFile(file).map(buffer -> config().mergeIn(buffer.toJsonObject()));
    }

    public boolean valid(Message<JsonObject> e) {
        if (e.headers().contains("action")) {
            return true;
        }
        replyEx(e, "No se recibió el header action");
        return false;
    }

    public void reply(Message<JsonObject> e, String response) {
        e.reply(new JsonObject().put("response", response));
    }

    public void replyEx(Message<JsonObject> e, String error) {
        e.reply(new JsonObject().put("error", error));
    }

    public void replyEx(Message<JsonObject> e, Exception ex) {
        printEx(ex);
        replyEx(e, String.valueOf(ex.getMessage()));
    }

    public void printEx(Throwable ex) {
        logger.error("error", ex);
    }
}
