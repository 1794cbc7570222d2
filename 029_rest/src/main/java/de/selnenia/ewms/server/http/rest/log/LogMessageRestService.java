/*
 * Read-only REST endpoints under "log/message" that turn the type and level path strings into
 * LogType and LogLevel constants. They then ask LogDB for the last several messages, the single
 * last message, or a message count. Each endpoint first requires a user that exists and is active.
 * Without one, it returns null, or -1 for the count, instead of an error result.
 */
package de.selnenia.ewms.server.http.rest.log;

import de.selnenia.ewms.core.auth.Secured;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.server.http.rest.model.AbstractRestService;
import de.selnenia.ewms.server.logger.LogDB;

import java.io.Serializable;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Secured
@Path("log/message")
public class LogMessageRestService extends AbstractRestService<LogMessage> {

    public LogMessageRestService() {
        super(LogMessage.class, new LogMessage[0]);
    }

    @GET
    @Path("/get/last/type={type}&count={count}&level={level}")
    @Produces("application/json")
    public LogMessage[] getLastMessages(@PathParam("type") String typeStr, @PathParam("count") int count, @PathParam("level") String levelStr) {
        User user = getUser();
        // A missing or inactive user gets a null body rather than an OperationResult, so clients
        // cannot tell this apart from an empty result by type.
        if (user == null || !user.isActive()) return null;

        // Enum valueOf matches the constant name exactly. An unknown or differently cased string
        // throws IllegalArgumentException, and nothing here catches it.
        LogType type = LogType.valueOf(typeStr);
        LogLevel level = LogLevel.valueOf(levelStr);
        return LogDB.getLastMessages(type, count, level);
    }

    @GET
    @Path("/get/last/type={type}&level={level}")
    @Produces("application/json")
    public LogMessage getLastMessage(@PathParam("type") String typeStr, @PathParam("level") String levelStr) {
        User user = getUser();
        if (user == null || !user.isActive()) return null;

        LogType type = LogType.valueOf(typeStr);
        LogLevel level = LogLevel.valueOf(levelStr);
        LogMessage lm = LogDB.getLastMessage(type, level);
        return lm;
    }

    @GET
    @Path("/get/count/type={type}&level={level}")
    @Produces("application/json")
    public Integer getMessageCount(@PathParam("type") String typeStr, @PathParam("level") String levelStr) {
        User user = getUser();
        // -1 marks a missing or inactive user, which keeps it apart from a real count of 0.
        if (user == null || !user.isActive()) return -1;

        LogType type = LogType.valueOf(typeStr);
        LogLevel level = LogLevel.valueOf(levelStr);
        return LogDB.getMessageCount(type, level);
    }

    @Override
    protected Serializable getId(LogMessage object) {
        // LogMessage objects give no id to the superclass; null is returned for every message.
        return null;
    }
}
