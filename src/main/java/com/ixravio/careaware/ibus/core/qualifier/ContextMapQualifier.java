package com.ixravio.careaware.ibus.core.qualifier;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Supports qualifying ContextMaps based upon entry keys and values.
 * 
 */
public class ContextMapQualifier extends AbstractQualifier<ContextMap>
{
    /**
     * Entries of the ContextMap that must exist. If a key maps to a set, then the qualifier applies
     * if any value of the set is matched. A key mapping to null only has to be present. Defaults to
     * null.
     */
    private Map<String, Set<Object>> entries;

    /**
     * Default constructor.
     */
    public ContextMapQualifier()
    {}

    /**
     * Get the entries of the ContextMap that must exist.
     * 
     * @return the entries of the ContextMap that must exist.
     */
    public Map<String, Set<Object>> getEntries()
    {
        // The returned map is produced from the stored map by IBusUtils.unmodifiable, so callers
        // should read from it and change entries through the builder methods.
        return IBusUtils.unmodifiable(entries);
    }

    /**
     * Set all the specified {@link TypedKey keys} must exist in the ContextMap being qualified.
     * 
     * @param keys
     *            the keys that must exist.
     * @return a reference to this, so the {@code ContextMapQualifier} instance can be used as a
     *         builder
     */
    public ContextMapQualifier containsKey(final TypedKey<?>... keys)
    {
        // Goes through the collection overload, so earlier entries are dropped rather than merged.
        return containsKey(TypedKey.getKeys(Arrays.asList(keys)));
    }

    /**
     * Set all the specified keys must exist in the ContextMap being qualified. Replaces any
     * previously specified entries.
     * 
     * @param keys
     *            the keys that must exist.
     * @return a reference to this, so the {@code ContextMapQualifier} instance can be used as a
     *         builder
     */
    public ContextMapQualifier containsKey(final Collection<String> keys)
    {
        // Clearing first makes this a replace instead of an add. Every key is then stored with a
        // null value set, which apply treats as "key must be present, any value".
        this.entries = null;
        for (final String key : keys)
        {
            containsEntry(key, (Set<Object>) null);
        }
        return this;
    }

    /**
     * Set a {@link TypedKey key} value must exist in the ContextMap being qualified. If no values
     * are specified, then the key must be present, but the value is treated strictly as a wildcard.
     * 
     * @param key
     *            the key that must exist.
     * @param values
     *            the possible values associated with the key.
     * @return a reference to this, so the {@code ContextMapQualifier} instance can be used as a
     *         builder
     */
    public <T> ContextMapQualifier containsEntry(final TypedKey<T> key, final T... values)
    {
        return containsEntry(key.getKey(), Arrays.asList(values));
    }

    /**
     * Set a key value must exist in the ContextMap being qualified. If no values are specified,
     * then the key must be present, but the value is treated strictly as a wildcard.
     * 
     * @param key
     *            the ContextMap key. If {@code key} is {@code null} or empty, then the entry will be
     *            ignored.
     * @param values
     *            the possible values.
     * @return a reference to this, so the {@code ContextMapQualifier} instance can be used as a
     *         builder
     */
    public ContextMapQualifier containsEntry(final String key, final Collection<?> values)
    {
        // Null and empty keys are dropped without error. If only such keys are given, entries
        // stays null and the qualifier matches any non-null map.
        if (IBusUtils.isEmpty(key))
        {
            return this;
        }
        // The map is created lazily so that an unused qualifier keeps entries null. Insertion
        // order is kept, which is also the order apply checks keys and toString prints them.
        if (entries == null)
        {
            entries = new LinkedHashMap<String, Set<Object>>();
        }

        // A repeated key replaces the earlier value set; the values are not merged.
        entries.put(key, IBusUtils.copySetOrNullIfEmpty(values));
        return this;
    }

    /**
     * Set the specified {@link #getEntries() entries} that must exist on the ContextMap being
     * qualified. The {@code entries} must exist as defined by
     * {@link #containsEntry(String, Collection)}.
     * 
     * @param entries
     *            the entries that must exist as defined by {@link #containsEntry(String, Collection)}.
     * @return a reference to this, so the {@code ContextMapQualifier} instance can be used as a
     *         builder
     * @see #containsEntry(String, Collection)
     */
    public ContextMapQualifier entries(final Map<String, ? extends Set<Object>> entries)
    {
        this.entries = IBusUtils.copyMapOrNullIfEmpty(entries);

        // Disallow null and ''.
        if (this.entries != null)
        {
            // Same key rule as containsEntry: null and empty keys are never kept, even when passed
            // through a whole map.
            this.entries.remove(null);
            this.entries.remove("");
            for (final Map.Entry<String, Set<Object>> entry : this.entries.entrySet())
            {
                // Empty value sets are stored as null, so both spellings of "presence only"
                // compare and hash the same. setValue is allowed while iterating because it does
                // not change the map's structure.
                if (IBusUtils.isEmpty(entry.getValue()))
                {
                    entry.setValue(null);
                }
            }
        }

        return this;
    }

    /**
     * Keys combine with AND and the values within one key combine with OR. With entries {a=[1,2],
     * b=null}, the map {a=2, b=x} matches, but {a=3, b=x} and {a=1} do not.
     */
    @Override
    public boolean apply(final ContextMap contextMap)
    {
        if (contextMap == null)
        {
            return false;
        }

        if (!IBusUtils.isEmpty(this.entries))
        {
            for (final Map.Entry<String, Set<Object>> entry : this.entries.entrySet())
            {
                // Get the value
                final Object value = contextMap.get(TypedKey.of(entry.getKey()));

                // Verify key exists.
                if (value == null)
                {
                    // A key mapped to null in the ContextMap counts as absent.
                    return false;
                }

                // now confirm any value exists
                final Set<Object> values = entry.getValue();
                // Matching uses equals on the stored values, so the ContextMap value must equal
                // one of them, not merely share its type.
                if (!IBusUtils.isEmpty(values) && !values.contains(value))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public ContextMapQualifier copy()
    {
        // The copy goes through entries(), so the same key and empty-set rules are applied to it.
        return new ContextMapQualifier().entries(this.entries);
    }

    @Override
    public String toString()
    {
        return "ContextMapQualifier [entries=" + entries + "]";
    }

    @Override
    public int hashCode()
    {
        return IBusUtils.hashCode(this.entries);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (this == object)
        {
            return true;
        }
        if ((object == null) || (getClass() != object.getClass()))
        {
            return false;
        }

        final ContextMapQualifier o = (ContextMapQualifier)object;
        return IBusUtils.equal(this.entries, o.entries);
    }
}
