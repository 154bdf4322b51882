/*
 * Tracks each player's heuristics violation level between PlayerViolationEvents. When the level
 * rises, it fires a HeuristicsAdditionViolationEvent and schedules console commands configured for
 * the size of the rise. The constructor starts a background thread that reads level-keyed command
 * lists from the plugin configuration into commandsByLevel. onViolation compares the level AACAPI
 * reports with the last one stored in violationLevels, and onQuit drops the player's entry. Nearly
 * every operation goes through a private static helper that links a method handle once through
 * bootstrap, caches the call site or its linkage error in a CallLinkage cell by index, and calls
 * it with invokeExact.
 */
package de.quarinix.AACAdditionPro.reflect;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.events.HeuristicsAdditionViolationEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.konsolas.aac.api.AACAPI;
import me.konsolas.aac.api.HackType;
import me.konsolas.aac.api.PlayerViolationEvent;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Implementing Listener lets Bukkit deliver PlayerViolationEvent and PlayerQuitEvent to the two
 * handlers. All linking state lives in static CallLinkage cells shared by every instance, while
 * both maps belong to the instance.
 */
public final class ViolationCommandRunner implements Listener
{
    /**
     * Raw map from player UUID to the Integer heuristics level last seen for that player.
     * onViolation reads and overwrites it and onQuit removes it, so a missing entry means the
     * player is treated as starting from 0.
     */
    private final HashMap violationLevels = new HashMap<>();
    /**
     * Compiled once in the static initializer and shared by all instances; onViolation matches the
     * violation event's text against it to obtain the check name.
     */
    private static Pattern violationPattern;
    /**
     * Raw map from an Integer key to the List<String> of commands for it, filled by the loader
     * thread in loadCommands. runCommands looks it up with the size of a level increase, not the
     * absolute level.
     */
    private final HashMap commandsByLevel = new HashMap<>();
    private static String messageTemplate;

    /**
     * Runs at class load, before any constructor. Compiling the pattern here links call cells 0
     * and 1, so a linkage failure in either surfaces during class initialization rather than on
     * the first violation.
     */
    static
    {
        messageTemplate = TextDecoder.decode("");
        violationPattern = compilePattern(TextDecoder.decode(""));
    }

    /**
     * Loading starts from the constructor, so each new instance spawns its own loader thread,
     * which writes into that instance's commandsByLevel.
     */
    public ViolationCommandRunner()
    {
        loadCommands();
    }

    /**
     * Reads the command configuration section and, if it has keys, hands the per-level loading to
     * a new thread. The method returns right after starting it, so commandsByLevel may still be
     * empty when the first violation arrives.
     */
    private void loadCommands()
    {
        // The section path, like every other configuration path in this class, comes from a
        // decoder string; the configuration object is obtained through the linked getConfig and
        // getInstance helpers.
        final ConfigurationSection commandsSection = getConfigurationSection(getConfig(getInstance()), TextDecoder.decode(""));

        // A missing section, a null key set or an empty one ends loading here and leaves
        // commandsByLevel empty, so runCommands never finds a match. getKeys(false) lists only the
        // section's direct children, which are then treated as integer levels.
        if (commandsSection == null || commandsSection.getKeys(false) == null || commandsSection.getKeys(false).isEmpty()) {
            return;
        }

        // The lambda captures commandsSection and writes this instance's commandsByLevel; nothing
        // in this class joins the thread or waits for it to finish.
        final Thread commandsLoader = new Thread(() -> {
            for (final String key : commandsSection.getKeys(false))
            {
                // Each child key becomes an int through parseInt on cell 6, and that int is used
                // both in the per-level paths and as the map key.
                final int level = parseInt(key);
                // The list path is a TextDecoderAlt prefix with the level appended, built in a
                // StringBuilder and turned into a String by toString on cell 10.
                List<String> commands = getList(getConfig2(getInstance2()), toString(appendInt(new StringBuilder(TextDecoderAlt.decode("")), level)));

                // When the list under the per-level path is empty, a single string read from a
                // second level-suffixed path is added to it, so the stored list then holds exactly
                // that one value.
                if (commands.isEmpty()) {
                    commands.add(getString(getConfig3(getInstance3()), toString2(appendInt2(new StringBuilder(TextDecoderAlt.decode("")), level))));
                }

                // A later key that parses to the same level replaces the list stored earlier under
                // that boxed key.
                mapPut(commandsByLevel, boxInt(level), commands);
            }
        });
        // The configuration reads run off the calling thread; no reference to the started thread
        // is kept.
        startThread(commandsLoader);
    }

    /**
     * Reacts only to heuristics violations. It works out how far the player's level rose since the
     * last event and records the new level. When the rise is positive, it fires the addition event
     * and runs the commands keyed by that rise.
     */
    @SuppressWarnings("unused")
    @EventHandler
    public void onViolation(final PlayerViolationEvent e)
    {
        // Any other hack type returns before either map is touched, so violationLevels holds only
        // heuristics levels.
        if (getHackType(e) != HackType.HEURISTICS) { return; }

        // computeIfAbsent seeds an unseen player with 0, so the first heuristics event after
        // joining counts the whole current level as the rise. The Integer cast matches the value
        // type the map stores.
        int oldViolationLevel = unboxInt((Integer) computeIfAbsent(violationLevels, getPlayer(e).getUniqueId(), (Function<UUID, Integer>) uuid -> boxInt2(0)));
        // The current level comes from AACAPI.getViolationLevel for the heuristics type rather
        // than from a value carried on the event.
        final int newViolationLevel = getAACAPI().getViolationLevel(getPlayer2(e), HackType.HEURISTICS);
        // Example: a stored 3 and a reported 7 give a delta of 4; a stored 7 and a reported 5 give
        // -2.
        int deltaViolationLevels = newViolationLevel - oldViolationLevel;

        // The new level is stored before the delta is checked, so drops are recorded too and the
        // next rise is measured from the lower value; in the examples above the entry becomes 7,
        // or 5.
        mapPut2(violationLevels, getPlayer3(e).getUniqueId(), boxInt3(newViolationLevel));

        // Only a strict rise continues; a delta of 0 or less ends the handler after the store.
        if (0 < deltaViolationLevels) {
            // violationPattern is matched against the event's text. Without a match, the rise is
            // only logged and neither the event nor the commands fire.
            final Matcher matcher = patternMatcher(violationPattern, getEventText(e));
            if (find(matcher)) {
                // The check name is derived from the matched text by replacing a TextDecoderAlt
                // string with empty text and then applying substringFrom with offset 2.
                final String checkName = substringFrom(replace(group(matcher), TextDecoderAlt.decode(""), ""), 2);

                // Other plugins receive the player, the size of the rise and the check name
                // through the plugin manager's callEvent, before runCommands schedules anything.
                getServer(getInstance4()).getPluginManager().callEvent(new HeuristicsAdditionViolationEvent(getPlayer4(e), deltaViolationLevels, checkName));
                // The delta, not the new absolute level, selects the command list: with a rise of
                // 4, the commands stored under key 4 run.
                runCommands(deltaViolationLevels, getPlayer5(e));
            } else {
                // Reached when the event text has no match, so a rise without a recognizable check
                // name produces only a log line.
                logMessage(TextDecoderAlt.decode(""));
            }
        }
    }

    /**
     * Looks up the command list stored under the given key and schedules one task per command; a
     * key with no entry does nothing.
     */
    private void runCommands(final int level, final Player player)
    {
        // containsKey guards the mapGet below, so the loop never iterates a null for a missing
        // key. The int is boxed to match the Integer keys that loadCommands stores.
        if (containsKey(this.commandsByLevel, boxInt4(level))) {
            // The raw map value is cast to List<String>, matching what loadCommands puts in.
            for (final String command : (List<String>) mapGet(this.commandsByLevel, boxInt5(level)))
            {
                // scheduleSyncDelayedTask with no delay runs each task on the server's main thread
                // on a later tick, so the event handler never dispatches commands itself. Each
                // task captures its own command and the player.
                getServer4(getInstance8()).getScheduler().scheduleSyncDelayedTask(getInstance5(), () -> {
                    // Each dispatch has its own try, so an exception from one command is logged
                    // and the other scheduled commands still run.
                    try {
                        // The command is issued by the console sender after the command text and
                        // the player pass through formatCommand.
                        getServer3(getInstance7()).dispatchCommand(getServer2(getInstance6()).getConsoleSender(), formatCommand(command, player));
                    } catch (final Exception exception) {
                        // The logged line is a TextDecoder prefix followed by the formatMessage
                        // result for the failing command and player; the caught exception itself
                        // is not included.
                        logError(toString3(appendString(new StringBuilder(TextDecoder.decode("")), formatMessage(command, player))));
                    }
                });
            }
        }
    }

    /**
     * Removing the entry means a player who rejoins starts again from 0. Example: a player leaves
     * at level 6, and after rejoining AACAPI reports 6, so the first event sees a rise of 6.
     */
    @EventHandler
    public void onQuit(final PlayerQuitEvent e)
    {
        mapRemove(violationLevels, getPlayer6(e).getUniqueId());
    }

    // Resolves a method by its base-32 encoded id and binds it as a constant call site.
    private static Object bootstrap(final Object lookup, final Object name, final Object type) {
        // The reflected method is adapted with asType to the exact call type requested, so the
        // helpers' invokeExact calls match it. For example, a name of "1f" would give id 47.
        try {
            // The unreachable throw gives the try body a ClassNotFoundException path, which Java
            // requires before a catch clause may name that checked exception.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // A ConstantCallSite never changes its target, so once a helper has cached it, every
            // later call reaches the same method handle.
            return new ConstantCallSite(((MethodHandles.Lookup)lookup).unreflect(ReflectAccess.findMethod(Integer.valueOf((String)name, 32))).asType((MethodType)type));
        } catch (final ClassNotFoundException | IllegalAccessException exception) {
            // Both reflective failures become a BootstrapMethodError, which is a LinkageError, so
            // the helpers' catch blocks cache it in their cell.
            throw new BootstrapMethodError(exception);
        }
    }

    /**
     * Cell 0: on first use, links a site of type (Object)Pattern through bootstrapHandle and
     * caches it; the static initializer is the only caller.
     */
    private static Pattern compilePattern(final Object cs) {
        // A null cell means nothing has been linked yet. Two threads may both link, but keep
        // stores only the first result and both threads continue with that one.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) try {
            // The lookup passed is this class's own, so the resolved method must be accessible
            // from ViolationCommandRunner.
            linked = CallLinkage.keep(0, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType1()), null);
        } catch (final LinkageError le) {
            // A linkage failure is cached as well, so every later call rethrows the same error
            // through get instead of linking again.
            linked = CallLinkage.keep(0, null, le);
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target type. The Object
            // parameter and the Pattern cast produce (Object)Pattern, which is what bootstrap
            // adapted the handle to.
            return (Pattern)((CallSite)linked.get()).getTarget().invokeExact(cs);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }
    /**
     * Cell 1: resolves this class's static bootstrap method as a handle typed by callType0, which
     * every other helper then passes to bootstrapSite.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) try {
            // findStatic with callType0 looks for a static method taking three Objects and
            // returning Object, the shape of bootstrap.
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ViolationCommandRunner.class, "", callType0()), null);
        } catch (final ReflectiveOperationException re) {
            // Reflective lookup failures are turned into the matching LinkageError by failure, so
            // they can be cached like any other linkage error.
            linked = CallLinkage.keep(1, null, CallLinkage.failure(re));
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(1, null, le);
        }
        // get rethrows the cached error if the lookup failed; otherwise it returns the handle
        // stored by keep.
        return (MethodHandle)linked.get();
    }

    /**
     * (Object, Object, Object)Object is the bootstrap signature and also the call type of mapPut,
     * mapPut2 and computeIfAbsent.
     */
    private static MethodType callType0() {
        final Class[] parameters = new Class[] { Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * (Object)Pattern is the type of the cell-0 site used by compilePattern.
     */
    private static MethodType callType1() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Pattern.class, parameters);
    }

    /**
     * Cell 2: two Object arguments and a ConfigurationSection result; loadCommands passes the
     * configuration and a decoded path.
     */
    private static ConfigurationSection getConfigurationSection(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) try {
            linked = CallLinkage.keep(2, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType2()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(2, null, le);
        }
        try {
            return (ConfigurationSection)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)ConfigurationSection, used only by cell 2.
     */
    private static MethodType callType2() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(ConfigurationSection.class, parameters);
    }

    /**
     * Cell 3: turns the object from getInstance into a FileConfiguration. getConfig2 and
     * getConfig3 share its call type but link their own cells, 8 and 13.
     */
    private static FileConfiguration getConfig(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) try {
            linked = CallLinkage.keep(3, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType3()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(3, null, le);
        }
        try {
            return (FileConfiguration)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)FileConfiguration, shared by cells 3, 8 and 13.
     */
    private static MethodType callType3() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(FileConfiguration.class, parameters);
    }

    /**
     * Cell 4: takes no arguments and returns an AACAdditionPro. getInstance2 through getInstance8
     * repeat the same pattern on cells 9, 14, 37, 44, 46, 49 and 55.
     */
    private static AACAdditionPro getInstance() {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) try {
            linked = CallLinkage.keep(4, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(4, null, le);
        }
        try {
            // invokeExact with no arguments and an AACAdditionPro cast matches the
            // ()AACAdditionPro type built by callType4.
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * ()AACAdditionPro, shared by every getInstance helper.
     */
    private static MethodType callType4() {
        final Class[] parameters = new Class[0];
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    /**
     * Cell 5: a void target taking one Object; loadCommands passes the loader Thread.
     */
    private static void startThread(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) try {
            linked = CallLinkage.keep(5, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType5()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(5, null, le);
        }
        // With no cast and no assignment, the symbolic type is (Object)void, matching callType5;
        // assigning the result would change that type and break invokeExact.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)void, shared with logMessage and logError.
     */
    private static MethodType callType5() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 6: one Object in and an int out; the loader loop passes each configuration key.
     */
    private static int parseInt(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) try {
            linked = CallLinkage.keep(6, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType6()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(6, null, le);
        }
        try {
            // The (int) cast, not (Integer), makes the symbolic return type the primitive int that
            // callType6 requires.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)int, shared with unboxInt on cell 20.
     */
    private static MethodType callType6() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 7: returns a raw List for the configuration and path given. loadCommands adds to this
     * list when it is empty, so the list returned must accept add.
     */
    private static List getList(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) try {
            linked = CallLinkage.keep(7, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType7()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(7, null, le);
        }
        try {
            return (List)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)List, used only by cell 7.
     */
    private static MethodType callType7() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Cell 8: the same (Object)FileConfiguration type as cell 3, linked separately for the
     * per-level list lookup.
     */
    private static FileConfiguration getConfig2(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) try {
            linked = CallLinkage.keep(8, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType3()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(8, null, le);
        }
        try {
            return (FileConfiguration)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 9: the instance whose configuration the per-level list lookup reads.
     */
    private static AACAdditionPro getInstance2() {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) try {
            linked = CallLinkage.keep(9, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(9, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 10: an (Object)String target applied to the StringBuilder holding the per-level list
     * path.
     */
    private static String toString(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) try {
            linked = CallLinkage.keep(10, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(10, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)String, shared by toString, toString2, toString3, getEventText and group.
     */
    private static MethodType callType8() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 11: appends the level to a builder. The second parameter stays a primitive int, so the
     * call type is (Object, int)StringBuilder with no boxing.
     */
    private static StringBuilder appendInt(final Object first, final int second) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) try {
            linked = CallLinkage.keep(11, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType9()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(11, null, le);
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, int)StringBuilder, shared by appendInt and appendInt2.
     */
    private static MethodType callType9() {
        final Class[] parameters = new Class[] { Object.class, Integer.TYPE };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 12: (Object, Object)String, used to read the single fallback command when the per-level
     * list is empty.
     */
    private static String getString(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) try {
            linked = CallLinkage.keep(12, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType10()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(12, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)String, shared by getString, formatCommand and formatMessage.
     */
    private static MethodType callType10() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 13: the configuration source for the fallback read, linked separately from cells 3 and
     * 8.
     */
    private static FileConfiguration getConfig3(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) try {
            linked = CallLinkage.keep(13, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType3()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(13, null, le);
        }
        try {
            return (FileConfiguration)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 14: the instance for the fallback read.
     */
    private static AACAdditionPro getInstance3() {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) try {
            linked = CallLinkage.keep(14, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(14, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 15: turns the fallback path builder into a String.
     */
    private static String toString2(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) try {
            linked = CallLinkage.keep(15, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(15, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 16: appends the level to the fallback path builder.
     */
    private static StringBuilder appendInt2(final Object first, final int second) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) try {
            linked = CallLinkage.keep(16, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType9()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(16, null, le);
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 17: three Objects in and an Object out. loadCommands passes commandsByLevel, the boxed
     * level and the command list, and ignores the result.
     */
    private static Object mapPut(final Object first, final Object second, final Object third) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) try {
            linked = CallLinkage.keep(17, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType0()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(17, null, le);
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(first, second, third);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 18: boxes the level used as the commandsByLevel key. callType11's primitive int
     * parameter means the argument reaches the target unboxed.
     */
    private static Integer boxInt(final int first) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) try {
            linked = CallLinkage.keep(18, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(18, null, le);
        }
        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (int)Integer, shared by all five boxInt helpers.
     */
    private static MethodType callType11() {
        final Class[] parameters = new Class[] { Integer.TYPE };
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Cell 19: returns the HackType that onViolation compares by reference with
     * HackType.HEURISTICS.
     */
    private static HackType getHackType(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) try {
            linked = CallLinkage.keep(19, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType12()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(19, null, le);
        }
        try {
            return (HackType)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)HackType, used only by cell 19.
     */
    private static MethodType callType12() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(HackType.class, parameters);
    }

    /**
     * Cell 20: an (Object)int target applied to the Integer taken from violationLevels; it has the
     * same call type as parseInt but its own cell.
     */
    private static int unboxInt(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(20);
        if (linked == null) try {
            linked = CallLinkage.keep(20, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType6()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(20, null, le);
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 21: receives violationLevels, the player's UUID and a Function that yields 0.
     * onViolation casts the Object result to Integer before unboxing it.
     */
    private static Object computeIfAbsent(final Object first, final Object second, final Object third) {
        CallLinkage linked = CallLinkage.cells.get(21);
        if (linked == null) try {
            linked = CallLinkage.keep(21, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType0()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(21, null, le);
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(first, second, third);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 22: the player whose UUID keys the computeIfAbsent lookup; the later getPlayer helpers
     * use cells 24, 27, 35, 38 and 57.
     */
    private static Player getPlayer(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(22);
        if (linked == null) try {
            linked = CallLinkage.keep(22, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(22, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)Player, shared by all six getPlayer helpers.
     */
    private static MethodType callType13() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Player.class, parameters);
    }

    /**
     * Cell 23: supplies the boxed 0 that seeds a new violationLevels entry.
     */
    private static Integer boxInt2(final int first) {
        CallLinkage linked = CallLinkage.cells.get(23);
        if (linked == null) try {
            linked = CallLinkage.keep(23, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(23, null, le);
        }
        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 24: the player passed to AACAPI.getViolationLevel.
     */
    private static Player getPlayer2(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(24);
        if (linked == null) try {
            linked = CallLinkage.keep(24, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(24, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 25: takes no arguments and returns the AACAPI on which getViolationLevel is called.
     */
    private static AACAPI getAACAPI() {
        CallLinkage linked = CallLinkage.cells.get(25);
        if (linked == null) try {
            linked = CallLinkage.keep(25, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType14()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(25, null, le);
        }
        try {
            return (AACAPI)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * ()AACAPI, used only by cell 25.
     */
    private static MethodType callType14() {
        final Class[] parameters = new Class[0];
        return MethodType.methodType(AACAPI.class, parameters);
    }

    /**
     * Cell 26: the same type as mapPut, used to store the player's new level.
     */
    private static Object mapPut2(final Object first, final Object second, final Object third) {
        CallLinkage linked = CallLinkage.cells.get(26);
        if (linked == null) try {
            linked = CallLinkage.keep(26, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType0()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(26, null, le);
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(first, second, third);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 27: the player whose UUID receives the new level.
     */
    private static Player getPlayer3(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(27);
        if (linked == null) try {
            linked = CallLinkage.keep(27, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(27, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 28: boxes the new level before it is stored.
     */
    private static Integer boxInt3(final int first) {
        CallLinkage linked = CallLinkage.cells.get(28);
        if (linked == null) try {
            linked = CallLinkage.keep(28, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(28, null, le);
        }
        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 29: its boolean result chooses between the event-and-commands branch and the log-only
     * branch.
     */
    private static boolean find(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(29);
        if (linked == null) try {
            linked = CallLinkage.keep(29, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType15()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(29, null, le);
        }
        try {
            // The (boolean) cast keeps the symbolic return type primitive, matching Boolean.TYPE
            // in callType15.
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)boolean, used only by cell 29; callType20 is the two-argument counterpart.
     */
    private static MethodType callType15() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 30: takes violationPattern and the event text and returns the Matcher that find and
     * group then work on.
     */
    private static Matcher patternMatcher(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(30);
        if (linked == null) try {
            linked = CallLinkage.keep(30, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType16()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(30, null, le);
        }
        try {
            return (Matcher)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)Matcher, used only by cell 30.
     */
    private static MethodType callType16() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Matcher.class, parameters);
    }

    /**
     * Cell 31: the event text that violationPattern is matched against.
     */
    private static String getEventText(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(31);
        if (linked == null) try {
            linked = CallLinkage.keep(31, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(31, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 32: takes the cleaned match text and the offset 2 that onViolation passes.
     */
    private static String substringFrom(final Object first, final int second) {
        CallLinkage linked = CallLinkage.cells.get(32);
        if (linked == null) try {
            linked = CallLinkage.keep(32, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType17()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(32, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, int)String, used only by cell 32.
     */
    private static MethodType callType17() {
        final Class[] parameters = new Class[] { Object.class, Integer.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 33: takes three Object arguments, which onViolation supplies as the matched text, a
     * decoded string and an empty replacement.
     */
    private static String replace(final Object first, final Object second, final Object third) {
        CallLinkage linked = CallLinkage.cells.get(33);
        if (linked == null) try {
            linked = CallLinkage.keep(33, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType18()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(33, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second, third);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object, Object)String, used only by cell 33.
     */
    private static MethodType callType18() {
        final Class[] parameters = new Class[] { Object.class, Object.class, Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 34: yields the matched text from the Matcher; it is read only after find has reported a
     * match.
     */
    private static String group(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(34);
        if (linked == null) try {
            linked = CallLinkage.keep(34, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(34, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 35: the player carried by the HeuristicsAdditionViolationEvent.
     */
    private static Player getPlayer4(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(35);
        if (linked == null) try {
            linked = CallLinkage.keep(35, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(35, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 36: the Server whose plugin manager dispatches the addition event; getServer2,
     * getServer3 and getServer4 use cells 45, 48 and 54.
     */
    private static Server getServer(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(36);
        if (linked == null) try {
            linked = CallLinkage.keep(36, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType19()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(36, null, le);
        }
        try {
            return (Server)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object)Server, shared by all four getServer helpers.
     */
    private static MethodType callType19() {
        final Class[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Server.class, parameters);
    }

    /**
     * Cell 37: the instance used to reach the server for event dispatch.
     */
    private static AACAdditionPro getInstance4() {
        CallLinkage linked = CallLinkage.cells.get(37);
        if (linked == null) try {
            linked = CallLinkage.keep(37, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(37, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 38: the player handed to runCommands and captured by every scheduled task.
     */
    private static Player getPlayer5(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(38);
        if (linked == null) try {
            linked = CallLinkage.keep(38, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(38, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 39: the void logging target reached when the event text has no match.
     */
    private static void logMessage(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(39);
        if (linked == null) try {
            linked = CallLinkage.keep(39, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType5()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(39, null, le);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 40: the boolean check that guards the map lookup in runCommands.
     */
    private static boolean containsKey(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(40);
        if (linked == null) try {
            linked = CallLinkage.keep(40, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType20()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(40, null, le);
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)boolean, used only by cell 40.
     */
    private static MethodType callType20() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 41: boxes the key for the containsKey check.
     */
    private static Integer boxInt4(final int first) {
        CallLinkage linked = CallLinkage.cells.get(41);
        if (linked == null) try {
            linked = CallLinkage.keep(41, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(41, null, le);
        }
        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 42: returns the raw map value for a key, which in runCommands is the command list.
     */
    private static Object mapGet(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(42);
        if (linked == null) try {
            linked = CallLinkage.keep(42, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType21()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(42, null, le);
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)Object, shared by mapGet and mapRemove.
     */
    private static MethodType callType21() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 43: boxes the key again for mapGet, separately from the box used by containsKey.
     */
    private static Integer boxInt5(final int first) {
        CallLinkage linked = CallLinkage.cells.get(43);
        if (linked == null) try {
            linked = CallLinkage.keep(43, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType11()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(43, null, le);
        }
        try {
            return (Integer)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 44: the plugin instance passed as the owner of each scheduled task.
     */
    private static AACAdditionPro getInstance5() {
        CallLinkage linked = CallLinkage.cells.get(44);
        if (linked == null) try {
            linked = CallLinkage.keep(44, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(44, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 45: the server whose console sender issues each command; it is resolved inside the
     * task, on the main thread.
     */
    private static Server getServer2(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(45);
        if (linked == null) try {
            linked = CallLinkage.keep(45, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType19()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(45, null, le);
        }
        try {
            return (Server)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 46: the instance for the console-sender lookup.
     */
    private static AACAdditionPro getInstance6() {
        CallLinkage linked = CallLinkage.cells.get(46);
        if (linked == null) try {
            linked = CallLinkage.keep(46, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(46, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 47: combines the command text and the player into the line that is dispatched.
     */
    private static String formatCommand(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(47);
        if (linked == null) try {
            linked = CallLinkage.keep(47, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType10()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(47, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 48: the server whose dispatchCommand runs the formatted line.
     */
    private static Server getServer3(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(48);
        if (linked == null) try {
            linked = CallLinkage.keep(48, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType19()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(48, null, le);
        }
        try {
            return (Server)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 49: the instance for the dispatch lookup.
     */
    private static AACAdditionPro getInstance7() {
        CallLinkage linked = CallLinkage.cells.get(49);
        if (linked == null) try {
            linked = CallLinkage.keep(49, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(49, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 50: the void target that receives the failure message built in the task's catch block.
     */
    private static void logError(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(50);
        if (linked == null) try {
            linked = CallLinkage.keep(50, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType5()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(50, null, le);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 51: turns the error-message builder into the logged String.
     */
    private static String toString3(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(51);
        if (linked == null) try {
            linked = CallLinkage.keep(51, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType8()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(51, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 52: appends an Object to a StringBuilder; callType22 keeps both parameters as Object.
     */
    private static StringBuilder appendString(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(52);
        if (linked == null) try {
            linked = CallLinkage.keep(52, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType22()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(52, null, le);
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * (Object, Object)StringBuilder, used only by cell 52.
     */
    private static MethodType callType22() {
        final Class[] parameters = new Class[] { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 53: builds the command-and-player text that is appended to the error message.
     */
    private static String formatMessage(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(53);
        if (linked == null) try {
            linked = CallLinkage.keep(53, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType10()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(53, null, le);
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 54: the server whose scheduler queues the command tasks; unlike cells 45 and 48, it is
     * resolved on the event's thread.
     */
    private static Server getServer4(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(54);
        if (linked == null) try {
            linked = CallLinkage.keep(54, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType19()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(54, null, le);
        }
        try {
            return (Server)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 55: the instance used to reach the scheduler.
     */
    private static AACAdditionPro getInstance8() {
        CallLinkage linked = CallLinkage.cells.get(55);
        if (linked == null) try {
            linked = CallLinkage.keep(55, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType4()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(55, null, le);
        }
        try {
            return (AACAdditionPro)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 56: two Objects in and an Object out. onQuit passes violationLevels and the leaving
     * player's UUID and ignores the returned value.
     */
    private static Object mapRemove(final Object first, final Object second) {
        CallLinkage linked = CallLinkage.cells.get(56);
        if (linked == null) try {
            linked = CallLinkage.keep(56, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType21()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(56, null, le);
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    /**
     * Cell 57: the player from the quit event; it is the highest index and uses the last of the 58
     * slots.
     */
    private static Player getPlayer6(final Object first) {
        CallLinkage linked = CallLinkage.cells.get(57);
        if (linked == null) try {
            linked = CallLinkage.keep(57, CallLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callType13()), null);
        } catch (final LinkageError le) {
            linked = CallLinkage.keep(57, null, le);
        }
        try {
            return (Player)((CallSite)linked.get()).getTarget().invokeExact(first);
        } catch (final Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    // Caches the linked call site (or its linkage failure) for each call index.
    private static final class CallLinkage
    {
        /**
         * One slot per call index, 0 through 57. A slot stays null until its helper first links,
         * and never changes after that because keep writes only into a null slot.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        /**
         * The linked result, a CallSite for the helpers or a MethodHandle for bootstrapHandle;
         * null when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get throws it instead of returning value.
         */
        final LinkageError error;

        static {
            // The length 58 equals the number of call indices the helpers use, so index 57 is the
            // last valid slot.
            cells = new AtomicReferenceArray<>(58);
        }

        CallLinkage(final Object v, final LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet writes only into an empty slot, and the slot is read back afterwards. When
         * two threads link the same index at once, both return the first stored entry and the
         * other result is dropped.
         */
        static CallLinkage keep(final int i, final Object v, final LinkageError e) {
            cells.compareAndSet(i, null, new CallLinkage(v, e));
            return (CallLinkage)cells.get(i);
        }

        /**
         * A cached failure is thrown again on each call, so a helper whose linking failed fails
         * the same way every time without retrying.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type, then checks that it returned a
         * CallSite whose target type equals the requested type; args[2] is that MethodType.
         */
        static Object bootstrapSite(final MethodHandle bootstrap, final Object... args) {
            try {
                // invokeWithArguments spreads the varargs array across the handle's three Object
                // parameters.
                final Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // The exact-type check catches a mismatch at link time, since the helpers'
                // invokeExact would otherwise fail with WrongMethodTypeException at the call.
                if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (final Error err) {
                // Errors, including a BootstrapMethodError from bootstrap, pass through unchanged.
                // The two exceptions thrown above, and any other non-Error throwable, are wrapped
                // in BootstrapMethodError.
                throw err;
            } catch (final Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        /**
         * Variant for bootstraps that return a value instead of a call site. It rejects handles
         * with fewer than two parameters or whose first parameter is not Lookup. It then passes
         * the result through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error err) {
                throw err;
            } catch (final Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        /**
         * Maps a ReflectiveOperationException to a LinkageError, returning a LinkageError cause as
         * it is. Otherwise the checks run in order and each later match replaces the default
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) return (LinkageError)re.getCause();
            LinkageError le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) le = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) le = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) le = new NoSuchFieldError(re.getMessage());
            // The cause is the original exception's cause when it has one, else the exception
            // itself, so the reflective failure stays reachable from the LinkageError.
            le.initCause(re.getCause() == null ? re : re.getCause());
            return le;
        }

        /**
         * Throws any Throwable without declaring it: T is erased, so the cast performs no check.
         * The RuntimeException return type lets the helpers write throw pass(thrown), so the
         * compiler treats that branch as ending there.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
