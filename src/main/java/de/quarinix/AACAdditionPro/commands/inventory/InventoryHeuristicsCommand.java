/*
 * A player-targeted command built on Command2. execute looks up an online player named by the
 * first argument and always replies to the sender. When a second argument is present but
 * isValidName rejects it, it also writes a log line and fires an InventoryHeuristicsEvent carrying
 * that argument. Tab completion offers the names of players online at that moment. Nearly every
 * call goes through a small static wrapper that owns one slot of CallSiteLink.cells. On first use
 * the wrapper gets a CallSite from the bootstrap found by bootstrapHandle and caches it, or its
 * linkage error. From then on it calls the target with invokeExact.
 */
package de.quarinix.AACAdditionPro.commands.inventory;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.CommandPermission;
import de.quarinix.AACAdditionPro.commands.Command2;
import de.quarinix.AACAdditionPro.events.InventoryHeuristicsEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class InventoryHeuristicsCommand extends Command2
{
    public InventoryHeuristicsCommand()
    {
        // The permission comes from a static field read through ReflectionHelper. Both strings are
        // decrypted again each time an instance is built.
        super(AesDecoder.decryptString(""), (byte) 2, false, (CommandPermission) ReflectionHelper.getStaticFieldValue(-1282347741), AesDecoder.decryptString(""));
    }

    @Override
    protected void execute(CommandSender sender, LinkedList arguments)
    {
        // Bukkit's Server.getPlayer returns null when no online player matches the first argument.
        // That case gets a static message and stops.
        var player = getServer(getAACAdditionProInstance()).getPlayer((String) getFirstArgument(arguments));
        // When a player is found, the && in the else-if means isValidName runs only if
        // getOptionalArgument finds a second argument.
        if (player == null) {
            sender.sendMessage((String) ReflectionHelper.getStaticFieldValue(1667362078));
            return;
        }
        else if (getOptionalArgument(arguments, 1) != null && !isValidName((String) getArgumentAtIndex(arguments, 1)))
        {
            // Nested calls run innermost first. A new StringBuilder goes through appendPart5 with
            // a static string, then appendPart4 with a ChatColor, appendPart3 with decrypted text,
            // appendPart2 with the converted second argument, appendPart1 with more decrypted text
            // and appendPart0 with the player's name. finishMessage then produces the String that
            // is sent.
            sender.sendMessage(finishMessage(appendPart0(appendPart1(appendPart2(appendPart3(appendPart4(appendPart5(new StringBuilder(), (String) ReflectionHelper.getStaticFieldValue(926346527)), (ChatColor) ReflectionHelper.getStaticFieldValue(780791080)), AesDecoder.decryptString("")), nameForMessage((String) getArgumentAtPosition(arguments, 1))), AesDecoder.decryptString("")), player.getName())));
            // Built the same way from a StringBuilder seeded with decrypted text, passing through
            // appendPart9, appendPart8 and appendPart7 in that order. finishLogLine yields the
            // String handed to logLine.
            logLine(finishLogLine(appendPart7(appendPart8(appendPart9(new StringBuilder(AesDecoder.decryptString("")), nameForLog((String) getArgumentAtSlot(arguments, 1))), AesDecoder.decryptString("")), player.getName())));
            // Only this branch fires the event, always with true. Bukkit's callEvent runs the
            // registered listeners before returning.
            getPluginServer(getAACAdditionProForEvent()).getPluginManager().callEvent(new InventoryHeuristicsEvent(player, true, transformName((String) getArgumentAtOffset(arguments, 1))));
            return;
        }
        // Reached when a player was found and either no second argument was given or isValidName
        // accepted it. No log line or event is produced here.
        sender.sendMessage(finishSenderMessage(appendPart10(appendPart11(appendPart12(new StringBuilder(), (String) ReflectionHelper.getStaticFieldValue(926346527)), (ChatColor) ReflectionHelper.getStaticFieldValue(780791080)), AesDecoder.decryptString(""))));
    }

    /**
     * Builds a new list on each call, passing each online player's name to addPlayerName; its
     * boolean result is ignored.
     */
    protected ArrayList getOnlinePlayerNames()
    {
        var message = new ArrayList<>();
        for (var player : this.getOnlineServer(this.getAACAdditionProForPlayers()).getOnlinePlayers()) {
            this.addPlayerName(message, player.getName());
        }
        return message;
    }

    @Override
    protected List getTabCompletions()
    {
        // Takes no input, so the completions do not depend on what has been typed.
        return getOnlinePlayerNames();
    }

    // Bootstrap for the dynamically linked call sites below: resolves the target method by its numeric key.
    private static Object createCallSite(Object lookup, Object key, Object type) {
        try {
            // The throw in the false branch lets the ClassNotFoundException catch compile, since
            // Java rejects catching a checked exception the try block cannot throw.
            if (false) { throw (ClassNotFoundException) null; }
            // The key string is parsed in base 32, so "1v" would give 63.
            // ReflectionHelper.findMethod maps that number to a Method. unreflect makes a handle
            // with this lookup's access, and asType adapts it to the call-site type.
            // ConstantCallSite then fixes the target for good.
            return new ConstantCallSite(((MethodHandles.Lookup)lookup).unreflect(ReflectionHelper.findMethod(Integer.valueOf((String)key, 32))).asType((MethodType)type));
        } catch (ClassNotFoundException | IllegalAccessException exc) {
            // Both checked failures surface as BootstrapMethodError, which CallSiteLink.site
            // rethrows unchanged because it is an Error.
            throw new BootstrapMethodError(exc);
        }    
    }

    private static Object getFirstArgument(Object arg0) {
        // Uses cell 0: the first call links and caches, and later calls reuse the cached link. A
        // failed link stores its LinkageError, which is rethrown on every call without retrying.
        // invokeExact needs the call's static type, (Object)Object here, to equal singleObjectType
        // exactly, so the cast and argument type must not change.
        CallSiteLink link = CallSiteLink.cells.get(0);if (link == null) {try {link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", singleObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(0,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the static method in this class with the type bootstrapType
        // gives; every other wrapper asks for it when linking. A failed lookup is turned into a
        // LinkageError by CallSiteLink.failure and cached like any linking error.
        CallSiteLink link = CallSiteLink.cells.get(1);if (link == null) {try {link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(InventoryHeuristicsCommand.class,"",bootstrapType()),null);} catch (ReflectiveOperationException exc) {link = CallSiteLink.keep(1,null,CallSiteLink.failure(exc));} catch (LinkageError error) {link = CallSiteLink.keep(1,null,error);}}return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // Three Object parameters and an Object result, matching the lookup, key and type that
        // site passes and the signature of createCallSite.
        Class<?>[] lct = {Object.class,Object.class,Object.class};return MethodType.methodType(Object.class, lct);
    }

    private static MethodType singleObjectType() {
        // Shared by wrappers that take and return one Object. Each call builds a new MethodType,
        // and MethodType equality is by value, so the repeated instances still compare equal.
        Class<?>[] lct = {Object.class};return MethodType.methodType(Object.class, lct);
    }

    private static Server getServer(Object arg0) {
        // Same pattern with cell 2. The Server cast matches serverType, and getPluginServer and
        // getOnlineServer share that type through cells 25 and 31.
        CallSiteLink link = CallSiteLink.cells.get(2);if (link == null) {try {link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(2,null,error);}}try {return (Server)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType serverType() {
        Class<?>[] lct = {Object.class};return MethodType.methodType(Server.class, lct);
    }

    private static AACAdditionPro getAACAdditionProInstance() {
        // No arguments, so invokeExact is called with none and aacType has no parameters.
        // getAACAdditionProForEvent and getAACAdditionProForPlayers repeat this in cells 26 and
        // 32.
        CallSiteLink link = CallSiteLink.cells.get(3);if (link == null) {try {link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", aacType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(3,null,error);}}try {return (AACAdditionPro)((CallSite)link.get()).getTarget().invokeExact();} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType aacType() {
        Class<?>[] lct = {};return MethodType.methodType(AACAdditionPro.class, lct);
    }

    private static Object getOptionalArgument(Object arg0, int arg1) {
        // The int stays primitive both here and in objectIntType; boxing it would break
        // invokeExact's exact type match.
        CallSiteLink link = CallSiteLink.cells.get(4);if (link == null) {try {link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(4,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType objectIntType() {
        Class<?>[] lct = {Object.class,int.class};return MethodType.methodType(Object.class, lct);
    }

    private static boolean isValidName(Object arg0) {
        // The (boolean) cast is what makes the call's return type match booleanObjectType.
        CallSiteLink link = CallSiteLink.cells.get(5);if (link == null) {try {link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(5,null,error);}}try {return (boolean)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType booleanObjectType() {
        Class<?>[] lct = {Object.class};return MethodType.methodType(boolean.class, lct);
    }

    private static Object getArgumentAtIndex(Object arg0, int arg1) {
        // getArgumentAtIndex, getArgumentAtPosition, getArgumentAtSlot and getArgumentAtOffset
        // share objectIntType but hold cells 6, 15, 22 and 24. Each therefore links and caches
        // separately, even when called with the same arguments.
        CallSiteLink link = CallSiteLink.cells.get(6);if (link == null) {try {link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(6,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static String finishMessage(Object arg0) {
        // finishMessage, nameForMessage, finishLogLine, nameForLog, transformName and
        // finishSenderMessage all take one Object and return String through stringObjectType.
        CallSiteLink link = CallSiteLink.cells.get(7);if (link == null) {try {link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(7,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType stringObjectType() {
        Class<?>[] lct = {Object.class};return MethodType.methodType(String.class, lct);
    }

    private static StringBuilder appendPart0(Object arg0, Object arg1) {
        // Every appendPart wrapper uses objectPairBuilderType, (Object, Object)StringBuilder, each
        // in its own cell: 8 to 13, 18 to 20 and 28 to 30.
        CallSiteLink link = CallSiteLink.cells.get(8);if (link == null) {try {link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(8,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType objectPairBuilderType() {
        Class<?>[] lct = {Object.class,Object.class};return MethodType.methodType(StringBuilder.class, lct);
    }

    private static StringBuilder appendPart1(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(9);if (link == null) {try {link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(9,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart2(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(10);if (link == null) {try {link = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(10,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart3(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(11);if (link == null) {try {link = CallSiteLink.keep(11, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(11,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart4(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(12);if (link == null) {try {link = CallSiteLink.keep(12, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(12,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart5(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(13);if (link == null) {try {link = CallSiteLink.keep(13, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(13,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static String nameForMessage(Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(14);if (link == null) {try {link = CallSiteLink.keep(14, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(14,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static Object getArgumentAtPosition(Object arg0, int arg1) {
        CallSiteLink link = CallSiteLink.cells.get(15);if (link == null) {try {link = CallSiteLink.keep(15, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(15,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static void logLine(Object arg0) {
        // With a void target, invokeExact is a bare statement with no cast, which matches
        // voidObjectType's void return.
        CallSiteLink link = CallSiteLink.cells.get(16);if (link == null) {try {link = CallSiteLink.keep(16, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(16,null,error);}}try {((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType voidObjectType() {
        Class<?>[] lct = {Object.class};return MethodType.methodType(void.class, lct);
    }

    private static String finishLogLine(Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(17);if (link == null) {try {link = CallSiteLink.keep(17, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(17,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart7(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(18);if (link == null) {try {link = CallSiteLink.keep(18, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(18,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart8(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(19);if (link == null) {try {link = CallSiteLink.keep(19, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(19,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart9(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(20);if (link == null) {try {link = CallSiteLink.keep(20, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(20,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static String nameForLog(Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(21);if (link == null) {try {link = CallSiteLink.keep(21, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(21,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static Object getArgumentAtSlot(Object arg0, int arg1) {
        CallSiteLink link = CallSiteLink.cells.get(22);if (link == null) {try {link = CallSiteLink.keep(22, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(22,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static String transformName(Object arg0) {
        // Its String result goes straight into the InventoryHeuristicsEvent constructor.
        CallSiteLink link = CallSiteLink.cells.get(23);if (link == null) {try {link = CallSiteLink.keep(23, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(23,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static Object getArgumentAtOffset(Object arg0, int arg1) {
        CallSiteLink link = CallSiteLink.cells.get(24);if (link == null) {try {link = CallSiteLink.keep(24, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(24,null,error);}}try {return (Object)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static Server getPluginServer(Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(25);if (link == null) {try {link = CallSiteLink.keep(25, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(25,null,error);}}try {return (Server)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static AACAdditionPro getAACAdditionProForEvent() {
        CallSiteLink link = CallSiteLink.cells.get(26);if (link == null) {try {link = CallSiteLink.keep(26, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", aacType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(26,null,error);}}try {return (AACAdditionPro)((CallSite)link.get()).getTarget().invokeExact();} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static String finishSenderMessage(Object arg0) {
        // Cell 27; this produces the reply sent when no event is fired.
        CallSiteLink link = CallSiteLink.cells.get(27);if (link == null) {try {link = CallSiteLink.keep(27, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(27,null,error);}}try {return (String)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart10(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(28);if (link == null) {try {link = CallSiteLink.keep(28, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(28,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart11(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(29);if (link == null) {try {link = CallSiteLink.keep(29, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(29,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static StringBuilder appendPart12(Object arg0, Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(30);if (link == null) {try {link = CallSiteLink.keep(30, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBuilderType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(30,null,error);}}try {return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static Server getOnlineServer(Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(31);if (link == null) {try {link = CallSiteLink.keep(31, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(31,null,error);}}try {return (Server)((CallSite)link.get()).getTarget().invokeExact(arg0);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static AACAdditionPro getAACAdditionProForPlayers() {
        CallSiteLink link = CallSiteLink.cells.get(32);if (link == null) {try {link = CallSiteLink.keep(32, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", aacType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(32,null,error);}}try {return (AACAdditionPro)((CallSite)link.get()).getTarget().invokeExact();} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static boolean addPlayerName(Object arg0, Object arg1) {
        // Cell 33 is the last index of the 34-slot array. The (boolean) cast matches
        // objectPairBooleanType.
        CallSiteLink link = CallSiteLink.cells.get(33);if (link == null) {try {link = CallSiteLink.keep(33, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBooleanType()),null);} catch (LinkageError error) {link = CallSiteLink.keep(33,null,error);}}try {return (boolean)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable thrown) {throw CallSiteLink.pass(thrown);}
    }

    private static MethodType objectPairBooleanType() {
        Class<?>[] lct = {Object.class,Object.class};return MethodType.methodType(boolean.class, lct);
    }

    // Lazily linked, cached call site or the linkage error it failed with.
    private static final class CallSiteLink
    {
        /**
         * One slot for each wrapper index 0 to 33; a null slot means that call site has not been
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(34);
        final Object value;
        final LinkageError error;

        /**
         * A link carries either a value or an error; get consults the error first.
         */
        CallSiteLink(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLink keep(int cell , Object value, LinkageError linkageError) {
            // compareAndSet stores only into an empty slot. When threads race, the first stored
            // link wins and every caller gets that same link back, whatever it built itself.
            cells.compareAndSet(cell,null,new CallSiteLink(value,linkageError));return (CallSiteLink)cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on each use, so a site that failed to link keeps
            // failing the same way.
            if (error != null) {throw error;}return value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            // Errors from the bootstrap pass through unchanged, and other throwables become
            // BootstrapMethodError. A result that is not a CallSite, or whose target type differs
            // from the requested type in arguments[2], is rejected.
            try {Object made = bootstrap.invokeWithArguments((Object[])arguments);if (!(made instanceof CallSite)) { throw new ClassCastException(); }if (!((CallSite)made).getTarget().type().equals(arguments[2])) {throw new WrongMethodTypeException();}return made;} catch (Error error) {throw error;} catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            // Requires a bootstrap with at least two parameters, the first a MethodHandles.Lookup.
            // Its result is passed through an identity handle for the class in arguments[2], which
            // casts it to that class.
            try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments((Object[])arguments));} catch (Error error) {throw error;} catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}
        }

        static LinkageError failure(ReflectiveOperationException reflectiveoperationException) {
            // Returns a cause that already is a LinkageError as it is. Otherwise
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException become the
            // matching Error, and anything else becomes IncompatibleClassChangeError. The
            // original's cause, or the exception itself, is attached.
            if (reflectiveoperationException.getCause() instanceof LinkageError) {return (LinkageError)reflectiveoperationException.getCause();}LinkageError error = new IncompatibleClassChangeError(reflectiveoperationException.getMessage());if (reflectiveoperationException instanceof IllegalAccessException) {error = new IllegalAccessError(reflectiveoperationException.getMessage());}if (reflectiveoperationException instanceof NoSuchMethodException) {error = new NoSuchMethodError(reflectiveoperationException.getMessage());}if (reflectiveoperationException instanceof NoSuchFieldException) {error = new NoSuchFieldError(reflectiveoperationException.getMessage());}error.initCause(reflectiveoperationException.getCause() == null ? reflectiveoperationException : reflectiveoperationException.getCause());return error;
        }

        /**
         * Rethrows any Throwable unchecked. T is inferred as RuntimeException at call sites, so
         * checked exceptions from invokeExact escape unwrapped. It never returns; its return type
         * only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thro) throws T {
            throw (T) thro;
        }
    }
}
