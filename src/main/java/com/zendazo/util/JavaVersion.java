package com.zendazo.util;

/**
 * Use this class to easily handle version translations between
 * Java 1.1, 1.2, 1.2.2, 1.3...etc.
 * Each of the version string constants is delimited by a period. The
 * basic properties are retrieved, and then localized for easy use at runtime.
 */
public class JavaVersion
{
   public static boolean GT_12() { return gt12; }
   public static boolean GTE_122() { return gte122; }

   static {
       // Runs once, when the class is loaded.
       init(System.getProperty("java.version"));
   } 

   /**
    * Parses "major.minor[.point]". "1.2.2" gives 1, 2, 2: gt12 is false and gte122 is true.
    * "1.8.0_x" gives gt12 true, and so do "17.0.1" and "17".
    */
   static void init(String ver) {
       JavaVersion.ver = ver;
       // The major part is the leading digits, so "17" and "21-ea", which have no period, give
       // 17 and 21.
       int idx = 0;
       while (idx < JavaVersion.ver.length() && Character.isDigit(JavaVersion.ver.charAt(idx))) idx++;
       major = Integer.parseInt(JavaVersion.ver.substring(0,idx));
       int end = idx + 1;
       while (end < JavaVersion.ver.length() && Character.isDigit(JavaVersion.ver.charAt(end))) end++;
       // Without a period after the major part, minor keeps its current value (initially 0) too.
       if (idx < JavaVersion.ver.length() && JavaVersion.ver.charAt(idx) == '.')
           minor = Integer.parseInt(JavaVersion.ver.substring(idx+1,end));
       // The point part is optional; if it is absent, point keeps its current value (initially 0).
       if (end < JavaVersion.ver.length() && JavaVersion.ver.charAt(end) == '.') {
           int beg = end+1;
           end++;
           while (end < JavaVersion.ver.length() && Character.isDigit(JavaVersion.ver.charAt(end))) end++;
           point = Integer.parseInt(JavaVersion.ver.substring(beg,end));
       }
       gt12 = (major > 1) || ((major == 1) && (minor > 2));
       gte122 = gt12 || ((major == 1) && (minor == 2) && (point == 2));
   }

   private static boolean gt12;
   private static boolean gte122;

   private static int major = 0, minor = 0, point = 0;
   private static String ver;
}
