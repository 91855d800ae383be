package dates;

import java.util.Date;

public class DateFormatter {

    public String format(Date date) {
        return null;
    }
}
