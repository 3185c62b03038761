// Stand-in for the maker's measurement library, which no registry serves: a small working
// replacement holding only the members this project calls. Checkpoints are recorded in the log.
package com.ixravio.management.measurement;

import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Records checkpoints, each with the principals of the JAAS subject that adds it.
 */
public final class MeasurementManager {

	private static final Logger LOGGER = Logger.getLogger(MeasurementManager.class.getName());

	private MeasurementManager() {
	}

	@SuppressWarnings("removal")
	public static void addCheckpoint(Checkpoint checkpoint) {
		List<String> principals = new ArrayList<>();
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			for (Principal principal : subject.getPrincipals()) {
				principals.add(principal.getName());
			}
		}
		LOGGER.info(checkpoint + " by " + principals);
	}
}
