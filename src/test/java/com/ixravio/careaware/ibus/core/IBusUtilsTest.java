/*
 * Tests the static helpers in IBusUtils: argument checks, number parsing with a fallback,
 * array-aware equality and hashing, closing many objects at once, executor shutdown, unique id
 * generation and host-name lookup. Each test calls the helpers directly and keeps no state between
 * tests. The host-name test is the one exception: it sets a system property and puts the earlier
 * value back afterwards.
 */
package com.ixravio.careaware.ibus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IBusUtilsTest {

    @Test
    void requireNotEmptyRefusesNullBlankAndEmpty() {
        List<String> list = List.of("a");
        // assertSame shows that a non-empty argument is returned as it is, so a caller can check
        // and assign in one expression. The zero case shows that 0 is not treated as empty.
        assertSame(list, IBusUtils.requireNotEmpty(list, "list"));
        assertEquals(0, IBusUtils.requireNotEmpty(0, "zero"));

        assertThrows(NullPointerException.class, () -> IBusUtils.requireNotEmpty(null, "x"));
        // The four cases are a whitespace-only string, an empty list, an empty map and
        // ContextMap.EMPTY. Each must raise IllegalArgumentException with a message starting with
        // the given name. NullPointerException is expected only for null.
        for (Object empty : new Object[] { " \t", List.of(), Map.of(), ContextMap.EMPTY }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> IBusUtils.requireNotEmpty(empty, "thing"));
            assertTrue(e.getMessage().startsWith("thing cannot be"), e.getMessage());
        }
    }

    @Test
    void numberParsingFallsBackToTheDefault() {
        assertEquals(12, IBusUtils.parseInt("12", 7));
        // "2147483648" is Integer.MAX_VALUE + 1, so an overflowing value must give the default
        // instead of wrapping or throwing. "1.5" shows that a decimal is rejected, not truncated
        // to 1.
        for (String bad : new String[] { null, "x", "1.5", "2147483648" }) {
            assertEquals(7, IBusUtils.parseInt(bad, 7), bad);
        }
        // One past Long.MAX_VALUE, the same overflow check for parseLong.
        assertEquals(7L, IBusUtils.parseLong("9223372036854775808", 7L));
        assertEquals(2.5, IBusUtils.parseDouble("2.5", 7));
        // The int default 7 comes back as the double 7.0 when the input is null.
        assertEquals(7.0, IBusUtils.parseDouble(null, 7));
    }

    @Test
    void deepEqualityAndHashingUseArrayContents() {
        assertTrue(IBusUtils.equal(new int[] { 1, 2 }, new int[] { 1, 2 }));
        assertTrue(IBusUtils.equal(new Object[] { new byte[] { 1 } }, new Object[] { new byte[] { 1 } }));
        assertTrue(IBusUtils.equal(Map.of("a", new byte[] { 1 }), Map.of("a", new byte[] { 1 })));
        // Arrays holding the same number but of different component types (int[] and long[]) must
        // not compare equal.
        assertFalse(IBusUtils.equal(new int[] { 1 }, new long[] { 1 }));
        assertFalse(IBusUtils.equal(null, "a"));
        // Both values are null, so the maps can differ only by key; this checks that keys are
        // still compared when the values are null.
        assertFalse(IBusUtils.equal(Collections.singletonMap("a", null), Collections.singletonMap("b", null)));
        // The two int arrays are distinct objects, so equal hashes show that hashing uses array
        // contents, not identity.
        assertEquals(IBusUtils.hashCode("a", new int[] { 1, 2 }), IBusUtils.hashCode("a", new int[] { 1, 2 }));
    }

    @Test
    void closeClosesEveryObjectDespiteFailures() {
        List<String> closed = new ArrayList<>();
        Closeable failing = () -> {
            throw new IllegalStateException("boom");
        };
        // This object has only a private close() and does not implement Closeable. The expected
        // "plain" entry shows that close finds and calls such a method on the object itself.
        Object plain = new Object() {
            @SuppressWarnings("unused")
            private void close() {
                closed.add("plain");
            }
        };

        // The failing Closeable comes first. The expected list shows that its exception does not
        // stop the later objects, and that null and a String with no close method are passed over
        // without error.
        IBusUtils.close(failing, null, plain, (Closeable) () -> closed.add("closeable"), "no close method");

        assertEquals(List.of("plain", "closeable"), closed);
    }

    @Test
    void shutdownExecutorForcesAStuckPool() throws InterruptedException {
        ExecutorService idle = Executors.newSingleThreadExecutor();
        // An idle pool ends within the timeout, so the result is true. A null executor also counts
        // as shut down.
        assertTrue(IBusUtils.shutdownExecutor(idle, 5, TimeUnit.SECONDS));
        assertTrue(idle.isTerminated());
        assertTrue(IBusUtils.shutdownExecutor(null, 5, TimeUnit.SECONDS));

        ExecutorService stuck = Executors.newSingleThreadExecutor();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        stuck.execute(() -> {
            started.countDown();
            try {
                // Waiting on a fresh latch that nobody counts down blocks the worker until it is
                // interrupted.
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        // Waiting for "started" makes sure the task is already running before shutdown. Without
        // it, the task could still be queued, be dropped instead of interrupted, and the
        // interrupted latch would never fire.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // The 20 ms graceful wait runs out, so the result is false. The interrupted latch then
        // proves the helper goes on to interrupt the stuck worker.
        assertFalse(IBusUtils.shutdownExecutor(stuck, 20, TimeUnit.MILLISECONDS));
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    void uniqueValuesDoNotRepeat() {
        Set<Long> longs = new HashSet<>();
        Set<String> strings = new HashSet<>();
        for (int i = 0; i < 10_000; i++) {
            longs.add(IBusUtils.uniqueLong());
            strings.add(IBusUtils.uniqueString());
        }
        // uniqueLongs(3) must hand out a consecutive run, so the third value equals the first plus
        // 2.
        long[] run = IBusUtils.uniqueLongs(3);

        assertEquals(10_000, longs.size());
        assertEquals(10_000, strings.size());
        assertEquals(run[0] + 2, run[2]);
        // The run must not reuse any of the 10,000 values handed out before it.
        assertFalse(longs.contains(run[0]));
    }

    @Test
    void hostNameIsNeverEmptyWhenAFallbackIsSet() {
        // setProperty returns the earlier value, which the finally block restores so the fallback
        // does not leak into other tests.
        String previous = System.setProperty("com.ixravio.HostName", "fallback-host");
        try {
            assertFalse(IBusUtils.getHostName().isEmpty());
        } finally {
            if (previous == null) {
                System.clearProperty("com.ixravio.HostName");
            } else {
                System.setProperty("com.ixravio.HostName", previous);
            }
        }
    }
}
