/*
 * Binds a byte-array key into a schema by handing the schema, the BYTE_ARRAY value type, the path
 * prefix and the key to the shared value-Nob base.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * A concrete Nob for a {@link ValueType#BYTE_ARRAY}
 */
public class ByteArrayNob extends InternalNob.AbstractValueNob<byte[], ByteArrayNob> {

    ByteArrayNob(SchemaNob schema, String pathPrefix, TypedKey<byte[]> key) {
        super(schema, ValueType.BYTE_ARRAY, pathPrefix, key);
    }
}
