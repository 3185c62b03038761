/*
 * Builds a reusable filter for Tenant objects from optional sets of keys, short names and
 * descriptions, plus a nested ContextMapQualifier for tenant attributes. The plain setters replace
 * a criterion, and the add methods merge values into it. apply accepts a tenant only if it passes
 * every criterion that is set, and an unset or empty criterion matches any value. copy rebuilds a
 * new instance through the same setters.
 */
package com.ixravio.careaware.ibus.core.tenant.qualifier;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.qualifier.ContextMapQualifier;
import com.ixravio.careaware.ibus.core.tenant.Tenant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class TenantQualifier extends AbstractQualifier<Tenant> {
	/**
	 * Stays null until key or addKey stores a set, and apply treats null or empty here as "any
	 * key".
	 */
	private Set<String> keys;
	private Set<String> shortNames;
	private Set<String> descriptions;
	private ContextMapQualifier attributes;

	public Set<String> getKeys() {
		return IBusUtils.unmodifiable(keys);
	}

	public Set<String> getShortNames() {
		return IBusUtils.unmodifiable(shortNames);
	}

	public Set<String> getDescriptions() {
		return IBusUtils.unmodifiable(descriptions);
	}

	public ContextMapQualifier getAttributes() {
		return attributes;
	}

	public TenantQualifier key(final String... keys) {
		return key(Arrays.asList(keys));
	}

	/**
	 * Replaces any keys held before rather than merging with them.
	 */
	public TenantQualifier key(final Collection<String> keys) {
		this.keys = IBusUtils.copySetOrNullIfEmpty(keys);
		return this;
	}

	public TenantQualifier addKey(final String... keys) {
		return addKey(Arrays.asList(keys));
	}

	/**
	 * With no set yet, this delegates to key so the first call creates the set. Later calls add
	 * into that same set, and a null collection is ignored.
	 */
	public TenantQualifier addKey(final Collection<String> keys) {
		if (this.keys == null) {
			return key(keys);
		} else if (keys != null) {
			this.keys.addAll(keys);
		}
		return this;
	}

	public TenantQualifier shortName(final String... shortNames) {
		return shortName(Arrays.asList(shortNames));
	}

	public TenantQualifier shortName(final Collection<String> shortNames) {
		this.shortNames = IBusUtils.copySetOrNullIfEmpty(shortNames);
		return this;
	}

	public TenantQualifier addShortName(final String... shortNames) {
		return addShortName(Arrays.asList(shortNames));
	}

	public TenantQualifier addShortName(final Collection<String> shortNames) {
		if (this.shortNames == null) {
			return shortName(shortNames);
		} else if (shortNames != null) {
			this.shortNames.addAll(shortNames);
		}
		return this;
	}

	public TenantQualifier description(final String... descriptions) {
		return description(Arrays.asList(descriptions));
	}

	public TenantQualifier description(final Collection<String> descriptions) {
		this.descriptions = IBusUtils.copySetOrNullIfEmpty(descriptions);
		return this;
	}

	public TenantQualifier addDescription(final String... descriptions) {
		return addDescription(Arrays.asList(descriptions));
	}

	public TenantQualifier addDescription(final Collection<String> descriptions) {
		if (this.descriptions == null) {
			return description(descriptions);
		} else if (descriptions != null) {
			this.descriptions.addAll(descriptions);
		}
		return this;
	}

	/**
	 * Stores a copy of the given qualifier, so later changes to the caller's qualifier do not
	 * alter this one.
	 */
	public TenantQualifier attributes(final ContextMapQualifier attributes) {
		this.attributes = (attributes != null) ? attributes.copy() : null;
		return this;
	}

	@Override
	public boolean apply(final Tenant tenant) {
		// Each check short-circuits and returns false at the first failure. For example, with keys
		// {"a"} and shortNames unset, a tenant keyed "a" passes the key check, skips the
		// short-name check, and goes on to descriptions and attributes. A null tenant always
		// yields false.
		return tenant != null && (IBusUtils.isEmpty(keys) || keys.contains(tenant.getKey())) && (IBusUtils.isEmpty(shortNames) || shortNames.contains(tenant.getShortName())) && (IBusUtils.isEmpty(descriptions) || descriptions.contains(tenant.getDescription())) && (attributes == null || attributes.apply(tenant.getAttributes()));
	}

	@Override
	public TenantQualifier copy() {
		// Goes through the setters, so the sets and the attribute qualifier pass through the same
		// copying as in ordinary use.
		return new TenantQualifier().key(keys).shortName(shortNames).description(descriptions).attributes(attributes);
	}

	@Override
	public String toString() {
		return "TenantQualifier [keys=" + keys + ", shortNames=" + shortNames + ", descriptions=" + descriptions
				+ ", attributes=" + attributes + "]";
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal qualifiers hash alike.
		return IBusUtils.hashCode(keys, shortNames, descriptions, attributes);
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		} else if ((object == null) || (getClass() != object.getClass())) {
			return false;
		}
		final TenantQualifier qualifier = (TenantQualifier) object;
		return IBusUtils.equal(keys, qualifier.keys) && IBusUtils.equal(shortNames, qualifier.shortNames) && IBusUtils.equal(descriptions, qualifier.descriptions) && IBusUtils.equal(attributes, qualifier.attributes);
	}

}
