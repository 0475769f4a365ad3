// Stand-in for the Dynatrace event payload (not served): keeps the properties it is given.
package com.dynatrace.agent.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventData {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public EventData addEventProperty(String name, Object value) { properties.put(name, value); return this; }
}
