/*
 * Formats a date as two-digit day, short month name and four-digit year, in English whatever the
 * device locale.
 */
package dates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a date as people read it in the lists, such as "05 Dec 2026".
 */
public class DateFormatter {

    public String format(Date date) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }
}
