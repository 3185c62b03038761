package com.ixravio.careaware.ibus.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContextMap is a {@code String} keyed {@link Map} of untyped values with methods for
 * getting {@link TypedKey} object values.<br>
 * <br>
 */
public class ContextMap
{
    /**
     * A {@code ContextMap} singleton that represents the empty context.
     */
    public static final ContextMap EMPTY = ContextMap.newBuilder().build();

    // Null when the context is empty
    private final Map<String,Object> map;

    /**
     * Returns a new {@code ContextMap} builder.
     *
     * @return A new {@code ContextMap} builder.
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Returns a new {@code ContextMap} builder.
     *
     * @param copy A map of {@code ContextMap} entries to copy.
     * @return A new {@code ContextMap} builder.
     */
    public static Builder newBuilder( final ContextMap copy )
    {
        return new Builder( copy );
    }

    /**
     * Creates the immutable {@code ContextMap} using the given {@code builder}.
     *
     * @param builder ContextMap builder.
     */
    private ContextMap( final Builder builder )
    {
        // The map comes from the helper and is null for an empty context, so every reader below
        // checks for null first. The builder stays usable after build().
        this.map = IBusUtils.copyMapOrNullIfEmpty( builder.map );
    }

    /**
     * Returns the number of ContextMap entries.
     *
     * @return The number of ContextMap entries; or {@code zero} if a {@code Map} is
     *         undefined or empty.
     */
    public int size()
    {
        // A null map counts as zero entries, so an empty instance built elsewhere reports the same
        // size as EMPTY.
        return map != null ? map.size() : 0;
    }

    /**
     * Returns whether or not the ContextMap is empty.<br>
     * <br>
     * An identity check will often be made against the {@link #EMPTY} singleton object
     * to maintain reference equality and increase performance. However, an
     * {@code isEmpty()} check should be used in cases when only the contents of the
     * {@code ContextMap} matter and it is uncertain whether or not the reference is
     * the {@link #EMPTY} singleton object.
     *
     * @return {@code True} if the {@code ContextMap} is empty. {@code False} otherwise.
     *         <br>
     *         <br>
     *
     * @see #EMPTY
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Returns whether or not the given {@code key} is defined in this ContextMap.
     *
     * @param key Key to resolve.
     * @return {@code True} if the {@code key} is defined in this map; {@code false}
     *         otherwise.
     */
    public boolean containsKey( final TypedKey<?> key )
    {
        // The null check short-circuits, so a null key throws only when this map has entries.
        return map != null && map.containsKey( key.getKey() );
    }

    /**
     * Returns whether or not the given {@code value} is defined in this ContextMap.
     *
     * @param value Value to resolve.
     * @return {@code True} if the {@code value} is defined in this map; {@code false}
     *         otherwise.
     */
    public boolean containsValue( final Object value )
    {
        return map != null && map.containsValue( value );
    }

    /**
     * Returns the {@code TypedKey} value associated with given {@code key}.
     *
     * @param key Key to resolve.
     * @param <T> Type of the value associated with the {@code TypedKey}.
     * @return The {@code TypedKey} value associated with given {@code key};
     *         {@code null} if the {@code key} is not defined.
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( final TypedKey<T> key )
    {
        // Passes a null default, so a missing key and a key stored with a null value both return
        // null.
        return get( key, null );
    }

    /**
     * Returns the {@code TypedKey} value associated with given {@code key}. Returns
     * {@code defaultValue} if the {@code key} is not defined.
     *
     * @param key Key to resolve.
     * @param defaultValue Value to return if the {@code key} is not defined.
     * @param <T> Type of the value associated with the {@code TypedKey}.
     * @return The {@code TypedKey} value associated with given {@code key}; or
     *         {@code defaultValue} if the {@code key} is not defined.
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( final TypedKey<T> key, final T defaultValue )
    {
        final Object value = map != null ? map.get( key.getKey() ) : null;
        // A stored null is treated as a missing key and yields defaultValue. The cast is unchecked
        // under erasure, so a value of the wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return value != null ? (T)value : defaultValue;
    }

    /**
     * Returns the {@code TypedKey List} value associated with given {@code key}.
     *
     * @param key Key to resolve.
     * @param <T> Type of the List value associated with the {@code TypedKey}.
     * @return The {@code TypedKey List} value associated with given {@code key};
     *         an empty list if the {@code key} is not defined.
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> getList( final TypedKey<List<T>> key )
    {
        final Object value = map != null ? map.get( key.getKey() ) : null;
        // Only the List itself is cast. Elements are not checked, so a list of the wrong element
        // type fails later, when an element is read.
        return value != null ? (List<T>)value : IBusUtils.emptyList();
    }

    /**
     * Returns the {@code TypedKey ContextMap} value associated with given {@code key}.
     *
     * @param key Key to resolve.
     * @return The {@code TypedKey ContextMap} value associated with given {@code key};
     *         {@link #EMPTY} if the {@code key} is not defined.
     */
    @SuppressWarnings( "unchecked" )
    public ContextMap getContextMap( final TypedKey<ContextMap> key )
    {
        final Object value = map != null ? map.get( key.getKey() ) : null;
        // This cast is to a concrete class, so a non-ContextMap value throws ClassCastException
        // inside this method.
        return value != null ? (ContextMap)value : ContextMap.EMPTY;
    }

    /**
     * Returns an unmodifiable {@link Map} of {@code key} keys and corresponding
     * values.<br>
     * <br>
     * <br>
     * <b>WARNING</b>: Convenience method for creating new key/value combinations only.
     * Use {@link #get(TypedKey)} when getting values.
     *
     * @return The unmodifiable {@code Map} of {@code key} keys and corresponding values.
     */
    public Map<String,Object> map()
    {
        // keySet(), values() and entrySet() all go through this method, so they share its
        // read-only view and its handling of the null map.
        return IBusUtils.unmodifiable( map );
    }

    /**
     * Returns a {@code Set} view of the keys contained in this {@link #map()}. The set
     * is backed by the map.
     *
     * @return A set view of the keys contained in the map.
     */
    public Set<String> keySet()
    {
        return map().keySet();
    }

    /**
     * Returns a {@code Collection} view of the values contained in this {@link #map()}.
     * The collection is backed by the map.
     *
     * @return A {@code Collection} view of the values contained in this {@link #map()}.
     */
    public Collection<Object> values()
    {
        return map().values();
    }

    /**
     * Returns a {@code Set} view of the mappings contained in this {@link #map()}. The
     * set is backed by the map.
     *
     * @return A set view of the mappings contained in the map.
     */
    public Set<Map.Entry<String,Object>> entrySet()
    {
        return map().entrySet();
    }

    /**
     * Returns a new {@code ContextMap} builder populated with the contents of this
     * {@code ContextMap}.
     *
     * @return A new {@code ContextMap} builder.
     */
    public Builder builder()
    {
        return new Builder( this );
    }

    /**
     * Returns a new {@code ContextMap} builder populated with the contents of this
     * {@code ContextMap}.
     *
     * @return A new {@code ContextMap} builder.
     */
    public Builder copy()
    {
        // Same result as builder(). Each call returns an independent builder.
        return new Builder( this );
    }

    @Override
    public String toString()
    {
        return "ContextMap [" + IBusUtils.toString( entrySet(), ", " ) + "]";
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals(): the Map sum of key ^ value hashes, with array values hashed
        // by content as IBusUtils.mapEquals compares them.
        int hash = 0;
        if ( map != null )
        {
            for ( final Map.Entry<String,Object> entry : map.entrySet() )
            {
                hash += entry.getKey().hashCode() ^ IBusUtils.hashCode( entry.getValue() );
            } // end for
        } // end if
        return hash;
    }

    @Override
    public boolean equals( final Object object )
    {
        if ( this == object )
        {
            return true;
        } // end if
        // Requires an exact class match, so an instance of any other class is never equal, even
        // one that holds the same entries.
        if ( object == null || getClass() != object.getClass() )
        {
            return false;
        } // end if
        final ContextMap o = (ContextMap)object;
        return IBusUtils.equal( map, o.map );
    }

    /**
     * ContextMap builder.
     */
    public static class Builder
    {
        private final Map<String,Object> map;

        /**
         * Creates a {@code ContextMap} builder.
         */
        public Builder()
        {
            // Insertion order is kept. Re-putting an existing key replaces its value but keeps its
            // original position, so iteration follows the order in which each key was first added.
            map = new LinkedHashMap<>();
        }

        /**
         * Creates a {@code ContextMap} builder.
         *
         * @param copy ContextMap entries to copy.
         */
        public Builder( final ContextMap copy )
        {
            map = new LinkedHashMap<>();
            // A null copy gives an empty builder.
            if ( copy != null )
            {
                // Reads the source's field directly, which is null when the source is empty.
                // putAll(Map) ignores null.
                putAll( copy.map );
            } // end if
        }

        /**
         * Adds the given {@code TypedKey} value to the {@code ContextMap}, replacing any
         * value previously associated with {@code key}.
         *
         * @param key Key with which the specified {@code value} is associated.
         * @param value Value to be associated with the specified {@code key}.
         * @param <T> Type of the {@code value} associated with the {@code TypedKey}.
         * @return This {@code ContextMap} builder.
         *
         * @see #remove(TypedKey)
         */
        public <T> Builder put( final TypedKey<T> key, final T value )
        {
            // A null value removes the key rather than storing null, so put(key, null) clears any
            // earlier value.
            if ( value == null )
            {
                return remove( key );
            } // end if
            map.put( key.getKey(), value );
            return this;
        }

        /**
         * Copies all of the mappings from the given map into this {@code ContextMap},
         * removing or replacing any mappings previously contained in the particular
         * {@code keys}.
         *
         * @param map ContextMap to be added to this builder.
         * @return This {@code ContextMap} builder.
         *
         * @see #put(TypedKey, Object)
         * @see #putIfAbsent(ContextMap)
         */
        public Builder putAll( final ContextMap map )
        {
            if ( map != null )
            {
                putAll( map.map );
            } // end if
            return this;
        }

        /**
         * Copies all of the mappings from the given map into this {@code ContextMap},
         * removing or replacing any mappings previously contained in the particular
         * {@code keys}.
         *
         * @param map ContextMap to be added to this builder.
         * @return This {@code ContextMap} builder.
         *
         * @see #put(TypedKey, Object)
         * @see #putIfAbsent(Map)
         */
        public Builder putAll( final Map<String,?> map )
        {
            if ( map != null )
            {
                this.map.putAll( map );
                // A null key from the source map is dropped. Null values are kept, unlike put(),
                // and get() then treats them as absent while containsKey() still reports them.
                this.map.remove( null );
            } // end if
            return this;
        }

        /**
         * If the specified key is not already associated with a value, associates it
         * with the given value. Returns this {@code ContextMap} Builder.
         *
         * @param key Key with which the specified value is to be associated.
         * @param value Value to be associated with the specified key.
         * @param <T> Type of the {@code value} associated with the {@code TypedKey}.
         * @return This {@code ContextMap} builder.
         *
         * @see #putAll(ContextMap)
         * @see #putAll(Map)
         */
        public <T> Builder putIfAbsent( final TypedKey<T> key, final T value )
        {
            // A null value never inserts anything. An existing key keeps its current value,
            // including a null one stored through putAll(Map).
            if ( value != null && !map.containsKey( key.getKey() ) )
            {
                map.put( key.getKey(), value );
            } // end if
            return this;
        }

        /**
         * Copies all of the mappings from the given map into this {@code ContextMap} if
         * the mapping particular {@code keys} are not already mapped to a value,
         * associating those particular {@code keys} with the given value. Returns this
         * {@code ContextMap} Builder.
         *
         * @param map ContextMap to be added to this builder.
         * @return This {@code ContextMap} builder.
         *
         * @see #putIfAbsent(TypedKey, Object)
         * @see #putAll(ContextMap)
         */
        public Builder putIfAbsent( final ContextMap map )
        {
            if ( map != null )
            {
                putIfAbsent( map.map );
            } // end if
            return this;
        }

        /**
         * Copies all of the mappings from the given map into this {@code ContextMap} if
         * the mapping particular {@code keys} are not already mapped to a value,
         * associating those particular {@code keys} with the given value. Returns this
         * {@code ContextMap} Builder.
         *
         * @param map ContextMap to be added to this builder.
         * @return This {@code ContextMap} builder.
         *
         * @see #putIfAbsent(TypedKey, Object)
         * @see #putAll(Map)
         */
        public Builder putIfAbsent( final Map<String,?> map )
        {
            if ( map != null )
            {
                for ( final Map.Entry<String,?> entry : map.entrySet() )
                {
                    // Applies the same rule per entry: entries with null values are skipped, and
                    // keys already present keep their current values.
                    if ( entry.getValue() != null && !this.map.containsKey( entry.getKey() ) )
                    {
                        this.map.put( entry.getKey(), entry.getValue() );
                    } // end if
                } // end for
            } // end if
            return this;
        }

        /**
         * Removes the mapping for a key from this {@code ContextMap} if it is present
         *
         * @param key Key whose mapping is to be removed from the {@code ContextMap}.
         * @return This {@code ContextMap} builder.
         *
         * @see #removeAll(Collection)
         */
        public Builder remove( final TypedKey<?> key )
        {
            map.remove( key.getKey() );
            return this;
        }

        /**
         * Removes the mapping of all {@code Context} keys that are contained in
         * {@code keys}.
         *
         * @param keys Keys whose mapping is to be removed from the
         *            {@code ContextMap}.
         * @return This {@code ContextMap} builder.
         *
         * @see #remove(TypedKey)
         */
        public Builder removeAll( final Collection<? extends TypedKey<?>> keys )
        {
            // keys must not be null. Keys that are not present are ignored.
            for ( TypedKey<?> key : keys )
            {
                map.remove( key.getKey() );
            } // end for
            return this;
        }

        /**
         * Removes all of the mappings from this {@code ContextMap}.
         *
         * @return This {@code ContextMap} builder.
         */
        public Builder clear()
        {
            map.clear();
            return this;
        }

        /**
         * Retains only the mappings in this {@code ContextMap} that are contained in
         * {@code keys}.
         *
         * @param keys Keys whose mapping is to be retained in the
         *            {@code ContextMap}.
         * @return This {@code ContextMap} builder.
         *
         * @see Collection#retainAll(Collection)
         */
        public Builder retainAll( final Collection<? extends TypedKey<?>> keys )
        {
            // Converts to the string keys, because the map is keyed by TypedKey.getKey() rather
            // than by TypedKey.
            final List<String> keySet = new ArrayList<>( keys.size() );
            for ( TypedKey<?> key : keys )
            {
                keySet.add( key.getKey() );
            } // end for
            // Retaining through the key view removes the other entries from the backing map.
            // Example: entries a, b, c with keys [a, c] leaves a and c. An empty keys collection
            // clears every entry.
            map.keySet().retainAll( keySet );
            return this;
        }

        /**
         * Returns the {@code TypedKey} value associated with given {@code key}.
         *
         * @param key Key to resolve.
         * @param <T> Type of the value associated with the {@code TypedKey}.
         * @return The {@code TypedKey} value associated with given {@code key};
         *         {@code null} if the {@code key} is not defined.
         */
        @SuppressWarnings( "unchecked" )
        public <T> T get( final TypedKey<T> key )
        {
            return get( key, null );
        }

        /**
         * Returns the {@code TypedKey} value associated with given {@code key}. Returns
         * {@code defaultValue} if the {@code key} is not defined.
         *
         * @param key Key to resolve.
         * @param defaultValue Value to return if the {@code key} is not defined.
         * @param <T> Type of the value associated with the {@code TypedKey}.
         * @return The {@code TypedKey} value associated with given {@code key}; or
         *         {@code defaultValue} if the {@code key} is not defined.
         */
        @SuppressWarnings( "unchecked" )
        public <T> T get( final TypedKey<T> key, final T defaultValue )
        {
            final Object value = map.get( key.getKey() );
            // Same rule as ContextMap.get: a stored null yields defaultValue.
            return value != null ? (T)value : defaultValue;
        }

        /**
         * Returns the {@code TypedKey List} value associated with given {@code key}.
         *
         * @param key Key to resolve.
         * @param <T> Type of the List value associated with the {@code TypedKey}.
         * @return The {@code TypedKey List} value associated with given {@code key};
         *         an empty list if the {@code key} is not defined.
         */
        @SuppressWarnings( "unchecked" )
        public <T> List<T> getList( final TypedKey<List<T>> key )
        {
            final Object value = map.get( key.getKey() );
            return value != null ? (List<T>)value : IBusUtils.emptyList();
        }

        /**
         * Returns the {@code TypedKey ContextMap} value associated with given
         * {@code key}.
         *
         * @param key Key to resolve.
         * @return The {@code TypedKey ContextMap} value associated with given
         *         {@code key}; {@link ContextMap#EMPTY} if the {@code key} is not defined.
         */
        @SuppressWarnings( "unchecked" )
        public ContextMap getContextMap( final TypedKey<ContextMap> key )
        {
            final Object value = map.get( key.getKey() );
            return value != null ? (ContextMap)value : ContextMap.EMPTY;
        }

        /**
         * Returns the {@code TypedKey<T>} value associated with given {@code key}, or
         * {@code defaultValue} if the {@code key} is not defined and sets the new
         * {@code defaultValue} in this {@code ContextMap} builder.
         *
         * @param key Key to resolve.
         * @param defaultValue Value to return and set if the {@code key} is not defined.
         * @param <T> Type of the value associated with the {@code TypedKey}.
         * @return The {@code TypedKey} value associated with given {@code key}; or
         *         {@code defaultValue} if the {@code key} is not defined.
         *
         * @see #put(TypedKey, Object)
         */
        public <T> T getOrSet( final TypedKey<T> key, final T defaultValue )
        {
            // Uses get(), so a key stored with a null value counts as missing and is overwritten.
            final T object = get( key );
            if ( object != null )
            {
                return object;
            } // end if
            // A null defaultValue goes to put(), which removes the key, and null is returned.
            put( key, defaultValue );
            return defaultValue;
        }

        /**
         * Returns the modifiable {@link Map} of {@code key} keys and corresponding values
         * backing this builder.<br>
         * <br>
         * <br>
         * <b>WARNING</b>: Convenience method for creating new key/value combinations
         * only. Use {@link #get(TypedKey)} when getting values.
         *
         * @return The {@code Map} of {@code key} keys and corresponding values backing
         *         this builder.
         */
        public Map<String,Object> map()
        {
            // This is the live backing map. Writes through it bypass put()'s null handling, and
            // they also change any map later returned from build().
            return map;
        }

        /**
         * Returns a {@code Set} view of the keys contained in this {@link #map()}. The
         * set is backed by the map.
         *
         * @return A set view of the keys contained in the map.
         */
        public Set<String> keySet()
        {
            return map().keySet();
        }

        /**
         * Returns a {@code Collection} view of the values contained in this
         * {@link #map()}. The collection is backed by the map.
         *
         * @return A {@code Collection} view of the values contained in this
         *         {@link #map()}.
         */
        public Collection<Object> values()
        {
            return map().values();
        }

        /**
         * Returns a {@code Set} view of the mappings contained in this {@link #map()}.
         * The set is backed by the map.
         *
         * @return A set view of the mappings contained in the map.
         */
        public Set<Map.Entry<String,Object>> entrySet()
        {
            return map().entrySet();
        }

        /**
         * Returns a new {@code ContextMap} built from the current state of this builder.
         *
         * @return A {@code ContextMap} built from the current state of this builder.
         */
        public ContextMap build()
        {
            // May be called repeatedly. Each call reflects the builder's state at that moment.
            return new ContextMap( this );
        }

        /**
         * Returns a new {@code ContextMap} built from the current state of this builder,
         * or {@code null} if the {@code ContextMap} would have been empty.
         *
         * @return A {@code ContextMap} built from the current state of this builder, or
         *         {@code null} if the {@code ContextMap} would have been empty.
         */
        public ContextMap buildOrNullIfEmpty()
        {
            // Unlike build(), which always returns an instance, this returns null when there are
            // no entries.
            if ( IBusUtils.isEmpty( map ) )
            {
                return null;
            } // end if
            return new ContextMap( this );
        }
    } // end static class
} // end class
