package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A nob that can contain children nobs
 */
public interface NobParent {

    /**
     * Creates a new nested {@link GroupNob} with the given label.
     */
    public GroupNob addGroup(String label);

    /**
     * Creates a new nested {@link LabelNob} with the given label. Labels are useful when labeling or grouping things together on
     * the client.
     */
    public LabelNob addLabel(String label);

    /**
     * Creates a new nested {@link LabelNob} that can be used as a spacer - like a blank line
     */
    public LabelNob addSpacer();

    /**
     * Creates a new nested {@link ValueNob} of the given type and key and attaches it. The "N" is intentionally
     * extended so that caller does not need to cast to the exact return type.
     * @param valueType - The type of Nob to add
     * @param label - The label of the Nob (or null if no label is required)
     * @param key - The key of the Nob
     */
    public <N extends ValueNob<?>> N addGenericValue(ValueType valueType, String label, TypedKey<?> key);

    /**
     * Creates a new nested {@link StringNob} with the given label and key.
     */
    public StringNob addString(String label, TypedKey<String> key);

    /**
     * Creates a new nested {@link BooleanNob} with the given label and key.
     */
    public BooleanNob addBoolean(String label, TypedKey<Boolean> key);

    /**
     * Creates a new nested {@link IntegerNob} with the given label and key.
     */
    public IntegerNob addInteger(String label, TypedKey<Integer> key);

    /**
     * Creates a new nested {@link LongNob} with the given label and key.
     */
    public LongNob addLong(String label, TypedKey<Long> key);

    /**
     * Creates a new nested {@link DoubleNob} with the given label and key.
     */
    public DoubleNob addDouble(String label, TypedKey<Double> key);

    /**
     * Creates a new nested {@link ByteArrayNob} with the given label and key.
     */
    public ByteArrayNob addByteArray(String label, TypedKey<byte[]> key);

    /**
     * Creates a new nested {@link ContextMapNob} with the given label and key.
     */
    public ContextMapNob addContextMap(String label, TypedKey<ContextMap> key);

    /**
     * Creates a new nested {@link ListNob} of the given type and key and attaches it.
     * @param elementType - The type of the list's elements
     * @param label - The label of the Nob (or null if no label is required)
     * @param key - The key of the Nob
     */
    public <O> ListNob<O> addListOf(ValueType elementType, String label, TypedKey<List<O>> key);

    /**
     * Creates a new nested {@link ListOfStringsNob} with the given label and key.
     */
    public ListOfStringsNob addListOfStrings(String label, TypedKey<List<String>> key);

    /**
     * Creates a new nested {@link ListOfContextMapsNob} with the given label and key.
     */
    public ListOfContextMapsNob addListOfContextMaps(String label, TypedKey<List<ContextMap>> key);

    /**
     * Creates a new nested {@link IntegerNob} that is restricted to a range of values
     */
    public IntegerNob addRange(String label, TypedKey<Integer> key, int min, int max);

    /**
     * Creates a new nested {@link LongNob} that is restricted to a range of values
     */
    public LongNob addRange(String label, TypedKey<Long> key, long min, long max);

    /**
     * Creates a new nested {@link DoubleNob} that is restricted to a range of values
     */
    public DoubleNob addRange(String label, TypedKey<Double> key, double min, double max);

    /**
     * Creates a new nested {@link LongNob} that represents a time duration (ex: "After 15 milliseconds")
     */
    public LongNob addTimeDuration(String label, TypedKey<Long> key, TimeUnit timeUnit);

    /**
     * Creates a new nested {@link StringNob} that represents a password
     */
    public StringNob addPassword(String label, TypedKey<String> key);

    /**
     * Creates a new nested {@link StringNob} that represents a hyperlink
     */
    public StringNob addHyperlink(String label, String url);

    /**
     * Creates a new nested {@link IntegerNob} that represents a TCP/UDP network port number
     */
    public IntegerNob addNetworkPort(String label, TypedKey<Integer> key);

    /**
     * Creates a new nested {@link StringNob} that represents a well formatted IP address
     */
    public StringNob addNetworkAddress(String label, TypedKey<String> key);

    /**
     * Creates a new nested {@link StringNob} that represents a well formatted email address
     */
    public StringNob addEmailAddress(String label, TypedKey<String> key);

    /**
     * Creates a new nested {@link StringNob} that represents a class binding
     */
    public <C> StringNob addBinding(Class<C> klass, Class<? extends C> implementationClass);

    /**
     * Creates a new nested {@link StringNob} that represents a named class binding
     */
    public <C> StringNob addNamedBinding(Class<C> klass, String name, Class<? extends C> implementationClass);

    /**
     * Adds an existing nob to this nob container.
     */
    public boolean addNob(Nob nob);

    /**
     * Removes an existing child nob from this parent nob. Returns true if the
     * child was removed or false if it is not a child of this parent.
     */
    public boolean removeNob(Nob nob);
}
