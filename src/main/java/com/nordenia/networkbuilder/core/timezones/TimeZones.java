package com.nordenia.networkbuilder.core.timezones;

import java.util.List;

/**
 * Time zones module service provided interface
 */
public interface TimeZones {
    /**
     * Gets all time zones present in database.
     * 
     * @return the loaded time zones
     */
    List<TimeZone> getTimeZones();
}
