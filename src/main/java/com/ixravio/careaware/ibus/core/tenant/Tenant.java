package com.ixravio.careaware.ibus.core.tenant;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data class containing tenant metadata that can be added to context.
 * 
 * @see TenantContext.Advanced#setTenant(Tenant)
 */
public class Tenant {
	
	/** System property that can be used to specify the tenant key. */
	public static final String TENANT_KEY = "ibus.tenant.key";
	
	/** System property that can be used to specify the tenant short name. */
	public static final String TENANT_SHORTNAME = "ibus.tenant.shortName";
	
	/** System property that can be used to specify the system tenant key. */
	public static final String SYSTEM_TENANT_KEY = "ibus.systemTenant.key";
	
	/** Short name for Tenants without a defined tenant key. */
	public static final String SYSTEM_SHORT_NAME = "SYSTEM";
	
	/** Tenant property for the default connection endpoint. */
	public static final TypedKey<String> DEFAULT_CONNECTION_ENDPOINT = TypedKey.of("ibus.tenant.connection.endpoint.default");
	
	/** 
	 * Tenant property for the tenant group name. Tenant group name allows tenants from a single virtual site, process, or location to be
	 * considered a group of tenants for grouping status, processing, and other implied operational use cases.
	 * <p> As this is a string value, it may also support advanced use cases where location-specific structure are implied within the group
	 * name (hierarchical tree structure, etc.) 
	 */
	public static final TypedKey<String> TENANT_GROUP_NAME = TypedKey.of("ibus.tenant.group.name");
	
	/** 
	 * Tenant attribute that maps service key -> service configuration. Can be used tenant or tenant group configuration
	 * setting for service configuration (logging, auth, routing, etc.)
	 */
	public static final TypedKey<ContextMap> SERVICE_CONFIG = TypedKey.of("ibus.tenant.service.config");
	
	/**
	 * Builds an insertion-ordered map keyed by getKey(). A null collection gives an empty map. A
	 * later tenant with the same key replaces the earlier one but keeps the earlier one's
	 * position. Tenants with no key all fall under "".
	 */
	public static Map<String, Tenant> mapByKey(Collection<Tenant> tenants) {
		Map<String, Tenant> map = new LinkedHashMap<>();
		if (tenants != null) {
			for (Tenant tenant : tenants) {
				map.put(tenant.getKey(), tenant);
			}
		}
		return map;
	}
	
	/**
	 * Returns one key per tenant in iteration order, including duplicates. A null key becomes "",
	 * and a null collection gives an empty list.
	 */
	public static List<String> getKeys(Collection<Tenant> tenants) {
		List<String> keys = new ArrayList<>();
		if (tenants != null) {
			for (Tenant tenant : tenants) {
				keys.add(tenant.getKey());
			}
		}
		return keys;
	}
	
	/**
	 * Same rules as mapByKey, applied to getShortName(). Tenants sharing a short name collapse
	 * into the last one seen.
	 */
	public static Map<String, Tenant> mapByShortName(Collection<Tenant> tenants) {
		Map<String, Tenant> map = new LinkedHashMap<>();
		if (tenants != null) {
			for (Tenant tenant : tenants) {
				map.put(tenant.getShortName(), tenant);
			}
		}
		return map;
	}
	
	/**
	 * Returns one short name per tenant in iteration order, including duplicates and "" for
	 * missing names.
	 */
	public static List<String> getShortNames(Collection<Tenant> tenants) {
		List<String> shortNames = new ArrayList<>();
		if (tenants != null) {
			for (Tenant tenant : tenants) {
				shortNames.add(tenant.getShortName());
			}
		}
		return shortNames;
	}

	private final String key;
	private final String shortName;
	private final String description;
	private final ContextMap attributes;
	
	/**
	 * Fields are stored as given and may be null. Only the getters substitute "" or
	 * ContextMap.EMPTY.
	 */
	private Tenant(Builder builder) {
		key = builder.key;
		shortName = builder.shortName;
		description = builder.description;
		attributes = builder.attributes;
	}
	
	/** @return unique identifier for this tenant. Will not be {@code null}. */
	public String getKey() {
		return key != null ? key : "";
	}
	
	/** @return unique short name for this tenant. Will not be {@code null}. */
	public String getShortName() {
		return shortName != null ? shortName : "";
	}
	
	/** @return description of this tenant. Will not be {@code null}. */
	public String getDescription() {
		return description != null ? description : "";
	}
	
	/** @return metadata attributes associated to this tenant. Will not be {@code null}. */
	public ContextMap getAttributes() {
		return attributes != null ? attributes : ContextMap.EMPTY;
	}
	
	/** @return metadata attribute associated to this tenant, or {@code null} if not defined. */
	public <T> T getAttribute(TypedKey<T> key) {
		return getAttributes().get(key);
	}
	
	/** @return metadata attribute associated to this tenant, or {@code defaultReturn} if not defined. */
	public <T> T getAttribute(TypedKey<T> key, T defaultReturn) {
		return getAttributes().get(key, defaultReturn);
	}
	
	/**
	 * The builder starts from the raw fields, so a null field stays null rather than becoming "".
	 */
	public Builder copy() {
		return new Builder(this);
	}
	
	@Override
	public String toString() {
		// Prints the raw fields, so a missing value shows as "null" rather than the getter's "".
		return "Tenant [key=" + key + ", shortName=" + shortName + ", description=" + description + ", attributes=" + attributes + "]";
	}
	
	/**
	 * Hashes the raw fields, consistent with equals. A null field and an empty one are therefore
	 * not equal, even though the getters return the same value.
	 */
	@Override
	public int hashCode() {
		return IBusUtils.hashCode(key, shortName, description, attributes);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		Tenant o = (Tenant) object;
		return IBusUtils.equal(key, o.key)
			&& IBusUtils.equal(shortName, o.shortName)
			&& IBusUtils.equal(description, o.description)
			&& IBusUtils.equal(attributes, o.attributes);
	}
	
	/**
	 * Builder for {@link Tenant}.
	 */
	public static class Builder {
		
		private String key;
		private String shortName;
		private String description;
		private ContextMap attributes;
		
		public Builder() {}
		
		/**
		 * Copies the raw fields, not the getter defaults. A null argument throws
		 * NullPointerException.
		 */
		public Builder(Tenant copy) {
			key(copy.key);
			shortName(copy.shortName);
			description(copy.description);
			attributes(copy.attributes);
		}
		
		/** Set {@link Tenant#getKey()} */
		public Builder key(String key) {
			this.key = key;
			return this;
		}
		
		/** Set {@link Tenant#getShortName()} */
		public Builder shortName(String shortName) {
			this.shortName = shortName;
			return this;
		}
		
		/** Set {@link Tenant#getDescription()} */
		public Builder description(String description) {
			this.description = description;
			return this;
		}
		
		/** Set {@link Tenant#getAttributes()} */
		public Builder attributes(ContextMap attributes) {
			this.attributes = attributes;
			return this;
		}
		
		/** Put all values from {@code attributes} into the attributes map. */
		public Builder addAttributes(ContextMap attributes) {
			// With no attributes yet, the given map is adopted as is, and a null argument leaves
			// the attributes null. Otherwise both maps are merged into a newly built map.
			if (this.attributes == null) {
				return attributes(attributes);
			}
			if (attributes != null) {
				this.attributes = ContextMap.newBuilder(this.attributes).putAll(attributes).build();
			}
			return this;
		}
		
		public Tenant build() {
			return new Tenant(this);
		}
	}
}
