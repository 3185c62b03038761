/*
 * Represents a list whose elements are maps. Right after the base constructor, the constructor
 * sets the element type to MAP. elementNob narrows the inherited generic result to ContextMapNob,
 * which callers use to describe each element.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.List;

/**
 * A concrete Nob for a list of {@link ValueType#MAP}
 */
public class ListOfContextMapsNob extends InternalNob.AbstractListNob<ContextMap, ListOfContextMapsNob> {

    ListOfContextMapsNob(SchemaNob schema, String pathPrefix, TypedKey<List<ContextMap>> key) {
        super(schema, pathPrefix, key);
        defineElementType(ValueType.MAP);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ContextMapNob elementNob() {
        return super.<ContextMapNob>elementNob();
    }
}
