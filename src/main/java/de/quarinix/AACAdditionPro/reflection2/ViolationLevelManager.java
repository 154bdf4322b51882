/*
 * Tracks a violation count per player UUID for one AdditionHackType, lowers every count on a
 * repeating server task, and, when a count rises, runs the console commands configured for each
 * level passed. The constructor registers the listener, starts a thread that fills commandsByLevel
 * from the configuration, and schedules the decrement task; setViolationLevel and
 * addViolationLevel feed rising counts to runCommandsForLevels, which schedules one synchronous
 * task per command. Nearly every library call goes through a private static helper that owns one
 * CallSiteCell slot, links a constant call site on first use through linkCallSite, and then calls
 * its target with invokeExact.
 */
package de.quarinix.AACAdditionPro.reflection2;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.events.PlayerAdditionViolationCommandEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages violation levels and executes commands as soon as needed.
 */
public final class ViolationLevelManager implements Listener {

    /**
     * Current violation level per player UUID. Only positive levels are put back by the decrement
     * task and by setViolationLevel, and a quitting player's entry is dropped, so
     * getViolationLevel reads an absent key as level 0.
     */
    private final ConcurrentHashMap<UUID, Integer>   violationLevels;
    /**
     * Configured command lines keyed by level number, filled by the loader thread the constructor
     * starts. A ConcurrentHashMap lets that thread write while runCommandsForLevels reads from
     * other threads without outside locking; a level reached before loading has finished simply
     * finds no entry and runs nothing.
     */
    private final ConcurrentHashMap<Integer, List<String>> commandsByLevel;
    /**
     * The check type this manager serves. Its name starts every configuration path read in the
     * constructor, and it is passed to each PlayerAdditionViolationCommandEvent.
     */
    private final AdditionHackType hackType;

    /**
     * decrementDelay is the period, in server ticks, of the task that lowers every level by one.
     * Both maps are assigned before anything that captures them, because the loader thread and the
     * repeating task read them through this.
     */
    public ViolationLevelManager(final AdditionHackType hackType, final long decrementDelay) {
        this.violationLevels = new ConcurrentHashMap<>();
        this.commandsByLevel = new ConcurrentHashMap<>();
        this.hackType = hackType;
        // Registers this object for Bukkit events so onPlayerQuit receives PlayerQuitEvent. The
        // server comes from serverFrom(currentPlugin()) and the owning plugin from
        // pluginForListener(), each a helper with its own call-site slot.
        serverFrom(currentPlugin()).getPluginManager().registerEvents(this, pluginForListener());

        ConfigurationSection section;
        // The section path is built by appending hackTypeName(hackType) and then a decoded suffix
        // to a fresh StringBuilder and turning it into a String with toText. Loading starts only
        // when the section exists and its top-level key set, read with getKeys(false), is non-null
        // and non-empty; a missing or empty section leaves commandsByLevel empty and starts no
        // thread.
        if ((section = configSection(fileConfigOf(configPlugin()), toText(appendToBuilder(appendToBuilder2(new StringBuilder(), hackTypeName(hackType)), StringDecoder.decode(""))))) != null && section.getKeys(false) != null && !section.getKeys(false).isEmpty()) {
            // Loading runs on a new thread handed to startThread, so the constructor returns
            // before commandsByLevel is filled and nothing here waits for it.
            startThread(new Thread(() -> {
                // Each top-level key of the captured section stands for one level; the key set is
                // read again inside the thread.
                for (final String string : section.getKeys(false)) {
                    // parseLevel turns the key into the int from which both the command-list path
                    // and the map key are built.
                    final int currentInteger = parseLevel(string);
                    List<String> currentList;

                    // The list path is the hack type name, a decoded segment and the level,
                    // appended in that order to a new StringBuilder and turned into a String by
                    // levelKey. When the list read by listAt is empty, the branch below adds one
                    // string to it, so the list handed to putList then holds that entry.
                    if ((currentList = listAt(fileConfigOf2(configPlugin2()), levelKey(builderWithLevel(appendToBuilder3(appendToBuilder4(new StringBuilder(), hackTypeName2(hackType)), StringDecoder.decode("")), currentInteger)))).isEmpty()) {
                        // This path is built from the same pieces as the one above but through its
                        // own helpers in slots 21 to 28, so changing the layout of one path means
                        // changing both; concatKey supplies the single string that is added.
                        currentList.add(concatKey(fileConfigOf3(configPlugin3()), levelKey2(builderWithLevel2(appendToBuilder5(appendToBuilder6(new StringBuilder(), hackTypeName3(hackType)), StringDecoder.decode("")), currentInteger))));
                    }
                    // Stores the list under the boxed level. The map key is an Integer, so
                    // runCommandsForLevels must look it up with a boxed Integer too, which boxNext
                    // supplies.
                    putList(this.commandsByLevel, boxLevel(currentInteger), currentList);
                }
            }));
        }

        // Every decrementDelay ticks, with no initial delay, a synchronous task walks
        // violationLevels through forEachViolation with a BiConsumer. The explicit cast gives the
        // lambda its target type, because forEachViolation takes a plain Object, and a lambda
        // cannot target Object.
        serverOf2(plugin2()).getScheduler().scheduleSyncRepeatingTask(plugin3(), () -> forEachViolation(this.violationLevels, (BiConsumer<UUID, Integer>) (uuid, integer) -> {
            // Example: a stored level of 3 gives 2 here, which is put back below; a level of 1
            // gives 0, so the entry is removed and not put again, and getViolationLevel then
            // reports 0.
            final int currentViolations = intValue(integer) - 1;
            // Removal comes first and the put is conditional, so this pass never leaves a level
            // below 1 in the map.
            removeViolation(this.violationLevels, uuid);
            // boxDecremented boxes the new int because the map holds Integer values.
            if (currentViolations > 0) { putViolation(this.violationLevels, uuid, boxDecremented(currentViolations)); }
        }), 0, decrementDelay);
    }

    /**
     * Returns the stored level, or a boxed 0 when the player has no entry. The result of
     * containsViolation is tested against null rather than as a boolean, and the stored value is
     * then read by a second call, violationValue. Example: a player never flagged, or whose level
     * decayed to 0, reads as 0.
     */
    public final Integer getViolationLevel(UUID user) {
        if (containsViolation(this.violationLevels, user) != null) { return (Integer) violationValue(this.violationLevels, user); }
        return boxZero(0);
    }

    /**
     * Sets the violation level of a player.
     *
     * @param player The player
     * @param setTo  The new level
     */
    public final void setViolationLevel(final Player player, final Integer setTo) {
        // The old level is read before the entry is removed, because runCommandsForLevels starts
        // counting from it; a player without an entry counts as 0.
        final int previousLevel = intOf(getViolationLevel(player.getUniqueId()));

        // The entry is removed unconditionally first, so a setTo of 0 or less, or an offline
        // player, ends with no entry, which reads as 0.
        removeViolation2(this.violationLevels, player.getUniqueId());
        // Only a positive level for an online player is stored, which keeps players whose entries
        // onPlayerQuit has dropped from being added back after they leave.
        if (intOf2(setTo) > 0 && player.isOnline()) {
            putViolation2(this.violationLevels, player.getUniqueId(), setTo);

            // Commands run only when the level rises; lowering it or setting the same value runs
            // none. Example: previous 2 and setTo 5 passes 2 on, and the loop there visits levels
            // 3, 4 and 5 while the stored level stays at 5.
            if (previousLevel < intOf3(setTo)) { runCommandsForLevels(player, boxLevelAt(previousLevel)); }
        }
    }

    /**
     * Adds vlToAdd to the current level and stores the sum through setViolationLevel, so the
     * online and positive rules and the command triggering apply here too. Example: current 4 plus
     * 3 gives 7, which may run the commands for levels 5, 6 and 7.
     */
    public final void addViolationLevel(final Player player, final Integer vlToAdd) { setViolationLevel(player, boxSum(intOf4(getViolationLevel(player.getUniqueId())) + intOf5(vlToAdd))); }

    /**
     * Runs all the commands for the levels above the given one up to the current level.
     *
     * @param player   The player
     * @param previous The level after which to start
     */
    private void runCommandsForLevels(final Player player, Integer previous) {
        //If there are levels more than previous and less or equal than the current level
        while (intOf6(previous = boxNext(intOf7(previous) + 1)) <= intOf8(getViolationLevel(player.getUniqueId()))) {
            //If there are commands saved for the current level
            if (containsKey(this.commandsByLevel, previous)) {
                //Run all the commands for the current level
                for (final String currentCommand : (List<String>) getValue2(this.commandsByLevel, previous)) {
                    //Format the command for the player
                    final String formattedCommand = formatCommand(currentCommand, player);
                    //Sync dispatch command
                    serverOf6(plugin9()).getScheduler().scheduleSyncDelayedTask(plugin4(), () -> {
                        // Runs later on the main server thread, one task per command line.
                        // Anything thrown while firing the event, dispatching or sending the
                        // message is caught below and logged together with the formatted command,
                        // so it does not propagate out of the task.
                        try {
                            // Listeners receive the player, the formatted command and this
                            // manager's hack type before anything is dispatched.
                            final PlayerAdditionViolationCommandEvent event = new PlayerAdditionViolationCommandEvent(player, formattedCommand, this.hackType);
                            // callEvent runs all listeners before returning, so isCancelled and
                            // commandFor below see whatever they changed.
                            serverOf3(plugin5()).getPluginManager().callEvent(event);
                            // A cancelled event skips both the dispatch and the notification
                            // message.
                            if (!isCancelled(event)) {
                                // The command text dispatched is read back from the event through
                                // commandFor rather than taken from formattedCommand, and it runs
                                // as the server's console sender.
                                serverOf5(plugin7()).dispatchCommand(serverOf4(plugin6()).getConsoleSender(), commandFor(event));
                                // After dispatch, a message is built from two ChatColor constants
                                // fetched by ReflectiveMemberCache.getStaticFieldValue, two
                                // decoded texts and eventMessage(event), nested innermost first,
                                // and handed to sendMessage.
                                sendMessage(stringOf(appendE(appendD(appendC(appendB(appendA(new StringBuilder(),
                                        (ChatColor) ReflectiveMemberCache.getStaticFieldValue(1677632286)),
                                        TextDecoder.decode("")),
                                        (ChatColor) ReflectiveMemberCache.getStaticFieldValue(869311264)),
                                        TextDecoder.decode("")),
                                        eventMessage(event))));
                            }
                        } catch (Exception e) {
                            // The warning joins a decoded prefix, the formatted command and a
                            // decoded suffix, and is written to the logger obtained from the
                            // plugin through loggerOf.
                            logWarning(loggerOf(plugin8()), stringOf2(appendF(appendG(new StringBuilder(TextDecoder.decode("")), formattedCommand), TextDecoder.decode(""))));
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops the quitting player's level so a later join starts at 0; together with
     * setViolationLevel refusing offline players, this keeps stored levels from outliving a
     * player's session.
     */
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) { removeViolation3(this.violationLevels, playerOf(event).getUniqueId()); }

    /**
     * Links one call site: the member argument is read as a base-32 integer,
     * ReflectiveMemberCache.findMethod maps that key to a Method, the lookup unreflects it, and
     * asType adapts the handle to the requested call-site type. All three parameters are Object
     * with an Object result, which is the exact type bootstrapHandle searches this class for.
     */
    private static Object linkCallSite(Object lookup, Object member, Object callSiteType) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // A ConstantCallSite fixes its target, so a helper binds once and every later call
            // reuses that handle. If the method cannot be adapted, asType throws
            // WrongMethodTypeException, which CallSiteCell.bootstrap then wraps in a
            // BootstrapMethodError.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectiveMemberCache.findMethod(Integer.valueOf((String) member, 32)))
                    .asType((MethodType) callSiteType));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Lookup and access failures become a BootstrapMethodError, which is a LinkageError,
            // so the calling helper stores it in its slot and every later use rethrows it.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Slot 0, returning the plugin instance passed as owner to registerEvents. Like every helper
     * below, it reads its slot, links through CallSiteCell.bootstrap with this class's lookup, a
     * name and the matching MethodType when the slot is empty, and then invokes the linked target.
     */
    private static AACAdditionPro pluginForListener() {
        // A null slot means not yet linked. Several threads may link at the same moment; keep
        // makes them all use whichever cell was stored first.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // MethodHandles.lookup() is taken here so the target is resolved with this class's
                // access rights.
                cell = CallSiteCell.keep(0, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                // Storing the error instead of leaving the slot empty means a failed link is not
                // retried: every later call rethrows the same error from cell.get().
                cell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly ()AACAdditionPro, which
            // the cast provides; dropping or changing the cast makes the call throw
            // WrongMethodTypeException.
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass rethrows the original throwable, checked or not, without wrapping it; the throw
            // keyword only marks the end of the method for the compiler's flow analysis.
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 1 holds a raw MethodHandle rather than a CallSite: a static method of this class of
     * type (Object, Object, Object)Object, which every other helper passes to
     * CallSiteCell.bootstrap as its bootstrap method.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // findStatic needs the exact parameter and return types, which objectsToObject
                // supplies; the method is resolved through this class's own lookup so its privacy
                // does not block it.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ViolationLevelManager.class, "", objectsToObject()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures such as a missing or inaccessible method are turned into the
                // matching LinkageError by failure, so callers only ever see linkage errors from
                // this slot.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        // get rethrows a stored error on each call; because the other helpers call this inside
        // their own try, the error is then stored in their slots as well.
        return (MethodHandle) cell.get();
    }

    /**
     * Type of the bootstrap method: three Object parameters and an Object result. putList and the
     * two putViolation helpers reuse it for their three-argument call sites.
     */
    private static MethodType objectsToObject() {
        Class<?>[] parameters = { Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type shared by every helper that takes nothing and returns the plugin instance.
     */
    private static MethodType noArgsToPlugin() {
        Class<?>[] parameters = {};
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    /**
     * Slot 2; takes the plugin as Object and returns its Server, used only for the listener
     * registration in the constructor.
     */
    private static Server serverFrom(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                // The requested type is objectToServer, and CallSiteCell.bootstrap checks that the
                // linked target has exactly that type before it is stored.
                cell = CallSiteCell.keep(2, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a Server out, shared by serverFrom and every serverOf helper.
     */
    private static MethodType objectToServer() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Server.class, parameters);
    }

    /**
     * Slot 3; plugin instance whose server registers the listener. Separate slots for calls of the
     * same kind let each use site link and fail on its own.
     */
    private static AACAdditionPro currentPlugin() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 4; reads a ConfigurationSection from the given configuration at the given path. A null
     * result is handled by the constructor's guard, which then skips loading.
     */
    private static ConfigurationSection configSection(Object config, Object path) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToSection()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (ConfigurationSection) ((CallSite) cell.get()).getTarget().invokeExact(config, path);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and a ConfigurationSection result.
     */
    private static MethodType objectsToSection() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(ConfigurationSection.class, parameters);
    }

    /**
     * Slot 5; configuration of the plugin returned by configPlugin, read for the section lookup.
     */
    private static FileConfiguration fileConfigOf(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToConfig()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a FileConfiguration out, shared by the three fileConfigOf helpers.
     */
    private static MethodType objectToConfig() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(FileConfiguration.class, parameters);
    }

    /**
     * Slot 6; plugin whose configuration supplies the level section.
     */
    private static AACAdditionPro configPlugin() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(6, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 7; turns the finished section-path builder into the String handed to configSection.
     */
    private static String toText(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a String out, shared by the name, key, message and text-conversion
     * helpers.
     */
    private static MethodType objectToString() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 8; the outer append of the section path, adding the decoded suffix to the builder that
     * already holds the hack type name. Returning StringBuilder is what lets these calls nest.
     */
    private static StringBuilder appendToBuilder(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(8, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Builder and appended value as Object and a StringBuilder back; every append helper uses this
     * type, so their arguments need no casts before invokeExact.
     */
    private static MethodType objectsToBuilder() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 9; the inner append, putting the hack type's name into the new builder so the name
     * comes before the suffix.
     */
    private static StringBuilder appendToBuilder2(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(9, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 10; gives the String name of the hack type that starts the section path.
     */
    private static String hackTypeName(Object hackType) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(hackType);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 11; receives the loader thread and returns nothing. With a void type the invokeExact
     * call below must stay a plain statement; using its result would change the call's type.
     */
    private static void startThread(Object thread) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(11, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(thread);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and no result, used by startThread and sendMessage.
     */
    private static MethodType objectToVoid() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 12; converts a section key to a primitive int, which becomes the map key and is
     * appended to the list path. The int return must match objectToInt exactly, since invokeExact
     * neither boxes nor unboxes.
     */
    private static int parseLevel(Object key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(12, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a primitive int out, shared by parseLevel and every unboxing helper.
     */
    private static MethodType objectToInt() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 13; reads the command list for one level. The loader thread adds to this list when it
     * is empty, so it relies on the returned list accepting add.
     */
    private static List listAt(Object config, Object path) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToList()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(13, null, linkageError);
            }
        }
        try {
            return (List) ((CallSite) cell.get()).getTarget().invokeExact(config, path);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and a raw List result.
     */
    private static MethodType objectsToList() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(List.class, parameters);
    }

    private static FileConfiguration fileConfigOf2(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToConfig()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(14, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 15; plugin whose configuration fileConfigOf2 reads.
     */
    private static AACAdditionPro configPlugin2() {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(15, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 16; turns the finished command-list path builder into the String handed to listAt.
     */
    private static String levelKey(Object levelValue) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(levelValue);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 17; appends the primitive level to the builder. The level stays an int parameter
     * because objectAndIntToBuilder declares int and invokeExact would reject an Integer.
     */
    private static StringBuilder builderWithLevel(Object builder, int level) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectAndIntToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(17, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, level);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * An Object builder and a primitive int level in, a StringBuilder out, for the two
     * level-appending helpers.
     */
    private static MethodType objectAndIntToBuilder() {
        Class<?>[] parameters = { Object.class, int.class };
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 18; outer append for the list path, adding the decoded segment after the hack type name
     * and before the level.
     */
    private static StringBuilder appendToBuilder3(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(18, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 19; inner append that puts the hack type name into the new list-path builder.
     */
    private static StringBuilder appendToBuilder4(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(19, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    private static String hackTypeName2(Object hackType) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(hackType);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 21; reads one String from the given configuration at the given path; its result is the
     * single entry added to an empty command list.
     */
    private static String concatKey(Object fileConfig, Object path) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(fileConfig, path);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and a String result, shared by concatKey and formatCommand.
     */
    private static MethodType objectsToString() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 22; configuration read by concatKey for the fallback entry.
     */
    private static FileConfiguration fileConfigOf3(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToConfig()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(22, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 23; plugin whose configuration fileConfigOf3 reads.
     */
    private static AACAdditionPro configPlugin3() {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(23, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 24; turns the fallback path builder into the String handed to concatKey.
     */
    private static String levelKey2(Object levelValue) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(levelValue);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 25; appends the level to the fallback path, in the same position as builderWithLevel
     * does for the list path.
     */
    private static StringBuilder builderWithLevel2(Object builder, int level) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectAndIntToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(25, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, level);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 26; outer append for the fallback path, adding the decoded segment after the name.
     */
    private static StringBuilder appendToBuilder5(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(26, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 27; inner append of the hack type name for the fallback path.
     */
    private static StringBuilder appendToBuilder6(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(27, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    private static String hackTypeName3(Object hackType) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(28, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(hackType);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 29; stores a list in commandsByLevel under a boxed level. Its Object result is ignored
     * by the loader thread.
     */
    private static Object putList(Object collection, Object key, Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(29, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(29, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(collection, key, value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 30; boxes the parsed level so it can serve as a map key.
     */
    private static Integer boxLevel(int level) {
        CallSiteCell cell = CallSiteCell.cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(30, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(30, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(level);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * A primitive int in and an Integer out, shared by every boxing helper.
     */
    private static MethodType intToInteger() {
        Class<?>[] parameters = { int.class };
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Slot 31; plugin that owns the repeating decrement task.
     */
    private static AACAdditionPro plugin3() {
        CallSiteCell cell = CallSiteCell.cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(31, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(31, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 32; applies the decrement BiConsumer to the entries of violationLevels. Because that
     * map is a ConcurrentHashMap, the consumer's own remove and put during the walk do not raise
     * ConcurrentModificationException.
     */
    private static void forEachViolation(Object map, Object consumer) {
        CallSiteCell cell = CallSiteCell.cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(32, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToVoid()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(32, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(map, consumer);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and no result, shared by forEachViolation and logWarning.
     */
    private static MethodType objectsToVoid() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 33; unboxes the stored level so one can be subtracted from it.
     */
    private static int intValue(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(33);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(33, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(33, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 34; removes a player's entry during the decrement pass; the returned Object is
     * discarded.
     */
    private static Object removeViolation(Object violations, Object uuid) {
        CallSiteCell cell = CallSiteCell.cells.get(34);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(34, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(34, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and an Object result, shared by the removal and lookup helpers on both
     * maps.
     */
    private static MethodType objectsToObject2() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 35; writes the decremented level back for one UUID, reached only when that level is
     * still positive.
     */
    private static Object putViolation(Object violations, Object uuid, Object level) {
        CallSiteCell cell = CallSiteCell.cells.get(35);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(35, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(35, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid, level);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 36; boxes the decremented level before it is put back.
     */
    private static Integer boxDecremented(int currentViolations) {
        CallSiteCell cell = CallSiteCell.cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(36, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(36, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(currentViolations);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 37; Server whose scheduler runs the decrement task.
     */
    private static Server serverOf2(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(37);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(37, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(37, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 38; plugin whose server serverOf2 returns.
     */
    private static AACAdditionPro plugin2() {
        CallSiteCell cell = CallSiteCell.cells.get(38);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(38, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(38, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 39; queried by getViolationLevel, which treats any non-null result as the player having
     * an entry.
     */
    private static Object containsViolation(Object violations, Object uuid) {
        CallSiteCell cell = CallSiteCell.cells.get(39);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(39, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(39, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 40; reads the stored level, which getViolationLevel casts to Integer.
     */
    private static Object violationValue(Object violations, Object uuid) {
        CallSiteCell cell = CallSiteCell.cells.get(40);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(40, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(40, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 41; boxes the 0 returned for players with no entry.
     */
    private static Integer boxZero(int construct) {
        CallSiteCell cell = CallSiteCell.cells.get(41);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(41, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(41, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(construct);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 42; unboxes the level read before setViolationLevel changes it.
     */
    private static int intOf(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(42);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(42, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(42, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 43; the unconditional removal at the start of setViolationLevel.
     */
    private static Object removeViolation2(Object violations, Object uuid) {
        CallSiteCell cell = CallSiteCell.cells.get(43);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(43, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(43, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 44; unboxes setTo for the positive-level check.
     */
    private static int intOf2(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(44);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(44, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(44, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 45; stores setTo for an online player once it has passed that check.
     */
    private static Object putViolation2(Object violations, Object uuid, Object level) {
        CallSiteCell cell = CallSiteCell.cells.get(45);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(45, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(45, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid, level);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 46; unboxes setTo for comparison with the old level.
     */
    private static int intOf3(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(46);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(46, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(46, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 47; boxes the old level handed to runCommandsForLevels as its starting point.
     */
    private static Integer boxLevelAt(int previous) {
        CallSiteCell cell = CallSiteCell.cells.get(47);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(47, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(47, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(previous);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 48; boxes the sum computed in addViolationLevel.
     */
    private static Integer boxSum(int value) {
        CallSiteCell cell = CallSiteCell.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(48, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(48, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 49; unboxes the current level in addViolationLevel.
     */
    private static int intOf4(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(49, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(49, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 50; unboxes vlToAdd before the addition.
     */
    private static int intOf5(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(50, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(50, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 51; unboxes the just-advanced level for the loop's bound check.
     */
    private static int intOf6(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(51, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(51, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 52; boxes previous + 1, which the loop condition assigns back to previous, so each
     * check both advances the level and tests it.
     */
    private static Integer boxNext(int current) {
        CallSiteCell cell = CallSiteCell.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(52, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(52, null, linkageError);
            }
        }
        try {
            return (Integer) ((CallSite) cell.get()).getTarget().invokeExact(current);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 53; unboxes previous before one is added to it.
     */
    private static int intOf7(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(53, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(53, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 54; unboxes the current level, read afresh on every loop check, so the bound follows
     * any change made while the loop runs.
     */
    private static int intOf8(Object number) {
        CallSiteCell cell = CallSiteCell.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(54, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(54, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(number);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 55; tests whether commandsByLevel holds the level before its list is fetched, returning
     * a primitive boolean.
     */
    private static boolean containsKey(Object map, Object key) {
        CallSiteCell cell = CallSiteCell.cells.get(55);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(55, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBoolean()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(55, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Two Object parameters and a primitive boolean result.
     */
    private static MethodType objectsToBoolean() {
        Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 56; fetches a level's list, which the caller casts to List<String> without a check.
     */
    private static Object getValue2(Object collection, Object key) {
        CallSiteCell cell = CallSiteCell.cells.get(56);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(56, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(56, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(collection, key);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 57; formats one command line for the player. This happens once on the calling thread,
     * and the task captures only the formatted result.
     */
    private static String formatCommand(Object command, Object player) {
        CallSiteCell cell = CallSiteCell.cells.get(57);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(57, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(57, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(command, player);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 58; plugin that owns each scheduled command task.
     */
    private static AACAdditionPro plugin4() {
        CallSiteCell cell = CallSiteCell.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(58, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(58, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 59; Server whose plugin manager fires the command event.
     */
    private static Server serverOf3(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(59, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(59, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 60; plugin whose server serverOf3 returns.
     */
    private static AACAdditionPro plugin5() {
        CallSiteCell cell = CallSiteCell.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(60, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(60, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 61; reads the event's cancelled state after all listeners have run.
     */
    private static boolean isCancelled(Object event) {
        CallSiteCell cell = CallSiteCell.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(61, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(61, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(event);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a primitive boolean out.
     */
    private static MethodType objectToBoolean() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 62; Server whose console sender runs the command.
     */
    private static Server serverOf4(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(62, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(62, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 63; plugin whose server serverOf4 returns.
     */
    private static AACAdditionPro plugin6() {
        CallSiteCell cell = CallSiteCell.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(63, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(63, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 64; reads the command string from the event, so a listener's change to the command is
     * what gets dispatched.
     */
    private static String commandFor(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(64, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(64, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 65; Server that dispatches the command.
     */
    private static Server serverOf5(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(65, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(65, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 66; plugin whose server serverOf5 returns.
     */
    private static AACAdditionPro plugin7() {
        CallSiteCell cell = CallSiteCell.cells.get(66);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(66, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(66, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 67; receives the finished notification text and returns nothing.
     */
    private static void sendMessage(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(67, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(67, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 68; turns the notification builder into a String.
     */
    private static String stringOf(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(68);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(68, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(68, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 69; outermost append of the notification, adding eventMessage(event) last.
     */
    private static StringBuilder appendE(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(69);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(69, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(69, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 70; appends the second decoded text of the notification.
     */
    private static StringBuilder appendD(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(70);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(70, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(70, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 71; appends the second ChatColor constant.
     */
    private static StringBuilder appendC(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(71, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(71, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 72; appends the first decoded text.
     */
    private static StringBuilder appendB(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(72, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(72, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 73; innermost append, so the first ChatColor constant opens the notification.
     */
    private static StringBuilder appendA(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(73, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(73, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 74; gives the event's message text for the end of the notification.
     */
    private static String eventMessage(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(74, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(74, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 75; writes the warning text to the given logger and returns nothing.
     */
    private static void logWarning(Object logger, Object message) {
        CallSiteCell cell = CallSiteCell.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(75, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToVoid()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(75, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 76; returns the plugin's Logger for the failure warning.
     */
    private static Logger loggerOf(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(76);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(76, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToLogger()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(76, null, linkageError);
            }
        }
        try {
            return (Logger) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a java.util.logging.Logger out.
     */
    private static MethodType objectToLogger() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Logger.class, parameters);
    }

    /**
     * Slot 77; plugin whose logger loggerOf returns.
     */
    private static AACAdditionPro plugin8() {
        CallSiteCell cell = CallSiteCell.cells.get(77);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(77, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(77, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 78; turns the warning builder into a String.
     */
    private static String stringOf2(Object value) {
        CallSiteCell cell = CallSiteCell.cells.get(78);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(78, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToString()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(78, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 79; outer append of the warning, adding the decoded suffix after the command.
     */
    private static StringBuilder appendF(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(79);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(79, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(79, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 80; appends the formatted command after the decoded prefix the builder was created
     * with.
     */
    private static StringBuilder appendG(Object builder, Object appended) {
        CallSiteCell cell = CallSiteCell.cells.get(80);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(80, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilder()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(80, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, appended);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 81; Server whose scheduler queues the command tasks.
     */
    private static Server serverOf6(Object plugin) {
        CallSiteCell cell = CallSiteCell.cells.get(81);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(81, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToServer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(81, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact(plugin);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 82; plugin whose server serverOf6 returns.
     */
    private static AACAdditionPro plugin9() {
        CallSiteCell cell = CallSiteCell.cells.get(82);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(82, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", noArgsToPlugin()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(82, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 83; removes the quitting player's entry from violationLevels.
     */
    private static Object removeViolation3(Object violations, Object uuid) {
        CallSiteCell cell = CallSiteCell.cells.get(83);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(83, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectsToObject2()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(83, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(violations, uuid);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * Slot 84; gets the player from the quit event. It is the highest slot, which is why cells has
     * 85 entries.
     */
    private static Player playerOf(Object event) {
        CallSiteCell cell = CallSiteCell.cells.get(84);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(84, CallSiteCell.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayer()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(84, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) cell.get()).getTarget().invokeExact(event);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException> pass(t);
        }
    }

    /**
     * One Object in and a Player out.
     */
    private static MethodType objectToPlayer() {
        Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Player.class, parameters);
    }

    /**
     * Holds the result of linking one helper's call site, either the linked value or the
     * LinkageError that linking raised, together with the shared table of all slots.
     */
    private static final class CallSiteCell {
        /**
         * One slot per helper, indexes 0 to 84. AtomicReferenceArray gives each slot its own
         * compareAndSet, so threads calling a helper for the first time at once agree on one
         * result; a new helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(85);
        /**
         * Exactly one of the two is set per cell: value after a successful link, error after a
         * failed one.
         */
        final Object value; final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is null, so the first stored cell wins;
         * reading the slot back returns that winner even to a thread whose own cell lost, so every
         * caller of a slot shares one call site or one error.
         */
        static CallSiteCell keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new CallSiteCell(value, error));
            return cells.get(ordinal);
        }

        /**
         * Rethrows the same stored error object on every call, so a failed link fails each use the
         * same way; otherwise returns the linked value for the caller to cast.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is the lookup, a name and the requested MethodType, in that order. The result must
         * be a CallSite whose target type equals args[2], the exact type the helper later uses
         * with invokeExact, or the link fails here rather than at the call.
         */
        static Object bootstrap(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // equals on MethodType compares every parameter and the return type exactly, so
                // even an Object versus String difference is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors, including a BootstrapMethodError from linkCallSite, pass through
                // unchanged so their type survives.
                throw e;
            } catch (Throwable t) {
                // Any other throwable, such as the ClassCastException or WrongMethodTypeException
                // above, becomes a BootstrapMethodError, which the helpers' LinkageError handlers
                // catch and store.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Links a constant instead of a call site: the bootstrap must take at least two parameters
         * with a Lookup first, and its result is passed through an identity handle of class
         * args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle converts its argument to args[2]; a result of the
                // wrong class throws ClassCastException there, which becomes a
                // BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error failures, including the cast failure, are wrapped so callers only see
                // linkage errors.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise for the same
         * failure. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific exception types, keeping the message.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying
            // the same message, with the exception itself as its cause.
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception, so the stack trace leads back to the reflective failure.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * Throws any throwable without declaring it: T is inferred as RuntimeException at each
         * call site, and the cast is erased, so the original object is thrown unchanged. It never
         * returns normally; the RuntimeException return type only lets callers write throw in
         * front of it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
