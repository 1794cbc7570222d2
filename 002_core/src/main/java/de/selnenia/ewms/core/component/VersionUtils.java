/*
 * Static helpers for OSGi versions: they compare on major, minor and micro only, format null as
 * the empty version, and read a build time from the qualifier.
 */
package de.selnenia.ewms.core.component;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.osgi.framework.Version;

public class VersionUtils {

  /**
   * Rebuilding from the three numbers drops the qualifier, so 1.2.3.x becomes 1.2.3; null stays
   * null.
   */
  public static Version noQualifier(Version version) {
    if (version == null)
      return null;

    return new Version(version.getMajor(), version.getMinor(), version.getMicro());
  }

  public static String toString(Version version) {
    if (version == null)
      return Version.emptyVersion.toString();

    return version.toString();
  }

  public static String toStringNoQualifier(Version version) {
    if (version == null)
      return Version.emptyVersion.toString();

    return toString(noQualifier(version));
  }

  /**
   * The qualifier must be twelve characters read as a four-digit year, then two digits each for
   * month, day, hour and minute, taken as UTC. Any other length, the literal placeholder,
   * non-numeric text or an invalid date yields null.
   */
  public static ZonedDateTime getBuildTimestamp(Version version) {
    if (version == null || version.getQualifier() == null || version.getQualifier().equals("qualifier"))
      return null;

    String qualifier = version.getQualifier();
    if ("qualifier".equals(qualifier) || qualifier.length() != 12)
      return null;

    try {
      int year = Integer.parseInt(qualifier.substring(0, 4));
      int month = Integer.parseInt(qualifier.substring(4, 6));
      int day = Integer.parseInt(qualifier.substring(6, 8));
      int hour = Integer.parseInt(qualifier.substring(8, 10));
      int minute = Integer.parseInt(qualifier.substring(10, 12));

      LocalDateTime localTime = LocalDateTime.of(year, month, day, hour, minute);
      ZonedDateTime utcTime = ZonedDateTime.of(localTime, ZoneOffset.UTC);
      return utcTime;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Identical references, including both null, match at once; otherwise a single null fails, and
   * the rest compare without qualifiers.
   */
  public static boolean exactMatchNoQualifier(Version version1, Version version2) {
    if (version1 == version2) {
      return true;
    }

    if (version1 != null && version1.equals(version2)) {
      return true;
    }

    if (version1 == null || version2 == null) {
      return false;
    }

    return noQualifier(version1).equals(noQualifier(version2));
  }

  /**
   * Equal bounds require an exact match; otherwise min is inclusive and max exclusive, e.g. min
   * 1.0.0 and max 2.0.0 accept 1.9.9 and reject 2.0.0.
   */
  public static boolean matchBetweenNoQualifier(Version version, Version minVersion, Version maxVersion) {
    version = noQualifier(version);
    minVersion = noQualifier(minVersion);
    maxVersion = noQualifier(maxVersion);

    if (minVersion.equals(maxVersion)) {
      if (!version.equals(minVersion)) {
        return false;
      }
    } else {
      if (minVersion.compareTo(version) > 0 || (maxVersion != null && maxVersion.compareTo(version) <= 0)) {
        return false;
      }
    }

    return true;
  }
}
