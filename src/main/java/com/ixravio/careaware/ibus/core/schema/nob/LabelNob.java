package com.ixravio.careaware.ibus.core.schema.nob;

/**
 * A Nob that doesn't represent a {@link ValueType}. Useful when labeling or grouping things together on the
 * client.
 */
public class LabelNob extends InternalNob.AbstractNob<LabelNob> {

    LabelNob(SchemaNob schema, String pathPrefix) {
        // No value type and a blank "label" key, because a label holds no value.
        super(schema, null, pathPrefix, schema.createBlankKey("label"));
    }
}
