package de.selnenia.ewms.server.http;

import de.selnenia.ewms.server.bundle.Activator;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.eclipse.fx.core.log.Logger;

/**
 * Answers an exception that escapes a resource: a {@link WebApplicationException} with its own
 * response (such as 401 or 404), any other one is logged and answered with 500 and its message.
 */
@Provider
public class EosHttpServerExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = Activator.getLoggerFactory().createLogger(EosHttpServerExceptionMapper.class.getName());

    @Override
    public Response toResponse(Throwable exception) {
        // A WebApplicationException already carries the status meant for the client, such as 401,
        // so it is returned without logging.
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        logger.error("Error processing http request", exception);
        // String.valueOf turns a null message into the text "null", so the body is never absent.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(String.valueOf(exception.getMessage()))
                .type(MediaType.TEXT_PLAIN)
                .build();
    }
}
