/*
 * Gives client-side access to raw-value views on the server. Each static method builds a path
 * under rawvalues/view, sends a GET or a JSON POST through Client's web target, and maps the reply
 * body. Arguments are written into the path itself as key=value text joined by '&', not as query
 * parameters. Methods returning OperationResult either hand it back unchanged or, for create and
 * remove, turn any non-Success result into a DAOOperationException. prepareCreateView and
 * createView take the same request type, and no call order between them is enforced here.
 */
package de.selnenia.ewms.core.client.rawvalues;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewCreateRequest;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewPrepareCreateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewStateResponse;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;

import java.time.Instant;

import javax.ws.rs.client.Entity;

public class RawValuesViewDAO {

    private final static String PREFIX = "rawvalues/view";

    public static RawValuesViewPrepareCreateResponse prepareCreateView(RawValuesViewCreateRequest createRequest) {
        String path = String.format("%s/prepare", PREFIX);
        return Client.getWebTarget().path(path)
                .request().post(Entity.json(createRequest))
                .readEntity(RawValuesViewPrepareCreateResponse.class);
    }

    /**
     * Returns the id the server gives the new view, and throws instead on a non-Success result. A
     * null or non-Integer object id would fail at the cast or the unboxing.
     */
    public static int createView(RawValuesViewCreateRequest createRequest) throws DAOOperationException {
        String path = String.format("%s/create", PREFIX);
        OperationResult operationResult = Client.getWebTarget().path(path)
                .request().post(Entity.json(createRequest))
                .readEntity(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
        return (Integer) operationResult.getObjectId();
    }

    /**
     * The view type is sent by its enum constant name. A null viewIndex leaves its value empty, so
     * type X with no index gives rawvalues/view/get/view_type=X&view_index=.
     */
    public static RawValuesViewDescriptor getView(RawValuesViewType viewType, Integer viewIndex) {
        String path = String.format("%s/get/view_type=%s&view_index=%s",
                PREFIX, viewType.name(), viewIndex != null ? Integer.toString(viewIndex) : "");
        return Client.getWebTarget().path(path)
                .request().get(RawValuesViewDescriptor.class);
    }

    /**
     * The removal is sent as a GET, and a failure shows up only as the thrown exception.
     */
    public static void remove(int customViewIndex) throws DAOOperationException {
        String path = String.format("%s/remove/custom_view_index=%s", PREFIX, Integer.toString(customViewIndex));
        OperationResult operationResult = Client.getWebTarget().path(path)
                .request().get(OperationResult.class);
        if (operationResult.getType() != ResultType.Success) {
            throw new DAOOperationException(operationResult);
        }
    }

    public static RawValuesViewStateResponse getViewState(RawValuesViewType viewType, Integer viewIndex) {
        String path = String.format("%s/get_state/view_type=%s&view_index=%s",
                PREFIX, viewType.name(), viewIndex != null ? Integer.toString(viewIndex) : "");
        return Client.getWebTarget().path(path)
                .request().get(RawValuesViewStateResponse.class);
    }

    public static RawValuesViewDescriptor[] getViews(RawValuesViewType viewType) {
        String path = String.format("%s/get/view_type=%s", PREFIX, viewType.name());
        return Client.getWebTarget().path(path)
                .request().get(RawValuesViewDescriptor[].class);
    }

    /**
     * Both instants are sent as epoch milliseconds, so Instant.ofEpochSecond(1) becomes from=1000.
     * The OperationResult is returned without checking its type, which leaves failure handling to
     * the caller.
     */
    public static OperationResult synchronizeArchivesWithRAWDB(Instant archiveFromDateTime, Instant archiveToDateTime) {
        String path = String.format("%s/synchronize_archives_with_raw_db/from=%d&to=%d",
                PREFIX, archiveFromDateTime.toEpochMilli(), archiveToDateTime.toEpochMilli());
        return Client.getWebTarget().path(path)
                .request().get(OperationResult.class);
    }

}
