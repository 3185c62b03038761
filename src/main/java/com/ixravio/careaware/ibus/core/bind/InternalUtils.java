/*
 * Reflection helpers for the binding code that walk a class and its superclasses, stopping at
 * Object or any class whose name starts with "java.". They find type annotations and scope
 * annotations, and they gather annotated methods superclass first, keyed by name and parameter
 * types. When overrides share a key, hidden superclass copies are kept and overridden ones
 * dropped, and the list is reversed for PreDestroy or destructive annotations. bindNamedValues
 * turns bind-to-name annotations into name bindings on one child loader.
 */
package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.BindToNameAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.BindValue;
import com.ixravio.careaware.ibus.core.bind.annotation.DestructiveAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.annotation.SingletonBinding;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

class InternalUtils {
	private static final I18N I18N = I18NFactory.createI18N(InternalUtils.class);

	/**
	 * Orders by ascending parameter count, so firstConstructor yields a constructor with the
	 * fewest parameters; Arrays.sort on objects is stable, so ties keep their input order.
	 */
	private static final Comparator<Constructor<?>> CONSTRUCTOR_COMPARATOR = new Comparator<Constructor<?>>() {
		@Override
		public int compare(Constructor<?> o1, Constructor<?> o2) {
			return o1.getParameterTypes().length - o2.getParameterTypes().length;
		}
	};

	/**
	 * Returns the annotation on the nearest class from klass upward, so a subclass annotation
	 * hides a superclass one; null if none is found before checkClass stops.
	 */
	static <A extends Annotation> A discoverAnnotation(Class<?> klass, Class<A> annotationClass) {
		for (; checkClass(klass); klass = klass.getSuperclass()) {
			A annotation = klass.getAnnotation(annotationClass);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * At each level SingletonBinding is tested before SharedInstance, so a class carrying both
	 * reports the singleton.
	 */
	static Annotation discoverScopedAnnotation(Class<?> klass) {
		for (; checkClass(klass); klass = klass.getSuperclass()) {
			SingletonBinding singleton = klass.getAnnotation(SingletonBinding.class);
			if (singleton != null) {
				return singleton;
			}

			SharedInstance shared = klass.getAnnotation(SharedInstance.class);
			if (shared != null) {
				return shared;
			}
		}
		return null;
	}

	static String getScopedAnnotationValue(Annotation annotation) {
		try {
			String value =
			        annotation instanceof SingletonBinding ? ((SingletonBinding) annotation).value() : ((SharedInstance) annotation)
			                .value();
			// An empty value is reported as null; the catch also yields null when the annotation
			// is null or of neither type.
			return value.length() > 0 ? value : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A non-empty scope name must resolve through the loader or MissingBindingException is thrown;
	 * without a name, singletons get the ObjectLoader class object and others get this loader.
	 */
	static Object getScopeObject(Annotation annotation, String scopeName, ObjectLoader loader)
	        throws MissingBindingException {
		if (scopeName != null && !scopeName.isEmpty()) {
			Object scopeObject = loader.lookupByName(scopeName);
			if (scopeObject != null) {
				return scopeObject;
			}
			throw new MissingBindingException(I18N.translate("error.missingScope", "The scope named \"{0}\" cannot be found.",
			        new Object[] { scopeName }));
		}
		return annotation instanceof SingletonBinding ? ObjectLoader.class : loader;
	}

	@SuppressWarnings("unchecked")
	static ObjectLoader bindNamedValues(ObjectLoader loader, Collection<Annotation> nameBindings)
	        throws FailedInstantiationException {
		if (nameBindings != null && !nameBindings.isEmpty()) {
			boolean added = false;
			for (Annotation annotation : nameBindings) {
				if (!annotation.annotationType().isAnnotationPresent(BindToNameAnnotation.class)) {
					continue;
				}

				// The child loader is created lazily, once, so all bindings land in the same child
				// and the caller gets the original loader back when no annotation qualifies.
				if (!added) {
					added = true;
					loader = loader.newLoader();
				}

				if (annotation instanceof BindValue) {
					BindValue bind = (BindValue) annotation;
					for (BindValue.Value value : bind.value()) {
						loader.bindToName(value.name(), value.string());
					}
				} else {
					try {
						// Each element binds by its NamedAnnotation name if non-empty, by the
						// enclosing annotation type if named "value" (DataGroup.Bind("x") binds
						// "x" to DataGroup), otherwise by its own name; results are cast to
						// String, and any exception is wrapped.
						for (Method method : annotation.annotationType().getDeclaredMethods()) {
							NamedAnnotation inject = method.getAnnotation(NamedAnnotation.class);
							if (inject != null && inject.value().length() > 0) {
								loader.bindToName(inject.value(), (String) method.invoke(annotation));
							} else if (method.getName().equals("value")) {
								Class<?> outer = annotation.annotationType().getDeclaringClass();
								loader.bindToAnnotation((Class<? extends Annotation>) outer, (String) method.invoke(annotation));
							} else {
								loader.bindToName(method.getName(), (String) method.invoke(annotation));
							}
						}
					} catch (Exception e) {
						throw new FailedInstantiationException(I18N.translate("error.lookupBindToName",
						        "Failed to handle the BindToNameAnnotation {0}", new Object[] { annotation }), e);
					}
				}
			}
		}
		return loader;
	}

	static List<Method> discoverMethodsWith(Class<?> klass, Class<? extends Annotation> annotation) {
		List<Method> methods = new ArrayList<Method>();
		discoverMethodsInClassHierarchy(klass, methods, annotation);
		// Signatures omit the declaring class, so an override and the method it overrides share
		// one key.
		if (methods.size() > 1) {
			boolean possibleDuplicate = false;
			Map<String, List<Method>> signatureToMethod = new LinkedHashMap<String, List<Method>>();
			for (Method method : methods) {
				String signature = getSignature(method.getName(), method.getParameterTypes(), false);
				if (IBusUtils.addToList(signatureToMethod, signature, new Method[] { method }).size() > 1) {
					possibleDuplicate = true;
				}
			}

			if (possibleDuplicate) {
				methods = removeDuplicateMethods(signatureToMethod);
			}
		}

		// Perform the lookup in reverse for pre-destroy and destructive annotations
		if (annotation == PreDestroy.class || annotation.isAnnotationPresent(DestructiveAnnotation.class)) {
			// Reversing makes subclass methods come before superclass ones.
			Collections.reverse(methods);
		}

		return methods;
	}

	private static void discoverMethodsInClassHierarchy(Class<?> klass, List<Method> discovered,
	        Class<? extends Annotation> annotation) {
		if (!checkClass(klass)) {
			return;
		}

		// Recursing before scanning places superclass methods ahead of subclass ones;
		// setAccessible lets private methods be invoked later.
		discoverMethodsInClassHierarchy(klass.getSuperclass(), discovered, annotation);
		for (Method method : klass.getDeclaredMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				method.setAccessible(true);
				discovered.add(method);
			}
		}
	}

	/**
	 * Output is grouped by signature in first-seen order. For A.init private and B.init public
	 * with B extending A, the reversed group is [B.init, A.init]; A.init is not visible to B so it
	 * stays, giving [A.init, B.init].
	 */
	private static List<Method> removeDuplicateMethods(Map<String, List<Method>> signatureToMethod) {
		List<Method> list = new ArrayList<Method>();
		for (List<Method> methods : signatureToMethod.values()) {
			if (methods.size() >= 2) {
				// Cached methods is in order by bottom super to child
				List<Method> copy = new ArrayList<Method>(methods);
				Collections.reverse(copy);
				methods.clear();

				Iterator<Method> iter = copy.iterator();
				Method childMethod = iter.next();
				methods.add(childMethod);

				while (iter.hasNext()) {
					Method superMethod = iter.next();

					// Preserve the super class method if it is not visible to the child
					if (!isVisible(childMethod.getDeclaringClass(), superMethod.getDeclaringClass(), superMethod.getModifiers())) {
						methods.add(superMethod);
					}
					// Each superclass method is checked against the next class below it in the
					// group, not against the bottom class.
					childMethod = superMethod;
				}

				Collections.reverse(methods); // Reverse the list again to put the super class first
			}
			list.addAll(methods);
		}

		return list;
	}

	private static boolean isVisible(Class<?> klass, Class<?> superClass, int modifiers) {
		// Only the access bits are kept; a value of 0 means package-private, which is visible only
		// when both packages share a name, and private yields false.
		int m = modifiers & (Modifier.PRIVATE | Modifier.PUBLIC | Modifier.PROTECTED);
		if (m == 0) {
			// Check for package visibility
			Package p1 = superClass.getPackage();
			Package p2 = klass.getPackage();
			return p1.getName().equals(p2.getName());
		}
		return m == Modifier.PUBLIC || m == Modifier.PROTECTED;
	}

	/**
	 * Returns true as soon as any declared method in klass or its superclasses carries any of the
	 * listed annotation types.
	 */
	static boolean hasMethodWithRecursive(Class<?> klass, List<?> annotations) {
		if (!checkClass(klass)) {
			return false;
		}

		for (Method method : klass.getDeclaredMethods()) {
			for (@SuppressWarnings("unchecked")
			Class<? extends Annotation> annotation : (List<Class<? extends Annotation>>) annotations) {
				if (method.isAnnotationPresent(annotation)) {
					return true;
				}
			}
		}
		return hasMethodWithRecursive(klass.getSuperclass(), annotations);
	}

	static <C> Constructor<C> firstConstructor(Constructor<C>[] constructors) {
		if (constructors.length == 0) {
			return null;
		}

		// Sorts the caller's array in place.
		Arrays.sort(constructors, CONSTRUCTOR_COMPARATOR);
		return constructors[0];
	}

	/**
	 * Shared stop condition for every hierarchy walk here.
	 */
	static boolean checkClass(Class<?> klass) {
		return klass != null && klass != Object.class && !klass.getName().startsWith("java.");
	}

	/**
	 * Parameterized types are reduced to their raw class, so "run" with List<String> and int gives
	 * "run(java.util.List,int)", or "run(List,int)" when simple; a null name gives "(unknown)".
	 */
	static String getSignature(String name, Type[] classes, boolean simple) {
		StringBuilder b = new StringBuilder();
		if (name != null) {
			b.append(name).append("(");
			for (int j = 0; j < classes.length; j++) {
				Class<?> klass;
				if (classes[j] instanceof ParameterizedType) {
					klass = (Class<?>) ((ParameterizedType) classes[j]).getRawType();
				} else {
					klass = (Class<?>) classes[j];
				}
				b.append(simple ? klass.getSimpleName() : klass.getName());
				if (j < classes.length - 1) {
					b.append(",");
				}
			}
			b.append(")");
		} else {
			b.append("(unknown)");
		}

		return b.toString();
	}
}
