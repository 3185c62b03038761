package com.ixravio.careaware.ibus.core.bind.hook;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

/**
 * Used to capture / provide lifecycle assistance for an object of a specific kind.
 *
 * @see ObjectLoader
 */
public interface LifecycleHook {

	/**
	 * Receives the callback that new objects have been instantiated. This method should check to see if the passed objects pertain to the callback.
	 * 
	 * @param loader
	 *            The loader that performed the instantiation of the objects.
	 * @param objects
	 *            The objects that were instantiated.
	 */
	public void onInstantiate(ObjectLoader loader, List<?> objects);

	/**
	 * Receives the callback that the objects have been released.
	 * 
	 * @param loader
	 *            The loader that performed the release of the objects.
	 * @param objects
	 *            The objects that were released.
	 */
	public void onRelease(ObjectLoader loader, List<?> objects);

	/**
	 * A class that will remember all the objects it receives on an instantiation callback that have the {@link PreDestroy} annotation and will then on a release
	 * callback remove that object from the list.
	 */
	public static class BasicLifecycleHook implements LifecycleHook {

		/**
		 * Accepted objects are kept in the order received. Passing the same instance twice keeps
		 * it twice.
		 */
		private final List<Object> objects = new ArrayList<>();

		@Override
		public void onInstantiate(ObjectLoader loader, List<?> objects) {

			// Only objects that accept approves are kept. Others are ignored, not rejected.
			for (Object object : objects) {
				// if the loader can handle the object
				if (accept(loader, object)) {
					// we can use this object
					this.objects.add(object);
				}
			}
		}

		@Override
		public void onRelease(ObjectLoader loader, List<?> objects) {

			// removeAll matches by equals and drops every occurrence. Released objects this hook
			// never kept are ignored.
			this.objects.removeAll(objects);
		}

		/**
		 * Determines whether this hook can accept a specific object.
		 * 
		 * @param loader
		 *            The loader that created the object.
		 * @param object
		 *            The object to accept.
		 * @return True if this hook can and should handle this object. This implementation returns true only if the object's class has a method with the
		 *         {@link PreDestroy} annotation.
		 */
		protected boolean accept(ObjectLoader loader, Object object) {
			// by default this hook cares only for objects that have @PreDestroy methods
			return loader.hasMethodWith(object.getClass(), PreDestroy.class);
		}

		/**
		 * Returns all related objects.
		 * 
		 * @return The objects that have been kept by this hook.
		 */
		public List<Object> getObjects() {
			// This is the live list, not a copy, so changes made by the caller change what this
			// hook holds.
			return objects;
		}
	}
}
