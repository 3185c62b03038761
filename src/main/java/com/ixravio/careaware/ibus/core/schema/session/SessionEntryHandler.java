/*
 * Callback interface that receives a list of session entry changes in one call.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import java.util.List;

public interface SessionEntryHandler {
  
  
  void handleChanges(List<SessionEntryChange> changes);
}
