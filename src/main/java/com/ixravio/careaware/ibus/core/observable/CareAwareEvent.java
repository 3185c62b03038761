package com.ixravio.careaware.ibus.core.observable;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event notification backed by a simple object with common event attributes.  See {@link EventAttribute} for
 * standard attributes.
 */
public final class CareAwareEvent {

    /**
     * ConcurrentHashMap rejects null keys and null values, which is why addAttribute skips them.
     * Values stored here are always Strings.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    /**
     * Every event reports this same name whatever its type.
     */
    private static final String EVENT_NAME = "CareAwareEvent";

    public enum EventAttribute {
        /**
         * The type of event
         */
        TYPE("Type"),
        /**
         * The tenant experiencing the event
         */
        TENANT("Tenant"),
        /**
         * The action that was taken within the bus
         */
        ACTION("Action"),
        /**
         * Cause for the event.  This could be the source user requesting the action
         */
        CAUSE("Cause"),
        /**
         * The target identifier
         */
        TARGET("Target"),
        /**
         * The result of the event
         */
        RESULT("Result"),
        /**
         * If an error, provide the error type
         */
        ERROR("Error"),
        /**
         * Additional detail information about the event.  This could include additional details regarding an error
         */
        DETAIL("Detail");

        private String key;

        public String getKey() {
            return key;
        }

        private EventAttribute(String key) {
            this.key = key;
        }
    }

    public String getName() {
        return EVENT_NAME;
    }

    /**
     * A null type is dropped, so the event then has no TYPE attribute.
     */
    public CareAwareEvent(String type) {
        addAttribute(EventAttribute.TYPE.getKey(), type);
    }

    public static CareAwareEvent newInstance(String type) {
        return new CareAwareEvent(type);
    }

    /**
     * Returns this to allow chaining. Setting an attribute again replaces its earlier value.
     */
    public CareAwareEvent addAttribute(EventAttribute attribute, String value) {
        addAttribute(attribute.getKey(), value);
        return this;
    }

    public Object getAttribute(EventAttribute attribute) {
        return attributes.get(attribute.getKey());
    }

    public Map<String, Object> getAttributes() {
        return IBusUtils.unmodifiable(this.attributes);
    }

    private void addAttribute(String name, String value) {
        // Null names and values are ignored without any error rather than stored.
        if (name != null && value != null) {
            this.attributes.put(name, value);
        }
    }

    @Override
    public String toString() {
        return "CareAwareEvent{" + "attributes=" + attributes + '}';
    }

}
