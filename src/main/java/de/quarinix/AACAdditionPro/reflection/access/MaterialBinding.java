/*
 * Builds a record of a check-data reference, a Material, a slot number, a motion counter and a
 * long value that is fetched through a lazily linked method-handle call site. The constructor
 * calls resolveSite, which builds a ConstantCallSite by running bootstrapSite through the handle
 * from bootstrapHandle, then invokes the site's target to get the long. bootstrapSite reads the
 * site name as a radix-32 number and passes it to ReflectiveAccessor.findMethod. LinkageCell slot
 * 0 caches the call site and slot 1 caches the bootstrap handle, or the LinkageError from a failed
 * attempt, so each is built once and then reused.
 */
package de.quarinix.AACAdditionPro.reflection.access;

import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Material;

public final class MaterialBinding
{

    public PlayerCheckData check;
    public final Material Glass;
    /**
     * Filled in by resolveSite on each construction; only the linking is cached, so the site's
     * target runs again for every new instance.
     */
    public final long StackPane;
    public final int BorderPane;
    public int canSendMotion;

    // Bootstrap method: links a call site to a method resolved from its encoded id
    private static Object bootstrapSite(Object lookup, Object name, Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // asType adapts the unreflected handle to the requested site type, here ()long, so the
            // ConstantCallSite target has exactly the type that LinkageCell.site checks for.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectiveAccessor.findMethod(
              Integer.valueOf((String) name, 0x20))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException ex) {
            // Checked reflective failures are wrapped in BootstrapMethodError, so callers only
            // have to handle linkage errors.
            throw new BootstrapMethodError(ex);
        }
    }

    private static long resolveSite()
    {
        // If two threads both find slot 0 empty, both link, but keep's compareAndSet stores only
        // the first result and both go on with it.
        LinkageCell cached = LinkageCell.cells.get(0);
        if (cached == null) {
            try {
                cached = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                  siteType()), null);
            } catch (LinkageError ex) {
                // A linkage failure is cached as well, so later calls rethrow the same error from
                // get() and never retry the linking.
                cached = LinkageCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the call shape to match the target type exactly: no arguments and
            // a long cast result match siteType.
            return (long) ((CallSite) cached.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // Anything the target throws, checked or not, escapes without being wrapped.
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        LinkageCell cached = LinkageCell.cells.get(1);
        if (cached == null) {
            try {
                cached = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MaterialBinding.class, "",
                  bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into the matching LinkageError before it
                // is cached.
                cached = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cached = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType()
    {
        // Three Object parameters, matching bootstrapSite's (lookup, name, type) signature.
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class});
    }

    private static MethodType siteType()
    {
        return MethodType.methodType(long.class, new Class<?>[]{});
    }

    public MaterialBinding(PlayerCheckData check, Material material, int slot, int canSendMotion)
    {
        this.check = check;
        this.Glass = material;
        this.StackPane = resolveSite();
        this.BorderPane = slot;
        this.canSendMotion = canSendMotion;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; get() gives the value or
     * throws the error.
     */
    private static final class LinkageCell
    {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(
          2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error)
        {
            // Only an empty slot is filled, so the first stored cell wins, and every caller gets
            // back that cell rather than the one it built.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap is called with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                                                                      .parameterType(
                                                                        0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type is mapped, e.g. a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * whose cause is that exception. Unmatched types fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
