/*
 * Answers the plugin's root chat command and its tab completion. onCommand first checks the
 * command against a value stored on this instance. It then sends a version line when there are no
 * arguments, or a fixed message for one recognised first argument. Otherwise it hands a copied
 * argument list to the first sub-command whose value matches args[0], or falls back to a usage
 * message. onTabComplete walks the sub-command tree along the typed arguments and collects names
 * or aliases from the command it lands on. Each helper such as matchesCommand calls a method
 * handle that is linked on first use through bootstrap and cached in its own slot of a shared
 * array of 51 Linkage cells, so a link failure is stored once and rethrown on every later call.
 */
package de.quarinix.AACAdditionPro.crypto2;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.commands.Command2;
import de.quarinix.AACAdditionPro.commands.toggle.ListSubCommand;
import de.quarinix.AACAdditionPro.commands.toggle.RootCommand;
import de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Registered as both executor and tab completer. It declares no instance fields of its own, so
 * each per-command value it compares is read through Dispatcher.getField with a numeric key.
 */
public final class AdditionCommand extends Command2 implements CommandExecutor, TabCompleter
{
    /**
     * Passes two decrypted strings, a zero byte, false and null up to Command2; what each slot
     * means is decided by Command2.
     */
    public AdditionCommand() {
        super(StringDecryptor.decrypt(""), (byte) 0,
              false, null,
              StringDecryptor.decrypt(""));
    }

    /**
     * Returns false only when the first check fails, which Bukkit treats as an unhandled command
     * and answers with the usage from plugin.yml. Every other path sends one message or runs one
     * sub-command and then returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        // commandName(cmd) is compared with the value stored on this instance under key
        // 1053151148. Both helpers resolve to linked handles, so the exact rule for the comparison
        // lives in their targets, not here.
        if(matchesCommand(commandName(cmd), (String) Dispatcher.getField(this, 1053151148))) {
            // No arguments given
            if(args.length == 0)
            {
                // The nested calls run innermost first and pass one StringBuilder along.
                // appendHeader adds the colour from static key 880660437, and appendVersionPrefix
                // adds the text from pluginVersionTag(pluginInstance()). appendLabel adds a
                // decrypted string, appendColorSuffix the colour from key 38522757, and
                // appendVersionNumber the text read from the description of currentPlugin().
                // toText then produces the line that is sent, so changing the nesting changes the
                // order of the pieces.
                sender.sendMessage(toText(appendVersionNumber(appendColorSuffix(appendLabel(appendVersionPrefix(appendHeader(new StringBuilder(),
                                                                                                                             (ChatColor) Dispatcher.getStaticField(880660437)),
                                                                                                                pluginVersionTag(pluginInstance())),
                                                                                            StringDecryptor.decrypt("")),
                                                                                (ChatColor) Dispatcher.getStaticField(38522757)),
                                                              descriptionVersionLabel(descriptionOf(currentPlugin())))));
                return true;
            } else if(isArgument(StringDecryptor.decrypt(""), args[0])) {
                // Built in the same inside-out order: appendLine adds the static String under key
                // -475541606, and appendMiddle adds the same colour the version line starts with
                // (key 880660437). appendTail adds a decrypted string, and toMessage produces the
                // text.
                sender.sendMessage(toMessage(appendTail(appendMiddle(appendLine(new StringBuilder(),
                                                                                (String) Dispatcher.getStaticField(-475541606)),
                                                                     (ChatColor) Dispatcher.getStaticField(880660437)),
                                                        StringDecryptor.decrypt(""))));
                return true;
            } else
            {
                // createSubCommands builds three new sub-command objects in a new HashSet on every
                // call, so nothing carries over between invocations. The order in which they are
                // tried is the set's iteration order, not the array order.
                Iterator iterator = iteratorOf(createSubCommands());
                while(iterator.hasNext())
                {
                    // The iterator is raw, so each element is cast here; an element that is not a
                    // Command2 would end the command with ClassCastException.
                    Command2 subCommand = (Command2) iterator.next();
                    // Each sub-command's value under key 830656430 is matched against args[0]. Tab
                    // completion reads the same key, so both paths compare against the same
                    // per-command value.
                    if(matchesName((String) Dispatcher.getField(subCommand, 830656430), args[0])) {
                        // prepare arguments for sub-subCommand
                        LinkedList<Object> list;
                        // The whole argument array, args[0] included, is copied into a new
                        // LinkedList before initList runs on it. Whatever initList does to the
                        // list, and its ignored return value, never reaches the caller's args
                        // array.
                        initList(list = new LinkedList<>(asList(args)));
                        // Returns true right after the first match, so at most one sub-command
                        // runs and the usage message below is skipped.
                        executeCommand(subCommand, sender, list);
                        return true;
                    }
                }
            }
        } else
            return false;

        // Reached only when no sub-command matched args[0]. appendUsage adds the colour from key
        // 1522061183, appendHelp a decrypted string, and toUsage produces the text. The method
        // still returns true, so Bukkit adds no usage line of its own.
        sender.sendMessage(toUsage(appendHelp(appendUsage(new StringBuilder(),
                                                          (ChatColor) Dispatcher.getStaticField(1522061183)),
                                              StringDecryptor.decrypt(""))));
        return true;
    }

    /**
     * Passes the three freshly built sub-commands through commandList and copies the resulting
     * list into a new HashSet. Callers each get an independent set, and entries that are equal by
     * equals and hashCode collapse into one.
     */
    @Override
    protected HashSet<Command2> createSubCommands()
    {
        Command2[] commands = new Command2[] {
              new ListSubCommand(), new ToggleCommand(), new RootCommand()
        };
        return new HashSet<>(commandList(commands));
    }

    /**
     * Returns a new list on every call, possibly empty but never null. It works in two stages:
     * first it descends the sub-command tree as far as the typed arguments allow. Then, from the
     * command label and arguments, it decides whether to offer the landed command's sub-command
     * names or its matching aliases.
     */
    @Override
    public List onTabComplete(CommandSender sender, Command cmd, String label, String[] previousArguments)
    {
        final List<String> tabCompletions = new ArrayList<>();
        // Starts at the root; after the loop it holds the deepest command reached along the
        // arguments.
        Command2 currentCommand = this;

        // Walk down the sub-command tree along the given arguments.
        for(String arg : previousArguments) {
            // The walk stops at the first null or blank argument. It also stops when the current
            // command has no sub-command set (asCommandSet returns null) or an empty one, since
            // there is nothing further to descend into.
            if(arg == null || isBlank(arg) || asCommandSet(currentCommand) == null || isEmptySet(subCommandSet(currentCommand))) {break;}

            // When no sub-command matches arg, currentCommand stays where it is and the loop moves
            // on to the next argument instead of stopping. For example, with arguments [x, y]
            // where only y matches a child of the root, the walk still ends in that child.
            Iterator iterator = iteratorOfSet(commandSetOf(currentCommand));
            while(iterator.hasNext()) {
                Command2 subCommand = (Command2) iterator.next();
                // Compared against the same per-command value (key 830656430) that onCommand uses.
                // Because of the break, the first match in the set's iteration order wins.
                if(matchesAlias((String) Dispatcher.getField(subCommand, 830656430), arg)) {
                    currentCommand = subCommand;
                    break;
                }
            }
        }

        // Holds the command label and the arguments, filled by addPart and then addArguments. That
        // order decides which element pollHead takes below.
        final ArrayDeque<String> parts = new ArrayDeque<>();
        addPart(parts, commandLabel(cmd));
        addArguments(parts, previousArguments);

        // The value taken by pollHead becomes fixArgument. It is compared with the landed
        // command's value below and later serves as the prefix for alias filtering.
        final String fixArgument = (String) pollHead(parts);
        // First case: fixArgument equals the landed command's value, so every usable sub-command
        // name is offered, with no filtering by what was typed.
        if(equalsName((String) Dispatcher.getField(currentCommand, 830656430), fixArgument)) {
            for(Object option : subCommandNames(currentCommand)) {
                String nextOption = (String) option;
                // Null entries and entries that isNullName rejects are skipped, so they never
                // reach the completion list.
                if(nextOption != null && !isNullName(nextOption)) {
                    addTo(tabCompletions, nextOption);
                }
            }
        } else if(!isEmptyDeque(parts) && startsWithName((String) Dispatcher.getField(currentCommand, 830656430), (String) pollNext(parts))) {
            // Reached only when the deque still has elements and the element pollNext returns
            // satisfies startsWithName against the landed command's value. isEmptyDeque is tested
            // first, so with short-circuit evaluation pollNext never runs on an empty deque.
            for(Object alias : aliasesOf(currentCommand)) {
                String cmdName = (String) alias;
                if(cmdName != null && !isNullAlias(cmdName)) {
                    // An alias is added only if the negated notEqualsAny test with a decrypted
                    // string holds and startsWith accepts it with fixArgument as the second
                    // operand. This filters the aliases by the first polled element.
                    if(!notEqualsAny(StringDecryptor.decrypt(""), cmdName) && startsWith(cmdName, fixArgument)) {
                        addMatch(tabCompletions, cmdName);
                    }
                }
            }
        }

        // If neither case applied the list is empty, which Bukkit passes on as no suggestions.
        return tabCompletions;
    }

    /**
     * Bootstrap for every helper's call site, matching the (lookup, name, type) shape described by
     * lookupType with Object parameters. The name is parsed as a base-32 integer (for example "1f"
     * gives 47) and handed to Dispatcher.resolveMethod. The returned method becomes a handle
     * through the caller's lookup, is adapted to the requested type and is wrapped in a
     * ConstantCallSite, so a site's target never changes after linking.
     */
    private static Object bootstrap(Object l, Object n, Object t) {
        try {
            // Never runs. Its throw lets the try block raise ClassNotFoundException, so that
            // exception is allowed in the multi-catch below.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // asType adapts the unreflected method to the call site's type; a String parameter,
            // for example, becomes Object with a cast inserted. The descriptor checked in
            // Linkage.site then matches exactly. An impossible conversion throws
            // WrongMethodTypeException, which this catch does not handle.
            return new ConstantCallSite(((MethodHandles.Lookup) l).unreflect(Dispatcher.resolveMethod(Integer.valueOf((String) n, 32)))
                    .asType((MethodType) t));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Checked lookup failures become a BootstrapMethodError. Linkage.site passes it
            // through unchanged because it is an Error.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Each helper below follows this pattern with its own cell index: read the cell, link it on
     * first use, store either the call site or the LinkageError, then invoke the target. Two
     * threads linking at once is harmless, because keep stores only the first result and both then
     * use that one.
     */
    private static boolean matchesCommand(Object p0, Object p1) {
        // Cell 0 belongs to this helper. Indices must stay unique and below 51, the size of
        // Linkage.cells.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site rejects any call site whose target type differs from booleanType(),
                // that is (Object, Object)boolean, because the invokeExact below depends on that
                // exact type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught. Storing it makes every later call rethrow the same
                // error instead of trying the link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's own type, formed from the (boolean) cast and the two
            // Object arguments, to equal the target type exactly. Dropping the cast or changing a
            // parameter's static type would raise WrongMethodTypeException at run time.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it. The
            // throw keyword only satisfies the compiler, since pass itself never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves bootstrap once as a static handle of this class, keeps it in cell 1 and shares it
     * with every helper. A reflective failure is converted by Linkage.failure so it can be stored
     * as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AdditionCommand.class, "", lookupType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is checked and cannot be stored as it is; failure
                // maps it to the matching LinkageError subtype.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error, so once this lookup fails, every helper that still has to
        // link fails with that same error.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: three Object parameters and an Object result.
     */
    private static MethodType lookupType() {
        Class<?>[] methodDescriptor = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, methodDescriptor);
    }

    /**
     * Descriptor (Object, Object)boolean, shared by the two-argument boolean helpers such as
     * matchesName, addTo and startsWith.
     */
    private static MethodType booleanType() {
        Class[] methodDescriptor = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, methodDescriptor);
    }

    /**
     * Cell 2; one Object in and String out, so the (String) cast on invokeExact has to stay.
     */
    private static String commandName(Object p0) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object)String, used by commandName, toText, pluginVersionTag,
     * descriptionVersionLabel, toMessage, toUsage and commandLabel.
     */
    private static MethodType stringType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(String.class, methodDescriptor);
    }

    /**
     * Cell 3; the last step of the version message in onCommand.
     */
    private static String toText(Object p0) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; the outermost append of the version message, so it supplies the last text before
     * toText.
     */
    private static StringBuilder appendVersionNumber(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object, Object)StringBuilder for all ten append helpers. Each returns a
     * StringBuilder that the next enclosing call receives.
     */
    private static MethodType builderType() {
        Class[] methodDescriptor = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, methodDescriptor);
    }

    /**
     * Cell 5; adds the second colour of the version line.
     */
    private static StringBuilder appendColorSuffix(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; its second operand in onCommand is a decrypted string.
     */
    private static StringBuilder appendLabel(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; receives the builder straight from appendHeader.
     */
    private static StringBuilder appendVersionPrefix(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the innermost append, so its colour starts the version line.
     */
    private static StringBuilder appendHeader(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; its argument comes from pluginInstance(), which is linked separately in cell 10.
     */
    private static String pluginVersionTag(Object p0) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Takes no arguments. invokeExact() with the (AACAdditionPro) cast must match pluginType(),
     * which has no parameters.
     */
    private static AACAdditionPro pluginInstance() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor ()AACAdditionPro, shared by pluginInstance and currentPlugin. They still use
     * separate cells, 10 and 13, so each is linked on its own.
     */
    private static MethodType pluginType() {
        return MethodType.methodType(AACAdditionPro.class);
    }

    /**
     * Cell 11; reads the text appended at the end of the version line from the description object.
     */
    private static String descriptionVersionLabel(Object p0) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; returns the PluginDescriptionFile that descriptionVersionLabel reads from.
     */
    private static PluginDescriptionFile descriptionOf(Object p0) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", descriptionType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (PluginDescriptionFile) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType descriptionType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(PluginDescriptionFile.class, methodDescriptor);
    }

    /**
     * Cell 13; supplies the plugin whose description feeds the version line.
     */
    private static AACAdditionPro currentPlugin() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14. The first operand is a decrypted string and the second is args[0], which is reached
     * only after args.length was found to be non-zero.
     */
    private static boolean isArgument(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; produces the text of the fixed second message.
     */
    private static String toMessage(Object p0) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; the outermost append of the second message.
     */
    private static StringBuilder appendTail(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendMiddle(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; the innermost append of the second message, taking the static String.
     */
    private static StringBuilder appendLine(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19; yields the raw Iterator over the sub-command set that onCommand walks.
     */
    private static Iterator iteratorOf(Object p0) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object)Iterator, shared by iteratorOf and iteratorOfSet.
     */
    private static MethodType iteratorType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(Iterator.class, methodDescriptor);
    }

    /**
     * Cell 20; decides which sub-command onCommand runs.
     */
    private static boolean matchesName(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21. The (Object) cast on the result keeps the call's return type Object, as
     * objectType() requires, even though onCommand ignores the value.
     */
    private static Object initList(Object p0) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(Object.class, methodDescriptor);
    }

    /**
     * The parameter is typed Object[], so the call type (Object[])List equals toListType().
     * Passing args, a String[], works because the static type here is Object[].
     */
    private static List asList(Object[] p0) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toListType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType toListType() {
        Class[] methodDescriptor = new Class[]{Object[].class};
        return MethodType.methodType(List.class, methodDescriptor);
    }

    /**
     * Cell 23. The target returns void, so invokeExact is used as a statement without a cast to
     * match voidType().
     */
    private static void executeCommand(Object p0, Object p1, Object p2) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object, Object, Object)void, for the sub-command, sender and argument list.
     */
    private static MethodType voidType() {
        Class[] methodDescriptor = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, methodDescriptor);
    }

    /**
     * Cell 24; produces the usage text sent when no sub-command matched.
     */
    private static String toUsage(Object p0) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendHelp(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; the innermost append of the usage message.
     */
    private static StringBuilder appendUsage(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; same descriptor as asList but a separate cell, so the two are linked independently.
     */
    private static List commandList(Object[] p0) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toListType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28; (Object)boolean, used to stop the tab-completion walk at a blank argument.
     */
    private static boolean isBlank(Object p0) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object)boolean for the one-argument tests isBlank, isEmptySet, isNullName,
     * isEmptyDeque and isNullAlias.
     */
    private static MethodType booleanType0() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(Boolean.TYPE, methodDescriptor);
    }

    /**
     * Cell 29; a null result ends the tab-completion walk before any iteration.
     */
    private static HashSet asCommandSet(Object p0) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (HashSet) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(HashSet.class, methodDescriptor);
    }

    /**
     * Cell 30; an empty result also ends the walk.
     */
    private static boolean isEmptySet(Object p0) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType0()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31. Its set is only tested for emptiness, while commandSetOf (cell 33) supplies the set
     * that is actually iterated.
     */
    private static HashSet subCommandSet(Object p0) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (HashSet) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Iterator iteratorOfSet(Object p0) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static HashSet commandSetOf(Object p0) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (HashSet) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34; decides whether the tab-completion walk descends into a sub-command.
     */
    private static boolean matchesAlias(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35; onTabComplete ignores its boolean result.
     */
    private static boolean addPart(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36; its result is the first thing put into the deque.
     */
    private static String commandLabel(Object p0) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The second parameter is Object[], so the call type (Object, Object[])boolean equals
     * booleanArrayType().
     */
    private static boolean addArguments(Object p0, Object[] p1) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanArrayType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanArrayType() {
        Class[] methodDescriptor = new Class[]{Object.class, Object[].class};
        return MethodType.methodType(Boolean.TYPE, methodDescriptor);
    }

    /**
     * Cell 38; its result becomes fixArgument in onTabComplete.
     */
    private static Object pollHead(Object p0) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39; selects the first completion case.
     */
    private static boolean equalsName(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 40; supplies the names offered when fixArgument equals the landed command's value.
     */
    private static List subCommandNames(Object p0) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Descriptor (Object)List, shared by subCommandNames and aliasesOf.
     */
    private static MethodType listType() {
        Class[] methodDescriptor = new Class[]{Object.class};
        return MethodType.methodType(List.class, methodDescriptor);
    }

    private static boolean isNullName(Object p0) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 42; its boolean result is ignored.
     */
    private static boolean addTo(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 43; guards pollNext so it runs only when this test is false.
     */
    private static boolean isEmptyDeque(Object p0) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType0()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 44; compares the landed command's value with the element pollNext returns.
     */
    private static boolean startsWithName(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 45; separate from pollHead (cell 38), although both use objectType().
     */
    private static Object pollNext(Object p0) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 46; supplies the candidates that are then filtered by notEqualsAny and startsWith.
     */
    private static List aliasesOf(Object p0) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean isNullAlias(Object p0) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType0()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 48; onTabComplete negates its result.
     */
    private static boolean notEqualsAny(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 49; called with the alias first and fixArgument second.
     */
    private static boolean startsWith(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 50, the highest index, so another helper would need a larger cells array.
     */
    private static boolean addMatch(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
     */
    private static final class Linkage {
        /**
         * One slot per call site, indexed 0 to 50 by the helpers above. Only keep writes a slot,
         * and once it is set it is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(51);
        /**
         * The helpers store either a value with a null error or a null value with an error; get
         * checks the error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first stored Linkage wins. A thread
         * that lost the race gets the winner's entry from the get that follows, not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error instance every time, so its stack trace always points at
         * the first failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, and checks the result before it is
         * cached.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Both checks throw runtime exceptions inside the try, so they reach the Throwable
                // branch and leave as a BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. Comparing with equals rejects a target
                // whose types differ in any position, for example Object against String.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, such as the BootstrapMethodError from bootstrap, pass through unwrapped,
                // so a LinkageError keeps its type for the helpers' catch.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for a bootstrap that produces a value rather than a call site. The bootstrap
         * must have at least two parameters with Lookup first. Its result is passed through an
         * identity handle for the class in arguments[2], and invoke's type adaptation converts it
         * to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Both argument checks come before the bootstrap runs, so an unsuitable handle
                // fails without being invoked.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise the default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching exception. Example: a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when there is one, else the exception itself.
            // initCause is allowed here because each error was built with a message only.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it. The cast to T is erased, so nothing is
         * checked at run time, and T is inferred as an unchecked type at each call site. The
         * RuntimeException return type lets callers write throw pass(...) so the compiler sees the
         * block end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
