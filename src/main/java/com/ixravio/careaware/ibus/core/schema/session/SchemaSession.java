package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange.Type;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A session with a schema for evaluating within the scope of the session.
 * </p>
 * A session is built for a specific schema. It can evaluate inputs multiple times, but; typically a session will only be utilized for one evaluation.
 * 
 */
public class SchemaSession {

    private static final I18N I18N = I18NFactory.createI18N(SchemaSession.class);
    /**
     * Maximum number of evaluation passes before the loop is treated as runaway. It is read once
     * per class load from the system property, with 99 passed as the default.
     */
    private static final int EVALUATE_LOOP_LIMIT = IBusUtils.parseInt(System.getProperty("ibus.schema.evaluate.limit"), 99);

    private final ContextSchema schema;
    private final SessionOptions options;
    private final MapEntry root;
    
    private final Map<String, String> langCountryVar;
    private final Map<String, String> langCountry;
    private final Map<String, String> lang;
    
    /**
     * A set, so registering the same handler twice has no further effect.
     */
    private final Set<SessionEntryHandler> handlers = IBusUtils.emptySet();
    private Set<SessionEntry> beforeEvaluate;
    
    public SchemaSession(ContextSchema schema, SessionOptions options) {
        this.schema = schema;
        this.options = options;
        
        Locale locale = options.getLocale();
        // A variant map applies only when the locale has a variant, and a country map only when it
        // has a country. Any of the three maps may be null.
        langCountryVar = locale.getVariant().isEmpty() ? null : schema.getTranslations().get(locale.toString());
        langCountry = locale.getCountry().isEmpty() ? null : schema.getTranslations().get(locale.getLanguage() + "_" +locale.getCountry());
        lang = schema.getTranslations().get(locale.getLanguage());
        
        // The cast that follows requires a MAP root.
        if (schema.getRoot().getValueType() != ValueType.MAP)
            throw new IllegalArgumentException("Unsupported root type " + schema.getRoot().getValueType());
        root = (MapEntry) createEntry(null, schema.getRoot());
    }
    
    /**
     * Evaluates the schema, derives values, etc. This can be called more than once, though typically this session will only be used once.
     */
    public SchemaSession evaluate(Object object) {
        Object input;
        // Maps and ContextMaps pass through unchanged and Strings are parsed as JSON. Null is also
        // accepted as input.
        if (object == null || object instanceof ContextMap || object instanceof Map) {
            input = object;
        } else if (object instanceof String) {
            input = ParsableFormatter.JSON.newParser().parse((String) object);
        } else {
            throw new IllegalArgumentException("Unsupported input " + object);
        }
        root.setInput(input);
        return this;
    }

    public ContextSchema getSchema() {
        return schema;
    }
    
    public SessionOptions getOptions() {
        return options;
    }
    
    public SessionEntry getRoot() {
        return root;
    }

    /**
     * Looks up the entry for the specified path. 
     * A single entry is returned, but, internally, a collection is returned (since the selection may match multiple entries).
     * This is equivalent to calling {@link #selectEntries(String)} and then unwrapping a single entry.
     * 
     * @param selectionPath the selection path to searched.
     * 
     * @return the single Entry that matches the specified selectionPath or null if there is no Entry.

     * @throws IllegalArgumentException if multiple entries are found for the selection path.
     */
    public <E extends SessionEntry> E selectEntry(String selectionPath) {
        // Throws rather than choosing when the path matches more than one entry. Returns null when
        // nothing matches.
        List<SessionEntry> entries = selectEntries(selectionPath);
        if (entries.size() > 1) {
            throw new IllegalArgumentException("Found "+ entries.size() + " for selection path \"" + selectionPath+ "\".");
        }
        return (E) (entries.size() == 1 ? entries.get(0) : null);
    }
    /**
     * Looks up entries for the specified path. 
     * Multiple entries may be returned if wildcards or direct array/list indexing were used.
     * 
     * @param selectionPath the selection path to be searched.
     * 
     * @return the List of entries that matches the specified selectionPath or
     * an empty list if there are none.
     */
    public List<SessionEntry> selectEntries(String selectionPath) {
        return selectEntries(selectionPath, root);
    }
    
    /**
     * Registers a change handler.
     * Registered handlers will be notified whenever an evaluate completes and something has changed.
     * The duration for which a handler is active is unbounded, so care should be taken to remove handlers when no longer needed (or a memory leak will result).
     * 
     * @param handler to add. This needs to be the same reference to remove it.
     * @return true, if the added value was not already registered (ie. the handler was added); false, if the handler was already registered.
     */
    public boolean addEntryHandler(SessionEntryHandler handler) {
        return handlers.add(handler);
    }
    
    /**
     * De-registers a change handler.
     * 
     * @param handler to remove.
     * @return true, if the handler was registered and removed.
     */
    public boolean removeEntryHandler(SessionEntryHandler handler) {
        return handlers.remove(handler);
    }
    
    /**
     * Captures the output from an evaluate.
     */
    public <O> O captureOutput() {
        return (O) root.getOutput();
    }
    
    /**
     * Captures the JSON output from an evaluate.
     */
    public String captureJson() {
        return ParsableFormatter.JSON.format(captureOutput());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SchemaSession [schema=");
        builder.append(schema);
        builder.append(", options=");
        builder.append(options);
        builder.append(", root=");
        builder.append(root);
        builder.append("]");
        return builder.toString();
    }
    
    List<SessionEntry> createEntries(SessionEntry parent, Collection<SchemaNode> nodes) {
        List<SessionEntry> entries = new ArrayList<>(nodes.size());
        for (SchemaNode node : nodes) {
            entries.add(createEntry(parent, node));
        }
        return entries;
    }
    
    /**
     * A node without a value type becomes a label when it has no children, and a group otherwise.
     * BOOLEAN is checked before isComparable, so booleans never become ComparableEntry.
     */
    SessionEntry createEntry(SessionEntry parent, SchemaNode node) {
        ValueType type = node.getValueType();
        if (type == null) {
            if (node.getChildNodes().isEmpty())
                return new LabelEntry(this, parent, node);
            
            return new GroupEntry(this, parent, node);
        }
        if (type == ValueType.BOOLEAN) {
            return new BooleanEntry(this, parent, node);
        }
        if (type.isComparable()) {
            return new ComparableEntry(this, parent, node, type);
        }
        if (type == ValueType.MAP) {
            return new MapEntry(this, parent, node, type);
        }
        if (type == ValueType.LIST) {
            return new ListEntry(this, parent, node);
        }
        if (type == ValueType.BYTE_ARRAY) {
            return new ByteArrayEntry(this, parent, node);
        }
        throw new IllegalArgumentException("Unsupported type " + type + " for node "+ node.getPath());
    }
    
    /**
     * Tries the most specific translation first, then language plus country, then language alone.
     * Falls back to the English text; null stays null.
     */
    String translate(String english) {
        if (english == null) {
            return english;
        } 
        String temp = langCountryVar != null ? langCountryVar.get(english) : null;
        if (temp != null) {
            return temp;
        }
        temp = langCountry != null ? langCountry.get(english) : null;
        if (temp != null) {
            return temp;
        }
        temp = lang != null ? lang.get(english) : null;
        if (temp != null) {
            return temp;
        }
        return english;
    }
    
    /**
     * Resolves a path against the tree. "." or the entry's own path returns that entry directly,
     * unless the entry is root. Otherwise each level narrows the candidates: "*" keeps all, "#"
     * (last level only) returns every descendant, and a key keeps matching entries. A level that
     * matches nothing returns an empty list.
     */
    List<SessionEntry> selectEntries(String selectionPath, SessionEntry withRespectTo) {
        if (withRespectTo != root && (selectionPath.equals(".") || selectionPath.equals(withRespectTo.getPath()))) {
            return IBusUtils.asList(withRespectTo);
        }

        InternalSession.validateSelectionPath(selectionPath);
        // The leading separator is dropped, so "/a/b" gives levels "a" and "b".
        List<String> levels = Arrays.asList(selectionPath.substring(1).split("/"));
        List<SessionEntry> thisHierarchy = null;
        Collection<SessionEntry> current = Collections.emptyList();
        Collection<SessionEntry> next = root.getNextLevel();
        List<SessionEntry> result = new ArrayList<>();
        for (int i = 0; i < levels.size(); i++){
            String level = levels.get(i);
            if (level.equals("#")) {
                if (i != levels.size() - 1) {
                    throw new IllegalArgumentException("The selection path \"" + selectionPath + "\" is invalid. The '#' must be at the end.");
                }
                addAllDescendants(result, next);
                return result;
            } 
            // "." at level i stands for withRespectTo's own ancestor at that depth, which must
            // also be among the current candidates. For "/a/./c" taken from an entry under "/a/b",
            // level 1 resolves to b.
            if (level.equals(".")) {
                if (thisHierarchy == null) {
                    thisHierarchy = buildHierarchy(withRespectTo);
                }
                if (i >= thisHierarchy.size()) {
                    String path = withRespectTo.getPath();
                    throw new IllegalArgumentException("The selection path \"" + selectionPath + "\" cannot be resolved with respect to \"" + path +"\"");
                }
                SessionEntry entry = thisHierarchy.get(i);
                if (!next.contains(entry)) {
                    String path = withRespectTo.getPath();
                    throw new IllegalArgumentException("The selection path \"" + selectionPath + "\" cannot be resolved with respect to \"" + path +"\"");
                }
                current = Collections.singletonList(entry);
            } else {
                
                if (level.equals("*")) {
                    current = next;
                } else {
                    current = new ArrayList<>(next.size());
                    for (SessionEntry entry : next) {
                        if (level.equals(entry.getKey()))
                            current.add(entry);
                    }
                }
                if (current.isEmpty()) {
                    return result;
                }
            }
            next = new ArrayList<>();
            for (SessionEntry entry : current) {
                next.addAll(entry.getNextLevel());
            }
        }
        result.addAll(current);
        return result;
    }
    
    /**
     * Lists the entry and its ancestors with values, root excluded, ordered from the top down, so
     * index i lines up with path level i.
     */
    private List<SessionEntry> buildHierarchy(SessionEntry entry) {
        if (entry == root) {
            return Collections.emptyList();
        }

        List<SessionEntry> hierarchy = new ArrayList<>(4);
        SessionEntry temp = entry;
        while (temp != root) {
            hierarchy.add(0, temp);
            temp = temp.getAncestorWithValue();
        }
        return hierarchy;
    }

    private static void addAllDescendants(Collection<SessionEntry> result, Collection<SessionEntry> children) {
        for (SessionEntry entry : children) {
            result.add(entry);
            addAllDescendants(result, entry.getNextLevel());
        }
    }
    
    boolean isEvaluating() {
        return beforeEvaluate != null;
    }
    
    /**
     * Returns false for a nested call so the outer snapshot is kept. The result is the "first"
     * flag later passed to evaluate and afterEvaluate.
     */
    boolean beforeEvaluate() {
        if (isEvaluating()) { // Not reentrant
            return false;
        }
        I18N.trace("Entering schema evaluation");
        // The snapshot is taken before root.beforeEvaluate so notifyHandlers can diff the entries
        // from before and after.
        beforeEvaluate = getAllEntries();
        root.beforeEvaluate();
        return true;
    }

    /**
     * Repeats all schema statements until no entry reports a change. Only the outermost call
     * (first == true) runs the loop. With a limit of 99, passes 100 to 110 each add a suspect
     * report, and pass 110 throws before running its statements.
     */
    void evaluate(boolean first) {
        if (!first) {
            return; // Not reentrant
        }
        // Values are derived once from the input before any statement runs.
        updateValues(Collections.singletonList(root));
        int attempt = 0;
        StringBuilder suspectReport = null;
        do {
            attempt++;
            
            if (attempt > EVALUATE_LOOP_LIMIT) {
                if (suspectReport == null) {
                    suspectReport = new StringBuilder("Aborting due to a potential infinite evaluation loop.\r\n" +
                                            "===== Suspect Report ========================================================================================"
                        );
                }
                suspectReport.append("\r\n -Evaluation attempt ").append(attempt);
                addSuspects(suspectReport, Collections.singletonList(root));
                
                if (attempt > EVALUATE_LOOP_LIMIT+10) {
                    suspectReport.append("\r\n=============================================================================================================");
                    // The error message carries the suspect report, which lists each changing path
                    // for the last eleven passes.
                    throw new StackOverflowError(suspectReport.toString());
                }
            }
            I18N.trace("Evaluation attempt {0}.", attempt);
            // Per-pass state is cleared so that hasChanged reflects only this pass's statements.
            root.resetEvaluateState();
            for (ExecutionStatement<SessionEntry> statement : schema.getStatements()) {
                I18N.trace("Executing {0}.", statement);
                statement.execute(root);
            }
            updateValues(Collections.singletonList(root));
        } while (hasChanged(Collections.singletonList(root)));
    }

    /**
     * Only the outermost call notifies handlers and clears the snapshot, which also ends
     * isEvaluating.
     */
    void afterEvaluate(boolean first) {
        if (!first) {
            return;
        }
        notifyHandlers();
        beforeEvaluate = null;
        I18N.trace("Exiting schema evaluation");
    }
    
    /**
     * Returns an empty set when no handlers are registered, so no walk is made. Otherwise it
     * collects every entry below root, parents before children.
     */
    private Set<SessionEntry> getAllEntries() {
        if (handlers.isEmpty()) {
            return Collections.emptySet(); // No handlers, don't bother capturing
        }
        Set<SessionEntry> entries = new LinkedHashSet<>();
        addAllEntries(entries, root.getChildEntries());
        return entries;
    }
    
    private static void addAllEntries(Set<SessionEntry> list, Collection<? extends SessionEntry> children) {
        for (SessionEntry entry : children) {
            list.add(entry);
            addAllEntries(list, entry.getChildEntries());
        }
    }

    /**
     * Children are updated before their parent, so a parent sees its children's new values.
     */
    private static void updateValues(List<? extends SessionEntry> entries) {
        for (SessionEntry entry : entries) {
           updateValues(entry.getChildEntries());
            if (entry instanceof ValueEntry) {
                ((ValueEntry)entry).updateValues();
            }
        }
    }

    /**
     * Stops at the first changed entry found, checking each parent before its children.
     */
    private static boolean hasChanged(List<? extends SessionEntry> entries) {
        for (SessionEntry entry : entries) {
            if (entry.hasChanged() || hasChanged(entry.getChildEntries())) {
                return true;
            }
        }
        return false;
    }

    private static void addSuspects(StringBuilder suspectReport, List<? extends SessionEntry> entries) {
        for (SessionEntry entry : entries) {
            if (entry.hasChanged()) {
                suspectReport.append("\r\n -(Path=").append(entry.getPath()).append(", Changes=").append(entry.duringState.getUpdates(entry.state)).append(")");
            }
            addSuspects(suspectReport, entry.getChildEntries());
        }
    }

    /**
     * Entries in both snapshots become UPDATE, but only if they have updates. Entries present only
     * after become LIST_ADD. Whatever remains in beforeEvaluate after the removals becomes
     * LIST_REMOVE. Every handler receives the same list, and only when it is non-empty.
     */
    private void notifyHandlers() {
        if (handlers.isEmpty()) {
            return; // No handlers, return immediately since there's no reason to track anything else
        }
        I18N.trace("Notifying handlers: {0}", handlers);  
        Set<SessionEntry> afterEvaluate = getAllEntries();
        List<SessionEntryChange> changes = IBusUtils.emptyList();
        for (SessionEntry entry : afterEvaluate) {
            // Removing the entry here leaves beforeEvaluate holding only the entries that
            // disappeared.
            if (beforeEvaluate.remove(entry)) {
                List<SessionEntryChange.Update> updated = entry.getUpdates();
                if (!updated.isEmpty()) {
                    changes.add(new SessionEntryChange.Builder().entry(entry).type(Type.UPDATE).updates(updated).build());
                }
            } else {
                changes.add(new SessionEntryChange.Builder().entry(entry).type(Type.LIST_ADD).build());
            }
        }
        for (SessionEntry entry : beforeEvaluate) {
            changes.add(new SessionEntryChange.Builder().entry(entry).type(Type.LIST_REMOVE).build());
        }
        if (!changes.isEmpty()) {
            for (SessionEntryHandler listener : handlers) {
                listener.handleChanges(changes);
            }
        }
    }
}
