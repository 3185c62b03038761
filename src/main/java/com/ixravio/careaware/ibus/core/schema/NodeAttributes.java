package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.TypedKey;

import java.util.concurrent.TimeUnit;

/**
 * Predefined keys used to provide special attributes for {@link SchemaNode} objects.
 */
public class NodeAttributes {
    /**
     * Holds constants only and is never instantiated.
     */
    private NodeAttributes() {
    }

    /**
     * A standard schema key for nodes that represent passwords
     */
    public static final TypedKey<Boolean> TYPE_PASSWORD = TypedKey.of("schema.custom.type.password");

    /**
     * A standard schema key for nodes that represent hyperlinks
     */
    public static final TypedKey<Boolean> TYPE_HYPERLINK = TypedKey.of("schema.custom.type.hyperlink");

    /**
     * A standard schema key for nodes that represent time duration values
     */
    public static final TypedKey<TimeUnit> TYPE_TIME_DURATION = TypedKey.of("schema.custom.type.time");

    /**
     * A standard schema key for nodes that represent a single hour of the day
     */
    public static final TypedKey<Boolean> TYPE_TIME_HOUR_OF_DAY = TypedKey.of("schema.custom.type.hourOfDay");

    /**
     * A standard schema key for nodes that represent a single minute of the hour
     */
    public static final TypedKey<Boolean> TYPE_TIME_MINUTE_OF_HOUR = TypedKey.of("schema.custom.type.minuteOfHour");

    /**
     * A standard schema key for nodes that represent location ids
     */
    public static final TypedKey<Boolean> TYPE_LOCATION_ID = TypedKey.of("schema.custom.type.location");

    /**
     * A standard schema key for nodes that represent a list of location ids
     */
    public static final TypedKey<Boolean> TYPE_LOCATION_ID_LIST = TypedKey.of("schema.custom.type.location.list");

    /**
     * A standard schema key for nodes that represent device ids
     */
    public static final TypedKey<Boolean> TYPE_DEVICE_ID = TypedKey.of("schema.custom.type.device");

    /**
     * A standard schema key for nodes that represent a list of device ids
     */
    public static final TypedKey<Boolean> TYPE_DEVICE_ID_LIST = TypedKey.of("schema.custom.type.device.list");

    /**
     * A standard schema key for nodes that represent file directories
     */
    public static final TypedKey<Boolean> TYPE_FILE_DIRECTORY = TypedKey.of("schema.custom.type.file.directory");

    /**
     * A standard schema key for nodes that the UI should display as a table
     */
    public static final TypedKey<Boolean> TABLE_VIEW = TypedKey.of("schema.custom.table");

    /**
     * A standard schema key for nodes that the UI should start collapsed
     */
    public static final TypedKey<Boolean> COLLAPSED = TypedKey.of("schema.custom.collapsed");

    /**
     * A standard schema key mapping a text field to a desired number of lines the UI will display
     */
    public static final TypedKey<Integer> LINE_COUNT = TypedKey.of("schema.custom.line.count");
}
