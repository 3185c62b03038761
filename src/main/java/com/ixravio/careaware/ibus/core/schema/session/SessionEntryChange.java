/*
 * Describes one change to a session entry: the entry, whether it was updated in place or added to
 * or removed from a list, and which attribute groups changed. Instances are made through Builder,
 * and the updates set is copied when the change is built. equals and hashCode use all three
 * fields.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class SessionEntryChange {
  
  /**
   * What happened to the entry: an in-place update, or an addition to or removal from a list.
   */
  public static enum Type {
    
    
    UPDATE,
    
    LIST_ADD,
    
    LIST_REMOVE
  }
  
  
  /**
   * Attribute groups of an entry; SessionEntry.InternalState.getUpdates produces these by
   * comparing two state snapshots.
   */
  public static enum Update {
    
    LABEL,
    
    TOOLTIP,
    
    READ_ONLY,
    
    HIDDEN,
    
    DITHERED,

    WARNING,
    
    ERROR,
    
    INDEX,
    
    INPUT,
    
    OPTIONS
  }
  
  
  private final SessionEntry entry;
  
  private final Type type;
  
  private final Set<Update> updates;
  
  
  private SessionEntryChange(Builder builder) {
    this.entry = builder.entry;
    this.type = builder.type;
    this.updates = IBusUtils.copySetOrNullIfEmpty(builder.updates);
  }
  
  
  public SessionEntry getEntry() {
    return entry;
  }
  
  
  public Type getType() {
    return type;
  }
  
  
  public Set<Update> getUpdates() {
    return IBusUtils.unmodifiable(updates);
  }
  
  
  /**
   * True if at least one of the given flags is present; false when no updates are held or no flags
   * are passed.
   */
  public boolean containsUpdate(Update... updates) {
    if (IBusUtils.isEmpty(this.updates)) {
      return false;
    }
    
    for (Update update : updates) {
      if (this.updates.contains(update)) {
        return true;
      }
    }
    return false;
  }
  
  
  
  @Override
  public String toString() {
    return "SessionEntryChange [entry=" + entry + ", type=" + type + ", updates=" + updates + "]";
  }
  
  
  @Override
  public int hashCode() {
    return IBusUtils.hashCode(entry, type, updates);
  }
  
  
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if ((object == null) || (getClass() != object.getClass())) {
      return false;
    }
    
    SessionEntryChange o = (SessionEntryChange) object;
    return (IBusUtils.equal(entry, o.entry))
        && (IBusUtils.equal(type, o.type))
        && (IBusUtils.equal(updates, o.updates));
  }
  
  
  public static class Builder {
    
    private SessionEntry entry;
    
    private Type type;
    
    private Set<Update> updates;
    
    
    public Builder() {}
    
    
    /**
     * Copies entry, type and updates so a new change can be derived from an existing one.
     */
    public Builder(SessionEntryChange copy) {
      entry(copy.entry);
      type(copy.type);
      updates(copy.updates);
    }
    
    
    public Builder entry(SessionEntry entry) {
      this.entry = entry;
      return this;
    }
    
    
    public Builder type(Type type) {
      this.type = type;
      return this;
    }
    
    
    /**
     * Replaces the whole set with the given flags.
     */
    public Builder updates(Update... updates) {
      return updates(Arrays.asList(updates));
    }
    
    
    public Builder updates(Collection<Update> updates) {
      this.updates = IBusUtils.copySetOrNullIfEmpty(updates);
      return this;
    }
    
    
    public Builder addUpdates(Update... updates) {
      return addUpdates(Arrays.asList(updates));
    }
    
    
    /**
     * With no set yet this behaves like updates(Collection); otherwise a null argument is ignored
     * and the given flags are added to the existing set.
     */
    public Builder addUpdates(Collection<Update> updates) {
      if (this.updates == null) {
        return updates(updates);
      } else if (updates != null) {
        this.updates.addAll(updates);
      }
      return this;
    }
    
    
    public SessionEntryChange build() {
      return new SessionEntryChange(this);
    }
  }
}
