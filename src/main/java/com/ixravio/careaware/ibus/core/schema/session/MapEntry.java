/*
 * Holds a map-valued input whose schema-declared child entries are reused across input changes,
 * with entries for other keys placed after them; the input and output maps are built from the
 * children using the session's configured map class.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * ValueEntry that acts as a Map container for additional ValueEntries as map inputs.
 */
public class MapEntry extends ValueEntry<Object> {

    private final Class<?> mapType;
    private final List<SessionEntry> known;

    MapEntry(SchemaSession session, SessionEntry parent, SchemaNode node, ValueType type) {
        super(session, parent, node, type, node.getKey());
        mapType = session.getOptions().getMapType();
        known = getSession().createEntries(this, node.getChildNodes());
    }

    @Override
    void setInputInternal(Object value) {
        List<SessionEntry> unknown = new ArrayList<>();
        setMapInput(getSession(), this, value, known, unknown);
        // Declared entries come first, then the extra ones; since the unknown list is new on each
        // call, extra entries from an earlier input are not kept.
        unknown.addAll(0, known);
        childEntries = unknown;
        updateNextLevel();
    }

    @Override
    void updateValues() {
        state.inputValue = captureMapInput(mapType, childEntries);
        super.updateValues();
    }

    @Override
    Object captureOutput() {
        return captureMapOutput(mapType, childEntries);
    }

}
