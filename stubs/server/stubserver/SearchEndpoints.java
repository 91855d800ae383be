/*
 * Part of the stub server (see StubServer).
 */
package stubserver;

import java.util.Map;

class SearchEndpoints {

    static void register(Map<String, StubServer.Endpoint> endpoints) {
    }
}
