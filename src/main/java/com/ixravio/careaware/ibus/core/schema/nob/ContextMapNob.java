/*
 * Represents a map-valued entry. Its constructor forwards the schema, the MAP value type, the path
 * prefix and the key to the shared map-Nob base class.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * A concrete Nob for a {@link ValueType#MAP}
 */
public class ContextMapNob extends InternalNob.AbstractMapNob<ContextMap, ContextMapNob> {

    ContextMapNob(SchemaNob schema, String pathPrefix, TypedKey<ContextMap> key) {
        super(schema, ValueType.MAP, pathPrefix, key);
    }
}
