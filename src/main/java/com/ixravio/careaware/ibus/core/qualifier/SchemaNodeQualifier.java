package com.ixravio.careaware.ibus.core.qualifier;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Supports qualifying {@link SchemaNode SchemaNodes} based upon their {@link ValueType}, {@link SchemaNode#getKey() key} and {@link SchemaNode#getPath() path} and {@link SchemaNode#getChildNodes() child nodes}.
 * 
 */
public class SchemaNodeQualifier extends AbstractQualifier<SchemaNode>
{
    /**
     * {@link ValueType ValueTypes} of the schema that must be present. Defaults to null.
     */
    private Set<ValueType> valueTypes;

    /**
     * Keys of the schema that must be present. Defaults to null.
     */
    private Set<String> keys;

    /**
     * Paths of the schema that must be present. Defaults to null.
     */
    private Set<String> paths;

    /**
     * {@link SchemaNodeQualifier} that is applied to the {@link SchemaNode#getChildNodes() child nodes} of any node being qualified, such that it
     * applies to at least one {@code SchemaNode} child node. Defaults to null.
     */
    private SchemaNodeQualifier childNodes;

    /**
     * Default constructor.
     */
    public SchemaNodeQualifier()
    {}

    /**
     * Get the {@link ValueType ValueTypes} of the schema that must be present. Returns null or empty, if they do not need to be present.
     * 
     * @return {@link ValueType ValueTypes} of the schema that must be present.
     */
    public Set<ValueType> getValueTypes()
    {
        // Null here means the value type is not checked at all.
        return IBusUtils.unmodifiable(this.valueTypes);
    }

    /**
     * Get the keys of the schema that must be present. Returns null or empty, if they do not need to be present.
     * 
     * @return keys of the schema that must be present.
     */
    public Set<String> getKeys()
    {
        return IBusUtils.unmodifiable(this.keys);
    }

    /**
     * Get the paths of the schema that must be present. Returns null or empty, if they do not need to be present.
     * 
     * @return paths of the schema that must be present.
     */
    public Set<String> getPaths()
    {
        return IBusUtils.unmodifiable(this.paths);
    }

    /**
     * Get one child schema qualifier. When set, the qualifier must apply to any of the child nodes in order to match.
     * 
     * @return {@link #childNodes} or child schema qualifier.
     */
    public SchemaNodeQualifier getChildNodes()
    {
        // The stored qualifier is returned directly, not a copy; childNodes(...) is the place
        // where copying happens.
        return this.childNodes;
    }

    /**
     * Set the {@link ValueType ValueTypes} of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param valueTypes
     *            {@link ValueType ValueTypes} of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier valueType(final ValueType... valueTypes)
    {
        return valueType(Arrays.asList(valueTypes));
    }

    /**
     * Set the {@link ValueType ValueTypes} of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param valueTypes
     *            {@link ValueType ValueTypes} of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier valueType(final Collection<ValueType> valueTypes)
    {
        // Replaces any earlier value types. Null or empty input disables the value type check.
        this.valueTypes = IBusUtils.copySetOrNullIfEmpty(valueTypes);
        return this;
    }

    /**
     * Adds the valueTypes one or more {@link ValueType ValueTypes} of the schema that must be present to the SchemaNodeQualifier. Does nothing if no {@link ValueType ValueTypes} are provided.
     * 
     * @param valueTypes
     *            one or more {@link ValueType ValueTypes} that must be present to add to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addValueType(final ValueType... valueTypes)
    {
        return addValueType(Arrays.asList(valueTypes));
    }

    /**
     * Adds the valueTypes one or more {@link ValueType ValueTypes} of the schema that must be present to the SchemaNodeQualifier. Does nothing if no {@link ValueType ValueTypes} are provided.
     * 
     * @param valueTypes
     *            one or more {@link ValueType ValueTypes} that must be present to add to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addValueType(final Collection<ValueType> valueTypes)
    {
        // With nothing stored yet, this delegates to valueType so the first set is built the same
        // way a plain set call builds it. Later calls add to the stored set.
        if(this.valueTypes == null)
        {
            return valueType(valueTypes);
        }

        // A null collection leaves the stored value types unchanged.
        if(valueTypes != null)
        {
            this.valueTypes.addAll(valueTypes);
        }

        return this;
    }

    /**
     * Set the keys of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param keys
     *            keys of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier key(final String... keys)
    {
        return key(Arrays.asList(keys));
    }

    /**
     * Set the keys of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param keys
     *            keys of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier key(final Collection<String> keys)
    {
        // Replaces any earlier keys. Null or empty input disables the key check.
        this.keys = IBusUtils.copySetOrNullIfEmpty(keys);
        return this;
    }

    /**
     * Adds the keys one or more keys of the schema that must be present to the SchemaNodeQualifer. Does nothing if no keys are provided.
     * 
     * @param keys
     *            one or more keys to add that must be present to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addKey(final String... keys)
    {
        return addKey(Arrays.asList(keys));
    }

    /**
     * Adds the keys one or more keys of the schema that must be present to the SchemaNodeQualifer. Does nothing if no keys are provided.
     * 
     * @param keys
     *            one or more keys to add that must be present to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addKey(final Collection<String> keys)
    {
        // Same lazy first-set rule as addValueType: the first call goes through key(...), and
        // later calls add.
        if(this.keys == null)
        {
            return key(keys);
        }

        if(keys != null)
        {
            this.keys.addAll(keys);
        }

        return this;
    }

    /**
     * Set the paths of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param paths
     *            paths of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier path(final String... paths)
    {
        return path(Arrays.asList(paths));
    }

    /**
     * Set the paths of the schema that must be present. Null or empty, if they do not need to be present.
     * 
     * @param paths
     *            paths of the schema that must be present.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier path(final Collection<String> paths)
    {
        // Replaces any earlier paths. Null or empty input disables the path check.
        this.paths = IBusUtils.copySetOrNullIfEmpty(paths);
        return this;
    }

    /**
     * Adds the paths one or more paths of the schema that must be present to the SchemaNodeQualifer. Does nothing if no paths are provided.
     * 
     * @param paths
     *            one or more paths to add that must be present to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addPath(final String... paths)
    {
        return addPath(Arrays.asList(paths));
    }

    /**
     * Adds the paths one or more paths of the schema that must be present to the SchemaNodeQualifer. Does nothing if no paths are provided.
     * 
     * @param paths
     *            one or more paths to add that must be present to the SchemaNodeQualifier.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier addPath(final Collection<String> paths)
    {
        // Same lazy first-set rule as addValueType: the first call goes through path(...), and
        // later calls add.
        if(this.paths == null)
        {
            return path(paths);
        }

        if(paths != null)
        {
            this.paths.addAll(paths);
        }

        return this;
    }

    /**
     * Set {@link SchemaNodeQualifier} that is applied to the {@link SchemaNode#getChildNodes() child nodes} of any node being qualified, such that it
     * applies to any {@code SchemaNode} child node. A copy of the given qualifier is stored.
     * 
     * @param childNodes
     *            {@link SchemaNodeQualifier} that is applied to the {@link SchemaNode#getChildNodes() child nodes} of any node being qualified, such that it
     *            applies to any {@code SchemaNode} child node.
     * @return a reference to this, so the {@code SchemaNodeQualifier} instance can be used as a builder
     */
    public SchemaNodeQualifier childNodes(final SchemaNodeQualifier childNodes)
    {
        // The argument is copied, so later builder calls on the caller's instance do not change
        // this qualifier. Because copy() calls this method again, nested child qualifiers are
        // copied all the way down. Passing this qualifier to itself is fine, since the copy is
        // taken before the field is assigned.
        this.childNodes = childNodes == null ? null : childNodes.copy();
        return this;
    }

    /**
     * Every criterion that is set must hold (AND), and within one set any member may match (OR).
     * For example, with keys {a,b} and valueTypes {T}, a node with key b and type T matches. Unset
     * criteria never reject. A null node never matches.
     */
    @Override
    public boolean apply(final SchemaNode schemaNode)
    {
        if(schemaNode == null)
        {
            return false;
        }

        // Check valueTypes
        if(!IBusUtils.isEmpty(this.valueTypes) && !this.valueTypes.contains(schemaNode.getValueType()))
        {
            return false;
        }

        // Check keys
        if(!IBusUtils.isEmpty(this.keys) && !this.keys.contains(schemaNode.getKey()))
        {
            return false;
        }

        // Check paths
        if(!IBusUtils.isEmpty(this.paths) && !this.paths.contains(schemaNode.getPath()))
        {
            return false;
        }

        // Check child nodes
        if(this.childNodes != null && !this.childNodes.anyApply(schemaNode.getChildNodes()))
        {
            return false;
        }

        return true;
    }

    @Override
    public SchemaNodeQualifier copy()
    {
        // The copy goes through the setters, so each set is re-copied and childNodes is
        // deep-copied recursively.
        return new SchemaNodeQualifier().valueType(this.valueTypes).key(this.keys).path(this.paths).childNodes(this.childNodes);
    }

    @Override
    public String toString()
    {
        return "SchemaNodeQualifier [valueTypes=" + valueTypes + ", keys=" + keys + ", paths=" + paths + ", childNodes=" + childNodes + "]";
    }

    @Override
    public int hashCode()
    {
        // The hash includes childNodes, so it recurses through nested qualifiers just as equals
        // does.
        return IBusUtils.hashCode(this.valueTypes, this.keys, this.paths, this.childNodes);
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
        final SchemaNodeQualifier o = (SchemaNodeQualifier)object;
        // childNodes is compared with its own equals, which recurses through the nested chain.
        return IBusUtils.equal(this.valueTypes, o.valueTypes)
               && IBusUtils.equal(this.keys, o.keys)
               && IBusUtils.equal(this.paths, o.paths)
               && IBusUtils.equal(this.childNodes, o.childNodes);
    }
}
