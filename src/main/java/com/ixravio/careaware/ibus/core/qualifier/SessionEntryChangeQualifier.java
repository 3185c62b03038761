package com.ixravio.careaware.ibus.core.qualifier;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Supports qualifying {@link SessionEntryChange} based upon the {@link SessionEntry}, a specific {@link SessionEntryChange.Type} and {@link SessionEntryChange.Update}.
 * 
 */
public class SessionEntryChangeQualifier extends AbstractQualifier<SessionEntryChange>
{
    /**
     * SessionEntries that a SessionEntryChange must match. Defaults to null.
     */
    private Set<SessionEntry> entrys;

    /**
     * SessionEntryChange Type's that it must apply to. Defaults to null.
     */
    private Set<SessionEntryChange.Type> types;

    /**
     * SessionEntryChange Updates that must apply to the SessionEntryChange. A SessionEntryChange will match if any specified update applies. Defaults to null.
     */
    private Set<SessionEntryChange.Update> updates;

    /**
     * Default constructor.
     */
    public SessionEntryChangeQualifier()
    {}

    /**
     * Get the SessionEntries that a SessionEntryChange must match.
     * 
     * @return the sessionEntries that must match.
     */
    public Set<SessionEntry> getEntrys()
    {
        // Null here means the entry is not checked.
        return IBusUtils.unmodifiable(this.entrys);
    }

    /**
     * Get the SessionEntryChange types that it must apply to.
     * 
     * @return entryChange types that it must match.
     */
    public Set<SessionEntryChange.Type> getTypes()
    {
        return IBusUtils.unmodifiable(this.types);
    }

    /**
     * Get the SessionEntryChange Updates that must apply to the SessionEntryChange. A SessionEntryChange will match if any specified update applies.
     * 
     * @return SessionEntryChange Updates that must apply to the SessionEntryChange.
     */
    public Set<SessionEntryChange.Update> getUpdates()
    {
        return IBusUtils.unmodifiable(this.updates);
    }

    /**
     * Set the {@link SessionEntry sessionEntries} that must be match.
     * 
     * @param entrys
     *            the sessionEntries that must be match.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     * 
     * @see SessionEntryChangeQualifier#entry(Collection)
     */
    public SessionEntryChangeQualifier entry(final SessionEntry... entrys)
    {
        return entry(Arrays.asList(entrys));
    }

    /**
     * Set the {@link SessionEntry sessionEntries}s that must match.
     * 
     * @param entrys
     *            the SessionEntries that must match.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     * 
     * @see SessionEntryChangeQualifier#entry(SessionEntry...)
     */
    public SessionEntryChangeQualifier entry(final Collection<SessionEntry> entrys)
    {
        // Replaces any earlier entries. Null or empty input disables the entry check in apply.
        this.entrys = IBusUtils.copySetOrNullIfEmpty(entrys);
        return this;
    }

    /**
     * Adds the specified {@link SessionEntry sessionEntries} to this SessionEntryChangeQualifer.
     * 
     * @param entrys
     *            the sessionEntries to add.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier addEntry(final SessionEntry... entrys)
    {
        return addEntry(Arrays.asList(entrys));
    }

    /**
     * Adds the specified {@link SessionEntry sessionEntries} to this SessionEntryChangeQualifer.
     * 
     * @param entrys
     *            the sessionEntries to add.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier addEntry(final Collection<SessionEntry> entrys)
    {
        // With nothing stored yet, this delegates to entry so the first set is built the same way
        // a plain set call builds it. Later calls add to the stored set.
        if(this.entrys == null)
        {
            return entry(entrys);
        }

        // A null collection leaves the stored entries unchanged.
        if(entrys != null)
        {
            this.entrys.addAll(entrys);
        }

        return this;
    }

    /**
     * Set the {@link SessionEntryChange.Type types} that the SessionEntryChangeQualifer must apply to.
     * 
     * @param types
     *            {@link SessionEntryChange.Type types}.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier type(final SessionEntryChange.Type... types)
    {
        return type(Arrays.asList(types));
    }

    /**
     * Set the {@link SessionEntryChange.Type types} the SessionEntryChange's type must match. If null or empty, then the {@link SessionEntryChange#getType() type} is not considered.
     * 
     * @param types
     *            the {@link SessionEntryChange.Type types} that the SessionEntryChange's type must match.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier type(final Collection<SessionEntryChange.Type> types)
    {
        // Replaces any earlier types. Null or empty input means the change type is not considered.
        this.types = IBusUtils.copySetOrNullIfEmpty(types);
        return this;
    }

    /**
     * Add the {@link SessionEntryChange.Type types} to the SessionEntryChangeQualifier's types.
     * 
     * @param types
     *            {@link SessionEntryChange.Type types}.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier addType(final SessionEntryChange.Type... types)
    {
        return addType(Arrays.asList(types));
    }

    /**
     * Add the {@link SessionEntryChange.Type types} to this SessionEntryChangeQualifier's types.
     * 
     * @param types
     *            the {@link SessionEntryChange.Type types} to add.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder.
     */
    public SessionEntryChangeQualifier addType(final Collection<SessionEntryChange.Type> types)
    {
        // Same lazy first-set rule as addEntry: the first call goes through type(...), and later
        // calls add.
        if(this.types == null)
        {
            return type(types);
        }

        if(types != null)
        {
            this.types.addAll(types);
        }

        return this;
    }

    /**
     * Set the {@link SessionEntryChange.Update updates} that the SessionEntryChangeQualifer must apply to.
     * 
     * @param updates
     *            {@link SessionEntryChange.Update updates} that must apply.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     */
    public SessionEntryChangeQualifier updates(final SessionEntryChange.Update... updates)
    {
        return updates(Arrays.asList(updates));
    }

    /**
     * Set the {@link SessionEntryChange.Update updates} that the SessionEntryChangeQualifer must apply to.
     * 
     * @param updates
     *            {@link SessionEntryChange.Update updates} that must apply.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     */
    public SessionEntryChangeQualifier updates(final Collection<SessionEntryChange.Update> updates)
    {
        // Replaces any earlier updates. Null or empty input disables the update check.
        this.updates = IBusUtils.copySetOrNullIfEmpty(updates);
        return this;
    }

    /**
     * Add the {@link SessionEntryChange.Update updates} to the SessionEntryChangeQualifier's updates.
     * 
     * @param updates
     *            {@link SessionEntryChange.Update updates} that must apply.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     */
    public SessionEntryChangeQualifier addUpdates(final SessionEntryChange.Update... updates)
    {
        return addUpdates(Arrays.asList(updates));
    }

    /**
     * Add the {@link SessionEntryChange.Update updates} to the SessionEntryChangeQualifier's updates.
     * 
     * @param updates
     *            {@link SessionEntryChange.Update updates} that must apply.
     * @return a reference to this, so the {@code SessionEntryChangeQualifier} instance can be used as a builder
     */
    public SessionEntryChangeQualifier addUpdates(final Collection<SessionEntryChange.Update> updates)
    {
        // Same lazy first-set rule as addEntry: the first call goes through updates(...), and
        // later calls add.
        if(this.updates == null)
        {
            return updates(updates);
        }

        if(updates != null)
        {
            this.updates.addAll(updates);
        }

        return this;
    }

    /**
     * Entry, type and updates combine with AND, and each unset criterion is skipped. A null change
     * never matches, even when no criteria are set.
     */
    @Override
    public boolean apply(final SessionEntryChange sessionEntryChange)
    {
        if(sessionEntryChange == null)
        {
            return false;
        }

        // Check entry
        if(!IBusUtils.isEmpty(this.entrys) && !this.entrys.contains(sessionEntryChange.getEntry()))
        {
            return false;
        }

        // Check types
        if(!IBusUtils.isEmpty(this.types) && !this.types.contains(sessionEntryChange.getType()))
        {
            return false;
        }

        // Check updates
        if(!IBusUtils.isEmpty(this.updates) && !containsAny(this.updates, sessionEntryChange.getUpdates()))
        {
            return false;
        }

        return true;
    }

    @Override
    public SessionEntryChangeQualifier copy()
    {
        // The copy goes through the setters, so each set is re-copied rather than shared as the
        // same reference.
        return new SessionEntryChangeQualifier().entry(this.entrys).type(this.types).updates(this.updates);
    }

    @Override
    public String toString()
    {
        return "SessionEntryChangeQualifier [entrys=" + entrys + ", types=" + types + ", updates=" + updates + "]";
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares.
        return IBusUtils.hashCode(this.entrys, this.types, this.updates);
    }

    @Override
    public boolean equals(final Object object)
    {
        if(this == object)
        {
            return true;
        }

        if(object == null || getClass() != object.getClass())
        {
            return false;
        }
        final SessionEntryChangeQualifier o = (SessionEntryChangeQualifier)object;
        return IBusUtils.equal(this.entrys, o.entrys)
               && IBusUtils.equal(this.types, o.types)
               && IBusUtils.equal(this.updates, o.updates);
    }
}
