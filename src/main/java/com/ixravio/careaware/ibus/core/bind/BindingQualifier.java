package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;

/**
 * Fluent description of how one object is bound: the setters return this so calls chain. Equality
 * and hashing cover all four fields, so two qualifiers built the same way are interchangeable as
 * map keys.
 */
public class BindingQualifier {
    private static final I18N I18N = I18NFactory.createI18N(BindingQualifier.class);

    Class<?> defaultBinding;

    String objectName; // Name of the object to use

    String scopeName; // Scope object unique name

    boolean shared;

    /**
     * Specifies the default binding class for the named object.
     *
     * @param implementationClass
     *            The implementation class to bind this data and name too.
     * @return The current data definition.
     */
    public BindingQualifier defaultBinding(Class<?> implementationClass) {
        this.defaultBinding = implementationClass;
        return this;
    }

    /**
     * Specifies the name of the data type to bind.
     *
     * @param name
     *            The data type to use.
     * @return The current data definition.
     */
    public BindingQualifier objectName(String name) {
        // An empty name is stored as null, so "" and null give equal qualifiers and the same hash.
        this.objectName = name == null || name.isEmpty() ? null : name;
        return this;
    }

    /**
     * Specifies the annotation for the named data type to bind.
     *
     * @param annotation
     *            The annotation by which to look up the data binding.
     * @return The current data definition.
     */
    public BindingQualifier objectName(Class<? extends Annotation> annotation) {
        this.objectName = CustomLoader.getAnnotationName(annotation);
        return this;
    }

    /**
     * Marks the bound instance as shared within the named scope object.
     *
     * @param scopeName
     *            The scope object name.
     * @return The current data definition.
     * @throws IllegalArgumentException
     *             If {@code scopeName} is null or empty.
     */
    public BindingQualifier sharedInstance(String scopeName) {
        if (scopeName == null || scopeName.isEmpty()) {
            throw new IllegalArgumentException("The scope name may not be null or empty");
        }
        this.shared = true;
        this.scopeName = scopeName;
        return this;
    }

    /**
     * Returns the specified default binding.
     *
     * @return The default binding.
     */
    public Class<?> getDefaultBinding() {
        return defaultBinding;
    }

    /**
     * Returns the name of the data type to bind.
     *
     * @return The name of the data type to bind.
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Returns the name of the scope object from which an object should be instantiated for this definition or null if
     * no unique data should be provided.
     *
     * @return The scope object name.
     */
    public String getScopeName() {
        return scopeName;
    }

    /**
     * Returns whether the bound instance is shared within its scope.
     *
     * @return True if the instance is shared, false otherwise.
     */
    public boolean isShared() {
        return shared;
    }

    /**
     * Creates a new loader context for the current definition.
     *
     * @param type
     *            The type of object to lookup.
     * @param parent
     *            The parent loader context or null if no parent exists.
     * @param loader
     *            The object loader referenced by the current class.
     * @return The new loader context.
     * @throws FailedInstantiationException
     *             If the scope object cannot be found.
     */
    CustomLoader.LoaderContext newLoaderContext(Type type, CustomLoader.LoaderContext parent, ObjectLoader loader)
            throws FailedInstantiationException {
        try {
            // The scope object is looked up only when a scope name was set. A missing scope
            // binding surfaces as a FailedInstantiationException for the requested type.
            Object scopeObject = scopeName != null ? loader.getByName(scopeName) : null;
            // The owner object and owner class come from the parent context and are null for a
            // root context.
            return new CustomLoader.LoaderContext(parent, parent != null ? parent.getOwnerObject() : null, parent != null
                    ? parent.getOwnerClass() : null, defaultBinding, objectName, scopeName, scopeObject, shared,
                    null, Collections.EMPTY_MAP);
        } catch (MissingBindingException e) {
            throw new FailedInstantiationException(I18N.translate("error.constructInstance",
                    "Unable to construct a new instance of {0}", new Object[] { type }), e);
        }
    }

    @Override
    public String toString() {
        return "ObjectBinding [defaultBinding=" + defaultBinding + ", objectName=" + objectName + ", scopeName="
                + scopeName + ", shared=" + shared + "]";
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(defaultBinding, objectName, scopeName, shared);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        BindingQualifier o = (BindingQualifier) object;
        return IBusUtils.equal(defaultBinding, o.defaultBinding) && IBusUtils.equal(objectName, o.objectName)
                && IBusUtils.equal(shared, o.shared) && IBusUtils.equal(scopeName, o.scopeName);
    }
}
