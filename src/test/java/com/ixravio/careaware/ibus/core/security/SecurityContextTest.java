/*
 * Checks SecurityContext, which holds one InternalSecurityState per thread: Advanced.setState
 * installs a state and returns the one it replaced, so each test puts the previous state back in
 * finally. Whether a state is valid or a user depends on its subject type and personnel id.
 */
package com.ixravio.careaware.ibus.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SecurityContextTest {

	private static InternalSecurityState state(String subjectType, String personnelId) {
		return new InternalSecurityState.Builder().subjectType(subjectType).personnelId(personnelId).build();
	}

	@Test
	void theStateOfAThreadAnswersForIt() throws Exception {
		InternalSecurityState user = state("USER", "p1");
		// The thread starts with NONE, which, as the checks after finally show, counts as valid,
		// not a user and without personnel.
		InternalSecurityState previous = SecurityContext.Advanced.setState(user);
		try {
			assertSame(SecurityContext.Advanced.NONE, previous);
			assertTrue(SecurityContext.isPresent());
			assertTrue(SecurityContext.isUser());
			assertTrue(SecurityContext.isValid());
			assertEquals("p1", SecurityContext.getPersonnelId());
			CompletableFuture<Boolean> other = new CompletableFuture<>();
			// Another thread sees no state, since the state belongs to the thread that set it.
			new Thread(() -> other.complete(SecurityContext.isPresent())).start();
			assertFalse(other.get(5, TimeUnit.SECONDS));
			// A state with neither subject type nor personnel id is installed but reported as not
			// present.
			assertSame(user, SecurityContext.Advanced.setState(state(null, null)));
			assertFalse(SecurityContext.isPresent());
		} finally {
			SecurityContext.Advanced.setState(previous);
		}
		assertTrue(SecurityContext.isValid());
		assertFalse(SecurityContext.isUser());
		assertNull(SecurityContext.getPersonnelId());
	}

	@Test
	void validityDependsOnTheSubjectTypeAndPersonnel() {
		// SYSTEM_USER with personnel is a valid user; SERVICE is valid only without personnel and
		// is not a user; personnel without a subject type, USER_INVALID and INVALID are invalid,
		// while UNDEFINED is valid.
		assertTrue(state("SYSTEM_USER", "p1").isUser());
		assertTrue(state("SYSTEM_USER", "p1").isValid());
		assertTrue(state("SERVICE", null).isValid());
		assertFalse(state("SERVICE", null).isUser());
		assertFalse(state("SERVICE", "p1").isValid());
		assertFalse(state(null, "p1").isValid());
		assertFalse(SecurityContext.Advanced.INVALID.isValid());
		assertFalse(state("USER_INVALID", null).isValid());
		assertTrue(SecurityContext.Advanced.UNDEFINED.isValid());
	}

	@Test
	void anInvalidStateIsStillInstalled() {
		// INVALID counts as present even though it is not valid.
		InternalSecurityState previous = SecurityContext.Advanced.setState(SecurityContext.Advanced.INVALID);
		try {
			assertTrue(SecurityContext.isPresent());
			assertFalse(SecurityContext.isValid());
		} finally {
			SecurityContext.Advanced.setState(previous);
		}
	}
}
