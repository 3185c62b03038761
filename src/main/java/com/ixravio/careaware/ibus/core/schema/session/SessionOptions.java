/*
 * Immutable settings for a schema session, holding the locale, map type and read-only flag,
 * created through Builder. Unset values are resolved in the getters: the locale falls back to the
 * JVM default and the map type to ContextMap.class. DEFAULT leaves every value unset.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Locale;

public class SessionOptions {
  
  public static final SessionOptions DEFAULT = new SessionOptions.Builder().build();
  
  private final Locale locale;
  
  private final Class<?> mapType;
  
  private final boolean readOnly;
  
  
  private SessionOptions(Builder builder) {
    this.locale = builder.locale;
    this.mapType = builder.mapType;
    this.readOnly = builder.readOnly;
  }
  
  
  public Locale getLocale() {
    // Resolved on each call, so a later change to the JVM default locale is picked up.
    return (this.locale != null) ? this.locale : Locale.getDefault();
  }
  
  
  public Class<?> getMapType() {
    return (this.mapType != null) ? this.mapType : ContextMap.class;
  }
  
  
  public boolean isReadOnly() {
    return this.readOnly;
  }
  
  
  @Override
  public String toString() {
    return "SessionOptions [locale="
        + locale
        + ", mapType="
        + mapType
        + ", readOnly="
        + readOnly
        + "]";
  }
  
  
  @Override
  public int hashCode() {
    return IBusUtils.hashCode(locale, mapType, readOnly);
  }
  
  
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if ((object == null) || (getClass() != object.getClass())) {
      return false;
    }
    // Compares the raw fields, so an unset locale and an explicitly set default locale are not
    // equal even though getLocale returns the same value.
    SessionOptions o = (SessionOptions) object;
    return (IBusUtils.equal(locale, o.locale))
        && (IBusUtils.equal(mapType, o.mapType))
        && (IBusUtils.equal(readOnly, o.readOnly));
  }
  
  
  public static class Builder {
    
    private Locale locale;
    
    private Class<?> mapType;
    
    private boolean readOnly;
    
    
    public Builder() {}
    
    
    /**
     * Copies the raw fields, so unset values stay unset in the copy.
     */
    public Builder(SessionOptions copy) {
      locale(copy.locale);
      mapType(copy.mapType);
      readOnly(copy.readOnly);
    }
    
    
    public Builder locale(Locale locale) {
      this.locale = locale;
      return this;
    }
    
    
    public Builder mapType(Class<?> mapType) {
      this.mapType = mapType;
      return this;
    }
    
    
    public Builder readOnly(boolean readOnly) {
      this.readOnly = readOnly;
      return this;
    }
    
    
    public SessionOptions build() {
      return new SessionOptions(this);
    }
  }
}
