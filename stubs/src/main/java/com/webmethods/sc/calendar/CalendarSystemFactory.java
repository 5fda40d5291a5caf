// Stand-in for the business calendar system: the calendars of folder F are setting calendars.F.
package com.webmethods.sc.calendar;

import com.wm.app.b2b.server.Settings;

import java.util.List;
import java.util.stream.Collectors;

public class CalendarSystemFactory {
    private static final CalendarSystemFactory SYSTEM = new CalendarSystemFactory();

    public static CalendarSystemFactory getCalendarSystem() {
        return SYSTEM;
    }

    public ICalendarManager getCalendarManager() {
        return folder -> {
            List<String> aliases = Settings.list("calendars." + folder);
            return aliases == null ? null : aliases.stream().map(alias -> (ICalendar) () -> alias).collect(Collectors.toList());
        };
    }
}
