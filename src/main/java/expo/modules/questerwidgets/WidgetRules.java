package expo.modules.questerwidgets;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class WidgetRules {
  private WidgetRules() {}

  public static String questDay(long epochMillis, TimeZone timeZone) {
    Calendar calendar = new GregorianCalendar(timeZone, Locale.ROOT);
    calendar.setTimeInMillis(epochMillis);
    // A quest day rolls over at 04:00 local time, not at midnight.
    if (calendar.get(Calendar.HOUR_OF_DAY) < 4) {
      calendar.add(Calendar.DATE, -1);
    }
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    format.setTimeZone(timeZone);
    return format.format(calendar.getTime());
  }

  public static long quitValue(String baseDay, long baseValue, Long threshold, boolean frozen, String today) {
    // Whole days elapsed between two quest days; when frozen the base value stands. For example,
    // base 3 with two days elapsed gives 5, and a threshold of 4 caps it at 4. A today earlier
    // than baseDay goes negative and is clamped to 0.
    long value = baseValue + (frozen ? 0 : (dayTimestamp(today) - dayTimestamp(baseDay)) / 86_400_000L);
    if (threshold != null) value = Math.min(value, threshold);
    return Math.max(0, value);
  }

  public static long dayTimestamp(String day) {
    if (day == null || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
      throw new IllegalArgumentException("Invalid quest day");
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    // Strict parsing rejects out-of-range fields such as month 13, which the pattern alone
    // accepts.
    format.setLenient(false);
    // Both days parse at UTC midnight, so their difference is always whole days.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    java.text.ParsePosition position = new java.text.ParsePosition(0);
    java.util.Date date = format.parse(day, position);
    if (date == null || position.getIndex() != day.length()) throw new IllegalArgumentException("Invalid quest day");
    return date.getTime();
  }

  public static String compactDays(long value) {
    // For example, 10 gives "1w 3d", 14 gives "2w", and negatives give "0d".
    long days = Math.max(0, value), weeks = days / 7, remainder = days % 7;
    return weeks == 0
      ? days + "d"
      : weeks + "w" + (remainder == 0 ? "" : " " + remainder + "d");
  }

  public static boolean canPublish(String expectedId, String expectedGeneration, String committedId, String committedGeneration, int intervalResult) {
    // Publishing requires an interval result of exactly 1 and a non-empty id and generation matching
    // the committed ones.
    return intervalResult == 1
      && expectedId != null
      && !expectedId.isEmpty()
      && expectedId.equals(committedId)
      && expectedGeneration != null
      && expectedGeneration.equals(committedGeneration);
  }

  public static boolean canRender(String rendered, String latest) {
    return rendered != null && !rendered.isEmpty() && rendered.equals(latest);
  }
}
