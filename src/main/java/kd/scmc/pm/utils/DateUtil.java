package kd.scmc.pm.utils;

import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * The start of the day of the date.
     */
    public static Date getDate(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }
}
