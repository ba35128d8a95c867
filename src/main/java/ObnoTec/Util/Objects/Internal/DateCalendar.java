package ObnoTec.Util.Objects.Internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class represents an advanced version of the Gregorian Calendar.
 *
 *
 */
public class DateCalendar
    extends GregorianCalendar
{
	/** Days in each month */
    private static int []    daysInMonth         = new int []{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };


    /**
     * Creates a {@code DateCalendar} with a default time zone and locale.
     */
    public DateCalendar()
    {
        
    }


    public DateCalendar( long epochDate )
    {
        setTimeInMillis( epochDate );
    }


    /**
     * Creates a {@code DateCalendar} object for the given year/month/day.
     *
     * @param year year
     * @param month calendar month [1 - 12]
     * @param day day of the month [1 - n]
     */
    public DateCalendar( int year, int month, int day )
    {
        super( year, month - 1, day );
    }


    /**
     * Creates a {@code DateCalendar} object for the given year/month/day/time.
     *
     * @param year year
     * @param month calendar month [1 - 12]
     * @param day day of the month [1 - n]
     * @param hour hour of the day
     * @param minute minute of the hour
     * @param second second of the minute
     */
    public DateCalendar( int year, int month, int day, int hour, int minute, int second )
    {
        super( year, month - 1, day, hour, minute, second );
    }


    /**
     * Creates a {@code DateCalendar} object for the given year/month/day/timeInMilliseconds.
     *
     * @param year year
     * @param month calendar month [1 - 12]
     * @param day day of the month [1 - n]
     * @param hour hour of the day
     * @param minute minute of the hour
     * @param second second of the minute
     * @param millisecond milliseconds to add
     */
    public DateCalendar( int year, int month, int day, int hour, int minute, int second, int millisecond )
    {
        super( year, month - 1, day, hour, minute, second );
        super.add( Calendar.MILLISECOND, millisecond );
    }


    /**
     * Creates a {@code DateCalendar} object for the given date.
     *
     * @param date current date
     */
    public DateCalendar( Date date )
    {
        super.setTime( date );
    }


    public int getDayOfMonth()
    {
        return (get( Calendar.DATE ) );
    }


    public int getMonth()
    {
        return (get( Calendar.MONTH ) + 1 );
    }


    public int getYear()
    {
        return (get( Calendar.YEAR ) );
    }


    public String getDayName()
    {
        switch ( get( Calendar.DAY_OF_WEEK ) )
        {
        case Calendar.MONDAY:
            return "Monday";

        case Calendar.TUESDAY:
            return "Tuesday";

        case Calendar.WEDNESDAY:
            return "Wednesday";

        case Calendar.THURSDAY:
            return "Thursday";

        case Calendar.FRIDAY:
            return "Friday";

        case Calendar.SATURDAY:
            return "Saturday";

        case Calendar.SUNDAY:
            return "Sunday";

        default:
            return "";
        }
    }


    public int getHour()
    {
        return (get( Calendar.HOUR_OF_DAY ) );
    }


    public int getMinute()
    {
        return (get( Calendar.MINUTE ) );
    }


    public int getSecond()
    {
        return (get( Calendar.SECOND ) );
    }


    public int getMillisecond()
    {
        return (get( Calendar.MILLISECOND ) );
    }


    public long getEpochMillis()
    {
        return (super.getTimeInMillis() );
    }


    public void addDays( int days )
    {
        add( Calendar.DATE, days );
    }


    public void addMonths( int months )
    {
        add( Calendar.MONTH, months );
    }


    public void addYears( int years )
    {
        add( Calendar.YEAR, years );
    }


    public static DateCalendar now()
    {
        return (new DateCalendar() );
    }


    public static int getDaysInMonth( int year, int month )
    {
        if ( ( new GregorianCalendar() ).isLeapYear( year ) && ( month == 2 ) )
        {
            return 29;
        }

        return (daysInMonth[month - 1] );
    }


    private static SimpleDateFormat formatter = new SimpleDateFormat();
    

    public String formatPattern( String pattern )
    {
        synchronized ( formatter )
        {
            formatter.applyPattern( pattern );
            formatter.setTimeZone( getTimeZone() );
            return (formatter.format( getTime() ));
        }
    }


    public String toIsoString()
    {
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
        formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

        return (formatter.format( getTime() ));
    }
}
