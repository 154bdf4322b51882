/*
 * Builds a static set of check objects and then decides, per check, whether it stays registered.
 * registerChecks constructs fifteen checks and passes each, together with the shared set, to its
 * own wrapper; it then gives the set and handleCheck to forEachCheck. handleCheck reads a boolean
 * from the plugin configuration under a key built from the check's hack type name, then either
 * resets the check and logs, or schedules a one-tick-later call that receives the set and the
 * check, and logs that. Each wrapper links a CallSite on its first call through bootstrapCallSite,
 * keeps it in its own slot of LinkageCell.cells, and calls the target with invokeExact.
 */
package de.quarinix.AACAdditionPro.check;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.crypto.AsyncChatSpamCheck;
import de.quarinix.AACAdditionPro.crypto.ClimbCheck;
import de.quarinix.AACAdditionPro.crypto.CursorTeleportTask;
import de.quarinix.AACAdditionPro.crypto.DamageCheck;
import de.quarinix.AACAdditionPro.crypto.FlyCheck;
import de.quarinix.AACAdditionPro.crypto.InventoryClickCheck;
import de.quarinix.AACAdditionPro.crypto.InventoryHeuristicsCheck;
import de.quarinix.AACAdditionPro.crypto.ScaffoldCheck;
import de.quarinix.AACAdditionPro.crypto.SpeedCheck;
import de.quarinix.AACAdditionPro.crypto.SprintMoveCheck;
import de.quarinix.AACAdditionPro.crypto.VisibilityCheck;
import de.quarinix.AACAdditionPro.check2.MovementCheck;
import de.quarinix.AACAdditionPro.check2.MovementCheck2;
import de.quarinix.AACAdditionPro.check2.SprintSneakPacketCheck;
import de.quarinix.AACAdditionPro.util.environment.Environment;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Registers all checks.
 */
public final class CheckRegistry
{
    @Getter
    private static final HashSet checks = new HashSet();

    // Load the checks here
    public static void registerChecks()
    {
        // Construction and the wrapper calls run in this order, one check at a time. An exception
        // from any constructor or wrapper leaves registerChecks at once, so the checks listed
        // after it are never built and forEachCheck never runs.
        addSpeedCheck(checks, new SpeedCheck());
        addSprintMoveCheck(checks, new SprintMoveCheck());
        addAsyncChatSpamCheck(checks, new AsyncChatSpamCheck());
        addInventoryHeuristicsCheck(checks, new InventoryHeuristicsCheck());
        addDamageCheck(checks, new DamageCheck());
        addFlyCheck(checks, new FlyCheck());
        addInventoryClickCheck(checks, new InventoryClickCheck());
        addClimbCheck(checks, new ClimbCheck());
        addScaffoldCheck(checks, new ScaffoldCheck());
        addHeldItemPacketListener(checks, new de.quarinix.AACAdditionPro.check2.HeldItemPacketListener());
        addMovementCheck(checks, new MovementCheck());
        addSprintSneakPacketCheck(checks, new SprintSneakPacketCheck());
        addMovementCheck2(checks, new MovementCheck2());
        addVisibilityCheck(checks, new VisibilityCheck());
        addCursorTeleportTask(checks, new CursorTeleportTask());

        // handle all checks the same way
        forEachCheck(checks, (Consumer<AdditionCheck>) CheckRegistry::handleCheck);
    }

    /**
     * For one check, builds a configuration key from the check's hack type name plus a suffix and
     * reads a boolean for it. If the value is true and the entries from getFlaggedEntries match
     * the plugin's Environment, the check is reset and a completion message is logged. If the
     * value is true but the entries do not match, a removal is scheduled and logged. If the value
     * is false, a different removal task is scheduled and a failure message is logged.
     */
    private static void handleCheck(AdditionCheck check)
    {
        // Only Exception subclasses reach the catch below. Because LinkageCell.pass rethrows
        // target exceptions unchanged, checked exceptions from linked targets land there too. A
        // LinkageError or other Error from a wrapper is not caught and leaves handleCheck.
        try {
            // The arguments run from the innermost call outward: hackTypeName, then appendHackType
            // onto a fresh StringBuilder, then appendSuffixKey, then builderToString, which yields
            // the key. Next, getPlugin and getConfig run, and finally getConfigBoolean reads the
            // value. A false result skips this whole block.
            if (getConfigBoolean(getConfig(getPlugin()), builderToString(appendSuffixKey(appendHackType(new StringBuilder(), hackTypeName(check.getHackType())), AesUtil.decrypt("")))))
            {
                // The environment comes from getEnvironment on the plugin returned by
                // getPluginForCheck; containsEntry is handed that Environment and the check's
                // getFlaggedEntries. Only a true result here keeps the check and calls reset.
                if (containsEntry(check.getFlaggedEntries(), getEnvironment(getPluginForCheck())))
                {
                    check.reset();
                    // The message is a String prefix, the check's configuration name and a suffix,
                    // joined through the append wrappers and turned into a String by
                    // toCompletedMessage. The prefix comes from ReflectionHelper and is cast to
                    // String; a value of any other type raises ClassCastException, which the catch
                    // below handles.
                    logCompleted(toCompletedMessage(appendSuffix(appendConfigName(appendPrefix(new StringBuilder(), (String) ReflectionHelper.getStaticField(-352886150)), check.getConfigName()), AesUtil.decrypt(""))), true);
                    return;
                }
                // Removal is deferred to the next server tick.
                getServer(getPluginForFlag()).getScheduler().scheduleSyncDelayedTask(getPluginForTask(), () -> removeCheck(checks, check), 1L);
                // Same message layout as the completion branch, but built through the Delayed
                // wrappers and toScheduledMessage, and logged through logScheduled.
                logScheduled(toScheduledMessage(appendSuffixDelayed(appendConfigNameDelayed(appendPrefixDelayed(new StringBuilder(), (String) ReflectionHelper.getStaticField(-352886150)), check.getConfigName()), AesUtil.decrypt(""))), true);
                return;
            }
            // Reached only when the configuration value is false. Like the branch above, it waits
            // one tick through the Bukkit scheduler, but it calls removeCheckOnFailure, and the
            // plugin and Server come from their own wrappers and slots.
            getServerForFailure(getPluginForFailure()).getScheduler().scheduleSyncDelayedTask(getPluginForSchedule(), () -> removeCheckOnFailure(checks, check), 1L);
            // Builds the failure message in the same order (prefix, configuration name, suffix)
            // through the Failed wrappers and logs it with logFailed.
            logFailed(toFailedMessage(appendSuffixFailed(appendConfigNameFailed(appendPrefixFailed(new StringBuilder(), (String) ReflectionHelper.getStaticField(-352886150)), check.getConfigName()), AesUtil.decrypt(""))), true);
        } catch (Exception e) {
            // The error message has no prefix, only the configuration name followed by a suffix.
            // printException then receives the caught exception itself.
            printError(toErrorMessage(appendSuffixError(appendConfigNameError(new StringBuilder(), check.getConfigName()), AesUtil.decrypt(""))));
            printException(e);
        }
    }

    // Bootstrap for the call sites below: resolves the target method from its base-32 id.
    private static Object bootstrapCallSite(Object lookup, Object name, Object type) {
        // The Java compiler rejects a catch for a checked exception that the try body cannot
        // throw. This statement never runs, but it makes ClassNotFoundException throwable here so
        // the catch below compiles.
        try {if(false)throw (ClassNotFoundException) null;
        // The call-site name is parsed as a base-32 integer; for example, "1v" gives 1*32 + 31 =
        // 63. That id goes to ReflectionHelper.findMethod, the resulting Method is unreflected
        // with the caller's lookup, and the handle is adapted with asType to the requested type. A
        // ConstantCallSite is returned, so the target is fixed for the life of the slot that keeps
        // it.
        return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) name, 32).intValue())).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Both caught exception types are wrapped in BootstrapMethodError, a LinkageError. The
            // wrappers therefore store the failure in their slot.
            throw new BootstrapMethodError(e);
        }}

    /**
     * Links slot 0 on the first call. If the slot is empty, site runs the bootstrap with this
     * class's lookup and booleanPairType, and a LinkageError raised while doing so is stored in
     * the slot instead. Later calls reuse the kept CallSite, or rethrow the kept error without
     * trying again. invokeExact needs the two Object arguments and the boolean cast to match the
     * target type exactly, so changing either breaks the call with WrongMethodTypeException.
     */
    private static boolean addSpeedCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(0); if (linked == null) try { linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(0, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 1 holds the bootstrap MethodHandle shared by every other wrapper, so it is looked up
     * once. findStatic searches CheckRegistry for a static method of shape (Object, Object,
     * Object)Object, the shape of bootstrapCallSite. A reflective failure is turned into a
     * LinkageError by failure and stored, so every later wrapper link rethrows that error.
     */
    private static MethodHandle bootstrapHandle() { LinkageCell linked = LinkageCell.cells.get(1); if (linked == null) try { linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CheckRegistry.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { linked = LinkageCell.keep(1, null, LinkageCell.failure(e)); } catch (LinkageError e) { linked = LinkageCell.keep(1, null, e); } return (MethodHandle) linked.get(); }

    /**
     * Gives (Object, Object, Object)Object, the exact shape findStatic must match. This shape also
     * lets site pass the lookup, name and type as plain Objects.
     */
    private static MethodType bootstrapType() { Class<?>[] parameters = new Class<?>[3]; parameters[0] = Object.class; parameters[1] = Object.class; parameters[2] = Object.class; return MethodType.methodType(Object.class, parameters); }

    /**
     * Gives (Object, Object)boolean. It is used by every two-argument wrapper that returns a
     * boolean; site compares it against the linked target's type.
     */
    private static MethodType booleanPairType() { Class<?>[] parameters = new Class<?>[2]; parameters[0] = Object.class; parameters[1] = Object.class; return MethodType.methodType(boolean.class, parameters); }

    /**
     * Same linking as addSpeedCheck, kept in slot 2. It passes the set and a new SprintMoveCheck.
     */
    private static boolean addSprintMoveCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(2); if (linked == null) try { linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(2, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 3, shape (Object, Object)boolean. It receives the set and a new AsyncChatSpamCheck.
     */
    private static boolean addAsyncChatSpamCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(3); if (linked == null) try { linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(3, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 4, shape (Object, Object)boolean. It receives the set and a new
     * InventoryHeuristicsCheck.
     */
    private static boolean addInventoryHeuristicsCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(4); if (linked == null) try { linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(4, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 5, shape (Object, Object)boolean. It receives the set and a new DamageCheck.
     */
    private static boolean addDamageCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(5); if (linked == null) try { linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(5, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 6, shape (Object, Object)boolean. It receives the set and a new FlyCheck.
     */
    private static boolean addFlyCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(6); if (linked == null) try { linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(6, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 7, shape (Object, Object)boolean. It receives the set and a new InventoryClickCheck.
     */
    private static boolean addInventoryClickCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(7); if (linked == null) try { linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(7, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 8, shape (Object, Object)boolean. It receives the set and a new ClimbCheck.
     */
    private static boolean addClimbCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(8); if (linked == null) try { linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(8, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 9, shape (Object, Object)boolean. It receives the set and a new ScaffoldCheck.
     */
    private static boolean addScaffoldCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(9); if (linked == null) try { linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(9, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 10, shape (Object, Object)boolean. It receives the set and a new
     * HeldItemPacketListener.
     */
    private static boolean addHeldItemPacketListener(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(10); if (linked == null) try { linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(10, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 11, shape (Object, Object)boolean. It receives the set and a new MovementCheck.
     */
    private static boolean addMovementCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(11); if (linked == null) try { linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(11, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 12, shape (Object, Object)boolean. It receives the set and a new
     * SprintSneakPacketCheck.
     */
    private static boolean addSprintSneakPacketCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(12); if (linked == null) try { linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(12, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 13, shape (Object, Object)boolean. It receives the set and a new MovementCheck2.
     */
    private static boolean addMovementCheck2(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(13); if (linked == null) try { linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(13, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 14, shape (Object, Object)boolean. It receives the set and a new VisibilityCheck.
     */
    private static boolean addVisibilityCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(14); if (linked == null) try { linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(14, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 15, the last of the registration wrappers. It receives the set and a new
     * CursorTeleportTask.
     */
    private static boolean addCursorTeleportTask(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(15); if (linked == null) try { linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(15, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 16, linked with voidPairType, so there is no cast and no return value. It receives the
     * set and the Consumer built in registerChecks.
     */
    private static void forEachCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(16); if (linked == null) try { linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(16, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object, Object)void. It is used only by forEachCheck.
     */
    private static MethodType voidPairType() { Class<?>[] parameters = new Class<?>[2]; parameters[0] = Object.class; parameters[1] = Object.class; return MethodType.methodType(void.class, parameters); }

    /**
     * Slot 17. It receives the FileConfiguration and the built key as Objects and returns a
     * primitive boolean, so a target that returns a Boolean object fails the type check in site.
     */
    private static boolean getConfigBoolean(Object config, Object key) { LinkageCell linked = LinkageCell.cells.get(17); if (linked == null) try { linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(17, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(config, key); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 18, linked with configType. The plugin goes in as Object and the cast to
     * FileConfiguration must match the target's return type exactly.
     */
    private static FileConfiguration getConfig(Object plugin) { LinkageCell linked = LinkageCell.cells.get(18); if (linked == null) try { linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", configType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(18, null, e); } try { return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(plugin); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object)FileConfiguration, the shape getConfig links with.
     */
    private static MethodType configType() { Class<?>[] parameters = new Class<?>[1]; parameters[0] = Object.class; return MethodType.methodType(FileConfiguration.class, parameters); }

    /**
     * Slot 19, with no arguments. invokeExact() with the AACAdditionPro cast must match
     * pluginType.
     */
    private static AACAdditionPro getPlugin() { LinkageCell linked = LinkageCell.cells.get(19); if (linked == null) try { linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(19, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives ()AACAdditionPro. It is shared by the five plugin wrappers, each of which links in its
     * own slot.
     */
    private static MethodType pluginType() { Class<?>[] parameters = new Class<?>[0]; return MethodType.methodType(AACAdditionPro.class, parameters); }

    /**
     * Slot 20. It turns the built key's StringBuilder into the String that getConfigBoolean
     * receives.
     */
    private static String builderToString(Object builder) { LinkageCell linked = LinkageCell.cells.get(20); if (linked == null) try { linked = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(20, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object)String. It is used by every wrapper that produces a String from one argument.
     */
    private static MethodType stringType() { Class<?>[] parameters = new Class<?>[1]; parameters[0] = Object.class; return MethodType.methodType(String.class, parameters); }

    /**
     * Slot 21. It receives the builder and the decrypted key suffix, and its StringBuilder result
     * goes to builderToString.
     */
    private static StringBuilder appendSuffixKey(Object builder, Object suffix) { LinkageCell linked = LinkageCell.cells.get(21); if (linked == null) try { linked = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(21, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object, Object)StringBuilder. It is the shape of every append wrapper, so each one's
     * return value can go straight into the next call.
     */
    private static MethodType builderPairType() { Class<?>[] parameters = new Class<?>[2]; parameters[0] = Object.class; parameters[1] = Object.class; return MethodType.methodType(StringBuilder.class, parameters); }

    /**
     * Slot 22, the first append of the key. It receives a fresh StringBuilder and the name from
     * hackTypeName.
     */
    private static StringBuilder appendHackType(Object builder, Object hackType) { LinkageCell linked = LinkageCell.cells.get(22); if (linked == null) try { linked = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(22, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, hackType); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 23. It receives the value of check.getHackType(), and its String result goes into
     * appendHackType.
     */
    private static String hackTypeName(Object hackType) { LinkageCell linked = LinkageCell.cells.get(23); if (linked == null) try { linked = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(23, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(hackType); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 24, shape (Object, Object)boolean. Its result alone decides between reset and scheduled
     * removal.
     */
    private static boolean containsEntry(Object entries, Object environment) { LinkageCell linked = LinkageCell.cells.get(24); if (linked == null) try { linked = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(24, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(entries, environment); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 25, linked with environmentType. It receives the plugin returned by getPluginForCheck.
     */
    private static Environment getEnvironment(Object plugin) { LinkageCell linked = LinkageCell.cells.get(25); if (linked == null) try { linked = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", environmentType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(25, null, e); } try { return (Environment) ((CallSite) linked.get()).getTarget().invokeExact(plugin); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object)Environment, the shape getEnvironment links with.
     */
    private static MethodType environmentType() { Class<?>[] parameters = new Class<?>[1]; parameters[0] = Object.class; return MethodType.methodType(Environment.class, parameters); }

    /**
     * Slot 26. Same shape as getPlugin, but linked on its own; it supplies the plugin used for the
     * Environment lookup.
     */
    private static AACAdditionPro getPluginForCheck() { LinkageCell linked = LinkageCell.cells.get(26); if (linked == null) try { linked = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(26, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 27, shape (Object, boolean)void. The boolean is passed as a primitive, so the literal
     * true in handleCheck needs no boxing.
     */
    private static void logCompleted(Object message, boolean check) { LinkageCell linked = LinkageCell.cells.get(27); if (linked == null) try { linked = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(27, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(message, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object, boolean)void. It is shared by logCompleted, logScheduled and logFailed.
     */
    private static MethodType voidObjectBooleanType() { Class<?>[] parameters = new Class<?>[2]; parameters[0] = Object.class; parameters[1] = boolean.class; return MethodType.methodType(void.class, parameters); }

    /**
     * Slot 28. It turns the completion message's builder into the String handed to logCompleted.
     */
    private static String toCompletedMessage(Object builder) { LinkageCell linked = LinkageCell.cells.get(28); if (linked == null) try { linked = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(28, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 29. It adds the decrypted suffix last, after the configuration name.
     */
    private static StringBuilder appendSuffix(Object builder, Object suffix) { LinkageCell linked = LinkageCell.cells.get(29); if (linked == null) try { linked = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(29, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 30. It adds the check's configuration name after the prefix.
     */
    private static StringBuilder appendConfigName(Object builder, Object configName) { LinkageCell linked = LinkageCell.cells.get(30); if (linked == null) try { linked = LinkageCell.keep(30, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(30, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, configName); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 31, the first append of the completion message. It receives a fresh StringBuilder and
     * the prefix from ReflectionHelper.
     */
    private static StringBuilder appendPrefix(Object builder, Object prefix) { LinkageCell linked = LinkageCell.cells.get(31); if (linked == null) try { linked = LinkageCell.keep(31, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(31, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, prefix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 32. It supplies the plugin that owns the task scheduled for removeCheck.
     */
    private static AACAdditionPro getPluginForTask() { LinkageCell linked = LinkageCell.cells.get(32); if (linked == null) try { linked = LinkageCell.keep(32, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(32, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 33. It is called only from the scheduled task, so its first linking happens one tick
     * after handleCheck, on the main server thread.
     */
    private static boolean removeCheck(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(33); if (linked == null) try { linked = LinkageCell.keep(33, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(33, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 34, linked with serverType. Its getScheduler() result schedules the removeCheck task.
     */
    private static Server getServer(Object plugin) { LinkageCell linked = LinkageCell.cells.get(34); if (linked == null) try { linked = LinkageCell.keep(34, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(34, null, e); } try { return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object)Server. It is shared by getServer and getServerForFailure.
     */
    private static MethodType serverType() { Class<?>[] parameters = new Class<?>[1]; parameters[0] = Object.class; return MethodType.methodType(Server.class, parameters); }

    /**
     * Slot 35. It supplies the plugin passed to getServer.
     */
    private static AACAdditionPro getPluginForFlag() { LinkageCell linked = LinkageCell.cells.get(35); if (linked == null) try { linked = LinkageCell.keep(35, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(35, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 36. It logs the message telling that removal was scheduled, with the literal true as
     * its second argument.
     */
    private static void logScheduled(Object message, boolean check) { LinkageCell linked = LinkageCell.cells.get(36); if (linked == null) try { linked = LinkageCell.keep(36, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(36, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(message, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 37. It turns the scheduled-removal message into a String.
     */
    private static String toScheduledMessage(Object builder) { LinkageCell linked = LinkageCell.cells.get(37); if (linked == null) try { linked = LinkageCell.keep(37, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(37, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 38. It appends the decrypted suffix of the scheduled-removal message.
     */
    private static StringBuilder appendSuffixDelayed(Object builder, Object suffix) { LinkageCell linked = LinkageCell.cells.get(38); if (linked == null) try { linked = LinkageCell.keep(38, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(38, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 39. It appends the configuration name of the scheduled-removal message.
     */
    private static StringBuilder appendConfigNameDelayed(Object builder, Object configName) { LinkageCell linked = LinkageCell.cells.get(39); if (linked == null) try { linked = LinkageCell.keep(39, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(39, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, configName); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 40. It starts the scheduled-removal message from a fresh builder and the prefix.
     */
    private static StringBuilder appendPrefixDelayed(Object builder, Object prefix) { LinkageCell linked = LinkageCell.cells.get(40); if (linked == null) try { linked = LinkageCell.keep(40, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(40, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, prefix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 41. It supplies the plugin that owns the removeCheckOnFailure task.
     */
    private static AACAdditionPro getPluginForSchedule() { LinkageCell linked = LinkageCell.cells.get(41); if (linked == null) try { linked = LinkageCell.keep(41, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(41, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 42, called only from the task scheduled when the configuration value is false. It
     * receives the shared set and the captured check.
     */
    private static boolean removeCheckOnFailure(Object checks, Object check) { LinkageCell linked = LinkageCell.cells.get(42); if (linked == null) try { linked = LinkageCell.keep(42, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(42, null, e); } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checks, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 43. It gives the Server whose scheduler queues the removeCheckOnFailure task.
     */
    private static Server getServerForFailure(Object plugin) { LinkageCell linked = LinkageCell.cells.get(43); if (linked == null) try { linked = LinkageCell.keep(43, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(43, null, e); } try { return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 44. It supplies the plugin passed to getServerForFailure.
     */
    private static AACAdditionPro getPluginForFailure() { LinkageCell linked = LinkageCell.cells.get(44); if (linked == null) try { linked = LinkageCell.keep(44, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(44, null, e); } try { return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact(); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 45. It logs the failure message with the literal true.
     */
    private static void logFailed(Object message, boolean check) { LinkageCell linked = LinkageCell.cells.get(45); if (linked == null) try { linked = LinkageCell.keep(45, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectBooleanType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(45, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(message, check); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 46. It turns the failure message builder into a String.
     */
    private static String toFailedMessage(Object builder) { LinkageCell linked = LinkageCell.cells.get(46); if (linked == null) try { linked = LinkageCell.keep(46, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(46, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 47. It appends the decrypted suffix of the failure message.
     */
    private static StringBuilder appendSuffixFailed(Object builder, Object suffix) { LinkageCell linked = LinkageCell.cells.get(47); if (linked == null) try { linked = LinkageCell.keep(47, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(47, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 48. It appends the configuration name of the failure message.
     */
    private static StringBuilder appendConfigNameFailed(Object builder, Object configName) { LinkageCell linked = LinkageCell.cells.get(48); if (linked == null) try { linked = LinkageCell.keep(48, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(48, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, configName); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 49. It starts the failure message with the prefix.
     */
    private static StringBuilder appendPrefixFailed(Object builder, Object prefix) { LinkageCell linked = LinkageCell.cells.get(49); if (linked == null) try { linked = LinkageCell.keep(49, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(49, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, prefix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 50, shape (Object)void. It runs inside the catch of handleCheck, so anything it throws
     * leaves handleCheck unhandled.
     */
    private static void printError(Object message) { LinkageCell linked = LinkageCell.cells.get(50); if (linked == null) try { linked = LinkageCell.keep(50, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(50, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(message); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Gives (Object)void. It is shared by printError and printException.
     */
    private static MethodType voidObjectType() { Class<?>[] parameters = new Class<?>[1]; parameters[0] = Object.class; return MethodType.methodType(void.class, parameters); }

    /**
     * Slot 51. It turns the error message builder into a String.
     */
    private static String toErrorMessage(Object builder) { LinkageCell linked = LinkageCell.cells.get(51); if (linked == null) try { linked = LinkageCell.keep(51, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(51, null, e); } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 52. It appends the decrypted suffix to the error message.
     */
    private static StringBuilder appendSuffixError(Object builder, Object suffix) { LinkageCell linked = LinkageCell.cells.get(52); if (linked == null) try { linked = LinkageCell.keep(52, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(52, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, suffix); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 53. It starts the error message with the configuration name only, without a prefix.
     */
    private static StringBuilder appendConfigNameError(Object builder, Object configName) { LinkageCell linked = LinkageCell.cells.get(53); if (linked == null) try { linked = LinkageCell.keep(53, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(53, null, e); } try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, configName); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    /**
     * Slot 54, the highest slot. It receives the caught exception.
     */
    private static void printException(Object exception) { LinkageCell linked = LinkageCell.cells.get(54); if (linked == null) try { linked = LinkageCell.keep(54, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType()), null); } catch (LinkageError e) { linked = LinkageCell.keep(54, null, e); } try { ((CallSite) linked.get()).getTarget().invokeExact(exception); } catch (Throwable hiddenReturnValue) { throw LinkageCell.pass(hiddenReturnValue); } }

    // Links each call site once and caches either its target or the linkage error.
    private static final class LinkageCell {
        /**
         * Slots run from 0 to 54, and each wrapper has a fixed index. A new wrapper needs an
         * unused index and a larger length; cells.get(55) on this array throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(55);
        /**
         * Holds the CallSite, or, for slot 1, the bootstrap MethodHandle. It is null when linking
         * failed.
         */
        final Object value;
        /**
         * Not null only when linking failed. get then rethrows this same error instance on every
         * call.
         */
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet writes only into an empty slot, so when two threads link at once the first
         * stored result wins. Both then read the slot back and use that one value, even if this
         * thread's own bootstrap result is dropped.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new LinkageCell(value, error)); return cells.get(cell); }
        /**
         * A stored failure is thrown rather than returned, so wrappers never invoke a missing
         * target and linking is never tried again.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap and checks its result before it is stored. Any Error passes through
         * unchanged; every other Throwable is wrapped in BootstrapMethodError, which the wrapper's
         * LinkageError catch then stores.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) { try {
            // The arguments are the caller's Lookup, a name and a MethodType, given in the order
            // bootstrapType declares.
            final Object made = bootstrap.invokeWithArguments(arguments);
            // A bootstrap that returns anything other than a CallSite is rejected here, before the
            // result could be stored.
            if (!(made instanceof CallSite)) throw new ClassCastException();
            // The target must have exactly the requested type. The wrapper's invokeExact depends
            // on this match, so a mismatch fails here at link time instead.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return made;
        } catch (Error error) { throw error; } catch (Throwable missing) { throw new BootstrapMethodError(missing); }}
        /**
         * Calls a bootstrap and returns its result after passing it through an identity handle of
         * the requested class, so the value must convert to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) { try {
            // The bootstrap must take at least two parameters and its first one must be a Lookup;
            // otherwise the call is refused before it is made.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            // For this method, arguments[2] is the Class the result must have, where site expects
            // a MethodType in the same place.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) { throw error; } catch (Throwable missing) { throw new BootstrapMethodError(missing); }}
        /**
         * Turns a reflective exception into a LinkageError. If the exception's cause is already a
         * LinkageError, that cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflective) { if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            // IncompatibleClassChangeError is the default for any other kind. For example, a
            // ClassNotFoundException ends up here.
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            // The checks run in order and each match replaces the previous error. With the
            // standard exception classes only one of the three can match.
            if (reflective instanceof IllegalAccessException) error = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) error = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) error = new NoSuchFieldError(reflective.getMessage());
            // The cause is the original exception's own cause when there is one; otherwise it is
            // the reflective exception itself. For example, a NoSuchMethodException with no cause
            // becomes a NoSuchMethodError whose cause is that exception.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error; }
        /**
         * Throws any Throwable without the compiler's checked-exception rules, since T is inferred
         * as RuntimeException at each call. The declared return type lets callers write "throw
         * pass(...)", so the compiler sees that the wrapper ends there. The method never returns.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable original) throws T { throw (T) original; }
    }
}
