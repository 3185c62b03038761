package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Contains information about the current environment.
 */
@DefaultBinding( EnvironmentDetails.class )
public class EnvironmentDetails
{
    private static final I18N I18N = I18NFactory.createI18N( EnvironmentDetails.class );

    private final String full;
    private final String base;
    private final String metaData;
    private final String primaryEndpoint;
    private final Set<String> secondaryEndpoints;
    private final String tenantShortName;

    @InjectValue
    private EnvironmentDetails( @Environment final String env )
    {
        // Injection parses the bound environment string in the same way as get(env).
        this( EnvironmentDetails.builder( env ) );
    }

    private EnvironmentDetails( final Builder b )
    {
        super();
        this.base = b.base;
        this.primaryEndpoint = b.primaryEndpoint;
        // Copied into a new set, so later changes to the builder's set do not reach this instance.
        // Iteration order is kept.
        this.secondaryEndpoints = new LinkedHashSet<>( b.secondaryEndpoints );
        this.metaData = b.metaData;
        this.tenantShortName = b.tenantShortName;

        // getBaseEnvironment returns "" for a null or empty env, so get(null) fails here.
        if ( this.base.isEmpty() )
        {
            throw new IllegalStateException( I18N.translate( "error.noEnv", "An environment name must be specified." ) );
        } // end if

        // Example: "[[,h2]]" parses to primary "" and secondaries {h2}, which is rejected here.
        if ( !secondaryEndpoints.isEmpty() && this.primaryEndpoint.isEmpty() )
        {
            throw new IllegalStateException( I18N.translate( ".error.noPrimaryConn",
                "Cannot have secondary connection endpoints without a primary connection endpoint." ) );
        } // end if

        // Example: "[[h1,h1]]" parses to primary h1 and secondaries {h1}, which is rejected.
        // Duplicates among the secondaries simply collapse in the set.
        if ( this.secondaryEndpoints.contains( this.primaryEndpoint ) )
        {
            throw new IllegalStateException( I18N.translate( ".error.invalidEndpoints",
                "Cannot have the same connection endpoint as a primary and secondary connection endpoint." ) );
        } // end if

        // Builds the canonical form used by toString(), equals() and hashCode(). Example: tenant
        // T1, primary h1, secondary h2, metadata M and base QA1 give "{T1}::[[h1,h2]]::M:::QA1".
        // With only a base the result is "QA1".
        final StringBuilder fullBuilder = new StringBuilder();

        if ( !tenantShortName.isEmpty() )
        {
            fullBuilder.append( '{' ).append( tenantShortName ).append( '}' );
        } // end if

        if ( !this.primaryEndpoint.isEmpty() )
        {
            if ( fullBuilder.length() > 0 )
            {
                fullBuilder.append( "::" );
            } // end if
            fullBuilder.append( "[[" );
            fullBuilder.append( this.primaryEndpoint );
            for ( final String endpoint : secondaryEndpoints )
            {
                fullBuilder.append( "," ).append( endpoint );
            } // end for
            fullBuilder.append( "]]" );
        } // end if

        if ( !this.metaData.isEmpty() )
        {
            if ( fullBuilder.length() > 0 )
            {
                fullBuilder.append( "::" );
            } // end if
            fullBuilder.append( metaData );
        } // end if

        // ":::" separates all prefix sections from the base and is written only when at least one
        // prefix exists.
        if ( fullBuilder.length() > 0 )
        {
            fullBuilder.append( ":::" );
        } // end if
        fullBuilder.append( this.base );

        this.full = fullBuilder.toString();
    }

    /**
     * Returns the base environment name.
     *
     * @return The environment name.
     */
    public String getBaseEnvironment()
    {
        return this.base;
    }

    /**
     * Returns any relevant meta data to attach to the environment name.<br>
     * <br>
     * Currently known uses:<br>
     * {@code <environment>} is any combination of 'a' and 'b'.<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;{@code a} - Any normal environment string like "QA-50"
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - ({@code QA1::Q1})<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;{@code b} - {@code {TENANT_SHORT_NCDS_NAME}}
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - ({@code {H1}QA1})<br>
     * <br>
     * <br>
     * {@code <full-metadata>} is any combination of 'a', 'b' or 'c'.<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;{@code a} - {@code <environment>:::}<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;{@code b} - Attach the tenant short name {@code b}
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - ({@code {TENANT1}::<environment>:::})<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;{@code c} - Attach the stack endpoint(s) to {@code b}
     * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; - ({@code [[10.18.44.16,10.25.19.66]]::<environment>:::})
     *
     * @return The environment meta data.
     */
    public String getMetaData()
    {
        return this.metaData;
    }

    /**
     * Returns the primary endpoint.
     *
     * @return The primary endpoint.
     */
    public String getPrimaryEndpoint()
    {
        return this.primaryEndpoint;
    }

    /**
     * Returns a set of secondary endpoints in a defined order.
     *
     * @return A set of secondary endpoints in a defined order.
     */
    public Set<String> getSecondaryEndpoints()
    {
        return this.secondaryEndpoints;
    }

    /**
     * Returns the tenant short name for this environment.
     *
     * @return The tenant short name for this environment.
     */
    public String getTenantShortName()
    {
        return this.tenantShortName;
    }

    @Override
    public int hashCode()
    {
        // Identity depends only on the rendered full string, so two instances that render the same
        // are equal.
        return full.hashCode();
    }

    @Override
    public boolean equals( final Object object )
    {
        if ( this == object )
        {
            return true;
        } // end if
        if ( object == null || getClass() != object.getClass() )
        {
            return false;
        } // end if
        final EnvironmentDetails o = (EnvironmentDetails)object;
        return full.equals( o.full );
    }

    @Override
    public String toString()
    {
        return this.full;
    }

    /**
     * Extracts underlying necessary pieces from a fully qualified environment name:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     * <br>
     * Properties appended to the each environment by the base environment name will be
     * respected when resolved by the {@code System} methods (i.e.
     * {@link System#getProperty(String)}).
     *
     * @param env Environment name.
     * @return An environment entity.
     *
     * @see System#getProperty(String)
     * @see System#setProperty(String, String)
     * @see System#clearProperty(String)
     */
    public static final EnvironmentDetails get( final String env )
    {
        return builder( env ).build();
    }

    /**
     * Returns an environment details builder for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     * <br>
     * <br>
     * Properties appended to the each environment by the base environment name will be
     * respected when resolved by the {@code System} methods (i.e.
     * {@link System#getProperty(String)}).
     *
     * @param env Environment name.
     * @return Environment details builder.
     *
     * @see System#getProperty(String)
     * @see System#setProperty(String, String)
     * @see System#clearProperty(String)
     */
    public static final Builder builder( final String env )
    {
        return new Builder( env );
    }

    /**
     * Returns the base environment for the following:
     * <br>
     * {meta-data}:::{base-environment}
     *
     * @param env Environment name.
     * @return Base environment or empty {@code String} if the value is not defined in
     *         the name.
     */
    public static final String getBaseEnvironment( final String env )
    {
        if ( IBusUtils.isEmpty( env ) )
        {
            return "";
        } // end if

        // Conventionally, meta data is appended to the left
        final int endIdx = env.lastIndexOf( ':' );
        // The base is whatever follows the last colon, with spaces removed. Upper-casing uses
        // Locale.ENGLISH so the default locale's case rules cannot change the key. Example:
        // "{T1}::[[h1]]::m:::qa1" gives "QA1".
        return clean( endIdx > -1 ? env.substring( endIdx + 1 ) : env ).toUpperCase( Locale.ENGLISH );
    }

    /**
     * Returns the meta data for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     * <br>
     * <br>
     * If any combination of the tenant short name or connection endpoints are revealed,
     * the resulting string is a concatenation of each meta-data resolvable section with
     * proper separation.
     *
     * @param env Environment name.
     * @return  Meta data or empty {@code String} if the value is not defined in the
     *          name.
     */
    public static final String getMetaData( final String env )
    {
        // Removes the endpoint section and the tenant section from the full metadata. Example:
        // "{T1}::[[h1,h2]]::M:::QA1" gives "{T1}::[[h1,h2]]::M", then "{T1}::M", then "M". Only
        // the first pair of each kind is removed.
        String retVal = getFullMetaData( env );
        int startIdx, endIdx;

        // Anything defined between "[[" and "]]" strip out and wrap in "::"
        if ( ( startIdx = retVal.indexOf( "[[" ) ) > -1 && ( endIdx = retVal.indexOf( "]]", startIdx ) ) > -1 )
        {
            final String beg = retVal.substring( 0, startIdx );
            final String end = retVal.substring( endIdx + 2, retVal.length() );
            retVal = concatMetaData( beg, end );
        } // end if

        // Anything defined between "{" and "}" strip out and wrap in "::"
        if ( ( startIdx = retVal.indexOf( '{' ) ) > -1 && ( endIdx = retVal.indexOf( '}', startIdx ) ) > -1 )
        {
            final String beg = retVal.substring( 0, startIdx );
            final String end = retVal.substring( endIdx + 1, retVal.length() );
            retVal = concatMetaData( beg, end );
        } // end if

        return retVal;
    }

    /**
     * Returns the fully qualified meta data section for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     *
     * @param env Environment name.
     * @return Meta data or empty {@code String} if the value is not defined in the
     *         name.
     */
    public static final String getFullMetaData( final String env )
    {
        if ( IBusUtils.isEmpty( env ) )
        {
            return "";
        } // end if

        final int idx = env.indexOf( ":::" );
        // Everything before the first ":::", with spaces removed. A name without ":::", such as
        // "QA1", has no metadata.
        return idx > -1 ? env.substring( 0, idx ).replace( " ", "" ) : "";
    }

    /**
     * Returns the primary endpoint for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     * <br>
     * <br>
     * The comma characters are used to designate a list of possible endpoints in order
     * of desired priority. If the endpoint is dedicated for local use then the name
     * "LOCAL" should be used.
     *
     * @param env Environment name.
     * @return Host/IP connection string or empty string if the value is not defined in
     *         the name.
     */
    public static final String getPrimaryEndpoint( final String env )
    {
        final int startIdx;
        final int endIdx;

        // If flagged with double brackets
        if ( env != null && ( startIdx = env.indexOf( "[[" ) ) > -1 && ( endIdx = env.indexOf( "]]", startIdx ) ) > -1 )
        {
            final String endpoint = env.substring( startIdx + 2, endIdx );
            final int sepIdx = endpoint.indexOf( ',' );
            return clean( sepIdx > -1 ? endpoint.substring( 0, sepIdx ) : endpoint );
        } // end if

        // Handle default local cases with simple checks
        if ( env != null && env.length() > 0 && ( env.toUpperCase( Locale.ENGLISH ).equals( "LOCAL::" + getBaseEnvironment( env ) ) ||
            env.toUpperCase( Locale.ENGLISH ).endsWith( ":::LOCAL::" + getBaseEnvironment( env ) ) ) )
        {
            return "LOCAL";
        } // end if

        return "";
    }

    /**
     * Returns the secondary endpoints for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     * <br>
     * <br>
     * The comma characters are used to designate a list of possible endpoints in order
     * of desired priority. If the endpoint is dedicated for local use then the name
     * "LOCAL" should be used.
     *
     * @param env Environment name.
     * @return A set of host/IP connection strings.
     */
    public static final Set<String> getSecondaryEndpoints( final String env )
    {
        // Secondaries are the entries after the first, in their written order. Blank entries are
        // dropped. Example: "[[h1,h2,,h3]]" gives {h2, h3}.
        final Set<String> retVal = new LinkedHashSet<>( 1 );
        final int startIdx;
        final int endIdx;

        // If primary has double brackets
        if ( env != null && ( startIdx = env.indexOf( "[[" ) ) > -1 && ( endIdx = env.indexOf( "]]", startIdx ) ) > -1 )
        {
            final String endpointString = env.substring( startIdx + 2, endIdx );
            final String[] endpoints = endpointString.split( "," );
            for ( int i = 1; i < endpoints.length; i++ )
            {
                retVal.add( clean( endpoints[i] ) );
            } // end for
        } // end if

        return clean( retVal );
    }

    /**
     * Returns the tenant short name for the following:
     * <br>
     * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
     *
     * @param env Environment name.
     * @return Tenant short name or empty {@code String} if the value is not defined in
     *         the name.
     */
    public static final String getTenantShortName( final String env )
    {
        final int startIdx;
        final int endIdx;

        // Uses the first '{' and the first '}' after it, anywhere in the name.
        if ( env != null && ( startIdx = env.indexOf( '{' ) ) > -1 && ( endIdx = env.indexOf( '}', startIdx ) ) > -1 )
        {
            return clean( env.substring( startIdx + 1, endIdx ) );
        } // end if

        return "";
    }

    /**
     * Returns the property or the default system property if an environment specific
     * property is not defined.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @return The value of the system property indicated by the specified key, or
     *         {@code null} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static String getProperty( final String env, final String key )
    {
        if ( IBusUtils.isEmpty( key ) )
        {
            return null;
        } // end if

        if ( !IBusUtils.isEmpty( env ) )
        {
            // Only the base is used for the key suffix, never the metadata. Example: key
            // "ibus.port" with env "m:::qa1" looks up "ibus.port.QA1".
            final String keyEnv = key + "." + getBaseEnvironment( env );
            String value = System.getProperty( keyEnv );
            if ( !IBusUtils.isEmpty( value ) )
            {
                return value;
            } // end if

            // Fall back to the first case-insensitive match of the environment specific key
            for ( final String k : System.getProperties().stringPropertyNames() )
            {
                if ( keyEnv.equalsIgnoreCase( k ) )
                {
                    value = System.getProperty( k );
                    if ( !IBusUtils.isEmpty( value ) )
                    {
                        return value;
                    } // end if
                    break;
                } // end if
            } // end for
        } // end if

        // An empty environment-specific value does not shadow the plain key.
        return System.getProperty( key );
    }

    /**
     * Returns the property or the {@code defaultValue} if both an environment specific
     * property and a default system property is not defined.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @param defaultValue Value to return if a property does not exist for a key.
     * @return The value of the system property indicated by the specified key, or the
     *         {@code defaultValue} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static String getProperty( final String env, final String key, final String defaultValue )
    {
        final String value = getProperty( env, key );
        // An empty string counts as missing and yields defaultValue.
        return !IBusUtils.isEmpty( value ) ? value : defaultValue;
    }

    /**
     * Returns a boolean property or the appropriate default value if both an
     * environment specific property and a default system property is not defined that
     * can be translated to a boolean value.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @param defaultValue Value to return if a property does not exist for a key.
     * @return The boolean value of the system property indicated by the specified key,
     *         or the {@code defaultValue} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static boolean getProperty( final String env, final String key, final boolean defaultValue )
    {
        // The default is passed in as text so a missing property resolves back to it. Text other
        // than true or false in any case, such as "yes", also yields defaultValue.
        final String bool = getProperty( env, key, String.valueOf( defaultValue ) );
        if ( "TRUE".equalsIgnoreCase( bool ) )
        {
            return true;
        }
        else if ( "FALSE".equalsIgnoreCase( bool ) )
        {
            return false;
        } // end if
        return defaultValue;
    }

    /**
     * Returns an integer property or the appropriate default value if both an
     * environment specific property and a default system property is not defined that
     * can be translated to an integer value.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @param defaultValue Value to return if a property does not exist for a key.
     * @return The integer value of the system property indicated by the specified key,
     *         or the {@code defaultValue} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static int getProperty( final String env, final String key, final int defaultValue )
    {
        // The default is given as both the text fallback and the parse fallback.
        return IBusUtils.parseInt( getProperty( env, key, String.valueOf( defaultValue ) ), defaultValue );
    }

    /**
     * Returns a long property or the appropriate default value if both an environment
     * specific property and a default system property is not defined that can be
     * translated to an long value.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @param defaultValue Value to return if a property does not exist for a key.
     * @return The long value of the system property indicated by the specified key, or
     *         the {@code defaultValue} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static long getProperty( final String env, final String key, final long defaultValue )
    {
        return IBusUtils.parseLong( getProperty( env, key, String.valueOf( defaultValue ) ), defaultValue );
    }

    /**
     * Returns a double property or the appropriate default value if both an
     * environment specific property and a default system property is not defined that
     * can be translated to an double value.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to resolve environment specific properties.
     * @param key Property name.
     * @param defaultValue Value to return if a property does not exist for a key.
     * @return The double value of the system property indicated by the specified key,
     *         or the {@code defaultValue} if it has no value.
     *
     * @see System#getProperty(String)
     * @see #getBaseEnvironment(String)
     */
    public static double getProperty( final String env, final String key, final double defaultValue )
    {
        return IBusUtils.parseDouble( getProperty( env, key, String.valueOf( defaultValue ) ), defaultValue );
    }

    /**
     * Sets an environment specific property in the {@code System Properties}.
     * <br>
     * Property names should not start with the metadata or base environment as this
     * could cause collisions with property resolution.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to inject the environment specific properties.
     * @param key Property name.
     * @param value New value.
     * @return The previous value of the property, or {@code null} if the previous value
     *         did not exist.
     *
     * @see #getBaseEnvironment(String)
     * @see System#setProperty(String, String)
     * @see System#clearProperty(String)
     */
    public static String setProperty( final String env, final String key, final String value )
    {
        // The previous value comes from the full lookup, so it may come from the plain key or a
        // case variant, not only from the exact key set below.
        final String previous = getProperty( env, key );
        final String propertyEnv = key + "." + getBaseEnvironment( env );
        // With an empty env the property name is key + "." with nothing after it.
        // System.setProperty throws NullPointerException for a null value.
        System.setProperty( propertyEnv, value );
        return previous;
    }

    /**
     * Clears an environment specific property in the {@code System Properties}. If a
     * default system property still exists, it will be returned from
     * {@link #getProperty(String, String)}.
     * <br>
     * Property names should not start with the metadata or base environment as this
     * could cause collisions with property resolution.
     *
     * @param env Environment name. This name is dissected to extract the metadata and
     *            base environment name to inject the environment specific properties.
     * @param key Property name.
     * @return The previous value of the property, or {@code null} if the previous value
     *         did not exist.
     *
     * @see #getBaseEnvironment(String)
     * @see #getProperty(String, String)
     * @see System#setProperty(String, String)
     * @see System#clearProperty(String)
     */
    public static String clearProperty( final String env, final String key )
    {
        final String previous = getProperty( env, key );
        final String propertyEnv = key + "." + getBaseEnvironment( env );
        // Only the exact environment key is removed. A case variant or the plain key stays in
        // place and is still returned by getProperty afterwards.
        System.clearProperty( propertyEnv );
        return previous;
    }

    /**
     * Replaces unsupported file name characters for the given value.
     *
     * @param env Any string value.
     * @return String without any unsupported file name characters.
     */
    public static String fileEscape( final String env )
    {
        // Each listed character becomes '-', and square brackets are removed. Braces are kept.
        // Example: "{T1}::[[h1]]:::QA1" gives "{T1}--h1---QA1". A null env throws
        // NullPointerException.
        String retVal = env.replace( ':', '-' );
        retVal = retVal.replace( '"', '-' );
        retVal = retVal.replace( '*', '-' );
        retVal = retVal.replace( '<', '-' );
        retVal = retVal.replace( '>', '-' );
        retVal = retVal.replace( '?', '-' );
        retVal = retVal.replace( '|', '-' );
        retVal = retVal.replace( "[", "" );
        retVal = retVal.replace( "]", "" );
        return retVal;
    }

    /**
     * A container object which is used to construct a EnvironmentDetails.
     */
    public static class Builder
    {
        private String base;
        private String metaData;
        private String primaryEndpoint;
        private Set<String> secondaryEndpoints;
        private String tenantShortName;

        /**
         * Creates an environment details builder object for the following:
         * <br>
         * [{tenant-short-name}]::[[{zk-host1},{zk-host2}]]::{meta}:::{base-environment}
         * <br>
         * <br>
         * Properties appended to the each environment by the base environment name will
         * be respected when resolved by the {@code System} methods (i.e.
         * {@link System#getProperty(String)}).
         *
         * @param env Environment name.
         *
         * @see System#getProperty(String)
         * @see System#setProperty(String, String)
         * @see System#clearProperty(String)
         */
        public Builder( final String env )
        {
            // Each part is parsed independently from the same string.
            this.base = EnvironmentDetails.getBaseEnvironment( env );
            this.metaData = EnvironmentDetails.getMetaData( env );
            this.primaryEndpoint = EnvironmentDetails.getPrimaryEndpoint( env );
            this.secondaryEndpoints = EnvironmentDetails.getSecondaryEndpoints( env );
            this.tenantShortName = EnvironmentDetails.getTenantShortName( env );
        }

        /**
         * Creates an environment details builder object from the environment details.
         *
         * @param env Environment details
         */
        public Builder( final EnvironmentDetails env )
        {
            super();
            this.base = env.getBaseEnvironment();
            this.metaData = env.getMetaData();
            this.primaryEndpoint = env.getPrimaryEndpoint();
            // Copied so that edits to this builder never change the source instance's set.
            this.secondaryEndpoints = new LinkedHashSet<>( env.getSecondaryEndpoints() );
            this.tenantShortName = env.getTenantShortName();
        }

        /**
         * Replaces the current base environment.
         *
         * @param baseEnvironment New base environment to use.
         * @return This environment details builder.
         */
        public Builder baseEnvironment( final String baseEnvironment )
        {
            // Stored as given, without the space removal and upper-casing that parsing applies.
            this.base = baseEnvironment;
            return this;
        }

        /**
         * Prepends the given value to the metadata section of the environment. Any
         * endpoints directly stated supersede previously declared endpoints.
         *
         * @param metaData Metadata to prepend. This does not replace any currently set
         *            metadata values.
         * @return This environment details builder.
         */
        public Builder prependMetaData( final String metaData )
        {
            addMetaData( clean( metaData ), true );
            return this;
        }

        /**
         * Appends the given value to the metadata section of the environment. Any
         * endpoints directly stated supersede previously declared endpoints.
         *
         * @param metaData Metadata to append. This does not replace any currently set
         *            metadata values.
         * @return This environment details builder.
         */
        public Builder appendMetaData( final String metaData )
        {
            addMetaData( clean( metaData ), false );
            return this;
        }

        /**
         * Sets to the given value to the metadata section of the environment. Any
         * endpoints directly stated supersede previously declared endpoints.
         *
         * @param metaData Metadata to set. This overrides any currently set metadata
         *            values.
         * @return This environment details builder.
         */
        public Builder metaData( final String metaData )
        {
            // Blank input clears only the metadata. Endpoints and tenant stay as they were.
            if ( metaData == null || metaData.trim().isEmpty() )
            {
                this.metaData = "";
            } // end if
            else
            {
                // An endpoint section replaces the primary and all secondaries. Without one, the
                // current endpoints are kept.
                final String primary = getPrimaryEndpoint( metaData );
                if ( !primary.isEmpty() )
                {
                    this.primaryEndpoint = primary;
                    this.secondaryEndpoints.clear();
                    this.secondaryEndpoints.addAll( getSecondaryEndpoints( metaData ) );
                } // end if

                // The tenant changes only when the new text names one.
                if ( !getTenantShortName( metaData ).isEmpty() )
                {
                    this.tenantShortName = getTenantShortName( metaData );
                } // end if
                // ":::" and the base are appended because getFullMetaData reads only the text
                // before ":::". Without them the result would always be empty.
                this.metaData = EnvironmentDetails.getMetaData( metaData + ":::" + this.base );
            } // end else

            return this;
        }

        /**
         * Sets the primary endpoint of the environment.
         *
         * @param endpoint The primary endpoint to set. This overrides any currently set
         *            metadata values.
         * @return This environment details builder.
         */
        public Builder primaryEndpoint( final String endpoint )
        {
            this.primaryEndpoint = clean( endpoint );
            return this;
        }

        /**
         * Sets the secondary endpoints of the environment. The order of the
         * {@code endpoints} list is considered the order of availability for secondary
         * endpoints.
         *
         * @param endpoints The secondary endpoints to set.
         * @return This environment details builder.
         */
        public Builder secondaryEndpoints( final String... endpoints )
        {
            return secondaryEndpoints( Arrays.asList( endpoints ) );
        }

        /**
         * Sets the secondary endpoints of the environment. The order of the
         * {@code endpoints} list is considered the order of availability for secondary
         * endpoints.
         *
         * @param endpoints The secondary endpoints to set.
         * @return This environment details builder.
         *
         * @see #addSecondaryEndpoints(Collection)
         */
        public Builder secondaryEndpoints( final Collection<String> endpoints )
        {
            if ( endpoints == null )
            {
                // Null resets the secondaries to an empty set.
                this.secondaryEndpoints = new LinkedHashSet<>( 0 );
                return this;
            } // end if

            // A fresh set, so this replaces the current endpoints rather than adding to them.
            this.secondaryEndpoints = new LinkedHashSet<>( endpoints.size() );
            return this.addSecondaryEndpoints( endpoints );
        }

        /**
         * Adds the secondary endpoints of the environment. The order of the
         * {@code endpoints} list is considered the order of availability for secondary
         * endpoints.
         *
         * @param endpoints The secondary endpoints to add.
         * @return This environment details builder.
         */
        public Builder addSecondaryEndpoints( final String... endpoints )
        {
            return addSecondaryEndpoints( Arrays.asList( endpoints ) );
        }

        /**
         * Adds the secondary endpoints of the environment. The order of the
         * {@code endpoints} list is considered the order of availability for secondary
         * endpoints.
         *
         * @param endpoints The secondary endpoints to add.
         * @return This environment details builder.
         */
        public Builder addSecondaryEndpoints( final Collection<String> endpoints )
        {
            if ( endpoints != null )
            {
                for ( final String endpoint : endpoints )
                {
                    this.secondaryEndpoints.add( clean( endpoint ) );
                } // end for
            } // end if

            // Null or blank entries were cleaned to "" above and are removed here.
            clean( this.secondaryEndpoints );
            return this;
        }

        /**
         * Sets the tenant short name of the environment.
         *
         * @see #tenantShortName(String)
         *
         * @param tenantShortName Tenant short name or empty String to set.
         * @return This environment details builder.
         */
        public Builder tenantShortName( final String tenantShortName )
        {
            // Null becomes "", which build() omits from the full name.
            this.tenantShortName = clean( tenantShortName );
            return this;
        }

        /**
         * Resolves the tenant short name for the current tenant in context and adds the
         * name to the environment details.
         *
         * @see #tenantShortName(String)
         *
         * @return This environment details builder.
         */
        public Builder addTenantShortName()
        {
            return tenantShortName( TenantContext.getShortName() );
        }

        /**
         * Removes the tenant short name from the environment details.
         *
         * @see #tenantShortName(String)
         *
         * @return This environment details builder.
         */
        public Builder removeTenantShortName()
        {
            return tenantShortName( null );
        }

        /**
         * Returns the environment details for the state information stored in this
         * environment details builder.
         *
         * @return The environment details for the state information stored in this
         *         environment details builder.
         */
        public EnvironmentDetails build()
        {
            return new EnvironmentDetails( this );
        }

        /**
         * Returns the fully qualified environment details that will be produced if
         * {@link #build()} were to be called.
         *
         * @see #build()
         */
        @Override
        public String toString()
        {
            // Builds each time, so an invalid state throws the same IllegalStateException that
            // build() throws.
            return this.build().toString();
        }

        private void addMetaData( String metaData, final boolean prepend )
        {
            metaData = clean( metaData );
            final String primary = getPrimaryEndpoint( metaData );
            // An endpoint section replaces the primary and all secondaries. The endpoint and
            // tenant text is stripped from the metadata only in this branch.
            if ( !primary.isEmpty() )
            {
                this.primaryEndpoint = primary;
                this.secondaryEndpoints.clear();
                this.secondaryEndpoints.addAll( getSecondaryEndpoints( metaData ) );

                // Strip the endpoint and tenant sections out of the metadata
                metaData = EnvironmentDetails.getMetaData( metaData + ":::" + this.base );
            } // end if

            if ( metaData.isEmpty() )
            {
                return;
            } // end if

            if ( this.metaData.isEmpty() )
            {
                this.metaData = metaData;
            } // end if
            else if ( prepend )
            {
                // Example: existing "A" with new "B" gives "B::A" when prepending and "A::B" when
                // appending.
                this.metaData = metaData + "::" + this.metaData;
            } // end else
            else
            {
                this.metaData = this.metaData + "::" + metaData;
            } // end else
        }
    } // end static class

    /**
     * Removes one leading and one trailing "::" from each side, then joins with "::" only when
     * both sides are non-empty. Examples: "x::" and "::y" give "x::y"; "" and "::y" give "y".
     */
    private static String concatMetaData( String beg, String end )
    {
        if ( beg.startsWith( "::" ) )
        {
            beg = beg.substring( 2 );
        } // end if
        if ( end.startsWith( "::" ) )
        {
            end = end.substring( 2 );
        } // end if
        if ( beg.endsWith( "::" ) )
        {
            beg = beg.substring( 0, beg.length() - 2 );
        } // end if
        if ( end.endsWith( "::" ) )
        {
            end = end.substring( 0, end.length() - 2 );
        } // end if

        if ( beg.length() > 0 && end.length() > 0 )
        {
            return beg.trim() + "::" + end.trim();
        } // end if
        else
        {
            return beg.trim() + end.trim();
        } // end else
    }

    private static String clean( final String string )
    {
        // Only space characters are removed. Null becomes "".
        return string != null ? string.replace( " ", "" ) : "";
    }

    private static Set<String> clean( final Set<String> set )
    {
        // Removes null and empty entries in place and returns the same set.
        set.remove( null );
        set.remove( "" );
        return set;
    }
} // end class
