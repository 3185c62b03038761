/*
 * Value entry for an input key that no schema entry claims, built without a schema node; its
 * getUpdates always returns an empty list.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.Collections;
import java.util.List;

public class UnknownEntry extends ValueEntry<Object> {
  
  
  UnknownEntry(SchemaSession session, SessionEntry parent, ValueType type, String key) {
    super(session, parent, null, type, key);
  }
  
  
  @Override
  List<SessionEntryChange.Update> getUpdates() {
    return Collections.emptyList();
  }
}
