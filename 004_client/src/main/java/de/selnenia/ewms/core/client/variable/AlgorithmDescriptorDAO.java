/*
 * Fetches algorithm descriptors from the server under the variable/algorithm_descriptor path,
 * either one by id or all of them, with no transaction parameter.
 */
package de.selnenia.ewms.core.client.variable;

import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;

public class AlgorithmDescriptorDAO {
    
    public static final String PREFIX = "variable/algorithm_descriptor";

    /**
     * A null id is sent as an empty string, which yields the path ".../get/id=".
     */
    public static AlgorithmDescriptor get(String id) {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get/id=%s", id != null ? id : ""))
                .request()
                .get(AlgorithmDescriptor.class);
    }
    
    public static AlgorithmDescriptor[] getAll() {
        return Client.getWebTarget()
                .path(String.format(PREFIX + "/get_all"))
                .request()
                .get(AlgorithmDescriptor[].class);
    }
}
