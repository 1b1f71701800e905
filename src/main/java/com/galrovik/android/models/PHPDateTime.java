package com.galrovik.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.galrovik.android.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a PHP DateTime object in JSON form in the server response.
 */
public class PHPDateTime implements Serializable
{
    /**
     * Date and timezone are stored as separate strings and only joined when parsed.
     */
    @SerializedName("date")
    private String date;

    @SerializedName("timezone")
    private String timezone;

    /**
     * Returns a Date object formed from parsing the date and timezone strings
     * stored in this PHPDateTime object, or null if parsing fails.
     */
    private Date parseDate()
    {
        try
        {
            // The date has six fractional digits, microseconds; only the first three, the
            // milliseconds, are parsed, with a numeric zone offset appended directly after them.
            // Locale.US keeps digit parsing independent of the device locale.
            DateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

            // The timezone string is concatenated with no separator, so it must match the Z
            // pattern, for example "+0000".
            return sdf.parse(this.date.substring(0, 23) + this.timezone);
        }
        catch(Exception exc)
        {
            // Any parse failure is swallowed here and reported to the caller only as a null
            // result.
            exc.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a localized string representation of the date stored in this
     * object in relative terms, e.g.: "3 minutes ago", "12 hours ago", or an
     * empty string if the date cannot be parsed.
     */
    public final String getRelativeTime(Context context)
    {
        boolean inThePast;
        Date parsedDate = parseDate();
        if (parsedDate == null)
        {
            return "";
        }
        long pointInTime = parsedDate.getTime();
        long systemTime = System.currentTimeMillis();
        long timeDelta;
        int[] localizedStrings = new int[2];

        // A difference of exactly zero counts as past, so "now" uses the "ago" strings.
        inThePast = systemTime >= pointInTime;
        // Working with the absolute difference lets one set of thresholds serve both past and
        // future dates.
        timeDelta = Math.abs(systemTime - pointInTime);

        if (timeDelta < 1000 * 60) // Less than 1 minute.
        {
            // Integer division truncates: 59999 ms gives 59 seconds, and 90 minutes gives 1 hour.
            timeDelta = timeDelta / 1000;
            localizedStrings[0] = R.plurals.seconds_ago;
            localizedStrings[1] = R.plurals.in_seconds;
        }
        else if (timeDelta < 1000 * 60 * 60) // Less than 1 hour.
        {
            timeDelta = timeDelta / (1000 * 60);
            localizedStrings[0] = R.plurals.minutes_ago;
            localizedStrings[1] = R.plurals.in_minutes;
        }
        else if (timeDelta < 1000 * 60 * 60 * 24) // Less than 1 day.
        {
            timeDelta = timeDelta / (1000 * 60 * 60);
            localizedStrings[0] = R.plurals.hours_ago;
            localizedStrings[1] = R.plurals.in_hours;
        }
        else if (timeDelta < 1000 * 60 * 60 * 24 * 7) // Less than 1 week.
        {
            timeDelta = timeDelta / (1000 * 60 * 60 * 24);
            localizedStrings[0] = R.plurals.days_ago;
            localizedStrings[1] = R.plurals.in_days;
        }
        else
        {
            // A week or more away, return formatted date.
            return DateUtils.formatDateRange(null,
                    pointInTime, pointInTime, 0);
        }

        // The quantity picks the plural form, and the same value fills the format placeholder.
        return String.format(context.getResources().getQuantityString(
                localizedStrings[inThePast ? 0 : 1], (int)timeDelta), timeDelta);
    }
}
