package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.session.InternalSession;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.SessionOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines a context of data for users to submit values and/or execute actions from a provided list of pre-defined
 * statements. This class defines the hierarchy of {@link SchemaNode} entries that represent the data the user is
 * exposed to. A {@link ContextSchema} also defines pre-defined {@link #getStatements() statements} and special
 * {@link #selectNode(String) selection functionality}. Evaluating an object against the schema produces a
 * {@link SchemaSession} holding the {@link SessionEntry session hierarchy}.
 * @see #getRoot()
 * @see #getStatements()
 * @see #selectNode(String)
 */
public class ContextSchema {
    /**
     * root is stored as passed to the builder. Statements and translations are exposed only
     * through unmodifiable views.
     */
    private final SchemaNode root;
    private final List<ExecutionStatement<SessionEntry>> statements;
    private final Map<String, Map<String, String>> translations;

    private ContextSchema(Builder builder) {
        this.root = builder.root;
        this.statements = IBusUtils.copyListOrNullIfEmpty(builder.statements);
        this.translations = IBusUtils.copyMapOrNullIfEmpty(builder.translations);
    }

    public SchemaNode getRoot() {
        return root;
    }

    public List<ExecutionStatement<SessionEntry>> getStatements() {
        return IBusUtils.unmodifiable(statements);
    }

    public Map<String, Map<String, String>> getTranslations() {
        return IBusUtils.unmodifiable(translations);
    }

    /**
     * Helper method that selects the *single* {@link SchemaNode} specified by a given
     * {@link InternalSession#validateSelectionPath(String) selection path} or nothing when no node has been
     * selected. When multiple nodes are matched then an exception is thrown.
     * @param selectionPath the path to evaluate
     * @return the found {@link SchemaNode} or <code>null</code> if the path was not found.
     * @throws IllegalArgumentException if the path is invalid or matches multiple nodes
     * @see #selectNodes(String)
     */
    public SchemaNode selectNode(String selectionPath) {
        List<SchemaNode> nodes = selectNodes(selectionPath);
        if (nodes.size() > 1) {
            throw new IllegalArgumentException("Found " + nodes.size() + " nodes for selection path \"" + selectionPath
                    + "\".");
        }
        return (nodes.size() == 1) ? nodes.get(0) : null;
    }

    /**
     * Helper method that selects the {@link SchemaNode}s specified by a given
     * {@link InternalSession#validateSelectionPath(String) selection path} or an empty list when no nodes have been
     * selected. Each portion of the path can be <code>"*"</code> (any node at that level), a node key, or, as the
     * last portion only, <code>"#"</code> (all nodes at that level and their descendants). The <code>"."</code>
     * operator is not allowed.
     * @param selectionPath the path to evaluate
     * @return the found {@link SchemaNode} list
     * @throws IllegalArgumentException if the path is invalid
     */
    public List<SchemaNode> selectNodes(String selectionPath) {
        InternalSession.validateSelectionPath(selectionPath);
        // each segment will be a key or one of the *, # or . operators
        List<String> levels = Arrays.asList(selectionPath.substring(1).split("/"));

        // start with an empty current level and the root's next level
        Collection<SchemaNode> current = Collections.<SchemaNode>emptyList();
        // Matching starts at the root's next level, so the root itself can never be part of a
        // result.
        Collection<SchemaNode> next = root.getNextLevel();
        List<SchemaNode> result = new ArrayList<SchemaNode>();

        // handle each segment one at a time
        for (int i = 0; i < levels.size(); i++) {
            String level = levels.get(i);
            // "#" collects every node at the current level plus all of their descendants and ends
            // the walk. Any segment after it is rejected.
            if (level.equals("#")) {
                if (i != levels.size() - 1) {
                    throw new IllegalArgumentException("The selection path \"" + selectionPath
                            + "\" is invalid. The '#' must be at the end.");
                }

                // add all the remaining nodes and their descendants
                addAllDescendants(result, next);
                // This exits the loop early, so nodes matched at earlier levels are never added
                // themselves; only the "#" level and below are returned.
                return result; // the # operator functions like a terminal
            } else if (level.equals(".")) {
                throw new IllegalArgumentException("The selection path \"" + selectionPath
                        + "\" cannot use the this (.) operator.");
            } else if (level.equals("*")) {
                // "*" keeps every candidate at this level. Aliasing next is harmless because next
                // is replaced with a new list below before anything is added to it.
                current = next;
            } else {
                // A plain key keeps only the candidates whose key equals it exactly. Several
                // siblings sharing the key all stay, which is what lets selectNode detect
                // ambiguity.
                current = new ArrayList<SchemaNode>(next.size());
                for (SchemaNode node : next) {
                    if (level.equals(node.getKey())) {
                        current.add(node);
                    }
                }
            }

            // Once a level matches nothing, deeper levels cannot match either, so the empty result
            // is returned as is.
            if (current.isEmpty()) {
                return result; // no need to descend deeper
            }

            // set up for next level
            next = new ArrayList<SchemaNode>();
            for (SchemaNode ele : current) {
                // collect the next level of each matched node
                next.addAll(ele.getNextLevel());
            }
        }

        // add everything matched at the final level
        result.addAll(current);
        return result;
    }

    // helper method for above selectNode logic to resolve things beneath a terminating # operator
    private static void addAllDescendants(Collection<SchemaNode> list, Collection<SchemaNode> nodes) {
        for (SchemaNode ele : nodes) {
            // Pre-order: each node comes before its descendants, and siblings keep their
            // collection order.
            list.add(ele); // add the element
            addAllDescendants(list, ele.getNextLevel()); // descend...
        }
    }

    /**
     * Evaluates the object using the default session options
     * @param target the object to evaluate as a {@link SessionEntry} hierarchy
     * @return the evaluated session
     */
    public SchemaSession evaluate(Object target) {
        // A new session is built on every call, so separate evaluations share no session state.
        return new SchemaSession(this, SessionOptions.DEFAULT).evaluate(target);
    }

    /**
     * Evaluates the object using the provided session options.
     * @param target the object to evaluate as a {@link SessionEntry} hierarchy
     * @param options the options for the session
     * @return the evaluated session
     */
    public SchemaSession evaluate(Object target, SessionOptions options) {
        return new SchemaSession(this, options).evaluate(target);
    }

    /**
     * Evaluates the object and returns the output captured from the resulting {@link SchemaSession session}.
     * @param target the object to evaluate
     * @return the captured output
     * @see #evaluate(Object)
     * @see SchemaSession#captureOutput()
     */
    public <O> O apply(Object target) {
        // O is fixed by the caller's assignment. Nothing here checks it against the captured
        // output's actual type.
        return evaluate(target).captureOutput();
    }

    @Override
    public String toString() {
        return "ContextSchema [root=" + root + ", statements=" + statements + ", translations=" + translations + "]";
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(root, statements, translations);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        } else {
            ContextSchema o = (ContextSchema) object;
            return IBusUtils.equal(root, o.root) && IBusUtils.equal(statements, o.statements)
                    && IBusUtils.equal(translations, o.translations);
        }
    }

    public static class Builder {
        private SchemaNode root;
        private List<ExecutionStatement<SessionEntry>> statements;
        private Map<String, Map<String, String>> translations;

        public Builder() {
        }

        /**
         * Goes through the setters, so statements and translations are copied into the new builder.
         */
        public Builder(ContextSchema copy) {
            root(copy.root);
            statements(copy.statements);
            translations(copy.translations);
        }

        public Builder root(SchemaNode root) {
            this.root = root;
            return this;
        }

        public Builder statements(ExecutionStatement<? super SessionEntry>... statements) {
            return statements(Arrays.asList(statements));
        }

        @SuppressWarnings("unchecked")
        public Builder statements(Collection<? extends ExecutionStatement<? super SessionEntry>> statements) {
            // Unchecked cast: each statement accepts SessionEntry or a supertype, so storing it
            // typed on SessionEntry only narrows what it is asked to handle.
            this.statements = IBusUtils.copyListOrNullIfEmpty(
                    (Collection<? extends ExecutionStatement<SessionEntry>>) statements);
            return this;
        }

        public Builder addStatements(ExecutionStatement<? super SessionEntry>... statements) {
            return addStatements(Arrays.asList(statements));
        }

        public Builder addStatements(Collection<? extends ExecutionStatement<? super SessionEntry>> statements) {
            if (this.statements == null) {
                // With no list yet, this delegates to statements so the first list is copied
                // rather than adopted.
                return statements(statements);
            } else {
                if (statements != null) {
                    for (ExecutionStatement<? super SessionEntry> ele : statements) {
                        @SuppressWarnings("unchecked")
                        ExecutionStatement<SessionEntry> cast = (ExecutionStatement<SessionEntry>) ele;
                        this.statements.add(cast);
                    }
                }
                return this;
            }
        }

        public Builder translations(Map<String, Map<String, String>> translations) {
            // Copied like the statements, so a later addTranslations never changes the caller's map.
            this.translations = IBusUtils.copyMapOrNullIfEmpty(translations);
            return this;
        }

        public Builder addTranslations(Map<String, Map<String, String>> translations) {
            if (this.translations == null) {
                return translations(translations);
            } else {
                if (translations != null) {
                    // Shallow merge: an incoming outer key replaces that key's whole inner map
                    // rather than merging the inner entries.
                    this.translations.putAll(translations);
                }
                return this;
            }
        }

        public ContextSchema build() {
            return new ContextSchema(this);
        }
    }
}
