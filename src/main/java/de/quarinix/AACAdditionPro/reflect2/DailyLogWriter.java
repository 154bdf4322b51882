/*
 * Appends a line built from the current time and a message to a file whose name comes from the
 * date at class load. The static initializer stores a directory File, and a file File inside it,
 * through ReflectionBridge. log runs existence checks on both and reports through a Logger when
 * both checks fail. It then assembles the line, filters it with replaceAll, and hands it to
 * appendToFile. Every operation goes through a private helper that links a call site once, through
 * bootstrap and CallSiteLinker, and caches it in its own cell of a shared 35-slot array.
 */
package de.quarinix.AACAdditionPro.reflect2;

import de.quarinix.AACAdditionPro.AACAdditionPro;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

final class DailyLogWriter
{
    private static File logDirectory;
    private static File logFile;

    static {
        // Stores a directory File whose parent and child strings both come from AesCipher.encrypt.
        // The file object below is created under whatever is read back from this same field, so
        // this store must run first.
        ReflectionBridge.setStaticField(454804297,
                new File(AesCipher.encrypt(""),
                         AesCipher.encrypt("")));

        // the log file is named after the date at class load
        ReflectionBridge.setStaticField(976732999,
                new File((File) ReflectionBridge.getStaticField(454804297),
                         toFileName(appendDaySuffix(appendDay(appendMonthSeparator(appendMonth(appendYearSeparator(appendYear(new StringBuilder(),
                                                                                                                              getYear(nowForYear())),
                                                                                                                    AesCipher.encrypt("")),
                                                                                                          getMonthValue(nowForMonth())),
                                                                                            AesCipher.encrypt("")),
                                                                              getDayOfMonth(nowForDay())),
                                                                AesCipher.encrypt("")))));
    }

    /**
     * Runs two guarded steps: existence checks with problem reports, then building and appending
     * the line. An IOException in either step goes to that step's report helper and does not stop
     * what follows. Anything else propagates to the caller, including a LinkageError cached by a
     * helper whose link failed.
     */
    static void log(String message)
    {
        try {
            // the linked calls may throw it without declaring it
            if (false) {
                throw (IOException) null;
            }

            // Both calls read the same static field. The problem is reported only when both return
            // false, and with && the second check is skipped whenever the first returns true.
            if (!directoryExists((File) ReflectionBridge.getStaticField(454804297)) && !isDirectory((File) ReflectionBridge.getStaticField(454804297))) {
                logDirectoryProblem(loggerOf(currentPlugin()),
                                    AesCipher.encrypt(""));
            }

            // Same pattern for the file object, using separately linked logger and plugin helpers
            // (cells 22 and 23 rather than 17 and 18).
            if (!fileExists((File) ReflectionBridge.getStaticField(976732999)) && !isFile((File) ReflectionBridge.getStaticField(976732999))) {
                logFileProblem(loggerFor(currentPluginAgain()),
                               AesCipher.encrypt(""));
            }
        }
        catch (IOException exception) {

            IOException copy = exception;
            // An IOException from either check lands here, and execution then goes on to write the
            // line regardless.
            reportDirectoryError(exception);
        }

        String rawLine;
        // The line is assembled from the inside out: a builder seeded with encrypted text, then
        // the time formatted with the DateTimeFormatter read from a static field, a separator, the
        // message and a trailer. toText makes the raw string, and replaceAll replaces every match
        // of another encrypted pattern with the empty string.
        String cleanLine = replaceAll(rawLine = toText(appendTrailer(appendMessage(appendTimeSeparator(appendTime(new StringBuilder(AesCipher.encrypt("")),
                                                                                                                  formatTime(nowForLog(),
                                                                                                                             (DateTimeFormatter) ReflectionBridge.getStaticField(813155139))),
                                                                                                    AesCipher.encrypt("")),
                                                                                      message),
                                                                        AesCipher.encrypt(""))),
                                      AesCipher.encrypt(""),
                                      "");

        try {
            // the linked call may throw it without declaring it
            if (false) {
                throw (IOException) null;
            }

            // The filtered line, not rawLine, is written, and true is passed as the append
            // argument.
            appendToFile((File) ReflectionBridge.getStaticField(976732999),
                         cleanLine,
                         true);
        }
        catch (IOException exception) {

            IOException copy = exception;
            // A failed write is reported and dropped, so log returns normally.
            reportWriteError(exception);
        }
    }

    // Bootstrap for the linked call sites: the name is a method id in base 32.
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try {
            // the lookup may throw it without declaring it
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Parses the name as a base-32 int ("10" gives 32) and asks
            // ReflectionBridge.findMethod for the method with that id. The method is turned into a
            // handle with the caller's lookup and adapted by asType to the call-site type, so
            // argument and return conversions happen inside the handle. A NumberFormatException
            // from parsing is not caught here; site wraps it.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectionBridge.findMethod(Integer.valueOf((String) name, 32)))
                                                                       .asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e) {
            // The two checked exceptions become a BootstrapMethodError, which is a LinkageError,
            // so the calling helper caches it like any other link failure.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Turns the date builder into the file name through the target linked in cell 0. The first
     * call asks bootstrapHandle for the bootstrap and site for a call site typed (Object)String.
     * Whichever thread stores first wins, and later calls skip linking. A LinkageError during
     * linking is cached too, so get rethrows it on this and every later call instead of retrying.
     */
    private static String toFileName(Object builder) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0,
                                             null,
                                             error);
            }
        }

        try {
            // invokeExact requires the call's symbolic type, here (Object)String from the cast and
            // the Object argument, to equal the target type exactly. site has already checked that
            // equality while linking. Any Throwable leaves unchanged through pass, whether checked
            // or not.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 1 holds a handle to a static method of this class found by name, with type (Object,
     * Object, Object)Object, the same shape as bootstrap. Every other helper calls this while
     * linking, so a failure here is thrown from get and cached again in the calling helper's own
     * cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                                             MethodHandles.lookup()
                                                          .findStatic(DailyLogWriter.class,
                                                                      "",
                                                                      bootstrapType()),
                                             null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure,
                // so both catch branches store an Error that get can throw without wrapping.
                linked = CallSiteLinker.keep(1,
                                             null,
                                             CallSiteLinker.failure(error));
            }
            catch (LinkageError error2) {
                linked = CallSiteLinker.keep(1,
                                             null,
                                             error2);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's erased signature: lookup, name and type all arrive as Object, and the
     * result is returned as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class,
                                 Object.class};

        return MethodType.methodType(Object.class,
                                     parameters);
    }

    /**
     * Type (Object)String, shared by toFileName and toText.
     */
    private static MethodType stringFromObjectType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(String.class,
                                     parameters);
    }

    /**
     * Cell 2, linked as (Object, Object)StringBuilder. This is the outermost append in the file
     * name: it receives the builder carrying year, month and day plus encrypted suffix text, and
     * returns the builder that toFileName consumes.
     */
    private static StringBuilder appendDaySuffix(Object builder,
                                                 Object text) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     text);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, Object)StringBuilder is shared by seven append helpers: three for the file name and
     * four for the log line. The StringBuilder return is what lets each result be passed straight
     * into the next append.
     */
    private static MethodType builderFromTwoObjectsType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class};

        return MethodType.methodType(StringBuilder.class,
                                     parameters);
    }

    /**
     * Cell 3, linked as (Object, int)StringBuilder. The day stays a primitive int all the way into
     * invokeExact, so there is no boxing. A call type of (Object, Object) instead would not match,
     * and site would reject the target with WrongMethodTypeException.
     */
    private static StringBuilder appendDay(Object builder,
                                           int value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromObjectIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     value);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, int)StringBuilder, shared by appendDay, appendMonth and appendYear.
     */
    private static MethodType builderFromObjectIntType() {
        Class<?>[] parameters = {Object.class,
                                 int.class};

        return MethodType.methodType(StringBuilder.class,
                                     parameters);
    }

    /**
     * Cell 4 appends encrypted text between the month and the day of the file name. It uses the
     * same two-object type as the other separators but its own cell, so it links on its own first
     * call.
     */
    private static StringBuilder appendMonthSeparator(Object builder,
                                                      Object text) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     text);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 5 appends the month value as an int to the builder returned by appendYearSeparator.
     */
    private static StringBuilder appendMonth(Object builder,
                                             int value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromObjectIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(5,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     value);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 6 appends encrypted text right after the year. Its result feeds appendMonth.
     */
    private static StringBuilder appendYearSeparator(Object builder,
                                                     Object text) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(6,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     text);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 7 is the innermost step of the file name: it receives the fresh StringBuilder and the
     * year, and its result passes outward through each later append in turn.
     */
    private static StringBuilder appendYear(Object builder,
                                            int value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromObjectIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(7,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     value);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 8 links an (Object)int target and applies it to the value from nowForYear. The (int)
     * cast gives invokeExact an int return, so no unboxing is involved.
     */
    private static int getYear(Object dateTime) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 objectToIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(8,
                                             null,
                                             error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(dateTime);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object)int, used by getYear, getMonthValue and getDayOfMonth.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(int.class,
                                     parameters);
    }

    /**
     * Cell 9, a parameterless target returning LocalDateTime. It is used only to supply the year,
     * and runs once when the class loads.
     */
    private static LocalDateTime nowForYear() {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 nowType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(9,
                                             null,
                                             error);
            }
        }

        try {
            return (LocalDateTime) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * No parameters and a LocalDateTime result. Four helpers link with this type: nowForYear,
     * nowForMonth, nowForDay and nowForLog.
     */
    private static MethodType nowType() {
        Class<?>[] parameters = {};

        return MethodType.methodType(LocalDateTime.class,
                                     parameters);
    }

    /**
     * Cell 10 reads the month from the value supplied by nowForMonth. It uses the same type as
     * getYear but a separate cell.
     */
    private static int getMonthValue(Object dateTime) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 objectToIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(10,
                                             null,
                                             error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(dateTime);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 11. Each date part has its own now helper and cell, so the static initializer makes
     * three separate calls, one each for year, month and day.
     */
    private static LocalDateTime nowForMonth() {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 nowType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(11,
                                             null,
                                             error);
            }
        }

        try {
            return (LocalDateTime) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 12 reads the day from the value supplied by nowForDay.
     */
    private static int getDayOfMonth(Object dateTime) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 objectToIntType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(12,
                                             null,
                                             error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(dateTime);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 13 supplies the date value for the day part of the file name.
     */
    private static LocalDateTime nowForDay() {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 nowType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(13,
                                             null,
                                             error);
            }
        }

        try {
            return (LocalDateTime) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 14 links an (Object)boolean target and is the first of the two checks log applies to
     * the directory field. Only when it returns false does the second check run.
     */
    private static boolean directoryExists(Object file) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 booleanFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(14,
                                             null,
                                             error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object)boolean, shared by directoryExists, isDirectory, fileExists and isFile.
     */
    private static MethodType booleanFromObjectType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(boolean.class,
                                     parameters);
    }

    /**
     * Cell 15 is the second directory check. log reports a directory problem only when this also
     * returns false.
     */
    private static boolean isDirectory(Object file) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 booleanFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(15,
                                             null,
                                             error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 16, linked as (Object, Object)void. No cast is needed: a bare invokeExact statement has
     * a void symbolic return, which matches the void target type.
     */
    private static void logDirectoryProblem(Object logger,
                                            Object message) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 voidFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(16,
                                             null,
                                             error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(logger,
                                                              message);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, Object)void, used by logDirectoryProblem and logFileProblem.
     */
    private static MethodType voidFromTwoObjectsType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class};

        return MethodType.methodType(void.class,
                                     parameters);
    }

    /**
     * Cell 17 turns the object from currentPlugin into the Logger that receives the directory
     * report. The Logger cast is part of the exact call type (Object)Logger.
     */
    private static Logger loggerOf(Object plugin) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 loggerFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(17,
                                             null,
                                             error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object)Logger, shared by loggerOf and loggerFor.
     */
    private static MethodType loggerFromObjectType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(Logger.class,
                                     parameters);
    }

    /**
     * Cell 18 is a parameterless target typed to return AACAdditionPro. Its result is passed only
     * to loggerOf.
     */
    private static AACAdditionPro currentPlugin() {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 pluginType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(18,
                                             null,
                                             error);
            }
        }

        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * No parameters and an AACAdditionPro result, shared by currentPlugin and currentPluginAgain.
     */
    private static MethodType pluginType() {
        Class<?>[] parameters = {};

        return MethodType.methodType(AACAdditionPro.class,
                                     parameters);
    }

    /**
     * Cell 19 is the first check applied to the file field. When it returns true, isFile is not
     * called.
     */
    private static boolean fileExists(Object file) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 booleanFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(19,
                                             null,
                                             error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 20 is the second file check. A file problem is reported only when both file checks
     * return false.
     */
    private static boolean isFile(Object file) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 booleanFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(20,
                                             null,
                                             error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 21 receives the Logger from loggerFor and encrypted text. It has the same type as
     * logDirectoryProblem but its own cell.
     */
    private static void logFileProblem(Object logger,
                                       Object message) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 voidFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(21,
                                             null,
                                             error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(logger,
                                                              message);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 22, the Logger lookup for the file report. It is linked separately from loggerOf even
     * though both have the same type.
     */
    private static Logger loggerFor(Object plugin) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 loggerFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(22,
                                             null,
                                             error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 23 has the same type as currentPlugin but a separate cell, so it is linked on its own
     * first call, inside the file-check branch.
     */
    private static AACAdditionPro currentPluginAgain() {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 pluginType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(23,
                                             null,
                                             error);
            }
        }

        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 24, linked as (Object)void. It receives the IOException caught around the existence
     * checks. Anything it throws leaves log through pass.
     */
    private static void reportDirectoryError(Object error) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 voidFromObjectType()),
                                             null);
            }
            catch (LinkageError error2) {
                linked = CallSiteLinker.keep(24,
                                             null,
                                             error2);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(error);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object)void, used by reportDirectoryError and reportWriteError.
     */
    private static MethodType voidFromObjectType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(void.class,
                                     parameters);
    }

    /**
     * Cell 25, linked as (Object, Object, Object)String with the text first, then the pattern,
     * then the replacement. log passes the raw line, encrypted pattern text and the empty string,
     * in that order.
     */
    private static String replaceAll(Object text,
                                     Object regex,
                                     Object replacement) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringFromThreeObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(25,
                                             null,
                                             error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text,
                                                                              regex,
                                                                              replacement);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, Object, Object)String, used only by replaceAll.
     */
    private static MethodType stringFromThreeObjectsType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class,
                                 Object.class};

        return MethodType.methodType(String.class,
                                     parameters);
    }

    /**
     * Cell 26 has the same type as toFileName but its own cell. It turns the finished line builder
     * into the raw string that replaceAll filters.
     */
    private static String toText(Object builder) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringFromObjectType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(26,
                                             null,
                                             error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 27 appends encrypted text after the message. It is the last append before toText.
     */
    private static StringBuilder appendTrailer(Object builder,
                                               Object text) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(27,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     text);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 28 passes message through unchanged as the second argument, so a null message reaches
     * the target as null.
     */
    private static StringBuilder appendMessage(Object builder,
                                               Object message) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(28,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     message);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 29 appends encrypted text between the formatted time and the message.
     */
    private static StringBuilder appendTimeSeparator(Object builder,
                                                     Object text) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(29,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     text);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 30 appends the formatted time to the builder seeded with encrypted text. It is the
     * first append of each log line.
     */
    private static StringBuilder appendTime(Object builder,
                                            Object time) {
        CallSiteLinker linked = CallSiteLinker.cells.get(30);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(30,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 builderFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(30,
                                             null,
                                             error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder,
                                                                                     time);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 31, linked as (Object, Object)String. It receives the value from nowForLog and the
     * formatter read from a static field, and returns the time text for appendTime.
     */
    private static String formatTime(Object dateTime,
                                     Object formatter) {
        CallSiteLinker linked = CallSiteLinker.cells.get(31);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(31,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringFromTwoObjectsType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(31,
                                             null,
                                             error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(dateTime,
                                                                              formatter);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, Object)String, used only by formatTime.
     */
    private static MethodType stringFromTwoObjectsType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class};

        return MethodType.methodType(String.class,
                                     parameters);
    }

    /**
     * Cell 32 is read on each log call, unlike the date parts of the file name, which are read
     * once at class load.
     */
    private static LocalDateTime nowForLog() {
        CallSiteLinker linked = CallSiteLinker.cells.get(32);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(32,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 nowType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(32,
                                             null,
                                             error);
            }
        }

        try {
            return (LocalDateTime) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * Cell 33. append stays a primitive boolean in the call type (Object, Object, boolean)void,
     * and log always passes true.
     */
    private static void appendToFile(Object file,
                                     Object text,
                                     boolean append) {
        CallSiteLinker linked = CallSiteLinker.cells.get(33);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(33,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 voidFromObjectsBooleanType()),
                                             null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(33,
                                             null,
                                             error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(file,
                                                              text,
                                                              append);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    /**
     * (Object, Object, boolean)void, used only by appendToFile.
     */
    private static MethodType voidFromObjectsBooleanType() {
        Class<?>[] parameters = {Object.class,
                                 Object.class,
                                 boolean.class};

        return MethodType.methodType(void.class,
                                     parameters);
    }

    /**
     * Cell 34 is the highest index in use, which is why the cell array holds 35 entries. It
     * receives the IOException caught around appendToFile.
     */
    private static void reportWriteError(Object error) {
        CallSiteLinker linked = CallSiteLinker.cells.get(34);

        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(34,
                                             CallSiteLinker.site(bootstrapHandle(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 voidFromObjectType()),
                                             null);
            }
            catch (LinkageError error2) {
                linked = CallSiteLinker.keep(34,
                                             null,
                                             error2);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(error);
        }
        catch (Throwable thrown2) {
            throw CallSiteLinker.pass(thrown2);
        }
    }

    // Caches each linked call site (or its linkage error) once per cell.
    private static final class CallSiteLinker {
        /**
         * The linked object: a CallSite in cells 0 and 2-34, and a MethodHandle in cell 1. It is
         * null when linking failed.
         */
        final Object        value;

        /**
         * The LinkageError from a failed link, or null. get throws it in preference to returning
         * value.
         */
        final LinkageError  error;

        /**
         * Holds one cell per helper, indexes 0-34; an empty cell means that helper has not yet
         * linked. A new helper needs an unused index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(35);

        CallSiteLinker(Object value,
                       LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only if the cell is still empty, and the method then
         * returns whatever the cell holds. When two threads link at once, both end up using the
         * first stored entry and the other's result is dropped. Failures are stored the same way,
         * so a failed cell never relinks.
         */
        static CallSiteLinker keep(int cell,
                                   Object value,
                                   LinkageError error) {
            cells.compareAndSet(cell,
                                null,
                                new CallSiteLinker(value,
                                                   error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error if linking failed; otherwise returns the linked object, which
         * callers cast to CallSite or MethodHandle.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and checks that it returned a
         * CallSite. Errors pass through unchanged, so a LinkageError reaches the helper's catch.
         * Any other throwable, such as a NumberFormatException from parsing the name, is wrapped
         * in a BootstrapMethodError, which is itself a LinkageError and is cached the same way.
         */
        static Object site(MethodHandle bootstrap,
                           Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();

                // Comparing against arguments[2] relies on the argument order lookup, name, type
                // that every helper uses. It guarantees that the later invokeExact with that type
                // cannot fail on a type mismatch.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters with MethodHandles.Lookup first,
         * then invokes it with the arguments. It converts the result to the class in arguments[2]
         * through an identity handle, and wraps any non-Error failure, including a failed
         * conversion, in a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap,
                               Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the result defaults to IncompatibleClassChangeError, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception types. The
         * cause becomes the original cause or, when there is none, the exception itself: a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError caused by it.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null
                    ? thrown
                    : thrown.getCause());
            return error;
        }

        // rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes the cast to T unchecked, so the throwable is thrown unchanged. Callers
            // write throw pass(...) so the compiler sees the branch end, even though the method
            // never returns.
            throw (T) thrown;
        }
    }
}
