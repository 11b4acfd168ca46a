package com.evvelia.atlas.common.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One option of a REST list: an id (a number or a key), a text, and named extra values.
 */
public class RestItem {
    private Object id;
    private String key;
    private String text;
    private Map<String, Object> parameters;

    public RestItem() {
    }

    public RestItem(long id, String text) {
        this.id = id;
        this.text = text;
    }

    public RestItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addParameter(String name, Object value) {
        if (parameters == null) {
            parameters = new LinkedHashMap<String, Object>();
        }
        parameters.put(name, value);
    }
}
