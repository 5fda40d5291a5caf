// Stand-in for the calendar system's calendar manager.
package com.webmethods.sc.calendar;

import java.util.List;

public interface ICalendarManager {
    /** The calendars of a folder, or null when there is no such folder. */
    List<ICalendar> listCalendars(String folder);
}
