package com.ixravio.careaware.ibus.core.qualifier;

import com.ixravio.careaware.ibus.core.IBusTimestamp;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Supports qualifying {@link IBusTimestamp} based upon min and max time; as well as min and max
 * zone offset; as well as optional zone id's.
 * 
 */
public class IBusTimestampQualifier extends AbstractQualifier<IBusTimestamp>
{
    /**
     * Minimum timestamp in milliseconds from the UNIX EPOCH. An IBusTimestamp will only match if the
     * IBusTimestamp's time milliseconds is greater than or equal to the specified amount. Defaults to
     * Long.MIN_VALUE.
     */
    private long minTime = Long.MIN_VALUE;
    /**
     * Maximum timestamp in milliseconds from the UNIX EPOCH. An IBusTimestamp will only match if
     * the IBusTimestamp's time milliseconds is less than or equal to the specifed amount. Defaults
     * to Long.MAX_VALUE.
     */
    private long maxTime = Long.MAX_VALUE;
    /**
     * Optional zone ids the IBusTimestamp must have. Value of null or empty skips the evaluation.
     * Defaults to null.
     */
    private Set<String> zoneIds;
    /**
     * Minimum zone offset in milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is greater than or equal to the specified amount.
     * Defaults to Integer.MIN_VALUE.
     */
    private int minZoneOffset = Integer.MIN_VALUE;
    /**
     * Maximum zone offset in milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is less than or equal to the specified amount.
     * Defaults to Integer.MAX_VALUE.
     */
    private int maxZoneOffset = Integer.MAX_VALUE;

    /**
     * Default constructor.
     */
    public IBusTimestampQualifier()
    {}

    /**
     * Get the minimum timestamp in milliseconds from the UNIX EPOCH. An IBusTimestamp will only
     * match if the IBusTimestamp's time milliseconds is greater than or equal to the specified amount.
     * 
     * @return the minimum time in milliseconds from the epoch.
     */
    public long getMinTimeMillis()
    {
        // Returns Long.MIN_VALUE when never set, which means there is no lower bound.
        return minTime;
    }

    /**
     * Get the minimum timestamp in the specified units from the UNIX EPOCH. An IBusTimestamp will
     * only match if the IBusTimestamp's time milliseconds is greater than or equal to the specified
     * amount.
     * 
     * @return the minimum time.
     */
    public long getMinTime(final TimeUnit unit)
    {
        // TimeUnit.convert truncates toward zero. For example, 1999 ms gives 1 in SECONDS and
        // -1999 ms gives -1. Results in finer units saturate at Long.MIN_VALUE or Long.MAX_VALUE
        // instead of overflowing.
        return unit.convert(minTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the maximum timestamp in milliseconds. An IBusTimestamp will only match if the
     * IBusTimestamp's time milliseconds is less than or equal to the specifed amount.
     * 
     * @return the maximum time in milliseconds from the epoch.
     */
    public long getMaxTimeMillis()
    {
        return maxTime;
    }

    /**
     * Get the maximum timestamp in the specified units from the UNIX EPOCH. An IBusTimestamp will
     * only match if the IBusTimestamp's time milliseconds is less than or equal to the specifed
     * amount.
     * 
     * @return the maximum time.
     */
    public long getMaxTime(final TimeUnit unit)
    {
        // With the default Long.MAX_VALUE, converting to MICROSECONDS or NANOSECONDS saturates and
        // stays Long.MAX_VALUE, so "no upper bound" survives the conversion.
        return unit.convert(maxTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the optional zone ids the IBusTimestamp must have. Value of null or empty skips the
     * evaluation.
     * 
     * @return ids of zones for timestamps that must match.
     */
    public Set<String> getZoneIds()
    {
        return IBusUtils.unmodifiable(zoneIds);
    }

    /**
     * Get the minimum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is greater than or equal to the specified amount.
     * 
     * @return the minimum zone offset.
     */
    public int getMinZoneOffsetMillis()
    {
        return minZoneOffset;
    }

    /**
     * Get the minimum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is greater than or equal to the specified amount.
     * 
     * @return the minimum zone offset.
     */
    public long getMinZoneOffset(final TimeUnit unit)
    {
        // The int offset is widened to long before conversion. For example, -18000000 ms in HOURS
        // gives -5.
        return unit.convert(minZoneOffset, TimeUnit.MILLISECONDS);
    }

    /**
     * Get the maximum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is less than or equal to the specified amount.
     * 
     * @return the maximum zone offset.
     */
    public int getMaxZoneOffsetMillis()
    {
        return maxZoneOffset;
    }

    /**
     * Get the maximum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is less than or equal to the specified amount.
     * 
     * @return the maximum zone offset.
     */
    public long getMaxZoneOffset(final TimeUnit unit)
    {
        // Same truncation as the other getters: 19800000 ms in HOURS gives 5, dropping the half
        // hour.
        return unit.convert(maxZoneOffset, TimeUnit.MILLISECONDS);
    }

    /**
     * Set the minimum timestamp in milliseconds from the UNIX EPOCH. An IBusTimestamp will only
     * match if the IBusTimestamp's time milliseconds is greater than or equal to the specified amount.
     * 
     * @param minTime
     *            the minimum time in milliseconds from the epoch.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier minTimeMillis(final long minTime)
    {
        // No check against maxTime is made. If min ends up greater than max, no timestamp can
        // match.
        this.minTime = minTime;
        return this;
    }

    /**
     * Set the maximum timestamp in milliseconds from the UNIX EPOCH. An IBusTimestamp will only
     * match if the IBusTimestamp's time milliseconds is less than or equal to the specifed amount.
     * 
     * @param maxTime
     *            the maximum time in milliseconds from the epoch.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier maxTimeMillis(final long maxTime)
    {
        // Like minTimeMillis, this does no ordering check against the other bound.
        this.maxTime = maxTime;
        return this;
    }

    /**
     * Set the optional zone ids the IBusTimestamp must have. Value of null or empty skips the
     * evaluation.
     * 
     * @param zoneIds
     *            optional zone ids the IBusTimestamp must have. Value of null or empty skips the
     *            evaluation.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier zoneId(final String... zoneIds)
    {
        return zoneId(Arrays.asList(zoneIds));
    }

    /**
     * Set the optional zone ids the IBusTimestamp must have. Value of null or empty skips the
     * evaluation.
     * 
     * @param zoneIds
     *            optional zone ids the IBusTimestamp must have. Value of null or empty skips the
     *            evaluation.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier zoneId(final Collection<String> zoneIds)
    {
        // Replaces the whole set. Passing null or an empty collection turns the zone check off in
        // apply.
        this.zoneIds = IBusUtils.copySetOrNullIfEmpty(zoneIds);
        return this;
    }
    
    /**
     * Adds the zoneIds to the IBusTimestampQualifier.
     * 
     * @param zoneIds
     *            additional zoneIds to add to the IBusTimestampQualifer.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier addZoneId(final String... zoneIds)
    {
        return addZoneId(Arrays.asList(zoneIds));
    }

    /**
     * Adds the zoneIds to the IBusTimestampQualifier.
     * 
     * @param zoneIds
     *            additional zoneIds to add to the IBusTimestampQualifer.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier addZoneId(final Collection<String> zoneIds)
    {
        // With no set stored yet, this delegates to zoneId so the first set is built the same way
        // a plain set call builds it. After that, ids are added to the stored set.
        if(this.zoneIds == null)
        {
            return zoneId(zoneIds);
        }

        // A null collection leaves the existing ids unchanged.
        if(zoneIds != null)
        {
            this.zoneIds.addAll(zoneIds);
        }

        return this;
    }

    /**
     * Set the minimum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is greater than or equal to the specified amount.
     * 
     * @param minZoneOffset
     *            the minimum zone offset milliseconds from UTC.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier minZoneOffsetMillis(final int minZoneOffset)
    {
        // No ordering check is made against maxZoneOffset. An inverted range rejects every
        // timestamp.
        this.minZoneOffset = minZoneOffset;
        return this;
    }

    /**
     * Set the maximum zone offset milliseconds from UTC. An IBusTimestamp will only match if the
     * IBusTimestamp's zone offset milliseconds is less than or equal to the specified amount.
     * 
     * @param maxZoneOffset
     *            the maximum zone offset milliseconds from UTC.
     * @return a reference to this, so the {@code IBusTimestampQualifier} instance can be used as a
     *         builder
     */
    public IBusTimestampQualifier maxZoneOffsetMillis(final int maxZoneOffset)
    {
        this.maxZoneOffset = maxZoneOffset;
        return this;
    }

    /**
     * Both bounds are inclusive. With minTime=1000 and maxTime=2000, times 1000 and 2000 match and
     * 2001 does not. The default bounds accept every long and int value, so only the criteria that
     * were set can reject. A null timestamp never matches.
     */
    @Override
    public boolean apply(final IBusTimestamp iBusTimestamp)
    {
        if (iBusTimestamp == null)
        {
            return false;
        }

        // Check minTime
        if (iBusTimestamp.getTimeMillis() < minTime)
        {
            return false;
        }

        // Check maxTime
        if (iBusTimestamp.getTimeMillis() > maxTime)
        {
            return false;
        }

        // Check zoneId
        if (!IBusUtils.isEmpty(zoneIds) && !zoneIds.contains(iBusTimestamp.getZoneId()))
        {
            // The zone id must be exactly equal to one of the stored ids. Offset bounds are
            // checked separately, so a timestamp can pass the id check and still fail on its
            // offset.
            return false;
        }

        // Check minZoneOffset
        if (iBusTimestamp.getZoneOffsetMillis() < minZoneOffset)
        {
            return false;
        }

        // Check maxZoneOffset
        if (iBusTimestamp.getZoneOffsetMillis() > maxZoneOffset)
        {
            return false;
        }

        return true;
    }

    @Override
    public IBusTimestampQualifier copy()
    {
        // The copy is built through the setters, so zoneIds is passed through zoneId again rather
        // than shared as the same field reference.
        return new IBusTimestampQualifier().minTimeMillis(this.minTime).maxTimeMillis(this.maxTime)
                .zoneId(this.zoneIds).minZoneOffsetMillis(this.minZoneOffset).maxZoneOffsetMillis(this.maxZoneOffset);
    }

    @Override
    public String toString()
    {
        return "IBusTimestampQualifier [minTime=" + minTime + ", maxTime=" + maxTime + ", zoneIds=" + zoneIds + ", minZoneOffset="
                + minZoneOffset + ", maxZoneOffset=" + maxZoneOffset + "]";
    }

    @Override
    public int hashCode()
    {
        // All five fields take part, consistent with equals below.
        return IBusUtils.hashCode(this.minTime, this.maxTime, this.zoneIds, this.minZoneOffset, this.maxZoneOffset);
    }

    @Override
    public boolean equals(final Object object)
    {
        if (this == object)
        {
            return true;
        }
        if ((object == null) || (getClass() != object.getClass()))
        {
            return false;
        }

        final IBusTimestampQualifier o = (IBusTimestampQualifier)object;
        // Two qualifiers with the same bounds but one with zoneIds null and one with an empty set
        // compare through IBusUtils.equal. The setters store empty input as returned by
        // copySetOrNullIfEmpty.
        return IBusUtils.equal(this.minTime, o.minTime) && IBusUtils.equal(this.maxTime, o.maxTime)
                && IBusUtils.equal(this.zoneIds, o.zoneIds) && IBusUtils.equal(this.minZoneOffset, o.minZoneOffset)
                && IBusUtils.equal(this.maxZoneOffset, o.maxZoneOffset);
    }
}
