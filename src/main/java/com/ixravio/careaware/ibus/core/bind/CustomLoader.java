package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.BindToNameAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectableAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.annotation.SingletonBinding;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.osgi.framework.Bundle;

/**
 * Base class for all custom loader implementations. All subclasses must have an empty public constructor
 */
public abstract class CustomLoader {
  private static final I18N I18N = I18NFactory.createI18N(CustomLoader.class);

  static final ThreadLocal<LoaderContext> CURRENT_CONTEXT = new ThreadLocal<LoaderContext>();

  /**
   * Holds the custom loader whose lookup is running on this thread, so a nested lookupUsing skips
   * it instead of calling back into it. Cleared when a new object graph starts in newInstance.
   */
  private static final ThreadLocal<CustomLoader> RECURSION_DETECTION = new ThreadLocal<CustomLoader>();
  /**
   * Non-null only while an outermost newInstance is running on this thread. It collects every
   * object built in that graph, newest first.
   */
  private static final ThreadLocal<List<Object>> NEW_INSTANCE_STACK = new ThreadLocal<List<Object>>();
  /**
   * Objects already released by the outermost release call on this thread, so nested or repeated
   * releases run PreDestroy once per object.
   */
  private static final ThreadLocal<Set<Object>> RELEASE = new ThreadLocal<Set<Object>>();
  private static final Map<Class<?>, ReentrantLock> CLASS_LOCKS = new HashMap<Class<?>, ReentrantLock>();
  /**
   * Single calls are synchronized by the wrapper, but compound steps such as get-then-put or
   * iteration need a block synchronized on this map itself.
   */
  static final Map<ScopeObjectKey, ScopedObjectMap> SCOPED_OBJECTS = Collections.synchronizedMap(
      new LinkedHashMap<ScopeObjectKey, ScopedObjectMap>(32));
  private static List<?> CLASS_LOADERS = Collections.emptyList();
  private static List<?> BUNDLES = Collections.emptyList();

  /**
   * Declared after CLASS_LOADERS and BUNDLES, so both already hold empty lists when the first
   * loader list is built. reloadCustomLoaders assigns this field itself as well.
   */
  private static List<CustomLoader> CUSTOM_LOADERS = reloadCustomLoaders();

  /**
   * Root context returned when none is set on this thread. It has no parent, owner or element, and
   * an empty annotation map.
   */
  private static final LoaderContext EMPTY = new LoaderContext(null, null, null, null, null, null, null, false, null,
      Collections.<Class<? extends Annotation>, Annotation>emptyMap());

  /**
   * Lets TypeAndNameKey treat a primitive and its wrapper as the same type.
   */
  static final Map<Type, Type> PRIMITIVES = new HashMap<Type, Type>();
  static {
    PRIMITIVES.put(Boolean.TYPE, Boolean.class);
    PRIMITIVES.put(Byte.TYPE, Byte.class);
    PRIMITIVES.put(Short.TYPE, Short.class);
    PRIMITIVES.put(Character.TYPE, Character.class);
    PRIMITIVES.put(Integer.TYPE, Integer.class);
    PRIMITIVES.put(Long.TYPE, Long.class);
    PRIMITIVES.put(Float.TYPE, Float.class);
    PRIMITIVES.put(Double.TYPE, Double.class);
  }

  /**
   * Lookup an instance
   * @param klass The type to search for
   * @param objectLoader The instantiation request
   * @param context The current loader context
   * @return Should return an instance of {@code klass} or null if a custom implementation could not be found
   * @throws Exception on error
   */
  protected abstract <C> C lookup(final Class<C> klass, final ObjectLoader objectLoader,
      final LoaderContext context) throws Exception;

  /**
   * Notification when a new object has been instantiated
   * @param object The newly instantiated object
   * @return The passed in object
   */
  protected static <C> C onInstantiate(final C object) {
    // Records only inside a construction graph. Insertion at index 0 keeps the list newest first:
    // an object is recorded after the dependencies built during its own construction, so it
    // precedes them.
    List<Object> objects = object != null ? NEW_INSTANCE_STACK.get() : null;
    if (objects != null) {
      objects.add(0, object);
    }
    return object;
  }

  /**
   * Attempts to determine the name bound to {@code annotation}(ie, {@code @Named}). Examples:
   * <p>
   * <pre>{@code
   * @NamedAnnotation("foo")
   * @interface FooName {}
   *
   *
   * // value is "foo"
   * CustomLoader.getAnnotationName(FooName.class)
   *
   * @NamedAnnotation
   * @interface FooName {}
   *
   *
   * // value is "fooName"
   * CustomLoader.getAnnotationName(FooName.class)
   *
   * }</pre>
   *
   * @param annotation The annotation to get the name from
   * @return The name of the annotation
   */
  protected static String getAnnotationName(final Class<? extends Annotation> annotation) {
    NamedAnnotation inject = annotation.getAnnotation(NamedAnnotation.class);
    if (inject == null) {
      throw new IllegalArgumentException(annotation.getName() + " must be a named annotation.");
    }
    // An empty value falls back to the simple name with a lowercase first letter, e.g. FooName
    // gives "fooName".
    if (inject.value().length() > 0) {
      return inject.value();
    }
    return Character.toLowerCase(annotation.getSimpleName().charAt(0)) + annotation.getSimpleName().substring(1);
  }

  /**
   * Container class to hold the parameters used by an custom loader
   */
  protected static class LoaderContext extends BindingQualifier {
    private final LoaderContext parent;
    private final Object owner;
    private final Class<?> ownerClass;
    private final Object scopeObject;
    private final AnnotatedElement element;

    LoaderContext(final LoaderContext parent, final Object owner, final Class<?> ownerClass,
        final Class<?> defaultBinding, final String objectName, final String scopeName, final Object scopeObject,
        final boolean shared, final AnnotatedElement annotatedElement,
        final Map<Class<? extends Annotation>, Annotation> declaredAnnotations) {
      this.parent = parent;
      this.owner = owner;
      this.ownerClass = ownerClass;
      defaultBinding(defaultBinding);
      objectName(objectName);
      this.scopeName = scopeName;
      this.scopeObject = scopeObject;
      this.shared = shared;
      // Without a reflective element the context wraps the annotation map. declaredAnnotations is
      // read only by this wrapper, so it may be null only when annotatedElement is non-null.
      // getAnnotations equals getDeclaredAnnotations because the map holds no inherited entries.
      this.element = annotatedElement != null ? annotatedElement : new AnnotatedElement() {
        @Override
        public boolean isAnnotationPresent(final Class<? extends Annotation> annotationClass) {
          return declaredAnnotations.containsKey(annotationClass);
        }

        @Override
        public Annotation[] getDeclaredAnnotations() {
          return declaredAnnotations.values().toArray(new Annotation[declaredAnnotations.size()]);
        }

        @Override
        public Annotation[] getAnnotations() {
          return getDeclaredAnnotations();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends Annotation> T getAnnotation(final Class<T> annotationClass) {
          return (T) declaredAnnotations.get(annotationClass);
        }
      };
    }

    /**
     * Returns the parent context, if any
     * @return The parent context, or null
     */
    public LoaderContext getParent() { return parent; }

    /**
     * Returns the owner object
     * @return The owner object, or null
     */
    public Object getOwnerObject() { return owner; }

    /**
     * Returns the owner class
     * @return The owner class
     */
    public Class<?> getOwnerClass() { return ownerClass; }

    /**
     * @return The scope name of type or method. (ie, {@code @Scoped("foo"} will return "foo")
     */
    @Override
    public String getScopeName() {
      // An unset scope name is inherited from the nearest ancestor context that has one.
      return scopeName != null ? scopeName : (parent != null ? parent.getScopeName() : null);
    }

    /**
     * @return the value used to determine the scope. (ie, {@code @Scoped(of=disneyTickets)} will return the value of
     *     disneyTickets
     */
    public Object getScopeObject() {
      // An unset scope object is inherited the same way as the scope name.
      return scopeObject != null ? scopeObject : (parent != null ? parent.getScopeObject() : null);
    }

    /**
     * @return Returns the annotated element that defined this context. (ie, {@code Method} or {@code Field}). If null,
     *     this is a simple annotation wrapper
     */
    public AnnotatedElement getAnnotatedElement() {
      return element;
    }


    /**
     * <b>Experimental</b> Searches the appropriate Annotated element for {@code annotationClass}. The algorithm to
     * discover the annotation value is:
     * <ol>
     * <li>Return {@link AnnotatedElement#getAnnotation(Class)} invoked with {@code annotationClass} on the
     * {@link LoaderContext#getAnnotatedElement()}, if not null
     * <li>Return the result of recursively searching this {@code element}'s parent using steps 1-2
     * <li>Return a Class level lookup using {@code InternalUtils.discoverAnnotation(Class, Class)} on the
     * {@link LoaderContext}'s {@link LoaderContext#getOwnerClass()}
     * <li>Return the result of recursively searching the parent contexts with step 3
     * <li>Return null
     * </ol>
     * @param annotationClass The annotation class to search for. This cannot be null
     * @return an instance of {@code annotationClass} or null
     */
    public <A extends Annotation> A discoverAnnotation(final Class<A> annotationClass) {
      // The whole element chain, up through every parent, is searched before any class-level
      // lookup.
      A annotation = discoverAnnotationOnElement(annotationClass);
      if (annotation != null) { return annotation; }
      return discoverAnnotationOnClass(annotationClass);
    }

    @Override
    public String toString() {
      return "LoaderContext [parent=" + parent + ", owner=" + owner + ", ownerClass=" + ownerClass + ", scopeObject="
          + scopeObject + ", element=" + element + "defaultBinding=" + defaultBinding + ", objectName=" + objectName
          + ", scopeName=" + scopeName + ", shared=" + shared + "]";
    }

    @Override
    public int hashCode() {
      // Includes the parent, so two contexts are equal only if their whole chains are.
      return IBusUtils.hashCode(super.hashCode(), parent, owner, ownerClass, scopeObject, element);
    }

    @Override
    public boolean equals(final Object object) {
      if (this == object) { return true; }
      if (object == null || getClass() != object.getClass() || !super.equals(object)) { return false; }
      LoaderContext o = (LoaderContext) object;
      return IBusUtils.equal(parent, o.parent) && IBusUtils.equal(owner, o.owner)
          && IBusUtils.equal(ownerClass, o.ownerClass) && IBusUtils.equal(scopeObject, o.scopeObject)
          && IBusUtils.equal(element, o.element);
    }

    private <A extends Annotation> A discoverAnnotationOnElement(final Class<A> annotationClass) {
      A annotation = getAnnotatedElement().getAnnotation(annotationClass);
      if (annotation != null) { return annotation; }
      return getParent() != null ? getParent().discoverAnnotationOnElement(annotationClass) : null;
    }

    private <A extends Annotation> A discoverAnnotationOnClass(final Class<A> annotationClass) {
      A annotation = InternalUtils.discoverAnnotation(getOwnerClass(), annotationClass);
      if (annotation != null) { return annotation; }
      return getParent() != null ? getParent().discoverAnnotationOnClass(annotationClass) : null;
    }
  }

  /**
   * A custom instantiator used by the default binder.
   */
  protected abstract static class CustomInstantiator {
    /**
     * Instantiates an instance of the object requested by the {@code constructor}
     * @param constructor The constructor to instantiate with
     * @param params The arguments to pass to the {@code constructor}  @return The instantiated object
     * @throws Exception on error
     * @deprecated Use {@link #newInstance(ObjectLoader, LoaderContext, Constructor, Object[])}
     */
    @Deprecated
    public Object newInstance(final Constructor<?> constructor, final Object... params) throws Exception {
      // Each overload's default delegates to the other, so a subclass must override at least one
      // of them or the calls recurse until the stack overflows.
      return newInstance(null, null, constructor, params);
    }

    /**
     * Instantiates an instance of the object requested by the {@code constructor} context. By default 
     * invokes {@code #newInstance(Constructor, Object[])}
     * @param objectLoader The loader instance to use
     * @param context The context for the current request
     * @param constructor The constructor to instantiate with
     * @param params The arguments to pass to the {@code constructor}
     * @return The instantiated object
     * @throws Exception on error
     */
    public Object newInstance(final ObjectLoader objectLoader, final LoaderContext context,
        final Constructor<?> constructor, final Object... params) throws Exception {
      return newInstance(constructor, params);
    }
  }

  /**
   * Performs full object graph construction for {@code type}, including injected fields and methods
   * @param type The type to construct
   * @param objectLoader The instantiation request
   * @param allowConstruct false if the object graph should not be constructed. If false, will result in null being returned
   * if type has not been previously instantiated
   * @throws {@link FailedInstantiationException} on error
   */
  static <C> C fullLookup(final Type type, final ObjectLoader objectLoader, final boolean allowConstruct)
      throws FailedInstantiationException {
    if (type == ObjectLoader.class) {
      return (C) objectLoader;
    }

    LoaderContext context = getCurrentContext();
    // Check to see if the context has been asked for
    if (type == LoaderContext.class) {
      return (C) context;
    }

    // Only a Class or a ParameterizedType yields a raw class; any other Type leaves klass null, so
    // only the exact-type lookup below can succeed.
    Class<C> klass = null;
    if (type instanceof Class<?>) {
      klass = (Class<C>) type;
    }
    if (type instanceof ParameterizedType) {
      klass = (Class<C>) ((ParameterizedType) type).getRawType();
    }
    try {
      if (allowConstruct && klass != null) {
        // A system property named after the requested class overrides every other binding, but
        // only when construction is allowed. For example, -Dpkg.Service=pkg.ServiceImpl makes
        // Service resolve to a new ServiceImpl. An empty value is ignored.
        String propertyClass = System.getProperty(klass.getName(), "");
        if (!propertyClass.isEmpty()) {
          Class<C> implClass = objectLoader.lookupClass(propertyClass);
          if (implClass == null) {
            throw new FailedInstantiationException(I18N.translate("error.missingClass",
                "Unable to load class {0}", propertyClass));
          }
          return constructInstance(implClass, objectLoader);
        }
      }

      // A generic type is first matched exactly, then by its raw class.
      if (type != klass) {
        C object = (C) objectLoader.localLookup(type, objectLoader, context, allowConstruct);
        if (object != null) { return object; }
      }

      if (klass == null) { return null; }

      C object = (C) objectLoader.localLookup(klass, objectLoader, context, allowConstruct);
      if (object != null) { return object; }

      // Without construction only existing bindings count; custom loaders and implementation
      // classes are never consulted.
      if (!allowConstruct) { return null; }

      object = lookupUsing(CUSTOM_LOADERS, klass, objectLoader, context);
      if (object != null) { return object; }

      Class<?> implClass = lookupImplClass(context, klass);
      if (implClass == null) { return null; }
      return (C) constructInstance(implClass, objectLoader);
    } catch (Exception e) {
      throw new FailedInstantiationException(I18N.translate("error.lookup",
          "Failed to load an implementation of {0}", type), e);
    }
  }

  static <C> C lookupUsing(final List<CustomLoader> customLoaders, final Class<C> klass, final ObjectLoader objectLoader,
      final LoaderContext context) throws Exception {
    // Loaders are tried in list order and the first non-null result wins. The previous marker is
    // restored in finally, so a failing loader cannot leave itself blocked.
    CustomLoader previous = RECURSION_DETECTION.get();
    try {
      for (CustomLoader customLoader : customLoaders) {
        if (customLoader == previous) { continue; }
        RECURSION_DETECTION.set(customLoader);
        C object = customLoader.lookup(klass, objectLoader, context);
        if (object != null) {
          I18N.trace("Custom loader {0} found implementation {1}", customLoader, object);
          return object;
        }
      }
    } finally {
      RECURSION_DETECTION.set(previous);
    }
    return null;
  }

  private static Class<?> lookupImplClass(final LoaderContext context, final Class<?> klass) {
    if (context.getDefaultBinding() != null) { return context.getDefaultBinding(); }
    DefaultBinding annotation = klass.getAnnotation(DefaultBinding.class);
    if (annotation != null) { return annotation.value(); }
    if ((klass.isAnnotationPresent(SingletonBinding.class))) {
      int mod = klass.getModifiers();
      // Self-binding needs a top-level or static nested, concrete, non-interface class; otherwise
      // it falls through to SPI with a trace message.
      if ((klass.getEnclosingClass() == null || Modifier.isStatic(mod)) && !Modifier.isAbstract(mod)
          && !Modifier.isInterface(mod)) {
        return klass;
      }
      I18N.trace("Class {0} is scoped with a singleton annotation but cannot be instantiated", klass);
    }
    return SPILoader.using(klass).loadFirstClass();
  }

  /**
   * Loads the required parameters for either a method or constructor
   * @param owner The owner of the method or null
   * @param ownerClass The class of the method or constructor
   * @param name The name of the method or constructor
   * @param types The types of the parameters to load
   * @param annotations The parameter annotations that define the metadata
   * @param objectLoader The object loader instance to use
   * @return An array of parameter values that can be passed into the reflection API. DO NOT modify the array.
   * @throws FailedInstantiationException on error
   */
  static Object[] loadParameters(final Object owner, final Class<?> ownerClass, final String name, final Type[] types,
      final Annotation[][] annotations, final ObjectLoader objectLoader) throws FailedInstantiationException,
      MissingBindingException {
    List<Object> params = new ArrayList<Object>();
    // Offset for getting the number of method params. Usually this is 0, but inner classes have the
    // first argument injected into the method. Note that if this heuristic is incorrect injected parameters
    // may be off by one
    int annotationOffset = types.length - annotations.length;
    for (int i = 0; i < types.length; i++) {
      boolean outerClassParam = annotationOffset == 1 && i == 0;
      Annotation[] paramAnnotations = outerClassParam ? new Annotation[0] : annotations[i - annotationOffset];
      InjectableValue lookup = new InjectableValue(types[i], null, paramAnnotations);
      // The outer-instance parameter is looked up with construction disabled, so only an existing
      // binding can fill it.
      Object value = lookup.lookup(owner, ownerClass, objectLoader, !outerClassParam);
      // A required value that resolves to null fails here. An optional one is passed on as a null
      // argument.
      if (value == null && lookup.required) {
        String signature = InternalUtils.getSignature(name, types, true);
        if (!lookup.objectName.isEmpty()) { throw new MissingBindingException(I18N.translate("error.noNamedParameterImpl",
            "No bindings were found for {0} with name \"{1}\" when invoking {2}", types[i], lookup.objectName,
            signature)); }
        throw new MissingBindingException(I18N.translate("error.noParameterImpl",
            "No bindings were found for {0} when invoking {1}", types[i], signature));
      }
      params.add(value);
    }
    return params.toArray();
  }

  /**
   * Recursively inject all non-static fields for {@code currentClass} that have been annotated for injection
   * @param owner The owner of the fields
   * @param currentClass The current class of the fields that should be injected
   * @param objectLoader The object loader instance to use. This should not be null
   * @throws MissingBindingException if a required binding could not be found
   * @throws {@link FailedInstantiationException} on error
   */
  static void injectFields(final Object owner, final Class<?> currentClass, final ObjectLoader objectLoader)
      throws MissingBindingException, FailedInstantiationException {
    // Superclass fields are injected before subclass fields; the recursion stops at a class
    // InternalUtils.checkClass rejects.
    if (InternalUtils.checkClass(currentClass) == false) { return; }
    // Search super classes first
    injectFields(owner, currentClass.getSuperclass(), objectLoader);

    // Find non-static fields
    for (Field field : currentClass.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        InjectableValue lookup = new InjectableValue(field.getGenericType(), field, field.getAnnotations());

        if (lookup.inject) { // @InjectValue field
          // The owner class passed on is the runtime class of owner, not the class currently being
          // scanned.
          Object value = lookup.lookup(owner, owner.getClass(), objectLoader, true);

          // An optional value that resolves to null leaves the field's existing value untouched.
          if (value != null) {
            try {
              field.setAccessible(true);
              field.set(owner, value);
            } catch (Exception e) {
              if (!lookup.objectName.isEmpty()) { throw new FailedInstantiationException(I18N.translate(
                  "error.setNamedField", "Failed to set field {0} for class {1} with name \"{2}\"", field.getName(),
                  currentClass.getName(), lookup.objectName), e); }
              throw new FailedInstantiationException(I18N.translate("error.setField",
                  "Failed to set field {0} for class {1}", field.getName(), currentClass.getName()), e);
            }
          } else if (lookup.required) {
            if (!lookup.objectName.isEmpty()) { throw new MissingBindingException(I18N.translate(
                "error.setNamedFieldImpl", "No bindings were found for {0} for field {1} with name \"{2}\"",
                currentClass.getName(), field.getName(), lookup.objectName)); }
            throw new MissingBindingException(I18N.translate("error.setFieldImpl",
                "No bindings were found for {0} for field {1}", currentClass.getName(), field.getName()));
          }
        }

      }
    }
  }

  /**
   * Represent information used to build a {@link LoaderContext}
   */
  private static class InjectableValue {
    private final Type type;
    private Class<?> defaultBinding;
    private boolean inject;
    private boolean required = true;
    private String objectName = "";
    private SharedInstance shared;
    private final AnnotatedElement element;
    /**
     * Stays the shared empty map until the first annotation arrives. Every annotation is recorded,
     * in declaration order, even those that do not mark the value for injection.
     */
    private Map<Class<? extends Annotation>, Annotation> map = Collections.emptyMap();
    private List<Annotation> nameBindings;

    private InjectableValue(final Type type, final AnnotatedElement annotatedElement,
        final Annotation[] annotations) {
      this.type = type;
      this.element = annotatedElement;

      for (Annotation annotation : annotations) {
        Class<? extends Annotation> annotationType = annotation.annotationType();

        if (map.isEmpty()) {
          map = new LinkedHashMap<Class<? extends Annotation>, Annotation>();
        }
        map.put(annotationType, annotation);

        // A later naming annotation overwrites a name set by an earlier one, so annotation order
        // matters. An @InjectValue with an empty value keeps any name already set.
        if (annotation instanceof InjectValue) {
          if (!((InjectValue) annotation).value().isEmpty()) {
            objectName = ((InjectValue) annotation).value();
          }
          required = ((InjectValue) annotation).required();
        } else if (annotation instanceof SharedInstance) {
          shared = (SharedInstance) annotation;
        } else if (annotation instanceof DefaultBinding) {
          defaultBinding = ((DefaultBinding) annotation).value();
        } else if (annotationType.getAnnotation(NamedAnnotation.class) != null) {
          objectName = getAnnotationName(annotationType);
        } else if (annotationType.isAnnotationPresent(BindToNameAnnotation.class)) {
          if (nameBindings == null) {
            nameBindings = new ArrayList<Annotation>();
          }
          nameBindings.add(annotation);
        } else if (annotationType.getAnnotation(InjectableAnnotation.class) == null) {
          // Annotations that neither name, scope, bind nor carry InjectableAnnotation do not mark
          // the value for injection.
          continue;
        }

        inject = true;
      }
    }

    private Object lookup(final Object owner, final Class<?> ownerClass, final ObjectLoader objectLoader,
        final boolean allowConstruct) throws FailedInstantiationException {
      LoaderContext previous = CURRENT_CONTEXT.get();

      // An annotation-typed value is taken from the annotations of the enclosing contexts first,
      // when a context exists.
      if (previous != null && type instanceof Class && ((Class<?>) type).isAnnotation()) {
        Object value = previous.discoverAnnotation((Class) type);
        if (value != null) { return value; }
      }

      // Named bindings apply only to this lookup and the objects it builds.
      ObjectLoader loader = InternalUtils.bindNamedValues(objectLoader, nameBindings);
      try {
        String scopeName = shared != null ? InternalUtils.getScopedAnnotationValue(shared) : null;
        Object scopeObject = shared != null ? InternalUtils.getScopeObject(shared, scopeName, loader) : null;
        LoaderContext current = new LoaderContext(previous, owner, ownerClass, defaultBinding, objectName, scopeName,
            scopeObject, shared != null, element, map);
        CURRENT_CONTEXT.set(current);
        return convert(fullLookup(type, loader, allowConstruct));
      } catch (MissingBindingException e) {
        throw new FailedInstantiationException(I18N.translate("error.lookup",
            "Failed to load an implementation of {0}", type), e);
      } catch (ReflectiveOperationException e) {
        throw new FailedInstantiationException(I18N.translate("error.convertValue",
            "Failed to make {0} from the configured value", type), e);
      } finally {
        // Restored even on failure, so one failed lookup never leaves its context in place for the
        // next one.
        CURRENT_CONTEXT.set(previous);
      }
    }

    /**
     * Makes a configured string into the injected class through its static valueOf(String), or else its
     * constructor taking one String; a primitive goes through its wrapper. Any other value is returned as it is.
     */
    private Object convert(final Object value) throws ReflectiveOperationException {
      Class<?> klass = type instanceof Class ? (Class<?>) PRIMITIVES.getOrDefault(type, type) : null;
      if (!(value instanceof String) || klass == null || klass.isInstance(value)) { return value; }
      try {
        return klass.getMethod("valueOf", String.class).invoke(null, value);
      } catch (NoSuchMethodException e) {
        return klass.getConstructor(String.class).newInstance(value);
      }
    }
  }

  /**
   * Invokes an {@code method} on {@code object} which has been annotated for injection
   * @param object The owner object
   * @param method The method to invoke
   * @param objectLoader The object loader to use
   * @return The return value, or null if the method has a void return type
   * @throws InvocationTargetException on error
   */
  static Object invokeMethod(final Object object, final Method method, final ObjectLoader objectLoader)
      throws InvocationTargetException {
    try {
      LoaderContext previous = CURRENT_CONTEXT.get();
      // Parameters are loaded under the caller's context; only the method body runs under a
      // context owned by object.
      Object[] params = loadParameters(object, object.getClass(), method.getName(),
          method.getGenericParameterTypes(), method.getParameterAnnotations(), objectLoader);
      try {
        CURRENT_CONTEXT.set(new LoaderContext(previous, object, object.getClass(), null, null, null, null, false, null,
            Collections.<Class<? extends Annotation>, Annotation>emptyMap()));
        return method.invoke(object, params);
      } finally {
        CURRENT_CONTEXT.set(previous);
      }
    } catch (Exception e) {
      // Unwraps reflection's wrapper so the cause is the method's own exception.
      Throwable t = e instanceof InvocationTargetException ? e.getCause() : e; // Throw a better exception
      throw new InvocationTargetException(t, I18N.translate("error.invokeMethod",
          "Unable to invoke method {0} on {1}", method, object));
    }
  }

  /**
   * Invokes all methods with the specified {@code annotation} for {@code object}
   * @param object The owner object
   * @param objectLoader The object loader of the object
   * @param annotation The annotation to scan for
   * @return The number of methods that were invoked
   * @throws InvocationTargetException on error
   */
  static int invokeMethodsWith(Object object, final ObjectLoader objectLoader,
      final Class<? extends Annotation> annotation) throws InvocationTargetException {
    List<Method> methods = InternalUtils.discoverMethodsWith(object.getClass(), annotation);
    for (Method method : methods) {
      invokeMethod(object, method, objectLoader);
    }
    return methods.size();
  }

  /**
   * Constructs a new instance using {@code constructor}, injecting its parameters and fields, or returns an
   * existing shared instance
   * @param constructor The constructor to instantiate with
   * @param objectLoader The object loader instance to use. This should not be null
   * @return The new or shared instance
   */
  static <C> C newInstance(final Constructor<C> constructor, final ObjectLoader objectLoader)
      throws FailedInstantiationException {
    // Custom loaders skipped for the enclosing lookup are allowed again, so any loader, even the
    // one whose lookup led here, may supply this object's dependencies.
    RECURSION_DETECTION.remove(); // Allow all custom loaders again for the new object graph
    LoaderContext previous = CURRENT_CONTEXT.get();
    LoaderContext context = getCurrentContext();
    Class<C> klass = constructor.getDeclaringClass();
    constructor.setAccessible(true);
    // Name-binding annotations on the class apply to every dependency of the instance being built.
    ObjectLoader loader = InternalUtils.bindNamedValues(objectLoader, Arrays.asList(klass.getAnnotations()));

    try {
      // Detect class level scoped annotations
      Annotation classAnnotation = InternalUtils.discoverScopedAnnotation(klass);
      // A class with its own scope annotation may not be named or given a scope at the injection
      // point. Its scope replaces the context's, and it is always shared.
      if (classAnnotation != null) {
        String scopeName = InternalUtils.getScopedAnnotationValue(classAnnotation);
        // Check to see if this is a scoped singleton and if it is scoped correctly
        // Cannot be bound
        if (context.getObjectName() != null) { throw new FailedInstantiationException(I18N.translate(
            "error.scopedClassesCannotBeNamed", "The class {0} is explicitly scoped to \"{1}\" and cannot be named \"{2}\"",
            klass, scopeName, context.getObjectName())); }
        // Cannot be re-scoped
        if (context.scopeName != null) {
          throw new FailedInstantiationException(I18N.translate("error.scopedClassesCannotBeRescoped",
              "The class {0} is explicitly scoped to \"{1}\" and cannot be scoped to \"{2}\"",
              klass, scopeName, context.scopeName));
        }
        // Get the scopeObject of the annotation to detect class level scope objects
        Object scopeObject = InternalUtils.getScopeObject(classAnnotation, scopeName, loader);
        // Override the loader context with the scope name and object. This should override since they have a higher
        // precedence than the context set from a field or method.
        context = new LoaderContext(previous, context.owner, context.ownerClass, context.defaultBinding,
            context.objectName, scopeName, scopeObject, true, context.element, null);
      }
    } catch (MissingBindingException e) {
      throw new FailedInstantiationException(I18N.translate("error.constructInstance",
          "Unable to construct a new instance using the constructor {0}", constructor), e);
    }
    // Only shared contexts get a key, made from the declaring class and the object name.
    TypeAndNameKey sharedKey = context.isShared() ? new TypeAndNameKey(klass, context.getObjectName()) : null;

    // The per-class lock is held across the shared-instance check and the whole construction, so
    // two threads cannot both build the same shared instance. It is reentrant, so a thread
    // building a nested object of the same class does not block itself.
    ReentrantLock lock = null;
    if (sharedKey != null) {
      synchronized (CLASS_LOCKS) {
        lock = CLASS_LOCKS.get(klass);
        if (lock == null) {
          lock = new ReentrantLock();
          CLASS_LOCKS.put(klass, lock);
        }
      }
      lock.lock();
    }
    try {
      String scopeName = context.getScopeName();
      Object scopeObject = context.getScopeObject();
      if (sharedKey != null) {
        C existing = getSharedInstance(scopeName, scopeObject, sharedKey);

        if (existing != null) {
          I18N.trace("Using existing instance {0}", existing);
          return existing;
        }
      }

      I18N.trace("Constructing a new instance using {0}", constructor);
      boolean success = false;
      boolean root = enterNewInstance();
      try {
        CURRENT_CONTEXT.set(context);
        Object[] params = loadParameters(null, klass, constructor.getName(), constructor.getGenericParameterTypes(),
            constructor.getParameterAnnotations(), loader);
        C newObject = (C) loader.INSTANTIATOR.newInstance(loader, context, constructor, params);
        try {
          injectFields(newObject, newObject.getClass(), loader);
          invokeMethodsWith(newObject, loader, PostConstruct.class);
        } finally {
          // Runs in finally so an object whose field injection or PostConstruct failed is still
          // recorded and gets released with the rest of the failed graph.
          onInstantiate(newObject);
        }
        // Without a scope object the new instance is never tracked, whether or not it is shared.
        if (scopeObject != null) {
          addToScope(scopeName, scopeObject, sharedKey, newObject);
        }
        success = true;
        return newObject;
      } catch (Throwable e) {
        Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
        throw new FailedInstantiationException(I18N.translate("error.constructInstance",
            "Unable to construct a new instance using the constructor {0}", constructor), t);
      } finally {
        CURRENT_CONTEXT.set(previous);
        // Runs after the context is restored. Only the outermost construction on this thread acts:
        // on failure it releases every recorded object; on success it notifies the lifecycle hooks
        // once for the whole graph.
        exitNewInstance(loader, root, success);
      }
    } finally {
      if (lock != null) {
        lock.unlock();
      }
    }
  }

  static boolean enterNewInstance() {
    boolean root = NEW_INSTANCE_STACK.get() == null;

    if (root) {
      NEW_INSTANCE_STACK.set(new ArrayList<Object>());
    }
    return root;
  }

  static void exitNewInstance(ObjectLoader objectLoader, boolean root, boolean success) {
    if (!root) { return; }

    try {
      List<Object> instantiated = NEW_INSTANCE_STACK.get();
      // Nothing was built; the finally block still clears the stack.
      if (instantiated.isEmpty()) { return; }

      // On failure release the partially built object graph, otherwise notify the lifecycle hooks
      if (!success) {
        releaseWithoutLifecycle(instantiated, objectLoader);
      } else {
        List<LifecycleHook> hooks = new ArrayList<LifecycleHook>();
        objectLoader.addHooksRecursive(hooks);
        for (LifecycleHook hook : hooks) {
          // Each hook gets its own copy of the list.
          hook.onInstantiate(objectLoader, new ArrayList<Object>(instantiated));
        }
      }
    } finally {
      NEW_INSTANCE_STACK.remove();
    }
  }

  /**
   * Creates a new instance of the class type specified by {@code implClass} by using an {@code InjectValue}
   * annotated constructor, or else the first suitable public or declared constructor
   * @param implClass The implementation class
   * @param objectLoader The object loader instance to use
   * @return The implementation of the class
   * @throws FailedInstantiationException on error
   */
  static <C> C constructInstance(final Class<C> implClass, final ObjectLoader objectLoader)
      throws FailedInstantiationException {
    // An @InjectValue constructor takes precedence. If several exist, the first in reflection
    // order wins, and that order is unspecified.
    for (Constructor<C> constructor : (Constructor<C>[]) implClass.getDeclaredConstructors()) {
      if (constructor.isAnnotationPresent(InjectValue.class)) {
        return newInstance(constructor, objectLoader);
      }
    }

    // Public constructors are tried before non-public ones.
    Constructor<C> constructor = InternalUtils.firstConstructor((Constructor<C>[]) implClass.getConstructors());
    if (constructor != null) {
      return newInstance(constructor, objectLoader);
    }
    constructor = InternalUtils.firstConstructor((Constructor<C>[]) implClass.getDeclaredConstructors());
    if (constructor != null) {
      return newInstance(constructor, objectLoader);
    }
    throw new FailedInstantiationException("No valid constructor was found for " + implClass + ". Make sure it is "
        + "not an interface.");
  }

  /**
   * Adds the newly constructed object to the appropriate scope
   * @param scopeName The scope name
   * @param scopeObject A marker for the scope instance
   * @param sharedKey The shared key, or null for non-shared
   * @param newObject The object to add to scope
   */
  private static void addToScope(final String scopeName, final Object scopeObject,
      final TypeAndNameKey sharedKey, final Object newObject) {
    // Only track shared objects or objects that need a PreDestroy call
    if (sharedKey != null || InternalUtils.hasMethodWithRecursive(newObject.getClass(),
        Arrays.asList(PreDestroy.class))) {
      I18N.trace("Adding {0} to {1} scope {2}", newObject, scopeName, scopeObject);
      // Held so the lookup and the creation of a missing scope happen as one step; two threads
      // would otherwise create separate maps for the same key.
      synchronized (SCOPED_OBJECTS) {
        ScopedObjectMap scope = SCOPED_OBJECTS.get(new ScopeObjectKey(scopeName, scopeObject));
        if (scope == null) {
          scope = new ScopedObjectMap();
          SCOPED_OBJECTS.put(new ScopeObjectKey(scopeName, scopeObject), scope);
        }
        if (sharedKey != null) {
          scope.shared.put(sharedKey, newObject);
        }
        scope.objects.add(newObject);
      }
    }
  }

  /**
   * Removes an object from a scope when it is released
   * @param object The object to remove
   */
  private static void removeFromScope(final Object object) {
    // Synchronize access to the scoped objects map
    synchronized (SCOPED_OBJECTS) {
      // For all scoped object maps loop its values
      for (ScopedObjectMap scope : SCOPED_OBJECTS.values()) {
        // If this scope has the object, also remove it from the shared instances
        if (scope.objects.remove(object)) {
          // Also drops the object from the shared instances of every scope that tracked it.
          scope.shared.values().remove(object);
        }
      }
    }
  }

  /**
   * A scope object that is an ObjectLoader other than DEFAULT also searches its parent loader's
   * scope, so a child loader reuses a shared instance its parent built. The search stops at
   * DEFAULT or at a scope object that is not a loader.
   */
  private static <C> C getSharedInstance(final String scopeName, final Object scopeObject,
      final TypeAndNameKey sharedKey) throws FailedInstantiationException {

    Object existing;
    synchronized (SCOPED_OBJECTS) {
      ScopedObjectMap scope = SCOPED_OBJECTS.get(new ScopeObjectKey(scopeName, scopeObject));
      existing = scope != null ? scope.shared.get(sharedKey) : null;
    }
    if (existing != null) { // Instance exists in this scope
      I18N.trace("Using an existing instance of {0}", sharedKey.type);
      return (C) existing;
    }
    if (scopeObject instanceof ObjectLoader && scopeObject != ObjectLoader.DEFAULT) {
      // Search the scope of the parent loader
      return getSharedInstance(scopeName, ((ObjectLoader) scopeObject).parent, sharedKey);
    }
    return null;
  }


  static class ScopeObjectKey {
    final String scopeName;
    final Object scopeObject;

    ScopeObjectKey(final String scopeName, final Object scopeObject) {
      this.scopeName = scopeName;
      this.scopeObject = scopeObject;
    }

    @Override
    public String toString() {
      return "ScopeObjectKey [scopeName=" + scopeName + ", scopeObject=" + scopeObject + "]";
    }

    @Override
    public int hashCode() {
      return IBusUtils.hashCode(scopeName, scopeObject);
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof ScopeObjectKey && IBusUtils.equal(scopeName, ((ScopeObjectKey) o).scopeName)
          && IBusUtils.equal(scopeObject, ((ScopeObjectKey) o).scopeObject);
    }

  }

  static class ScopedObjectMap {
    final Map<TypeAndNameKey, Object> shared = new LinkedHashMap<TypeAndNameKey, Object>();
    final Set<Object> objects = new LinkedHashSet<Object>();
  }

  /**
   * The key used to identify shared objects
   */
  static class TypeAndNameKey {
    final String type;
    final String name;

    /**
     * Creates a new instance
     * @param type The object type
     * @param objectName The name of the object
     */
    TypeAndNameKey(final Type type, final String objectName) {
      // Primitives key by their wrapper, so int.class and Integer.class both give "class
      // java.lang.Integer" and share one entry.
      Type wrapper = PRIMITIVES.get(type);
      this.type = wrapper != null ? wrapper.toString() : (type != null ? type.toString() : null);
      this.name = objectName;
    }

    @Override
    public String toString() {
      return "TypeAndNameKey [type=" + type + ", name=" + name + "]";
    }

    @Override
    public int hashCode() {
      return IBusUtils.hashCode(type, name);
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof TypeAndNameKey && IBusUtils.equal(type, ((TypeAndNameKey) o).type)
          && IBusUtils.equal(name, ((TypeAndNameKey) o).name);
    }
  }

  private static List<CustomLoader> reloadCustomLoaders() {
    // Cleared before every reload so nothing recorded against the old loader set carries over.
    SPILoader.NO_RESULTS.clear();
    CUSTOM_LOADERS = SPILoader.using(CustomLoader.class).load();
    return CUSTOM_LOADERS;
  }

  private static LoaderContext getCurrentContext() {
    LoaderContext current = CURRENT_CONTEXT.get();
    return current != null ? current : EMPTY;
  }

  /**
   * Process a Collection of objects to perform the cleanup
   * @param objects The objects to release
   * @param loader The object loader used to invoke the PreDestroy methods
   * @return The objects that were released
   */
  static List<Object> releaseWithoutLifecycle(final Collection<?> objects, final ObjectLoader loader) {
    // Only the outermost call creates and later removes the set; nested calls, for example from a
    // PreDestroy method, share it.
    boolean root = RELEASE.get() == null;
    if (root) {
      RELEASE.set(new HashSet<Object>());
    }
    try {
      List<Object> released = new ArrayList<Object>();
      // Iterates a copy so the passed collection may change while PreDestroy methods run.
      for (Object object : new ArrayList<Object>(objects)) {
        if (object == null) {
          continue;
        }

        try {
          // add returns false for an object already released in this call. It is skipped, but is
          // still removed from its scopes below.
          if (RELEASE.get().add(object)) {
            I18N.trace("Releasing {0}", object);

            released.add(object);
            loader.invokeMethodsWith(object, PreDestroy.class);
          }
        } catch (Throwable e) {
          // Identity form, so logging never calls the object's own toString.
          String string = object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
          I18N.error("error.releaseObject", "Error while destroying object {0}", e, string);
        }
        removeFromScope(object);
      }
      return released;
    } finally {
      if (root) {
        RELEASE.remove();
      }
    }
  }

  /**
   * Sets a list of {@link ClassLoader} objects to use for all implementations of {@link CustomLoader} to use.
   * By default the class loader of {@link CustomLoader} will be used
   * @param classLoaders A list of class loaders. DO NOT use an instance of {@link EyeOfProvidence} for the
   * {@code classLoaders}
   */
  public static void setClassLoaders(final List<ClassLoader> classLoaders) {
    // The list is copied, and custom loaders are reloaded against it at once.
    CLASS_LOADERS = new ArrayList<ClassLoader>(classLoaders);
    reloadCustomLoaders();
    I18N.trace("Loaded default {0} custom loaders {1}", CUSTOM_LOADERS.size(), CUSTOM_LOADERS);
  }

  /**
   * Bundles come first, then class loaders. CustomLoader's own class loader is used only when both
   * lists are empty; the extra capacity slot is for it.
   */
  static List<SPILoader.AmbidextrousLoader> getLoaders() {
    List<SPILoader.AmbidextrousLoader> loaders = new ArrayList<SPILoader.AmbidextrousLoader>(BUNDLES.size()
        + CLASS_LOADERS.size() + 1);
    for (Object loader : BUNDLES) {
      loaders.add(new SPILoader.AmbidextrousLoader(loader));
    }
    for (Object loader : CLASS_LOADERS) {
      loaders.add(new SPILoader.AmbidextrousLoader(loader));
    }
    if (loaders.isEmpty()) {
      loaders.add(new SPILoader.AmbidextrousLoader(CustomLoader.class.getClassLoader()));
    }
    return loaders;
  }

  /**
   * Advanced usage for {@link CustomLoader}. Typically these methods will only be useful if you are using OSGi
   */
  public static class Advanced {

    private Advanced() {
    }


    /**
     * Its lookups go through getLoaders, so it must never be registered as one of those loaders or
     * it would search itself.
     */
    private static final ClassLoader CLASS_LOADER = new EyeOfProvidence();

    /**
     * Returns a lazy class loader that uses the default configured set of loaders for loading classes and resources.
     * @return A lazy class loader
     */
    public static ClassLoader getEyeOfProvidence() {
      return CLASS_LOADER;
    }

    /**
     * Resets all shared scoped objects. This objects will be re-created on the next object construction
     */
    public static void resetScope() {
      // Drops all tracking without calling any PreDestroy methods.
      SCOPED_OBJECTS.clear();
    }

    /**
     * @return true if any platform bundles are installed
     */
    public static boolean isOsgi() {
      return !BUNDLES.isEmpty();
    }

    /**
     * Sets the OSGi platform bundle list
     * @param bundles A list of bundles. The bundles are searched before any class loaders registered with
     *     {@link CustomLoader#setClassLoaders(List)}
     */
    public static void setPlatformBundles(List<Bundle> bundles) {
      BUNDLES = new ArrayList<Bundle>(bundles);
      reloadCustomLoaders();
    }

    /**
     * Returns the name of the scope for {@code object}. If {@code object} was not added to a scope, this will
     * return null.
     * @param object The object to check
     * @return The scope name or null.
     */
    public static String getScopeName(Object object) {
      synchronized (SCOPED_OBJECTS) {
        for (Map.Entry<ScopeObjectKey, ScopedObjectMap> entry : SCOPED_OBJECTS.entrySet()) {
          if (entry.getValue().objects.contains(object)) { return entry.getKey().scopeName; }
        }
      }
      return null;
    }

  }

  /**
   * A lazy {@link ClassLoader} that searches the configured loaders to load classes and resources. The loaders
   * are searched in the following order: platform bundles, bound class loader instances, or, if none are set,
   * the class loader of {@link CustomLoader}. Classes that are not found fall back to {@link Class#forName(String)}
   * @see CustomLoader#setClassLoaders(List)
   * @see Advanced#getEyeOfProvidence()
   */
  private static class EyeOfProvidence extends ClassLoader {
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      for (SPILoader.AmbidextrousLoader loader : getLoaders()) {
        Class<?> klass = loader.lookupClass(name, false);
        if (klass != null) { return klass; }
      }
      // Class.forName here resolves with the class loader that defined CustomLoader.
      return Class.forName(name);
    }

    @Override
    protected URL findResource(String name) {
      // The first URL found across all configured loaders, in search order.
      Enumeration e = findResources(name);
      return e.hasMoreElements() ? (URL) e.nextElement() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Enumeration findResources(String name) {
      List<URL> list = new ArrayList<URL>();
      for (SPILoader.AmbidextrousLoader loader : getLoaders()) {
        list.addAll(loader.getResources(name));
      }
      return Collections.enumeration(list);
    }

    @Override
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
      Class clazz = findClass(name);
      if (resolve) {
        resolveClass(clazz);
      }
      return clazz;
    }
  }
}
