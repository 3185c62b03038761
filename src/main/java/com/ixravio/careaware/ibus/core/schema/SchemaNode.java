package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A schema node is a structure that describes a property at a given path, the value type of the property, and meta data
 * about the property.
 *
 */
public class SchemaNode {
    /**
     * All fields are final, and the child list is copied when the node is built.
     */
    private final ValueType valueType;
    private final String key;
    private final String path;
    private final List<SchemaNode> childNodes;
    private final ContextMap attributes;

    /**
     * Groups the schema nodes by their value type.
     *
     * @param schemaNodes The source schema nodes.
     * @return A map where the key is the valueType and the value is a list of schema nodes.
     */
    public static Map<ValueType, List<SchemaNode>> groupByValueType(Collection<SchemaNode> schemaNodes) {
        // A null collection gives an empty result rather than an exception. The other collectors
        // below treat null the same way.
        Map<ValueType, List<SchemaNode>> map = IBusUtils.emptyMap();
        if (schemaNodes != null) {
            for (SchemaNode schemaNode : schemaNodes) {
                IBusUtils.addToList(map, schemaNode.getValueType(), schemaNode);
            }
        }
        return map;
    }

    /**
     * Parses a collection of schema nodes and returns a list of schema value types.
     *
     * @param schemaNodes The list of schema nodes to compute.
     * @return The list of value types.
     * @see ValueType
     */
    public static List<ValueType> getValueTypes(Collection<SchemaNode> schemaNodes) {
        List<ValueType> valueTypes = new ArrayList<>();
        if (schemaNodes != null) {
            for (SchemaNode schemaNode : schemaNodes) {
                valueTypes.add(schemaNode.getValueType());
            }
        }
        return valueTypes;
    }

    /**
     * Parses a collection of schema nodes and returns a list of schema keys.
     *
     * @param schemaNodes The list of schema nodes to compute.
     * @return The list of keys.
     * @see SchemaNode#getKey()
     */
    public static List<String> getKeys(Collection<SchemaNode> schemaNodes) {
        List<String> keys = new ArrayList<>();
        if (schemaNodes != null) {
            for (SchemaNode schemaNode : schemaNodes) {
                keys.add(schemaNode.getKey());
            }
        }
        return keys;
    }

    /**
     * Parses a collection of schema nodes and returns a map of paths to schema nodes.
     *
     * @param schemaNodes The list of schema nodes to compute.
     * @return A map of paths to schema nodes.
     * @see SchemaNode#getPath()
     */
    public static Map<String, SchemaNode> mapByPath(Collection<SchemaNode> schemaNodes) {
        Map<String, SchemaNode> map = new LinkedHashMap<>();

        if (schemaNodes != null) {
            for (SchemaNode schemaNode : schemaNodes) {
                // A later node with a duplicate path replaces the earlier one but keeps the first
                // one's position in iteration order. Example: paths a, b, a give two entries, a
                // then b, and a holds the second node.
                map.put(schemaNode.getPath(), schemaNode);
            }
        }
        return map;
    }

    /**
     * Parses a collection of schema nodes and returns a list of schema paths.
     *
     * @param schemaNodes The list of schema nodes to compute.
     * @return The list of paths.
     * @see SchemaNode#getPath()
     */
    public static List<String> getPaths(Collection<SchemaNode> schemaNodes) {
        List<String> paths = new ArrayList<>();
        if (schemaNodes != null) {
            for (SchemaNode schemaNode : schemaNodes) {
                paths.add(schemaNode.getPath());
            }
        }
        return paths;
    }

    private SchemaNode(Builder builder) {
        this.valueType = builder.valueType;
        this.key = builder.key;
        this.path = builder.path;
        // The list is copied again so that children added to the builder after build() do not
        // change this node.
        this.childNodes = IBusUtils.copyListOrNullIfEmpty(builder.childNodes);
        this.attributes = builder.attributes;
    }

    /**
     * @return The value type of this property.
     */
    public ValueType getValueType() {
        return valueType;
    }

    /**
     * @return The key of the property.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return The path to this property.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return An unmodifiable list of this property's children nodes.
     */
    public List<SchemaNode> getChildNodes() {
        return IBusUtils.unmodifiable(childNodes);
    }

    /**
     * @return The attributes for this property.
     */
    public ContextMap getAttributes() {
        // Callers never see null here, but equals, hashCode and toString use the stored field, so
        // a null attributes field and an empty map are kept distinct.
        return attributes != null ? attributes : ContextMap.EMPTY;
    }

    @Override
    public String toString() {
        return "SchemaNode [valueType=" + valueType + ", key=" + key + ", path=" + path + ", childNodes=" + childNodes + ", attributes=" + attributes + "]";
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(valueType, key, path, childNodes, attributes);
    }

    @Override
    @SuppressWarnings("squid:S1067") // expression complexity
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SchemaNode o = (SchemaNode) object;
        return IBusUtils.equal(valueType, o.valueType)
                && IBusUtils.equal(key, o.key)
                && IBusUtils.equal(path, o.path)
                && IBusUtils.equal(childNodes, o.childNodes)
                && IBusUtils.equal(attributes, o.attributes);
    }

    /**
     * @return The child nodes, including the children of child nodes without a value type, or an empty list if this
     * node has no value type.
     */
    List<SchemaNode> getNextLevel() {
        // Example: A has children B (no value type, with children C and D) and E; the result is B,
        // C, D, E. B itself is kept, and nodes that have a value type are not descended into.
        if (getValueType() == null) {
            return Collections.emptyList();
        } else {
            ArrayList<SchemaNode> next = new ArrayList<>();
            addNextLevel(next, getChildNodes());
            // Shrinks the backing array to the final size, since this list is returned and held.
            next.trimToSize();
            return next;
        }
    }

    /**
     * Adds each of the given {@link SchemaNode}s to the next level, descending into the children of those with a
     * {@code null} {@link ValueType}.
     *
     * @param next  The next level list
     * @param nodes The nodes to add
     */
    static void addNextLevel(List<SchemaNode> next, Collection<SchemaNode> nodes) {
        for (SchemaNode node : nodes) {
            next.add(node);
            // Recursion follows each chain of nodes without a value type, so the depth grows with
            // their nesting.
            if (node.getValueType() == null) {
                addNextLevel(next, node.getChildNodes());
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        private ValueType valueType;
        private String key;
        private String path;
        private List<SchemaNode> childNodes;
        private ContextMap attributes;

        public Builder() {
        }

        /**
         * Child nodes pass through childNodes(Collection), so the builder gets its own list.
         * Attributes are assigned by reference, not copied.
         */
        public Builder(SchemaNode copy) {
            valueType(copy.valueType);
            key(copy.key);
            path(copy.path);
            childNodes(copy.childNodes);
            attributes(copy.attributes);
        }

        /**
         * @param valueType The value type of this property.
         * @return This builder.
         */
        public Builder valueType(ValueType valueType) {
            this.valueType = valueType;
            return this;
        }

        /**
         * @param key The key of the property.
         * @return This builder.
         */
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * @param path The path to this property.
         * @return This builder.
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * @param childNodes The children of this property.
         * @return This builder.
         * @see #childNodes(Collection)
         */
        public Builder childNodes(SchemaNode... childNodes) {
            return childNodes(Arrays.asList(childNodes));
        }

        /**
         * Overrides the current list of child schema nodes with a copy of the provided list.
         *
         * @param childNodes The children of this property.
         * @return This builder.
         */
        public Builder childNodes(Collection<SchemaNode> childNodes) {
            // Replaces any current children rather than merging with them.
            this.childNodes = IBusUtils.copyListOrNullIfEmpty(childNodes);
            return this;
        }

        /**
         * Adds the provided list of child schema nodes to the current list. If the current list is {@code null} then
         * the child nodes will be added.
         *
         * @param childNodes The children to add to this property.
         * @return This builder.
         * @see #addChildNodes(Collection)
         */
        public Builder addChildNodes(SchemaNode... childNodes) {
            return addChildNodes(Arrays.asList(childNodes));
        }

        /**
         * Adds the provided list of child schema nodes to the current list. If the current list is {@code null} then
         * the child nodes will be added via {@link #childNodes(Collection)}.
         *
         * @param childNodes The children to add to this property.
         * @return This builder.
         */
        public Builder addChildNodes(Collection<SchemaNode> childNodes) {
            // With no current list, this goes through childNodes so the builder owns a copy.
            // Otherwise a null argument is ignored and the new nodes are appended.
            if (this.childNodes == null) {
                return childNodes(childNodes);
            } else if (childNodes != null) {
                this.childNodes.addAll(childNodes);
            }
            return this;
        }

        /**
         * @param attributes The attributes of the property.
         * @return This builder.
         */
        public Builder attributes(ContextMap attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Adds the provided attributes to the current attributes. If the current attributes are {@code null} then
         * the attributes will be set via {@link #attributes(ContextMap)}.
         *
         * @param attributes The attributes of this property.
         * @return This builder.
         */
        public Builder addAttributes(ContextMap attributes) {
            if (this.attributes == null) {
                return attributes(attributes);
            } else if (attributes != null) {
                // Builds a new map from the current entries plus the given ones and stores it in
                // the field, instead of changing the current map in place.
                this.attributes = ContextMap.newBuilder(this.attributes).putAll(attributes).build();
            }
            return this;
        }

        /**
         * Builds a new schema node instance.
         *
         * @return The new instance.
         */
        public SchemaNode build() {
            return new SchemaNode(this);
        }
    }
}
