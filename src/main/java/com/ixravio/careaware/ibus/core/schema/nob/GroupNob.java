/*
 * Builds a container whose children all share this group's path prefix. Each add method makes a
 * child through a factory on the schema or InternalNob, passing this group's prefix. It then
 * registers the child with the inherited addChild and returns it, so callers can keep configuring
 * the new child. The group itself holds no value. Specialised adders such as ranges, durations,
 * passwords, ports and addresses first make a plain typed child through the basic adders and then
 * hand it to an InternalNob helper.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Nob that groups other "child" Nobs together
 */
public class GroupNob extends InternalNob.AbstractNob<GroupNob> implements NobParent {

    /**
     * Kept here as well as passed to the base class because every child factory call below needs
     * the prefix under which this group places its children.
     */
    private final String pathPrefix;

    GroupNob(SchemaNob schema, String pathPrefix) {
        // A group carries no value, so its value type is null and its key is a blank key the
        // schema makes from "group" rather than a caller key.
        super(schema, null, pathPrefix, schema.createBlankKey("group"));
        this.pathPrefix = pathPrefix;
    }

    @Override
    public GroupNob addGroup(String label) {
        return addChild(InternalNob.addGroup(schema, pathPrefix, label));
    }

    @Override
    public LabelNob addLabel(String label) {
        return addChild(InternalNob.addLabel(schema, pathPrefix, label));
    }

    @Override
    public LabelNob addSpacer() {
        // A spacer is just a label created with null text.
        return addLabel(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V extends ValueNob<?>> V addGenericValue(ValueType type, String label, TypedKey<?> key) {
        // The unchecked cast lets the caller choose the concrete Nob class by return-type
        // inference. If that type does not match what newGenericNob builds for the ValueType, the
        // ClassCastException surfaces at the caller's assignment because of erasure.
        return (V) addChild(schema.newGenericNob(type, pathPrefix, label, key));
    }

    @Override
    public StringNob addString(String label, TypedKey<String> key) {
        return addGenericValue(ValueType.STRING, label, key);
    }

    @Override
    public BooleanNob addBoolean(String label, TypedKey<Boolean> key) {
        return addGenericValue(ValueType.BOOLEAN, label, key);
    }

    @Override
    public IntegerNob addInteger(String label, TypedKey<Integer> key) {
        return addGenericValue(ValueType.INTEGER, label, key);
    }

    @Override
    public LongNob addLong(String label, TypedKey<Long> key) {
        return addGenericValue(ValueType.LONG, label, key);
    }

    @Override
    public DoubleNob addDouble(String label, TypedKey<Double> key) {
        return addGenericValue(ValueType.DOUBLE, label, key);
    }

    @Override
    public ByteArrayNob addByteArray(String label, TypedKey<byte[]> key) {
        return addGenericValue(ValueType.BYTE_ARRAY, label, key);
    }

    @Override
    public ContextMapNob addContextMap(String label, TypedKey<ContextMap> key) {
        // Maps use schema.newContextMapNob instead of addGenericValue, which the scalar and
        // byte-array adders above use.
        return addChild(schema.newContextMapNob(pathPrefix, label, key));
    }

    @Override
    public <O> ListNob<O> addListOf(ValueType elementType, String label, TypedKey<List<O>> key) {
        return addChild(InternalNob.newListNob(elementType, schema, pathPrefix, label, key));
    }

    @Override
    public ListOfStringsNob addListOfStrings(String label, TypedKey<List<String>> key) {
        // The cast assumes that InternalNob.newListNob returns a ListOfStringsNob for STRING
        // elements. Any other class would throw ClassCastException here.
        return (ListOfStringsNob) addListOf(ValueType.STRING, label, key);
    }

    @Override
    public ListOfContextMapsNob addListOfContextMaps(String label, TypedKey<List<ContextMap>> key) {
        return (ListOfContextMapsNob) addListOf(ValueType.MAP, label, key);
    }

    @Override
    public IntegerNob addRange(String label, TypedKey<Integer> key, int min, int max) {
        // addInteger first creates and registers the plain Integer child. InternalNob.addRange
        // then receives that child with min and max, and the result of that call goes through
        // addChild.
        return addChild(InternalNob.addRange(addInteger(label, key), min, max));
    }

    @Override
    public LongNob addRange(String label, TypedKey<Long> key, long min, long max) {
        return addChild(InternalNob.addRange(addLong(label, key), min, max));
    }

    @Override
    public DoubleNob addRange(String label, TypedKey<Double> key, double min, double max) {
        return addChild(InternalNob.addRange(addDouble(label, key), min, max));
    }

    @Override
    public LongNob addTimeDuration(String label, TypedKey<Long> key, TimeUnit unit) {
        // Durations live in a Long key. The TimeUnit travels with the new LongNob into
        // InternalNob.addTimeDuration.
        return addChild(InternalNob.addTimeDuration(addLong(label, key), unit));
    }

    @Override
    public StringNob addPassword(String label, TypedKey<String> key) {
        return addChild(InternalNob.addPassword(addString(label, key)));
    }

    @Override
    public StringNob addHyperlink(String label, String url) {
        // A hyperlink has no caller key; the URL is given straight to InternalNob.newHyperlinkNob.
        return addChild(InternalNob.newHyperlinkNob(schema, pathPrefix, label, url));
    }

    @Override
    public IntegerNob addNetworkPort(String label, TypedKey<Integer> key) {
        return addChild(InternalNob.addNetworkPort(addInteger(label, key)));
    }

    @Override
    public StringNob addNetworkAddress(String label, TypedKey<String> key) {
        return addChild(InternalNob.addNetworkAddress(addString(label, key)));
    }

    @Override
    public StringNob addEmailAddress(String label, TypedKey<String> key) {
        return addChild(InternalNob.addEmailAddress(addString(label, key)));
    }

    @Override
    public <C> StringNob addBinding(Class<C> klass, Class<? extends C> implementationClass) {
        // The binding is named by the fully qualified class name, for example "java.util.List" for
        // List.class.
        return addChild(InternalNob.newBindingNob(schema, pathPrefix, klass.getName(), implementationClass));
    }

    @Override
    public <C> StringNob addNamedBinding(Class<C> klass, String name, Class<? extends C> implementationClass) {
        // A dot and the name are appended to the class name, so List.class with the name "primary"
        // gives "java.util.List.primary".
        return addChild(InternalNob.newBindingNob(schema, pathPrefix, klass.getName() + "." + name, implementationClass));
    }

    @Override
    public boolean addNob(Nob nob) {
        return super.addNob(nob);
    }

    @Override
    public boolean removeNob(Nob nob) {
        // Removes directly from the inherited childNobs collection and returns its result, which
        // is false when the Nob is not a child.
        return childNobs.remove(nob);
    }
}
