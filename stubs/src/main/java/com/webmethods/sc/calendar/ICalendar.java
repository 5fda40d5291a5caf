// Stand-in for a business calendar of the calendar system.
package com.webmethods.sc.calendar;

public interface ICalendar {
    String getAlias();
}
