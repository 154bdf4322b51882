/*
 * Builds a command that does no work of its own and hands each invocation to its subcommands,
 * which are a set of two instances, one of AdditionSubcommand and one of
 * InventoryHeuristicsCommand. That list is produced through a call site created on first use:
 * linkSubcommands asks linkBootstrapHandle for a bootstrap handle, runs it through
 * LinkageCell.site and calls the resulting target. Both the handle and the call site are kept in a
 * shared two-slot atomic array, so each is built at most once per class and later calls reuse it.
 * A failure while building either one is stored as a LinkageError and thrown again on every later
 * call instead of being retried.
 */
package de.quarinix.AACAdditionPro.commands.toggle;

import de.quarinix.AACAdditionPro.CommandPermission;
import de.quarinix.AACAdditionPro.commands.Command2;
import de.quarinix.AACAdditionPro.commands.inventory.AdditionSubcommand;
import de.quarinix.AACAdditionPro.commands.inventory.InventoryHeuristicsCommand;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.CommandSender;

public final class RootCommand extends Command2
{
    public RootCommand()
    {
        super(AesCipher.decrypt(""), (byte) 1, false, (CommandPermission) MemberResolver.getStaticFieldValue(-1014137431), AesCipher.decrypt(""));
    }

    /**
     * @param args all arguments the command was executed with
     */
    @Override
    protected void execute(final CommandSender sender, final LinkedList<String> args)
    {
        // The whole argument list goes unchanged to executeSubcommand, so choosing and running a
        // subcommand happens entirely there.
        executeSubcommand(sender, args);
    }

    /**
     * @return the subcommands of this command
     */
    @Override
    protected HashSet<Command2> createSubCommands()
    {
        return new HashSet<>(linkSubcommands(new Command2[]
                                                     {
                                                             new AdditionSubcommand(),
                                                             new InventoryHeuristicsCommand(),
                                                     }));
    }

    // Bootstrap for the dynamic call site: resolves the target method from a base-32 id.
    private static Object bootstrap(Object lookup, Object methodId, Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The id is read as a base-32 integer, so "10" gives 32. The method handle is adapted
            // to the call's type and wrapped in a ConstantCallSite, so its target never changes
            // after linking.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(MemberResolver.findMethod(Integer.valueOf((String) methodId, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exception) {
            // Both checked failures become a BootstrapMethodError, so callers only have to handle
            // an Error.
            throw new BootstrapMethodError(exception);
        }
    }

    private static List linkSubcommands(Object[] commands)
    {
        // Slot 0 holds the call site. Null means no attempt has been made yet, and a cell holding
        // an error means an earlier attempt failed and will not be retried.
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(RootCommand.linkBootstrapHandle(), MethodHandles.lookup(), "", RootCommand.subcommandsType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type List(Object[]), which the casts here match and
            // which site has already checked against subcommandsType.
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(commands);
        } catch (Throwable thrown) {
            // Any throwable, including a checked one, goes to the caller unwrapped.
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle linkBootstrapHandle()
    {
        // Slot 1 caches the handle to a static method of this class whose type is given by
        // bootstrapType.
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(RootCommand.class, "", RootCommand.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective lookup failures are converted into the matching LinkageError so that
                // they can be cached like any other linkage error.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class[] parameters = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType subcommandsType()
    {
        Class[] parameters = new Class[]{Object[].class};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Holds either a linked value or the error from linking it, never both in the same use, since
     * get only looks at the error when one is set.
     */
    private static final class LinkageCell
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(2);

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error)
        {
            // Only the first cell stored for a slot is kept. If two threads race, the loser drops
            // its own cell and takes the winner's from the next line.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors, including the WrongMethodTypeException and ClassCastException thrown
                // just above, go on unwrapped, while everything else becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // If the exception already has a LinkageError as its cause, that cause is returned as
            // it is. Otherwise the more specific checks below override the
            // IncompatibleClassChangeError default, for example a NoSuchMethodException becomes a
            // NoSuchMethodError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast to T is erased, so a checked throwable passes through without being
            // declared. The RuntimeException return type lets callers write throw pass(...) so
            // that flow analysis sees the method end.
            throw (T) thrown;
        }
    }
}
