/*
 * Decides whether a ProcessRunner run counted as a success by testing its exit status, its
 * standard output or its standard error. Each constant is one shared, stateless instance of a
 * nested class, so callers can pass them around as ready-made strategies. The combined validators
 * reuse the simpler constants and join them with a short-circuit OR, so a zero status passes
 * without the error text being read.
 */
package com.zendazo.util;

/**
 * Strategy for validating the output of a ProcessRunner.
 */

public interface CLValidator {
    /**
     * Called after the process has run; every validator here reads only the exit status, stdout,
     * stderr or first argument from it.
     */
    boolean isValid(ProcessRunner ps);

    //
    // Singleton validators for common cases.
    //

    public static final CLValidator STATUS_EQUALS_ZERO = new StatusEqualsZeroClass();
    static class StatusEqualsZeroClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){ return 0 == ps.getExitStatus(); }
    }
    public static final CLValidator STATUS_GREATER_EQUAL_ZERO = new StatusGreaterEqualZeroClass();
    static class StatusGreaterEqualZeroClass implements CLValidator{
        /**
         * Only a negative exit status fails this test.
         */
        public boolean isValid(ProcessRunner ps){ return 0 <= ps.getExitStatus(); }
    }
    public static final CLValidator EQUALS_TEST = new EqualsTestClass();
    static class EqualsTestClass implements CLValidator {
        public boolean isValid(ProcessRunner ps){
            String out = ps.getStdout();
            // Trimming lets surrounding whitespace or a trailing newline through, so "test\n"
            // passes but "Test" does not.
            if(out!=null && out.trim().equals("test"))
                return true;
            else
                return false;
        }
    }
    public static final CLValidator STARTS_WITH_USAGE = new StartsWithUsageClass();
    static class StartsWithUsageClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
            String err = ps.getStderr();
            // Only these two spellings match, so stderr beginning with "USAGE" or " usage" fails.
            if(err!=null && (err.startsWith("usage")||err.startsWith("Usage")))
                return true;
            else
                return false;
        }
    }
    public static final CLValidator CONTAINS_USAGE = new ContainsUsageClass();
    static class ContainsUsageClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
            String err = ps.getStderr();
            // Unlike STARTS_WITH_USAGE, the word may appear anywhere in stderr, such as after a
            // program name on the same line.
            if(err!=null && (err.indexOf("usage")!=-1||err.indexOf("Usage")!=-1))
                return true;
            else
                return false;
        }
    }
    public static final CLValidator NOT_STARTS_WITH_ARG = new NotStartsWithArgClass();
    static class NotStartsWithArgClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
            // No error output at all counts as valid here.
            String err = ps.getStderr();
            String arg1 = ps.getFirstArgument();
            // Error output that starts with the first argument counts as invalid.
            if(err!=null && err.startsWith(arg1))
                return false;
            else
                return true;
        }
    }
    public static final CLValidator ZERO_OR_STARTS_WITH_USAGE = new ZeroOrStartsWithUsageClass();
    static class ZeroOrStartsWithUsageClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
          return STATUS_EQUALS_ZERO.isValid(ps) || STARTS_WITH_USAGE.isValid(ps);
        }
    }
    public static final CLValidator ZERO_OR_CONTAINS_USAGE = new ZeroOrContainsUsageClass();
    static class ZeroOrContainsUsageClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
          return STATUS_EQUALS_ZERO.isValid(ps) || CONTAINS_USAGE.isValid(ps);
        }
    }
    public static final CLValidator GE_ZERO_OR_STARTS_WITH_USAGE = new GreaterEqualZeroOrStartsWithUsageClass();
    static class GreaterEqualZeroOrStartsWithUsageClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
            return STATUS_GREATER_EQUAL_ZERO.isValid(ps) || STARTS_WITH_USAGE.isValid(ps);
        }
    }
    public static final CLValidator FIND = new FindClass();
    static class FindClass implements CLValidator{
        public boolean isValid(ProcessRunner ps){
            String err = ps.getStderr();
            // Passes on exit status zero, or on stderr beginning with "find" or "GNU find"; &&
            // binds tighter than ||, so the null check guards only the text tests.
            boolean isok= (STATUS_EQUALS_ZERO.isValid(ps) ||
                           err!=null &&
                            (err.startsWith("find") || err.startsWith("GNU find")));
            return isok;
        }
    }
}
