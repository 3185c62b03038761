/*
 * Models one node of a live schema session tree: each entry holds its schema node, value type, key
 * and slash-separated path, plus display and value state kept in InternalState snapshots. An
 * evaluation starts with beforeEvaluate, which snapshots the current state into beforeState and
 * duringState and opens a fresh state that keeps only index, inputs and output. Setters then write
 * that state and log each real change, and hasChanged and getUpdates compare the snapshots
 * afterwards. Static helpers load map input into keyed value entries, collect unclaimed keys as
 * UnknownEntry objects, and capture inputs or outputs back into maps, descending through grouping
 * entries.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SessionEntry {
  
  /**
   * Used only for trace logging of attribute changes in changed.
   */
  private static final I18N I18N = I18NFactory.createI18N(SessionEntry.class);
  
  
  /**
   * Groups entries by value type, appending each entry to the list for its type in iteration
   * order; a null collection yields the map from IBusUtils.emptyMap with nothing added.
   */
  public static <T extends SessionEntry> Map<ValueType, List<T>> groupByValueType(
      Collection<T> sessionEntrys) {
    Map<ValueType, List<T>> map = IBusUtils.emptyMap();
    if (sessionEntrys != null) {
      for (T sessionEntry : sessionEntrys) {
        IBusUtils.addToList(map, sessionEntry.getValueType(), sessionEntry);
      }
    }
    return map;
  }
  
  
  /**
   * Returns one value type per entry in iteration order, including the null of each grouping
   * entry; a null collection gives an empty list.
   */
  public static List<ValueType> getValueTypes(Collection<? extends SessionEntry> sessionEntrys) {
    List<ValueType> valueTypes = new ArrayList<>();
    if (sessionEntrys != null) {
      for (SessionEntry sessionEntry : sessionEntrys) {
        valueTypes.add(sessionEntry.getValueType());
      }
    }
    return valueTypes;
  }
  
  
  /**
   * Same pattern as getValueTypes: one key per entry in order, and an empty list for null input.
   */
  public static List<String> getKeys(Collection<? extends SessionEntry> sessionEntrys) {
    List<String> keys = new ArrayList<>();
    if (sessionEntrys != null) {
      for (SessionEntry sessionEntry : sessionEntrys) {
        keys.add(sessionEntry.getKey());
      }
    }
    return keys;
  }
  
  
  /**
   * A LinkedHashMap keeps input order; if two entries share a path, the later one replaces the
   * earlier value while the key keeps its first position, so two entries at /a/b leave only the
   * second.
   */
  public static <T extends SessionEntry> Map<String, T> mapByPath(
      Collection<T> sessionEntrys) {
    Map<String, T> map = new LinkedHashMap<>();
    if (sessionEntrys != null) {
      for (T sessionEntry : sessionEntrys) {
        map.put(sessionEntry.getPath(), sessionEntry);
      }
    }
    return map;
  }
  
  
  /**
   * One path per entry in iteration order; null input gives an empty list.
   */
  public static List<String> getPaths(Collection<? extends SessionEntry> sessionEntrys) {
    List<String> paths = new ArrayList<>();
    if (sessionEntrys != null) {
      for (SessionEntry sessionEntry : sessionEntrys) {
        paths.add(sessionEntry.getPath());
      }
    }
    return paths;
  }
  
  
  /**
   * Owning session; used to translate labels and tooltips and to resolve selection paths.
   */
  final SchemaSession session;
  
  /**
   * Direct parent, which may be a grouping entry; null at the top, as isHidden and
   * getAncestorWithValue allow.
   */
  final SessionEntry parentEntry;
  
  private final SchemaNode node;
  
  /**
   * Null marks a grouping entry with no value of its own; see getAncestorWithValue and
   * addNextLevel.
   */
  final ValueType valueType;
  
  /**
   * Not final because setIndex replaces it with the decimal index.
   */
  private String key;
  
  /**
   * Cached; recomputed by updatePath whenever the key changes.
   */
  private String path;
  
  /**
   * Starts as an empty list; updatePath, the evaluation resets and the map input and capture
   * helpers all walk it recursively.
   */
  List<? extends SessionEntry> childEntries = Collections.emptyList();
  
  /**
   * Flattened view of the children built by updateNextLevel; empty until that is called.
   */
  private List<SessionEntry> nextLevel = Collections.emptyList();
  
  /**
   * Snapshot taken at beforeEvaluate; getUpdates diffs it against the final state to report what
   * the whole evaluation changed.
   */
  InternalState beforeState = new InternalState();
  
  /**
   * State at the start of the current pass; hasChanged compares its value fields with state, and
   * resetState copies carried-over values from it.
   */
  InternalState duringState = new InternalState();
  
  /**
   * Working state that the setters write during a pass.
   */
  InternalState state = new InternalState();
  
  boolean displayChanged;
  
  
  /**
   * The key must be non-null because updatePath calls isEmpty on it, and a valued ancestor must
   * already have its path; children are still empty, so only this entry's path is set.
   */
  SessionEntry(
      SchemaSession session, SessionEntry parent, SchemaNode node, ValueType type, String key) {
    this.session = session;
    this.parentEntry = parent;
    this.node = node;
    this.valueType = type;
    this.key = key;
    updatePath();
  }
  
  
  /**
   * The index becomes both state.index and the key: index 2 under an ancestor at /orders gives key
   * "2" and path /orders/2, and all children are re-pathed.
   */
  void setIndex(int index) {
    state.index = index;
    key = String.valueOf(index);
    updatePath();
  }
  
  
  /**
   * Grouping ancestors add no segment. An empty ancestor path with an empty key gives "",
   * otherwise ancestor path + '/' + key: key "a" under a root at "" gives "/a", and key "b" below
   * that gives "/a/b". Recursing into children keeps their paths in step after a key change.
   */
  private void updatePath() {
    SessionEntry ancestor = getAncestorWithValue();
    String ancestorPath = (ancestor != null) ? ancestor.getPath() : "";
    path = ((ancestorPath.isEmpty()) && (key.isEmpty()))
        ? ""
        : ancestorPath + '/' + key;
    for (SessionEntry child : childEntries) {
      child.updatePath();
    }
  }
  
  
  public SchemaSession getSession() {
    return session;
  }
  
  
  public SessionEntry getParentEntry() {
    return parentEntry;
  }
  
  
  public SchemaNode getNode() {
    return node;
  }
  
  
  public ValueType getValueType() {
    return valueType;
  }
  
  
  public String getKey() {
    return key;
  }
  
  
  public String getPath() {
    return path;
  }
  
  
  public List<? extends SessionEntry> getChildEntries() {
    return IBusUtils.unmodifiable(childEntries);
  }
  
  
  /**
   * Empty string rather than null when no label was set in the current state.
   */
  public String getLabel() {
    return (state.label != null) ? state.label : "";
  }
  
  
  public String getTooltip() {
    return (state.tooltip != null) ? state.tooltip : "";
  }
  
  
  /**
   * Hidden is inherited: an entry is hidden if it or any ancestor, grouping ones included, is
   * hidden in its current state.
   */
  public boolean isHidden() {
    return state.hidden || ((parentEntry != null) && (parentEntry.isHidden()));
  }
  
  
  public boolean isDithered() {
    return state.dithered;
  }
  
  
  public boolean isWarning() {
    return state.warning;
  }
  
  
  public boolean isError() {
    return state.error;
  }
  
  
  /**
   * Resolves the path relative to this entry and expects at most one match: none gives null, and
   * two or more throw IllegalArgumentException naming the count. The cast to E is unchecked, so a
   * wrong expected type fails at the caller's assignment.
   */
  @SuppressWarnings("unchecked")
  public <E extends SessionEntry> E selectEntry(String selectionPath) {
    List<SessionEntry> entries = selectEntries(selectionPath);
    if (entries.size() > 1) {
      throw new IllegalArgumentException(
          "Found " + entries.size() + " for selection path \"" + selectionPath + "\".");
    }
    return entries.size() == 1 ? (E) entries.get(0) : null;
  }
  
  
  public List<SessionEntry> selectEntries(String selectionPath) {
    return session.selectEntries(selectionPath, this);
  }
  
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + " [" + toVariableString() + "]";
  }
  
  
  /**
   * Subclasses can extend this to add their own fields to toString.
   */
  protected String toVariableString() {
    return "valueType=" + valueType + ", path=" + path + ", state=" + state;
  }
  
  
  // Ancestors without a value type only group entries and are skipped.
  final SessionEntry getAncestorWithValue() {
    // Returns null when there is no parent, otherwise the first parent with a non-null value type.
    return ((parentEntry != null) && (parentEntry.getValueType() == null))
        ? parentEntry.getAncestorWithValue()
        : parentEntry;
  }
  
  
  /**
   * Rebuilds nextLevel from the current children, expanding grouping entries through addNextLevel,
   * then trims the backing array to its size.
   */
  final void updateNextLevel() {
    nextLevel = new ArrayList<>();
    addNextLevel(nextLevel, childEntries);
    ((ArrayList<?>) nextLevel).trimToSize();
  }
  
  
  final List<SessionEntry> getNextLevel() {
    return nextLevel;
  }
  
  
  /**
   * Children go first. Both beforeState and duringState then point to the current state object,
   * and resetState swaps in a new one, so later setter calls never touch the snapshots.
   */
  final void beforeEvaluate() {
    for (SessionEntry child : childEntries) {
      child.beforeEvaluate();
    }
    beforeState = duringState = state;
    resetState();
  }
  
  
  /**
   * Only duringState moves to the current state, so beforeState keeps the snapshot from
   * beforeEvaluate and getUpdates still reports against it.
   */
  final void resetEvaluateState() {
    for (SessionEntry child : childEntries) {
      child.resetEvaluateState();
    }
    duringState = state;
    resetState();
  }
  
  
  // Starts a fresh state, keeping only the values carried over between evaluations.
  final void resetState() {
    // Label, tooltip and flags start at their defaults in every pass and must be set again; index,
    // input display, input value and output value carry over.
    state = new InternalState();
    state.index = duringState.index;
    state.inputDisplay = duringState.inputDisplay;
    state.inputValue = duringState.inputValue;
    state.outputValue = duringState.outputValue;
    // Unknown entries are forced hidden, and their output conversion is reset to an expression
    // that always yields null.
    if (this instanceof UnknownEntry) {
      state.hidden = true;
      ((UnknownEntry) this).setOutputConversion(Expressions.alwaysNull());
    }
  }
  
  
  /**
   * Looks only at value fields (see equalValues), so a change to the label, tooltip or a flag
   * alone does not count.
   */
  boolean hasChanged() {
    return !duringState.equalValues(state);
  }
  
  
  /**
   * Diffs the beforeEvaluate snapshot against the current state, covering every pass since then.
   */
  List<SessionEntryChange.Update> getUpdates() {
    return beforeState.getUpdates(state);
  }
  
  
  /**
   * The label is translated through the session before comparing and is stored only when the
   * translated text differs, so an unchanged value is neither written nor logged.
   */
  void setLabel(String label) {
    String translated = session.translate(label);
    if (changed("label", state.label, translated)) {
      state.label = translated;
    }
  }
  
  
  /**
   * Same as setLabel: translate, compare, then store.
   */
  void setTooltip(String tooltip) {
    String translated = session.translate(tooltip);
    if (changed("tooltip", state.tooltip, translated)) {
      state.tooltip = translated;
    }
  }
  
  
  /**
   * Each flag setter stores the value only when changed reports a difference, which also writes a
   * trace line.
   */
  void setHidden(boolean hidden) {
    if (changed("hidden", state.hidden, hidden)) {
      state.hidden = hidden;
    }
  }
  
  
  void setDithered(boolean dithered) {
    if (changed("dithered", state.dithered, dithered)) {
      state.dithered = dithered;
    }
  }
  
  
  void setWarning(boolean warning) {
    if (changed("warning", state.warning, warning)) {
      state.warning = warning;
    }
  }
  
  
  void setError(boolean error) {
    if (changed("error", state.error, error)) {
      state.error = error;
    }
  }
  
  
  /**
   * Null-aware comparison through IBusUtils.equal; on a difference it logs path, attribute and
   * both values at trace level and returns true.
   */
  boolean changed(String attribute, Object oldValue, Object newValue) {
    boolean changed;
    if (changed = !IBusUtils.equal(oldValue, newValue)) {
      I18N.trace(
          "SCHEMA: [{0}] Changing {1} from ({2}) to ({3}).",
          getPath(),
          attribute,
          oldValue,
          newValue);
    }
    return changed;
  }
  
  
  /**
   * The key set is copied so setInput can strike out keys claimed by keyed value entries; any
   * other input gives an empty key set, so every known entry receives null. For example, input
   * {a=1, x=2} with one known entry keyed a leaves x, which becomes an UnknownEntry typed by
   * ValueType.getTypeByClass and is added to unknown.
   */
  @SuppressWarnings("unchecked")
  static void setMapInput(
      SchemaSession session,
      SessionEntry parent,
      Object input,
      Collection<? extends SessionEntry> known,
      List<? super UnknownEntry> unknown) {
    Set<String> remaining;
    if (input instanceof ContextMap) {
      remaining = IBusUtils.copySet(((ContextMap) input).keySet());
    } else if (input instanceof Map) {
      remaining = IBusUtils.copySet(((Map) input).keySet());
    } else {
      remaining = Collections.<String>emptySet();
    }
    setInput(session, parent, input, known, unknown, remaining);
    if (input != null) {
      for (String key : remaining) {
        Object value = get(input, key);
        // Leftover keys whose value is null produce no entry, since no type can be taken from a
        // null value's class.
        if (value != null) {
          ValueType type = ValueType.getTypeByClass(value.getClass());
          UnknownEntry entry = new UnknownEntry(session, parent, type, key);
          entry.setInputInternal(get(input, key));
          unknown.add(entry);
        }
      }
    }
  }
  
  
  /**
   * Walks known entries depth-first: keyed value entries take the value under their key and remove
   * it from remaining, and any other entry is treated as a group whose children are searched with
   * the same input. A value entry without a key throws IllegalArgumentException, and earlier
   * entries may already have received input by then.
   */
  private static void setInput(
      SchemaSession session,
      SessionEntry parent,
      Object object,
      Collection<? extends SessionEntry> known,
      List<? super UnknownEntry> unknown,
      Set<String> remaining) {
    for (SessionEntry entry : known) {
      if (entry instanceof ValueEntry) {
        ValueEntry<?> value = (ValueEntry<?>) entry;
        if (value.keyedValue) {
          remaining.remove(value.getKey());
          value.setInputInternal(get(object, value.getKey()));
        } else {
          throw new IllegalArgumentException(
              "The path " + value.getPath() + " does not have a key.");
        }
      } else {
        setInput(session, parent, object, entry.childEntries, unknown, remaining);
      }
    }
  }
  
  
  /**
   * Reads one key from a ContextMap through TypedKey.of, or from a plain Map by string; any other
   * object, null included, yields null.
   */
  private static Object get(Object object, String key) {
    if (object instanceof ContextMap) {
      return ((ContextMap) object).get(TypedKey.of(key));
    } else if (object instanceof Map) {
      return ((Map<?, ?>) object).get(key);
    } else {
      return null;
    }
  }
  
  
  /**
   * Entries are appended in order, and grouping entries are expanded in place after themselves:
   * children [A, B], where A has no value type and children [C, D], give [A, C, D, B].
   */
  static void addNextLevel(List<SessionEntry> next, Collection<? extends SessionEntry> entries) {
    for (SessionEntry entry : entries) {
      next.add(entry);
      if (entry.getValueType() == null) {
        addNextLevel(next, entry.childEntries);
      }
    }
  }
  
  
  /**
   * Builds a new ContextMap or LinkedHashMap from the inputs of keyed value entries, searching
   * through grouping entries. The class must be exactly ContextMap.class or Map.class; a concrete
   * class such as HashMap.class throws IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  static Object captureMapInput(Class<?> outputType, Collection<? extends SessionEntry> entries) {
    if (outputType == ContextMap.class) {
      ContextMap.Builder builder = ContextMap.newBuilder();
      captureInputRecursive(builder, entries);
      return builder.build();
    } else if (outputType == Map.class) {
      Map<String, Object> map = new LinkedHashMap<>();
      captureInputRecursive(map, entries);
      return map;
    }
    throw new IllegalArgumentException("Unsupported output type: " + outputType);
  }
  
  
  /**
   * Fills the target in entry order; a value entry without a key throws IllegalStateException
   * listing the entries at that level.
   */
  private static void captureInputRecursive(Object object, Collection<? extends SessionEntry> entries) {
    for (SessionEntry entry : entries) {
      if (entry instanceof ValueEntry) {
        ValueEntry<?> value = (ValueEntry<?>) entry;
        if (value.keyedValue) {
          put(object, value.getKey(), value.getInput());
        } else {
          throw new IllegalStateException("Nope: " + entries);
        }
      } else {
        captureInputRecursive(object, entry.childEntries);
      }
    }
  }
  
  
  /**
   * Same as captureMapInput, but with each entry's output value.
   */
  @SuppressWarnings("unchecked")
  static Object captureMapOutput(Class<?> outputType, Collection<? extends SessionEntry> entries) {
    if (outputType == ContextMap.class) {
      ContextMap.Builder builder = ContextMap.newBuilder();
      captureOutputRecursive(builder, entries);
      return builder.build();
    } else if (outputType == Map.class) {
      Map<String, Object> map = new LinkedHashMap<>();
      captureOutputRecursive(map, entries);
      return map;
    }
    throw new IllegalArgumentException("Unsupported output type: " + outputType);
  }
  
  
  private static void captureOutputRecursive(Object object, Collection<? extends SessionEntry> entries) {
    for (SessionEntry entry : entries) {
      if (entry instanceof ValueEntry) {
        ValueEntry<?> value = (ValueEntry<?>) entry;
        if (value.keyedValue) {
          put(object, value.getKey(), value.getOutput());
        } else {
          throw new IllegalStateException("Nope: " + entries);
        }
      } else {
        captureOutputRecursive(object, entry.childEntries);
      }
    }
  }
  
  
  /**
   * A ContextMap builder is passed the value as is, null included; a plain Map gets the value only
   * when it is non-null and otherwise has the key removed, so a null leaves no key.
   */
  @SuppressWarnings("unchecked")
  private static void put(Object map, String key, Object value) {
    if (map instanceof ContextMap.Builder) {
      ((ContextMap.Builder) map).put(TypedKey.of(key), value);
    } else if (value != null) {
      ((Map<String, Object>) map).put(key, value);
    } else {
      ((Map<String, Object>) map).remove(key);
    }
  }
  
  
  /**
   * Throws IllegalArgumentException naming the node's path when the schema node has any child
   * nodes.
   */
  static void verifyNoChildren(SchemaNode node) {
    if (!node.getChildNodes().isEmpty()) {
      throw new IllegalArgumentException(node.getPath() + " is not allowed to have children");
    }
  }
  
  
  /**
   * Snapshot of everything an entry shows or holds during one pass. equals and hashCode cover all
   * fields except displayToInput; getUpdates and equalValues compare narrower subsets.
   */
  static class InternalState {
    
    private String label;
    
    private String tooltip;
    
    boolean readOnly;
    
    private boolean hidden;
    
    private boolean dithered;
    
    private boolean warning;
    
    private boolean error;

    /**
     * Null until setIndex runs; carried over by resetState.
     */
    Integer index;
    
    Object inputValue;
    
    Expression<? super SessionEntry, ?> conversion;
    
    Object outputValue;
    
    List<?> inputOptions;
    
    boolean enforcedOptions;

    String inputDisplay;
    
    List<String> inputDisplayOptions;
    
    /**
     * Both lookup maps start as empty maps, not null.
     */
    Map<String, String> inputToDisplay = Collections.emptyMap();
    
    Map<String, String> displayToInput = Collections.emptyMap();
    
    
    @Override
    public String toString() {
      return "EntryState [label="
          + label
          + ", tooltip="
          + tooltip
          + ", readOnly="
          + readOnly
          + ", hidden="
          + hidden
          + ", dithered="
          + dithered
          + ", warning="
          + warning
          + ", error="
          + error
          + ", index="
          + index
          + ", inputValue="
          + inputValue
          + ", conversion="
          + conversion
          + ", outputValue="
          + outputValue
          + ", inputDisplay="
          + inputDisplay
          + ", inputDisplayOptions="
          + inputDisplayOptions
          + ", inputOptions="
          + inputOptions
          + ", enforcedOptions="
          + enforcedOptions
          + ", displayAs="
          + inputToDisplay
          + "]";
    }
    
    
    @Override
    public int hashCode() {
      return IBusUtils.hashCode(
          label,
          tooltip,
          readOnly,
          hidden,
          dithered,
          warning,
          error,
          index,
          inputValue,
          conversion,
          outputValue,
          inputDisplay,
          inputDisplayOptions,
          inputOptions,
          enforcedOptions,
          inputToDisplay);
    }
    
    
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      } else if ((object == null) || (getClass() != object.getClass())) {
        return false;
      }
      InternalState o = (InternalState) object;
      return (IBusUtils.equal(label, o.label))
          && (IBusUtils.equal(tooltip, o.tooltip))
          && (readOnly == o.readOnly)
          && (hidden == o.hidden)
          && (dithered == o.dithered)
          && (warning == o.warning)
          && (error == o.error)
          && (IBusUtils.equal(index, o.index))
          && (IBusUtils.equal(inputValue, o.inputValue))
          && (IBusUtils.equal(conversion, o.conversion))
          && (IBusUtils.equal(outputValue, o.outputValue))
          && (IBusUtils.equal(inputDisplay, o.inputDisplay))
          && (IBusUtils.equal(inputDisplayOptions, o.inputDisplayOptions))
          && (IBusUtils.equal(inputOptions, o.inputOptions))
          && (enforcedOptions == o.enforcedOptions)
          && (IBusUtils.equal(inputToDisplay, o.inputToDisplay));
    }


    /**
     * Lists the kinds of difference from o, in enum order; an equal pair yields an empty list.
     * INPUT is added when the input value or its display text differs, and OPTIONS when the
     * display options or enforcedOptions differ. Differences in conversion, outputValue,
     * inputOptions or the display maps alone add nothing.
     */
    List<SessionEntryChange.Update> getUpdates(InternalState o) {
      List<SessionEntryChange.Update> changes = IBusUtils.emptyList();
      if (!IBusUtils.equal(label, o.label)) {
        changes.add(SessionEntryChange.Update.LABEL);
      }
      if (!IBusUtils.equal(tooltip, o.tooltip)) {
        changes.add(SessionEntryChange.Update.TOOLTIP);
      }
      if (readOnly != o.readOnly) {
        changes.add(SessionEntryChange.Update.READ_ONLY);
      }
      if (hidden != o.hidden) {
        changes.add(SessionEntryChange.Update.HIDDEN);
      }
      if (dithered != o.dithered) {
        changes.add(SessionEntryChange.Update.DITHERED);
      }
      if (warning != o.warning) {
        changes.add(SessionEntryChange.Update.WARNING);
      }
      if (error != o.error) {
        changes.add(SessionEntryChange.Update.ERROR);
      }
      if (!IBusUtils.equal(index, o.index)) {
        changes.add(SessionEntryChange.Update.INDEX);
      }
      if ((!IBusUtils.equal(inputValue, o.inputValue))
          || (!IBusUtils.equal(inputDisplay, o.inputDisplay))) {
        changes.add(SessionEntryChange.Update.INPUT);
      }
      if ((!IBusUtils.equal(inputDisplayOptions, o.inputDisplayOptions))
          || (enforcedOptions != o.enforcedOptions)) {
        changes.add(SessionEntryChange.Update.OPTIONS);
      }
      return changes;
    }


    /**
     * Ignores label, tooltip, the flags, display text and display options; only index, input,
     * conversion, output, input options, enforcedOptions and inputToDisplay count.
     */
    boolean equalValues(InternalState o) {
      return (IBusUtils.equal(index, o.index))
          && (IBusUtils.equal(inputValue, o.inputValue))
          && (IBusUtils.equal(conversion, o.conversion))
          && (IBusUtils.equal(outputValue, o.outputValue))
          && (IBusUtils.equal(inputOptions, o.inputOptions))
          && (enforcedOptions == o.enforcedOptions)
          && (IBusUtils.equal(inputToDisplay, o.inputToDisplay));
    }
  }
}
