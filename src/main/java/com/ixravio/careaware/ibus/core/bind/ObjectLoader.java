package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hierarchical registry of bound instances, implementation classes, custom loaders and lifecycle
 * hooks. Lookups that find nothing locally fall through to the parent, so a child's bindings
 * shadow its parent's and never change them.
 */
public class ObjectLoader {
    private static final I18N I18N = I18NFactory.createI18N(ObjectLoader.class);

    /**
     * Plain reflective construction; any exception from the constructor propagates to the caller.
     */
    static final CustomLoader.CustomInstantiator DEFAULT_INSTANTIATOR = new CustomLoader.CustomInstantiator() {

        @Override
        public Object newInstance(ObjectLoader loader, CustomLoader.LoaderContext context,
                Constructor<?> constructor, Object... parameters) throws Exception {
            return constructor.newInstance(parameters);
        }
    };

    /**
     * The default ObjectLoader
     */
    public static final ObjectLoader DEFAULT = new ObjectLoader(null);

    /**
     * Only DEFAULT has a null parent: the constructor is private and is otherwise called with
     * "this", so every chain ends at DEFAULT.
     */
    final ObjectLoader parent;

    /**
     * All four collections start as shared immutable empties and are swapped for concurrent
     * collections on first write. Every "isEmpty" check below doubles as the test for "never
     * written", and the empties must never be written to directly. The methods that swap them
     * hold this loader's lock, so a write from another thread never goes into a discarded one.
     */
    private Map<CustomLoader.TypeAndNameKey, Object> instances = Collections.emptyMap();

    private Map<CustomLoader.TypeAndNameKey, Class<?>> implClasses = Collections.emptyMap();

    private List<CustomLoader> customLoaders = Collections.emptyList();

    private List<LifecycleHook> hooks = Collections.emptyList();

    /**
     * Copied from the parent when a child is created, so replacing a parent's instantiator later
     * does not reach children that already exist.
     */
    CustomLoader.CustomInstantiator INSTANTIATOR = DEFAULT_INSTANTIATOR;

    /**
     * Creates a new ObjectLoader that has the environment name bound to {@link Environment}.
     * @param environment the environment name
     * @return a new ObjectLoader for the given environment
     */
    public static ObjectLoader init(String environment) {
        // The environment is bound on a fresh child, so DEFAULT itself is never changed. The bound
        // value is the string form of the EnvironmentDetails, not the raw argument.
        ObjectLoader loader = DEFAULT.newLoader();
        loader.bindToAnnotation(Environment.class, EnvironmentDetails.get(environment).toString());
        for (String name : new String[] { SharedInstance.CONTAINER, SharedInstance.SERVICE }) {
            String value = System.getProperty(name, System.getenv(name));
            if (value != null) {
                loader.bindToName(name, value);
            }
        }
        return loader;
    }

    private ObjectLoader(ObjectLoader parent) {
        this.parent = parent;
        if (parent != null) {
            INSTANTIATOR = parent.INSTANTIATOR;
        }
    }

    /**
     * Creates a new child ObjectLoader of the current ObjectLoader
     * @return a new ObjectLoader
     */
    public ObjectLoader newLoader() {
        return new ObjectLoader(this);
    }

    /**
     * Register a new CustomLoader that will map an interface/class to a new instance
     * @param loader the loader
     * @return true if the current loader did not already contain the specified loader
     */
    public synchronized boolean register(CustomLoader loader) {
        // The first registration replaces the immutable empty list. After everything is
        // deregistered the list is empty again, and the next registration simply starts a new one.
        if (customLoaders.isEmpty()) {
            customLoaders = new CopyOnWriteArrayList<CustomLoader>();
        }
        // Duplicates are detected with equals, and a second registration of an equal loader is
        // refused.
        if (customLoaders.contains(loader)) {
            return false;
        }
        return customLoaders.add(loader);
    }

    /**
     * Deregister a CustomLoader
     * @param loader the custom loader
     * @return true if the current loader contained the specified loader
     *
     */
    public boolean deregister(CustomLoader loader) {
        // Before any registration this is the immutable empty list, whose remove simply returns
        // false.
        return customLoaders.remove(loader);
    }

    /**
     * Register a new LifecycleHook to be invoked when a release of bound objects occurs
     * @param hook the hook
     * @return this loader
     */
    public synchronized ObjectLoader register(LifecycleHook hook) {
        if (hooks.isEmpty()) {
            hooks = new CopyOnWriteArrayList<LifecycleHook>();
        }
        // Inserted at the front, so the most recently registered hook runs first. There is no
        // duplicate check, so a hook registered twice runs twice per release.
        hooks.add(0, hook);
        return this;
    }

    /**
     * Deregister a LifecycleHook
     * @param hook the hook
     * @return true if this loader contained the specified hook
     */
    public boolean deregister(LifecycleHook hook) {
        // Before any registration this is the immutable empty list, whose remove simply returns
        // false.
        return hooks.remove(hook);
    }

    /**
     * Bind an instance to the specified class/interface that will be injected for values of that
     * @param <C> The Class of the instance being bound
     * @param klass the class/interface to bind to (ex: {@link Provider})
     * @param instance an instance (ex: MyObjectProvider)
     * @return any previous value bound to this class (null if the class was not bound)
     */
    public <C> C bind(Class<C> klass, C instance) {
        return bindToName(klass, null, instance);
    }

    /**
     * Unbind the specified instance bound to the specified class
     * @param <C> the class of the instance being bound
     * @param klass the class/interface the instance is bound to
     * @param instance the object that should be unbound from the class
     * @return true if the object was unbound
     */
    public <C> boolean unbind(Class<C> klass, C instance) {
        return unbindFromName(klass, null, instance);
    }

    /**
     * Bind an object that will be injected for it's class hierarchy
     * @param <C> The class of the instance being bound
     * @param instance the instance to bind
     * @return any previous value bound to these class   hierarchies
     */
    public <C> C bind(C instance) {
        // A null instance throws NullPointerException here. Strings and primitive or wrapper types
        // are bound under their exact class only, instead of under every interface and superclass
        // they have.
        Class<C> klass = (Class<C>) instance.getClass();
        if (klass == String.class || CustomLoader.PRIMITIVES.keySet().contains(klass) ||
            CustomLoader.PRIMITIVES.values().contains(klass)) {
            return bind(klass, instance);
        }
        return bindByClassHierarchy(klass, instance);
    }

    /**
     * @param instance the object that should be unbound from the class hierarchies
     * @param <C> The class of the instance being bound
     * @return true if the object was unbound from any class of the hierarchy
     */
    public <C> boolean unbind(C instance) {
        // Mirrors bind(C): strings, primitives and wrappers are unbound from their exact class,
        // everything else from its whole hierarchy.
        Class<C> klass = (Class<C>) instance.getClass();
        if (klass == String.class || CustomLoader.PRIMITIVES.keySet().contains(klass) ||
            CustomLoader.PRIMITIVES.values().contains(klass)) {
            return unbind(klass, instance);
        }
        return unbindByClassHierarchy(instance.getClass(), instance);
    }

    /**
     * Bind an instance to the specified name that will be injected for values of that name
     * @param <C> The Class of the instance being bound
     * @param name the name to bind this instance to
     * @param instance the instance to be bound
     * @return any previous value bound to this name (null if it is the first bind)
     */
    public <C> C bindToName(String name, C instance) {
        return bindToName(null, name, instance);
    }

    /**
     * Unbind the specified instance bound from the specified name
     * @param <C> the class of the instance being bound
     * @param name the name the instance is bound to
     * @param instance the object that should be unbound from the name
     * @return true if the object was unbound
     */
    public <C> boolean unbindFromName(String name, C instance) {
        return unbindFromName(null, name, instance);
    }

    /**
     * Bind an instance that will be injected for values that use the specified annotation
     * @param <C> The Class of the instance being bound
     * @param annotation the annotation that will be used to identify the binding
     * @param instance the instance to be bound
     * @return any previous value bound for this annotation (null if it is the first bind)
     */
    public <C> C bindToAnnotation(Class<? extends Annotation> annotation, C instance) {
        // The annotation is turned into a binding name, so this is the same as binding under that
        // name with no type.
        return bindToName(CustomLoader.getAnnotationName(annotation), instance);
    }

    /**
     * Unbind the specified instance bound for the specified annotation
     * @param <C> the class of the instance being bound
     * @param annotation the annotation that the instance is bound to
     * @param instance the object that should be unbound from the annotation
     * @return true if the object was unbound
     */
    public <C> boolean unbindFromAnnotation(Class<? extends Annotation> annotation, C instance) {
        return unbindFromName(CustomLoader.getAnnotationName(annotation), instance);
    }

    /**
     * Bind an instance for values of the specified name and type that will be injected for values
     * of that name and type
     * @param <C> The Class of the instance being bound
     * @param type the type this instance should be bound to
     * @param name the name of an @Named object or @<? extends Annotation> object
     * @param instance the instance to be bound
     * @return any previous value bound to this name (null if it is the first bind)
     */
    public synchronized <C> C bindToName(Type type, String name, C instance) {
        // Null is refused because ConcurrentHashMap rejects null values, and lookups treat null as
        // "not bound".
        if (instance == null) {
            throw new NullPointerException("Instance may not be null");
        }
        if (instances.isEmpty()) {
            // Small initial capacity (2) and concurrency level 1, as a loader usually holds only a
            // few bindings.
            instances = new ConcurrentHashMap<CustomLoader.TypeAndNameKey, Object>(2, 0.9f, 1);
        }
        I18N.trace("Binding {0} with name {1} to {2}.", type, name, instance);
        // A null type makes the binding name-only, and a null name makes it type-only. So
        // bind(klass, x) stores (klass, null) and bindToName(name, x) stores (null, name).
        return (C) instances.put(new CustomLoader.TypeAndNameKey(type, name), instance);
    }

    /**
     * Unbind the specified instance bound for the specified type and name
     * @param <C> the class of the instance being bound
     * @param type the type that the instance is bound to
     * @param name the name that the instance is bound to/the name of an annotation
     * @param instance the object that should be unbound
     * @return true if the object was unbound
     */
    public <C> boolean unbindFromName(Type type, String name, C instance) {
        CustomLoader.TypeAndNameKey key = new CustomLoader.TypeAndNameKey(type, name);
        // Removes the binding only when the given instance matches the one currently bound, so a
        // value rebound since is left in place. A null instance never unbinds anything.
        if (instance != null && IBusUtils.equal(instances.get(key), instance)) {
            I18N.trace("Unbinding {0} with name {1} from {2}.", type, name, instance);
            instances.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Bind an instance for values of the specified type and annotation that will be injected with
     * values of that type that was annotated with the specified annotation.  (ex, injection points
     * of type {@link Foo} that are annotated with {@link @MyAnnotation}).
     * @param <C> The Class of the instance being bound
     * @param type the type this instance should be bound to
     * @param annotation the annotation that will be used to indicate this binding
     * @param instance the instance to be bound
     * @return any previous value bound to this name (null if it is the first bind)
     */
    public <C> C bindToAnnotation(Type type, Class<? extends Annotation> annotation, C instance) {
        return bindToName(type, CustomLoader.getAnnotationName(annotation), instance);
    }

    /**
     * Unbind the specified instance bound for the specified type and annotation
     * @param <C> the class of the instance being bound
     * @param type the type that the instance is bound to
     * @param annotation the annotation that the instance is bound to
     * @param instance the object that should be unbound
     * @return true if the object was unbound
     */
    public <C> boolean unbindFromAnnotation(Type type, Class<? extends Annotation> annotation, C instance) {
        return unbindFromName(type, CustomLoader.getAnnotationName(annotation), instance);
    }

    /**
     * Bind an implementation class to be used whenever the associated key is instantiated.
     * @param <C> the class of the instance being bound
     * @param klass the base class
     * @param implementationClass the implementation class (must be a subclass of klass)
     * @return any previous implementation class for this key
     */
    public <C> Class<? extends C> bind(Class<C> klass, Class<? extends C> implementationClass) {
        return bindToName(klass, null, implementationClass);
    }

    /**
     * Unbind the specified class that was bound to the specified type
     * @param <C> the class of the instance being bound
     * @param klass the type the implementation class is bound to
     * @param implementationClass the implementation class that should be unbound from the type
     * @return true if the class was unbound from the type
     */
    public <C> boolean unbind(Class<C> klass, Class<? extends C> implementationClass) {
        return unbindFromName(klass, null, implementationClass);
    }

    /**
     * Bind an implementation class to be used whenever the associated key is instantiated.
     * @param <C> the class of the instance being bound
     * @param name the name the implementation matches (can be null)
     * @param type the type that will be injected
     * @param implementationClass the implementation class (must be a subclass of klass)
     * @return any previous implementation class for this key
     */
    public synchronized <C> Class<? extends C> bindToName(Type type, String name, Class<? extends C> implementationClass) {
        if (implementationClass == null) {
            throw new NullPointerException("Implementation class may not be null");
        }
        // A class with a scoped annotation may only be bound unnamed; naming it throws
        // IllegalArgumentException before anything is stored.
        if (name != null && InternalUtils.discoverScopedAnnotation(implementationClass) != null) {
            throw new IllegalArgumentException(I18N.translate("error.scopedClassesCannotBeNamed",
                "The class {0} cannot be named ({1}) because it is scoped to {2}", type, name,
                InternalUtils.getScopedAnnotationValue(InternalUtils.discoverScopedAnnotation(implementationClass))));
        }
        if (implClasses.isEmpty()) {
            // Created lazily on first implementation-class binding, like the instances map.
            implClasses = new ConcurrentHashMap<CustomLoader.TypeAndNameKey, Class<?>>(4, 0.9f, 1);
        }
        I18N.trace("Binding {0} with name {1} to {2}.", type, name, implementationClass);
        // Kept in a map separate from instances, so one key can hold both. localLookup prefers the
        // instance and constructs from the class only when allowed.
        return (Class<? extends C>) implClasses.put(new CustomLoader.TypeAndNameKey(type, name), implementationClass);
    }

    /**
     * Unbind the specified implementation class from the specified name and type
     * @param <C> the class of the instance being bound
     * @param name the name that the class is bound to
     * @param type the type the name is bound to
     * @param implementationClass the implementation class that should be unbound
     * @return true if the implementation class was unbound
     */
    public <C> boolean unbindFromName(Type type, String name, Class<? extends C> implementationClass) {
        CustomLoader.TypeAndNameKey key = new CustomLoader.TypeAndNameKey(type, name);
        // Implementation classes are compared by identity, while instances are compared through
        // IBusUtils.equal. A null class returns false before the map is touched, so the immutable
        // empty map is never modified.
        if (implementationClass != null && implClasses.get(key) == implementationClass) {
            I18N.trace("Unbinding {0} with name {1} from {2}.", type, name, implementationClass);
            implClasses.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Bind an implementation class for values of the specified type and annotation that will be
     * injected with values of that type that was annotated with the specified annotation.
     * (ex, injection points of type {@link Foo} that are annotated with {@link @MyAnnotation}).
     * Note that the annotation needs to be annotated with {@link @AnnotationName} to declare the
     * name of the binding the annotation matches.
     * @param <C> the class of the instance being bound
     * @param type the type this instance should be bound to
     * @param annotation the annotation that will be used to indicate this binding
     * @param implementationClass the implementation class to be bound
     * @return any previous value bound for this name (null if it is the first bind)
     */
    public <C> Class<? extends C> bindToAnnotation(Type type, Class<? extends Annotation> annotation, Class<? extends C> implementationClass) {
        return bindToName(type, CustomLoader.getAnnotationName(annotation), implementationClass);
    }

    /**
     * Unbind the specified implementation class bound for the specified type and annotation
     * @param <C> the class of the instance being bound
     * @param type the type that the class is bound to
     * @param annotation the annotation that the instance is bound to
     * @param implementationClass the implementation class that should be unbound
     * @return true if the class was unbound
     */
    public <C> boolean unbindFromAnnotation(Type type, Class<? extends Annotation> annotation, Class<? extends C> implementationClass) {
        return unbindFromName(type, CustomLoader.getAnnotationName(annotation), implementationClass);
    }

    /**
     * Retrieves an object bound to the given class
     * @param <C> The offered type (either a custom mapping or by injection)
     * @param klass the offered type class
     * @return the object bound to the class/interface, or a new instance of the implementation class
     * @throws MissingBindingException if no bindings exist
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C get(Class<C> klass) throws MissingBindingException, FailedInstantiationException {
        // lookup signals "not found" with null; get turns that into MissingBindingException. A
        // bound value is never null, so null always means not found.
        C object = lookup(klass);
        if (object != null) {
            return object;
        }
        throw new MissingBindingException(I18N.translate("error.noImplClass",
                "No bindings were found for {0}", klass.getName()));
    }

    /**
     * Retrieves an object bound to the given class
     * @param <C> The offered type
     * @param type the offered type
     * @param qualifier the binding qualifier
     * @return the object bound to the type
     * @throws MissingBindingException if no bindings exist
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C get(Type type, BindingQualifier qualifier) throws MissingBindingException, FailedInstantiationException {
        C object = lookup(type, qualifier);
        if (object != null) {
            return object;
        }
        throw new MissingBindingException(I18N.translate("error.noImplClass",
                "No bindings were found for {0}", type));
    }

    /**
     * Retrieves an object bound to the given class
     * @param <C> The offered type
     * @param klass the offered type class
     * @return the object bound to the class/interface, or a new instance of the implementation class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C lookup(Class<C> klass) throws FailedInstantiationException {
        I18N.trace("Looking up {0}", klass);
        // The new context is chained to the previous one and restored in finally, so nested
        // lookups see their own context and an exception does not leave a stale one behind.
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        CustomLoader.CURRENT_CONTEXT.set(new BindingQualifier().newLoaderContext(klass, previous, this));
        try {
            return CustomLoader.<C> fullLookup(klass, this, true);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Retrieves an object bound to the given class
     * @param <C> The offered type
     * @param type the offered type
     * @param qualifier the binding qualifier
     * @return the object bound to the type, or a new instance of the implementation class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C lookup(Type type, BindingQualifier qualifier) throws FailedInstantiationException {
        I18N.trace("Looking up {0} using {1}", type, qualifier);
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        CustomLoader.CURRENT_CONTEXT.set(qualifier.newLoaderContext(type, previous, this));
        try {
            return CustomLoader.<C> fullLookup(type, this, true);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Retrieves an object bound to the given name
     * @param <C> The offered type
     * @param name the name of the instance to get
     * @return the object bound to the name
     * @throws MissingBindingException if no bindings exist
     */
    public <C> C getByName(String name) throws MissingBindingException {
        C object = lookupByName(name);
        if (object != null) {
            return object;
        }
        throw new MissingBindingException(I18N.translate("error.noNameBound", "No value has been bound to the name \"{0}\"", name));
    }

    /**
     * Retrieves an object bound to the given name
     * @param <C> The offered type
     * @param name the name of the instance to get
     * @return the object bound to the name
     */
    public <C> C lookupByName(String name) {
        I18N.trace("Looking up value by name {0}", name);
        // Name lookups only use keys with a null type. A name bound together with a type is not
        // found here.
        C c = (C) localLookupByName(null, name);
        if (c != null) {
            return c;
        }
        // A name bound in this loader shadows the same name in every ancestor.
        return parent != null ? parent.<C> lookupByName(name) : null;
    }

    /**
     * Retrieves an object bound to the given annotation
     * @param <C> The offered type
     * @param annotation the annotation that must be bound to get the name
     * @return the object bound to the annotation
     * @throws MissingBindingException if no bindings exist
     */
    public <C> C getByAnnotation(Class<? extends Annotation> annotation) throws MissingBindingException {
        return getByName(CustomLoader.getAnnotationName(annotation));
    }

    /**
     * Retrieves an object bound to the given annotation
     * @param <C> The offered type
     * @param annotation the annotation that must be bound to get the name
     * @return the object bound to the annotation
     */
    public <C> C lookupByAnnotation(Class<? extends Annotation> annotation) {
        return lookupByName(CustomLoader.getAnnotationName(annotation));
    }

    /**
     * Invokes the specified method (that is located on the specified target instance), performing
     * proper injection/custom object binding for injectable parameters and auto-dereferencing of
     * method references. This will NOT inject fields from the target class of the specified method.
     * @param object the object that the method is on
     * @param method the method to invoke
     * @return the result of the method invocation
     * @throws InvocationTargetException if the method invocation throws an exception
     */
    public Object invokeMethod(Object object, Method method) throws InvocationTargetException {
        I18N.trace("Method invoke request for {0}", method);
        // Every enter is paired with an exit in finally. success stays false when the invocation
        // throws, so the exit can tell a failed call from a completed one, and root tells it
        // whether this call opened the level.
        boolean root = CustomLoader.enterNewInstance();
        boolean success = false;
        try {
            Object result = CustomLoader.invokeMethod(object, method, this);
            success = true;
            return result;
        } finally {
            CustomLoader.exitNewInstance(this, root, success);
        }
    }

    /**
     * Invokes the specified method (that is located on the specified target instance), performing
     * proper injection/custom object binding for injectable parameters and auto-dereferencing of
     * method references. This will NOT inject fields from the target class of the specified method.
     * @param object the object that the method is on
     * @param annotation the annotation that must exist on the methods to invoke
     * @return the number of methods on the object annotated with the specified annotation that were invoked
     * @throws InvocationTargetException if a method invocation throws an exception
     */
    public int invokeMethodsWith(Object object, Class<? extends Annotation> annotation) throws InvocationTargetException {
        I18N.trace("Method invoke request for annotation {0}", annotation);
        boolean root = CustomLoader.enterNewInstance();
        boolean success = false;
        try {
            int result = CustomLoader.invokeMethodsWith(object, this, annotation);
            success = true;
            return result;
        } finally {
            CustomLoader.exitNewInstance(this, root, success);
        }
    }

    /**
     * Discovers methods with the specified annotation.  This method is merely provided to wrap
     * internal-APIs usage so user applications do not need to be directly compiled against the
     * internal API libraries (since internal APIs may change).
     * @param klass the class to discover methods on
     * @param annotation the annotation to look for on the methods
     * @return the list of methods with the specified annotation
     */
    public List<Method> discoverMethodsWith(Class<?> klass, Class<? extends Annotation> annotation) {
        return InternalUtils.discoverMethodsWith(klass, annotation);
    }

    /**
     * Checks if the specified class has any methods with any of the specified annotations.  This
     * method is merely provided to wrap internal-APIs usage so user applications do not need to be
     * directly compiled against the internal API libraries (since internal APIs may change).
     * @param klass the class to discover methods on
     * @param annotations the annotations to lok for on the methods
     * @return true if the class (or any of its super classes) has any method that is annotated with any of the specified annotations
     */
    public boolean hasMethodWith(Class<?> klass, Class<?>... annotations) {
        return InternalUtils.hasMethodWithRecursive(klass, Arrays.asList(annotations));
    }

    /**
     * Discovers the specified annotation on the given class.  Note that this will also check all
     * interfaces, superclasses, and superclass' interfaces for the specified annotation using an
     * internal API method. This method is merely provided to wrap
     * internal-APIs usage so user applications do not need to be directly compiled against the
     * internal API libraries (since internal APIs may change).
     * @param <A> the type of the annotation
     * @param klass the class to find annotations for
     * @param annotationClass the class of the annotation to find
     * @return the first found annotation
     */
    public <A extends Annotation> A discoverAnnotation(Class<?> klass, Class<A> annotationClass) {
        return InternalUtils.discoverAnnotation(klass, annotationClass);
    }

    /**
     * Loads parameter objects for the given class with the specified parameter types
     * @param object the object that the parameters are for
     * @param objectClass the class of the object
     * @param parameterTypes the parameter types
     * @param parameterAnnotations the parameter annotations
     * @return the list of loaded parameters
     * @throws FailedInstantiationException if an error occurs instantiating parameters
     * @throws MissingBindingException if dependent objects were not bound
     */
    public Object[] loadParameters(Object object, Class<?> objectClass,
            Class<?>[] parameterTypes, Annotation[][] parameterAnnotations)
            throws FailedInstantiationException, MissingBindingException {
        I18N.trace("Load parameters request for {0}", objectClass);
        boolean root = CustomLoader.enterNewInstance();
        boolean success = false;
        try {
            Object[] params = CustomLoader.loadParameters(object, objectClass, null,
                parameterTypes, parameterAnnotations, this);
            success = true;
            return params;
        } finally {
            CustomLoader.exitNewInstance(this, root, success);
        }
    }

    /**
     * Create a new instance using the specified constructor and all performing proper injection
     * @param <C> the class to create
     * @param constructor the constructor that will be invoked
     * @return an instance of the class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C newInstance(Constructor<C> constructor) throws FailedInstantiationException {
        I18N.trace("New instance request for {0}", constructor);
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        // The context is built from the constructor's declaring class, so parameter loading sees
        // that class as the requested type.
        CustomLoader.CURRENT_CONTEXT.set(new BindingQualifier().newLoaderContext(constructor.getDeclaringClass(), previous, this));
        try {
            return CustomLoader.<C> newInstance(constructor, this);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Create a new instance using the specified constructor and all performing proper injection
     * @param <C> the class to create
     * @param constructor the constructor that will be invoked
     * @param qualifier the context to apply to the loaded parameters
     * @return an instance of the class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C newInstance(Constructor<C> constructor, BindingQualifier qualifier) throws FailedInstantiationException {
        I18N.trace("New instance request for {0}", constructor);
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        CustomLoader.CURRENT_CONTEXT.set(qualifier.newLoaderContext(constructor.getDeclaringClass(), previous, this));
        try {
            return CustomLoader.<C> newInstance(constructor, this);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Create a new instance of the specified class performing proper injection
     * @param <C> the class to create
     * @param klass the class that an instance will be created of
     * @return an instance of the class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C newInstance(Class<C> klass) throws FailedInstantiationException {
        I18N.trace("New instance request for {0}", klass);
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        CustomLoader.CURRENT_CONTEXT.set(new BindingQualifier().newLoaderContext(klass, previous, this));
        try {
            return CustomLoader.<C> constructInstance(klass, this);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Create a new instance of the specified class performing proper injection
     * @param <C> the class to create
     * @param klass the class that an instance will be created of
     * @param qualifier the context to apply to the loaded parameters
     * @return an instance of the class
     * @throws FailedInstantiationException if an error occurs during instantiation
     */
    public <C> C newInstance(Class<C> klass, BindingQualifier qualifier) throws FailedInstantiationException {
        I18N.trace("New instance request for {0}", klass);
        CustomLoader.LoaderContext previous = CustomLoader.CURRENT_CONTEXT.get();
        CustomLoader.CURRENT_CONTEXT.set(qualifier.newLoaderContext(klass, previous, this));
        try {
            return CustomLoader.<C> constructInstance(klass, this);
        } finally {
            CustomLoader.CURRENT_CONTEXT.set(previous);
        }
    }

    /**
     * Inject any fields on the given object that were marked as injectable
     * @param object the object to inject fields for
     * @throws FailedInstantiationException if an error occurs during instantiation
     * @throws MissingBindingException if dependent objects were not bound
     */
    public void injectFields(Object object) throws FailedInstantiationException,
            MissingBindingException {
        I18N.trace("Field injection request for {0}", object);
        boolean root = CustomLoader.enterNewInstance();
        boolean success = false;
        try {
            CustomLoader.injectFields(object, object.getClass(), this);
            success = true;
        } finally {
            CustomLoader.exitNewInstance(this, root, success);
        }
    }

    /**
     * Returns null if the class cannot be found instead of throwing an exception, like
     * {@link ObjectLoader#loadClass(String)}
     * @param <C> the inferred type to cast (if incorrect type, will result in {@link ClassCastException}        *
     * @param className the class name
     * @return the loaded class
     */
    public <C> Class<C> lookupClass(String className) {
        // Only ClassNotFoundException becomes null; any other failure from loading still
        // propagates.
        try {
            return this.<C> loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Loads the specified class using the loader with the correct plugins registered.
     * @param <C> the inferred type to cast (if incorrect type, will result in {@link ClassCastException}        *
     * @param className the class name
     * @return the loaded class
     * @throws ClassNotFoundException if the class was not found
     */
    public <C> Class<C> loadClass(String className) throws ClassNotFoundException {
        return (Class<C>) CustomLoader.Advanced.getEyeOfProvidence().loadClass(className);
    }

    /**
     * Invoke any lifecycle release hooks for the list of objects
     * @param objects the objects being released
     */
    public void release(Object... objects) {
        release(Arrays.asList(objects));
    }

    /**
     * Invokes any lifecycle release hooks for the list of objects
     * @param objects the objects being released
     */
    public void release(Collection<?> objects) {
        // An empty collection returns before any release work or hook lookup.
        if (objects.isEmpty()) {
            return;
        }
        try {
            // Hooks receive only what releaseWithoutLifecycle reports as released. When that list
            // is empty, no hook is called.
            List<?> released = CustomLoader.releaseWithoutLifecycle(objects, this);
            if (!released.isEmpty()) {
                // Hooks are collected fresh on each release, so hooks registered or removed on any
                // ancestor take effect immediately.
                List<LifecycleHook> allHooks = new ArrayList<LifecycleHook>();
                addHooksRecursive(allHooks);
                for (LifecycleHook hook : allHooks) {
                    hook.onRelease(this, released);
                }
            }
        } catch (Throwable t) {
            // Anything thrown by the release or a hook is logged and swallowed, so release never
            // throws. A throwing hook stops the hooks after it. If logging itself fails, the stack
            // trace goes to standard error.
            try {
                I18N.error("error.releaseHook", "Error while invoking lifecycle release hooks", t);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Invoke any lifecycle release hooks for all objects created during the specified scope
     * @param scopeName the scope name to release
     * @param scopeObject the scope owner object (if a scoped value has been requested)
     * @return the list of objects that were in this scope
     */
    public List<Object> releaseScope(String scopeName, Object scopeObject) {
        I18N.trace("Releasing {0} scope {1}", scopeName, scopeObject);
        // Removing the scope from SCOPED_OBJECTS before releasing detaches it, so a second call
        // for the same scope returns an empty list. A null scopeObject always releases nothing.
        CustomLoader.ScopedObjectMap scope = scopeObject != null
                ? CustomLoader.SCOPED_OBJECTS.remove(new CustomLoader.ScopeObjectKey(scopeName, scopeObject))
                : null;
        if (scope == null) {
            I18N.trace("No objects to release for {0} scope {1}", scopeName, scopeObject);
            return Collections.emptyList();
        }
        // Copied so reversing leaves scope.objects untouched. Objects are released in reverse of
        // their stored order, e.g. [A, B, C] becomes [C, B, A], and that reversed list is
        // returned.
        List<Object> objects = new ArrayList<Object>(scope.objects);
        Collections.reverse(objects);
        release(objects);
        I18N.trace("Released {0} objects for {1} scope {2}: {3}",
            objects.size(), scopeName, scopeObject, objects);
        return objects;
    }

    /**
     * Only this loader's instances are read. If "baseEnvironment" is not bound directly, it is
     * derived from a String bound as "environment" under the same type. A non-String value there
     * gives no base environment.
     */
    private Object localLookupByName(Type type, String name) {
        Object result = instances.get(new CustomLoader.TypeAndNameKey(type, name));
        if (result == null && "baseEnvironment".equals(name)) {
            Object environment = instances.get(new CustomLoader.TypeAndNameKey(type, "environment"));
            if (environment instanceof String) {
                return EnvironmentDetails.get((String) environment).getBaseEnvironment();
            }
        }
        return result;
    }

    /**
     * Lookup order is: an instance bound to (type, name), then an instance bound to the name
     * alone, then, if allowConstruct, an implementation class bound to exactly (type, name), then
     * this loader's custom loaders, and finally the parent. The loader argument is the loader that
     * asked, not this one, so a class constructed from a parent's binding is injected with the
     * requesting child's bindings.
     */
    Object localLookup(Type type, ObjectLoader loader, CustomLoader.LoaderContext context, boolean allowConstruct) throws Exception {
        if (!instances.isEmpty()) {
            Object object = localLookupByName(type, context.getObjectName());
            if (object != null) {
                return object;
            }
            // The name-only retry runs only for a named request; with a null name the first lookup
            // already used (type, null).
            if (context.getObjectName() != null) {
                object = localLookupByName(null, context.getObjectName());
                if (object != null) {
                    return object;
                }
            }
        }
        if (allowConstruct) {
            if (!implClasses.isEmpty()) {
                // Only the exact (type, name) key is tried here. Unlike instances, there is no
                // name-only fallback for implementation classes.
                Class<?> implClass = implClasses.get(new CustomLoader.TypeAndNameKey(type, context.getObjectName()));
                if (implClass != null) {
                    return CustomLoader.constructInstance(implClass, loader);
                }
            }
            if (!customLoaders.isEmpty() && type instanceof Class) {
                // A copy is passed, so lookupUsing works on its own list and never on this
                // loader's registrations. Custom loaders are consulted only when the requested
                // type is a Class.
                List<CustomLoader> loaderList = new ArrayList<CustomLoader>(customLoaders);
                Object object = CustomLoader.lookupUsing(loaderList, (Class<?>) type, loader, context);
                if (object != null) {
                    return object;
                }
            }
        }
        return parent != null ? parent.localLookup(type, loader, context, allowConstruct) : null;
    }

    /**
     * getSuperclass() is null for interfaces and for Object, so checkClass also sees null at the
     * top of each branch. Each supertype's existing binding is overwritten. The returned previous
     * value is only the one for the concrete class.
     */
    private <C> C bindByClassHierarchy(Class<C> klass, C instance) {
        if (!InternalUtils.checkClass(klass)) {
            return null;
        }
        C previous = bind(klass, instance);
        for (Class interfaceClass : klass.getInterfaces()) {
            bindByClassHierarchy(interfaceClass, instance);
        }
        // Interfaces are walked before the superclass, so for a type reachable both ways the last
        // write wins with the same instance.
        bindByClassHierarchy(klass.getSuperclass(), instance);
        return previous;
    }

    /**
     * Each recursive call is written before "|| unbound" so short-circuiting never skips a branch.
     * Every interface and superclass is visited even after an earlier unbind succeeded.
     */
    private boolean unbindByClassHierarchy(Class klass, Object instance) {
        if (!InternalUtils.checkClass(klass)) {
            return false;
        }
        boolean unbound = unbind(klass, instance);
        for (Class<?> interfaceClass : klass.getInterfaces()) {
            unbound = unbindByClassHierarchy(interfaceClass, instance) || unbound;
        }
        // The superclass is visited after all interfaces, mirroring the order used when binding.
        unbound = unbindByClassHierarchy(klass.getSuperclass(), instance) || unbound;
        return unbound;
    }

    /**
     * This loader's hooks are added before its parent's, so during release hooks run from the
     * child up to the root.
     */
    void addHooksRecursive(List<LifecycleHook> list) {
        if (!hooks.isEmpty()) {
            list.addAll(hooks);
        }
        if (parent != null) {
            parent.addHooksRecursive(list);
        }
    }
}
