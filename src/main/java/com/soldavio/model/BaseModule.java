package com.soldavio.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of every server object: its id and creation time (epoch ms as a decimal string).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseModule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys the server assigns; removeMetadata strips them from client-built JSON.
     */
    private static final String[] METADATA_KEYS = {"_id", "created"};

    private static ObjectMapper mapper;

    public String _id;
    public String created;

    public BaseModule() {
    }

    /**
     * Removes the server-assigned keys (_id, created) from every object of a JSON object or
     * array text, at any depth. Null gives null; text that is not JSON comes back unchanged.
     */
    public static String removeMetadata(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonNode root = getMapper().readTree(json);
            if (root == null) {
                return json;
            }
            strip(root);
            return getMapper().writeValueAsString(root);
        } catch (IOException e) {
            e.printStackTrace();
            return json;
        }
    }

    private static void strip(JsonNode node) {
        if (node.isObject()) {
            ((ObjectNode) node).remove(java.util.Arrays.asList(METADATA_KEYS));
        }
        Iterator<JsonNode> children = node.getElements();
        while (children.hasNext()) {
            strip(children.next());
        }
    }

    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }
}
