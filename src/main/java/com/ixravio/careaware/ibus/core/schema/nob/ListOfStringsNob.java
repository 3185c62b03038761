/*
 * Represents a list of strings. The constructor sets the element type to STRING immediately after
 * the base constructor, and elementNob narrows the inherited generic element Nob to StringNob.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.List;

/**
 * A concrete Nob for a list of {@link ValueType#STRING}
 */
public class ListOfStringsNob extends InternalNob.AbstractListNob<String, ListOfStringsNob> {

    ListOfStringsNob(SchemaNob schema, String pathPrefix, TypedKey<List<String>> key) {
        super(schema, pathPrefix, key);
        defineElementType(ValueType.STRING);
    }

    @SuppressWarnings("unchecked")
    @Override
    public StringNob elementNob() {
        return super.<StringNob>elementNob();
    }
}
