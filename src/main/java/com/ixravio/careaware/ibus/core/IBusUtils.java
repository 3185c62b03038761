package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.concurrent.ContextualCallable;
import com.ixravio.careaware.ibus.core.concurrent.ContextualExecutorService;
import com.ixravio.careaware.ibus.core.concurrent.ContextualRunnable;
import com.ixravio.careaware.ibus.core.concurrent.ContextualThreadFactory;
import com.ixravio.careaware.ibus.core.concurrent.ContextualTransfer;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Static helpers only. The private constructor keeps the class from being instantiated.
 */
public class IBusUtils {

    private static final I18N I18N = I18NFactory.createI18N(IBusUtils.class);

    /**
     * Shared by every newThread call. It is built with the same flag value that
     * daemonThreadFactory passes.
     */
    private static final ContextualThreadFactory THREAD_FACTORY = new ContextualThreadFactory("", true);

    /**
     * lastTime and lastCount are only written inside the synchronized uniqueLongs.
     */
    private static volatile long lastTime;
    private static volatile long lastCount;

    private IBusUtils() {
    }

    // ***
    // Collection Helpers
    // ***

    /**
     * @return true if the collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @return true if the map is null or empty.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * @return true if the map is null or empty.
     */
    public static boolean isEmpty(ContextMap map) {
        return map == null || map.isEmpty();
    }

    /**
     * @return new ArrayList<>() instance with initial size of 0
     */
    public static <T> List<T> emptyList() {
        return new ArrayList<>(0);
    }

    /**
     * @return new LinkedHashSet<>() instance with initial size of 0
     */
    public static <T> Set<T> emptySet() {
        return new LinkedHashSet<>(0);
    }

    /**
     * @return new LinkedHashMap<>() instance with initial size of 0
     */
    public static <K, V> Map<K, V> emptyMap() {
        return new LinkedHashMap<>(0);
    }

    /**
     * @return ArrayList containing the input object
     */
    public static <T> List<T> asList(T object) {
        return new ArrayList<>(Collections.singleton(object));
    }

    /**
     * @return ArrayList containing the input objects
     */
    public static <T> List<T> asList(T... objects) {
        // Copies into an ArrayList, so the result can grow, unlike the fixed-size list from
        // Arrays.asList. A null array throws NullPointerException.
        return new ArrayList<T>(Arrays.asList(objects));
    }

    /**
     * @return LinkedHashSet containing the input object
     */
    public static <T> Set<T> asSet(T object) {
        return new LinkedHashSet<>(Collections.singleton(object));
    }

    /**
     * @return LinkedHashSet containing the input objects
     */
    public static <T> Set<T> asSet(T... objects) {
        return new LinkedHashSet<T>(Arrays.asList(objects));
    }

    /**
     * @return LinkedHashMap with the input key and value
     */
    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>(1);
        map.put(key, value);
        return map;
    }

    /**
     * @return a new ArrayList instance if input is not null, or an empty list.
     */
    public static <T> List<T> copyList(Collection<? extends T> collection) {
        return isEmpty(collection) ? new ArrayList<>(0) : new ArrayList<>(collection);
    }

    /**
     * @return a new LinkedHashSet instance if input is not null, or an empty set.
     */
    public static <T> Set<T> copySet(Collection<? extends T> collection) {
        return isEmpty(collection) ? new LinkedHashSet<>(0) : new LinkedHashSet<>(collection);
    }

    /**
     * @return a new LinkedHashMap instance if input is not null, or an empty map.
     */
    public static <K, V> Map<K, V> copyMap(Map<? extends K, ? extends V> map) {
        return isEmpty(map) ? new LinkedHashMap<>(0) : new LinkedHashMap<>(map);
    }

    /**
     * @return a new ContextMap instance if input is not null, or an empty ContextMap.
     */
    public static ContextMap copyMap(ContextMap map) {
        return ContextMap.newBuilder(map).build();
    }

    /**
     * @return a new ArrayList instance if input is not empty, or null.
     */
    public static <T> List<T> copyListOrNullIfEmpty(Collection<? extends T> collection) {
        return isEmpty(collection) ? null : new ArrayList<>(collection);
    }

    /**
     * @return a new LinkedHashSet instance if input is not empty, or null.
     */
    public static <T> Set<T> copySetOrNullIfEmpty(Collection<? extends T> collection) {
        return isEmpty(collection) ? null : new LinkedHashSet<>(collection);
    }

    /**
     * @return a copy of the ContextMap if input is not empty, or null.
     */
    public static ContextMap copyMapOrNullIfEmpty(ContextMap map) {
        return ContextMap.newBuilder(map).buildOrNullIfEmpty();
    }

    /**
     * @return a new LinkedHashMap instance if input is not empty, or null.
     */
    public static <K, V> Map<K, V> copyMapOrNullIfEmpty(Map<? extends K, ? extends V> map) {
        return isEmpty(map) ? null : new LinkedHashMap<>(map);
    }

    /**
     * @return an unmodifiable view of the input list or an empty list.
     */
    public static <T> List<T> unmodifiable(List<? extends T> list) {
        // Non-empty input is returned as a live view, so later changes to it show through. Null or
        // empty input gets the shared immutable empty list, which never reflects later additions
        // to the input.
        return isEmpty(list) ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * @return an unmodifiable view of the input set or an empty set.
     */
    public static <T> Set<T> unmodifiable(Set<? extends T> set) {
        return isEmpty(set) ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    /**
     * @return an unmodifiable view of the input map or an empty map.
     */
    public static <K, V> Map<K, V> unmodifiable(Map<? extends K, ? extends V> map) {
        return isEmpty(map) ? Collections.emptyMap() : Collections.unmodifiableMap(map);
    }

    /**
     * @return a new ArrayList instance that is a safe copy of the input list.
     */
    public static <T> List<T> safeCopy(List<? extends T> list) {
        // Locks the list's own monitor. This only excludes writers that synchronize on the same
        // object, as the Collections.synchronized* wrappers do. A null argument throws
        // NullPointerException.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /**
     * @return a new LinkedHashSet instance that is a safe copy of the input set.
     */
    public static <T> Set<T> safeCopy(Set<? extends T> set) {
        synchronized (set) {
            return new LinkedHashSet<>(set);
        }
    }

    /**
     * @return a new LinkedHashMap instance that is a safe copy of the input map.
     */
    public static <K, V> Map<K, V> safeCopy(Map<? extends K, ? extends V> map) {
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    /**
     * @return a new ArrayList instance that is a safe copy of the input map's values.
     */
    public static <V> List<V> safeCopyValues(Map<?, ? extends V> map) {
        // Locks the map itself, so the values are copied under the same monitor a synchronizedMap
        // wrapper uses.
        synchronized (map) {
            return new ArrayList<>(map.values());
        }
    }

    /**
     * Add values to a list in the map, creating a new entry if one does not exist.
     *
     * @return the list with the added values
     */
    public static <K, V> List<V> addToList(Map<K, List<V>> map, K key, @SuppressWarnings("unchecked") V... values) {
        // An existing list must be mutable. With no existing entry and no values, the map is left
        // unchanged and null is returned. The map itself is not locked.
        List<V> list = map.get(key);
        if (list != null) {
            list.addAll(Arrays.asList(values));
        } else if (values.length > 0) {
            list = IBusUtils.asList(values);
            map.put(key, list);
        }
        return list;
    }

    /**
     * Add values to a set in the map, creating a new entry if one does not exist.
     *
     * @return the set with the added values
     */
    public static <K, V> Set<V> addToSet(Map<K, Set<V>> map, K key, @SuppressWarnings("unchecked") V... values) {
        // Same as addToList, except duplicate values are dropped by the set.
        Set<V> set = map.get(key);
        if (set != null) {
            set.addAll(Arrays.asList(values));
        } else if (values.length > 0) {
            set = IBusUtils.asSet(values);
            map.put(key, set);
        }
        return set;
    }

    // ***
    // String Helpers
    // ***

    /**
     * @return true if the string is null or empty.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * @return true if the string is null or only contains whitespace.
     */
    public static boolean isBlank(String string) {
        // trim() strips only characters up to U+0020. Other Unicode spaces, such as the
        // non-breaking space, count as content.
        return string == null || string.trim().isEmpty();
    }

    // ***
    // Validation Helpers
    // ***

    /**
     * Require a condition is true otherwise throw an IllegalArgumentException
     */
    public static void require(boolean condition, Supplier<String> message) {
        // The supplier runs only on failure, so the translation cost is paid only when the
        // exception is thrown.
        if (!condition) {
            throw new IllegalArgumentException(message.get());
        }
    }

    /**
     * Throw an exception if the string is blank or a collection is empty.
     * 
     * @param obj Object to check require not empty
     * @param objectName Name of the object in the exception message
     * @return obj if its not null, blank or empty, otherwise NPE or IAE
     */
    @SuppressWarnings("rawtypes")
    public static <T> T requireNotEmpty(T obj, String objectName) {
        // Null gives NullPointerException rather than IllegalArgumentException. Strings must be
        // non-blank, not merely non-empty. Types other than String, Collection, Map and ContextMap
        // are only checked for null.
        if (obj == null) {
            throw new NullPointerException(
                    I18N.translate(".error.require.not.null", "{0} cannot be null", objectName));
        }
        if (obj instanceof String) {
            IBusUtils.require(!isBlank((String) obj), () -> I18N.translate(".error.require.not.blank",
                    "{0} cannot be blank", objectName));
        } else if (obj instanceof Collection) {
            IBusUtils.require(!((Collection) obj).isEmpty(), () -> I18N.translate(".error.require.not.empty",
                    "{0} cannot be empty", objectName));
        } else if (obj instanceof Map) {
            IBusUtils.require(!((Map) obj).isEmpty(), () -> I18N.translate(".error.require.not.empty",
                    "{0} cannot be empty", objectName));
        } else if (obj instanceof ContextMap) {
            IBusUtils.require(!((ContextMap) obj).isEmpty(), () -> I18N.translate(".error.require.not.empty",
                    "{0} cannot be empty", objectName));
        }
        return obj;
    }

    // ***
    // Number parsing helpers with defaults instead of exceptions
    // ***

    public static int parseInt(String value, int defaultValue) {
        // Null, malformed and out-of-range input all yield defaultValue. For example, "2147483648"
        // yields the default.
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * parseDouble(null) throws NullPointerException, which is caught as well. "NaN" and "Infinity"
     * parse successfully, so they do not yield the default.
     */
    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // ***
    // Unique helpers
    // ***

    /**
     * @return a threadsafe, likely unique, in-VM-only String value.
     */
    public static String uniqueString() {
        // Radix 36 keeps the text short, using digits and lowercase letters.
        return Long.toString(uniqueLongs(1)[0], 36);
    }

    /**
     * @return a threadsafe, likely unique, in-VM-only long value.
     */
    public static long uniqueLong() {
        return uniqueLongs(1)[0];
    }

    /**
     * @return long[] filled with threadsafe, likely unique, in-VM-only long values.
     * @param count Number of longs to return.
     */
    public static synchronized long[] uniqueLongs(int count) {
        // The layout is millis << 22 plus a per-millisecond counter that restarts at 1. For
        // example, at now = 1000 a request for 3 gives 4194304001, 4194304002 and 4194304003, and
        // lastCount becomes 4. Values stay distinct only while fewer than 2^22 are issued per
        // millisecond and the clock never returns to an earlier millisecond.
        long now = System.currentTimeMillis();
        if (now != lastTime) {
            lastCount = 1;
        }
        lastTime = now;

        long base = lastCount + (now << 22);

        // The counter is advanced before the array is allocated. A count of 0 returns an empty
        // array.
        lastCount += count;

        long[] longs = new long[count];
        for (int i = 0; i < count; i++) {
            longs[i] = base + i;
        }
        return longs;
    }

    // ***
    // General Helpers
    // ***

    /**
     * Supports container types.
     * 
     * @return Arrays.deepHashCode()
     */
    public static int hashCode(Object... objects) {
        // Nested arrays are hashed by content. For a single String the result is 31 + the string's
        // hashCode.
        return Arrays.deepHashCode(objects);
    }

    /**
     * Supports primitive arrays and container types.
     * 
     * @return Object#equal(Object) unless primitive, Array or Map type
     */
    public static boolean equal(Object o1, Object o2) {
        // The reference check also makes two nulls equal. Arrays compare by content only against
        // arrays of the same primitive kind. Any Object[] can match any other Object[].
        if (o1 == o2) {
            return true;
        } else if (o1 instanceof Object[]) {
            return o2 instanceof Object[] && Arrays.deepEquals((Object[]) o1, (Object[]) o2);
        } else if (o1 instanceof boolean[]) {
            return o2 instanceof boolean[] && Arrays.equals((boolean[]) o1, (boolean[]) o2);
        } else if (o1 instanceof byte[]) {
            return o2 instanceof byte[] && Arrays.equals((byte[]) o1, (byte[]) o2);
        } else if (o1 instanceof char[]) {
            return o2 instanceof char[] && Arrays.equals((char[]) o1, (char[]) o2);
        } else if (o1 instanceof short[]) {
            return o2 instanceof short[] && Arrays.equals((short[]) o1, (short[]) o2);
        } else if (o1 instanceof int[]) {
            return o2 instanceof int[] && Arrays.equals((int[]) o1, (int[]) o2);
        } else if (o1 instanceof long[]) {
            return o2 instanceof long[] && Arrays.equals((long[]) o1, (long[]) o2);
        } else if (o1 instanceof float[]) {
            // Arrays.equals compares float and double bit patterns, so NaN equals NaN and 0.0
            // differs from -0.0.
            return o2 instanceof float[] && Arrays.equals((float[]) o1, (float[]) o2);
        } else if (o1 instanceof double[]) {
            return o2 instanceof double[] && Arrays.equals((double[]) o1, (double[]) o2);
        } else if (o1 instanceof Map) {
            // Maps go through mapEquals so that array values compare by content. Other collections
            // use their own equals, which compares contained arrays by identity.
            return o2 instanceof Map && mapEquals((Map<?, ?>) o1, (Map<?, ?>) o2);
        } else {
            return o1 != null && o1.equals(o2);
        }
    }

    /**
     * Attempt to close objects with <code>{}.close()</code> method. Logs ERROR if any error occurs.
     */
    public static void close(Object... objects) {
        // Null entries are skipped. A failure on one object does not stop the rest from being
        // closed.
        closeSilently(true, objects);
    }

    /**
     * Attempt to close objects with <code>{}.close()</code> method. Logs TRACE if any error occurs.
     */
    public static void closeNoLog(Object... objects) {
        closeSilently(false, objects);
    }

    /**
     * <code>Thread.sleep(millis)</code>
     * 
     * @return true if Thread.sleep(millis) succeeded without interruption
     */
    public static boolean sleep(long millis) {
        // A non-positive delay returns true without sleeping. On interruption it returns false and
        // leaves the thread's interrupt flag cleared.
        try {
            if (millis > 0) {
                Thread.sleep(millis);
            }
            return true;
        } catch (Throwable t) {
            return false; // ignore
        }
    }

    /**
     * @return A string with the collection elements joined by the specified separator.
     */
    public static String toString(Collection<?> collection, String separator) {
        // Null elements and a null separator are appended as the text "null".
        if (isEmpty(collection)) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        boolean added = false;
        for (Object object : collection) {
            if (added) {
                b.append(separator);
            } else {
                added = true;
            }
            b.append(object);
        }
        return b.toString();
    }

    public static String getHostName() {
        String retVal = "";

        try {
            retVal = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            I18N.trace("Error getting local hostname", e);
        }

        // Falls back to the system property when the lookup fails or returns nothing. The result
        // can still be "".
        if (retVal == null || retVal.length() == 0) {
            retVal = System.getProperty("com.ixravio.HostName", "");
        }

        return retVal;
    }

    // ***
    // Threading Helpers
    // ***

    public static Thread newThread(Runnable runnable, String threadName) {
        return THREAD_FACTORY.newThread(runnable, threadName);
    }

    public static ThreadFactory daemonThreadFactory(String threadName) {
        return new ContextualThreadFactory(threadName, true);
    }

    /**
     * @return a new ContextCallable or the input if already a ContextCallable
     */
    public static <T> Callable<T> withContext(Callable<T> callable) {
        // Objects that are already ContextualTransfer are returned as is, so context is never
        // wrapped twice.
        return callable instanceof ContextualTransfer ? callable : new ContextualCallable<>(callable);
    }

    /**
     * @return a new ContextRunnable or the input if already a ContextRunnable
     */
    public static Runnable withContext(Runnable runnable) {
        return runnable instanceof ContextualTransfer ? runnable : new ContextualRunnable(runnable);
    }

    /**
     * @return a new ContextExecutorService or the input if already a ContextExecutorService or ScaledExecutorService.
     */
    public static ExecutorService withContext(ExecutorService service) {
        // ScalingThreadPoolExecutor is returned unwrapped. A reference whose static type is
        // ScheduledExecutorService picks the overload below instead, which does not make that
        // exception.
        return service instanceof ScalingThreadPoolExecutor || service instanceof ContextualExecutorService ? service :
                new ContextualExecutorService(service);
    }

    /**
     * @return a new ContextExecutorService or the input if already a ContextExecutorService.
     */
    public static ScheduledExecutorService withContext(ScheduledExecutorService service) {
        return service instanceof ContextualExecutorService ? service :
                new ContextualExecutorService(service);
    }

    /**
     * Attempts to gracefully shutdown an ExecutorService. Waits at most the amount of wait time specified before
     * attempting to forcibly shutdown. For forced shutdown attempts the list returned by ExecutorService.shutdownNow()
     * is ignored. If the ExecutorService is null, it's considered a success.
     * 
     * @param executor ExecutorService to shutdown
     * @param waitTime Maximum time to wait for graceful shutdown
     * @param waitTimeUnit Unit of time for waitTime
     * @return true if shutdown was successful, false otherwise (since false means a forced shutdown was required).
     */
    public static boolean shutdownExecutor(ExecutorService executor, long waitTime, TimeUnit waitTimeUnit) {
        return shutdownInternal(executor, waitTime, waitTimeUnit).shutdownGracefully;
    }

    /**
     * Attempts to gracefully shutdown an ExecutorService. Waits at most the amount of wait time specified before
     * attempting to forcibly shutdown. Returns the shutdown now list returned by ExecutorService.shutdownNow().
     * Careful when processing the list of runnables since the type opens you up to the possibility of processing
     * non-ContextRunnables. If the ExecutorService is null, an empty list is returned.
     * 
     * @param executor ExecutorService to shutdown
     * @param waitTime Maximum time to wait for graceful shutdown
     * @param waitTimeUnit Unit of time for waitTime
     * @return list of runnables that could not be processed during shutdown, or an empty list if graceful shutdown
     *         succeeded.
     */
    public static List<Runnable> shutdown(ExecutorService executor, long waitTime, TimeUnit waitTimeUnit) {
        return shutdownInternal(executor, waitTime, waitTimeUnit).runnables;
    }

    /**
     * Result from shutting down an ExecutorService.
     */
    private static class ExecutorShutdownResult {

        /** true if shutdown was successful, false otherwise (since false means a forced shutdown was required) */
        final boolean shutdownGracefully;

        /** Any runnables that could not be processed (or were in the queue when shutdownNow was called). */
        final List<Runnable> runnables;

        ExecutorShutdownResult(boolean shutdownGracefully, List<Runnable> runnables) {
            this.shutdownGracefully = shutdownGracefully;
            this.runnables = runnables;
        }
    }

    /**
     * @return results of shutting down an ExecutorService.
     */
    private static ExecutorShutdownResult shutdownInternal(ExecutorService executor, long waitTime,
                                                           TimeUnit waitTimeUnit) {
        // Null counts as a graceful shutdown with nothing left over.
        if (executor == null) {
            return new ExecutorShutdownResult(true, Collections.<Runnable>emptyList());
        }
        I18N.trace("Shutting down executor {0}.", executor);
        boolean orderlyShutdown = false;
        List<Runnable> runnables = Collections.emptyList();
        // A non-positive wait forces shutdownNow at once and is reported as not graceful.
        if (waitTime <= 0) {
            runnables = executor.shutdownNow();
        } else {
            // New tasks are rejected from here on, while queued tasks keep running until
            // termination or timeout.
            executor.shutdown();
            try {
                if (executor.awaitTermination(waitTime, waitTimeUnit)) {
                    orderlyShutdown = true;
                } else {
                    I18N.trace("Executor {0} failed to shutdown gracefully. Forcing shutdown.", executor);
                    // shutdownNow does not wait for running tasks. The list holds tasks that never
                    // started.
                    runnables = executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                I18N.trace("Interrupted while waiting to shutdown executor {0}. Forcing shutdown.", e, executor);
                runnables = executor.shutdownNow();
                // Don't "eat" the interruption.
                Thread.currentThread().interrupt();
            }
        }
        return new ExecutorShutdownResult(orderlyShutdown, runnables);
    }

    // ***
    // Private
    // ***

    private static void closeSilently(boolean log, Object... objects) {
        // Closeable is tried first. Any other object is searched up its superclass chain, stopping
        // before Object, for a declared no-arg close. Only the first one found is invoked. Objects
        // with no such method are skipped silently.
        for (Object o : objects) {
            try {
                if (o instanceof Closeable) {
                    ((Closeable) o).close();
                } else if (o != null) {
                    Class<?> klass = o.getClass();
                    do {
                        try {
                            Method m = klass.getDeclaredMethod("close");
                            // Allows a close method declared private or package-private to be
                            // invoked.
                            m.setAccessible(true);
                            m.invoke(o);
                            break;
                        } catch (NoSuchMethodException e2) {
                            klass = klass.getSuperclass();
                        }
                    } while (klass != null && !klass.equals(Object.class));
                }
            } catch (Throwable t) {
                if (log) {
                    I18N.error("error.close", "Error closing {0}", t, o);
                } else {
                    I18N.trace("Error closing {0}", t, o);
                }
            }
        }
    }

    private static boolean mapEquals(Map<?, ?> m1, Map<?, ?> m2) {
        // With equal sizes, checking every m2 entry against m1 is enough.
        if (m1.size() != m2.size()) {
            return false;
        }
        // Maps that reject a foreign key type or a null key in get or containsKey throw here. That
        // is treated as not equal.
        try {
            for (Map.Entry<?, ?> e : m2.entrySet()) {
                // a null value only matches a key that is present in m1 with a null value
                if (!((e.getValue() != null || m1.get(e.getKey()) == null && m1.containsKey(e.getKey())) &&
                        equal(e.getValue(), m1.get(e.getKey())))) {
                    return false;
                }
            }
        } catch (ClassCastException unused) {
            return false;
        } catch (NullPointerException unused) {
            return false;
        }
        return true;

    }
}
