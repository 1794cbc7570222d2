/*
 * Fetches raw variable values and raw measured values from the server. Each method posts a
 * GetRawValuesRequest as JSON to one of two endpoints under PREFIX and reads the reply body back
 * as the matching map type.
 */
package de.selnenia.ewms.core.client.rawvalues;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.rawvalues.GetRawValuesRequest;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;

import javax.ws.rs.client.Entity;

public class RawValuesDBDAO {

    private final static String PREFIX = "rawvalues/db";

    /**
     * Posts to rawvalues/db/varvalues/get and deserializes the reply without checking the HTTP
     * status.
     */
    public static VarInstanceValuesCollectionMap getRawVarValues(GetRawValuesRequest request) {
        String path = String.format("%s/varvalues/get", PREFIX);
        return Client.getWebTarget().path(path)
                .request().post(Entity.json(request))
                .readEntity(VarInstanceValuesCollectionMap.class);
    }

    public static VarInstanceMeasuredValuesMap getRawMeasuredValues(GetRawValuesRequest request) {
        String path = String.format("%s/measured_values/get", PREFIX);
        return Client.getWebTarget().path(path)
                .request().post(Entity.json(request))
                .readEntity(VarInstanceMeasuredValuesMap.class);
    }

}
