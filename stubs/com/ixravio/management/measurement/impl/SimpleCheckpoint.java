// Stand-in for the maker's measurement library, which no registry serves: a small working
// replacement holding only the members this project calls.
package com.ixravio.management.measurement.impl;

import com.ixravio.management.measurement.Checkpoint;

import java.util.Map;

/**
 * A checkpoint that holds its names and metadata as given.
 */
public class SimpleCheckpoint implements Checkpoint {

	private final String projectName;
	private final String className;
	private final String eventName;
	private final String subEventName;
	private final Map<?, ?> metaData;

	public SimpleCheckpoint(String projectName, String className, String eventName, String subEventName, Map<?, ?> metaData) {
		this.projectName = projectName;
		this.className = className;
		this.eventName = eventName;
		this.subEventName = subEventName;
		this.metaData = metaData;
	}

	@Override
	public String toString() {
		return "SimpleCheckpoint [projectName=" + projectName + ", className=" + className + ", eventName=" + eventName + ", subEventName="
				+ subEventName + ", metaData=" + metaData + "]";
	}
}
