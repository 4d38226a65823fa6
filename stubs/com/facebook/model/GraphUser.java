/* Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt here): a user's id and name. */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in the SDK, an interface.
 */
public class GraphUser {

    private final Map<String, Object> map = new HashMap<String, Object>();

    public GraphUser(String id, String name) {
        map.put("id", id);
        map.put("name", name);
    }

    public Map<String, Object> asMap() {
        return map;
    }

    public String getName() {
        return (String) map.get("name");
    }
}
