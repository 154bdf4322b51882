/*
 * Holds a name and a slot number, compares and hashes instances through method-handle call sites
 * linked on first use, and rejects a null name with an IllegalArgumentException. classOfThis,
 * classOfOther, stringsEqual, stringHash and formatMessage each own a cell in LinkageCell.cells.
 * On first use a helper takes the bootstrap handle from cell 1, calls it through createSite with a
 * lookup, a name and the helper's own MethodType, and stores either the resulting call site or the
 * LinkageError. bootstrap parses the name as a base-32 integer and resolves the target through
 * MemberAccessor.findMethod. Later calls reuse the stored site, or rethrow the stored error, and
 * invoke the target with invokeExact.
 */
package de.quarinix.AACAdditionPro.network;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;

final class LinkedKey
{

    private final String name;
    private final int    slot;
    double weight;

    LinkedKey(final @Nonnull String name, final int slot)
    {
        // The parameter is annotated @Nonnull, but the check still runs at runtime. fail never
        // returns normally, so the assignments below are never reached with a null name.
        if (name == null)
        {
            fail(0);
        }
        this.name = name;
        this.slot = slot;
    }

    String getName()
    {
        return name;
    }

    int getSlot()
    {
        return slot;
    }

    @Override
    public boolean equals(final Object other)
    {
        // The cast of other to LinkedKey is evaluated only after the null test and the class
        // comparison have both passed. The two classes come from separate call sites, in cells 0
        // and 2.
        return this == other || other != null && classOfThis(this) == classOfOther(other) && stringsEqual((String) MemberAccessor.getField(this, -1012403115), (String) MemberAccessor.getField((LinkedKey) other, -1012403115));
    }

    @Override
    public int hashCode()
    {
        // Reads the same field id that equals compares, which keeps the hash tied to the compared
        // value.
        return stringHash((String) MemberAccessor.getField(this, -1012403115));
    }

    private static void fail(int key)
    {
        // The pattern and all three arguments are decrypted with the caller-dependent hash of
        // CipherWorker.decryptAtCaller, so they depend on the code that calls this method.
        String message = formatMessage(CipherWorker.decryptAtCaller(""), new Object[]{ CipherWorker.decryptAtCaller(""), CipherWorker.decryptAtCaller(""), CipherWorker.decryptAtCaller("") });
        throw new IllegalArgumentException(message);
    }

    /**
     * Called through createSite with a lookup, a method name and the expected MethodType. All
     * three arrive typed as Object, so the handle's type matches bootstrapType.
     */
    private static Object bootstrap(final Object lookupObject, final Object nameObject, final Object typeObject)
    {
        try
        {
            // findMethod may throw ClassNotFoundException without declaring it
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            final MethodHandles.Lookup callerLookup = (MethodHandles.Lookup) lookupObject;
            final String methodName = (String) nameObject;
            // asType adapts the unreflected method to callSiteType, so createSite's exact type
            // check sees the call site's own type, and ConstantCallSite fixes that target for
            // good. Integer.valueOf(name, 32) throws NumberFormatException, which is unchecked and
            // not caught here.
            final MethodType callSiteType = (MethodType) typeObject;

            // resolve the target method by its id
            return new ConstantCallSite(callerLookup.unreflect(MemberAccessor.findMethod(Integer.valueOf(methodName, 32))).asType(callSiteType));
        } catch (ClassNotFoundException | IllegalAccessException e)
        {
            // Wraps reflective failures as a linkage error so they reach createSite as an Error
            // and pass through unchanged.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * An immutable result of one linking attempt: either a value or the LinkageError the attempt
     * ended with.
     */
    private static final class LinkageCell
    {
        /**
         * Six cells, one per item linked on first use: 0 classOfThis, 1 the bootstrap handle, 2
         * classOfOther, 3 stringsEqual, 4 stringHash, 5 formatMessage.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int i, Object value, LinkageError error)
        {
            // compareAndSet installs only into an empty cell. When threads race, the first result
            // wins and every thread returns that stored cell, even if its own attempt produced
            // something else. A stored failure is kept permanently as well.
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(i);
        }

        Object get()
        {
            // A cached failure is thrown again on every use, as the same error instance.
            if (error != null)
            {
                throw error;
            }
            else
            {
                return value;
            }
        }

        static Object createSite(MethodHandle boot, Object... args)
        {
            try
            {
                // args are the lookup, the name and the MethodType, in that order, matching
                // bootstrap's three parameters.
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                MethodHandle target = site.getTarget();
                // MethodType.equals requires exactly the same return and parameter types. The
                // helpers rely on this because they call the target with invokeExact.
                if (!target.type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e)
            {
                // Errors, including BootstrapMethodError from bootstrap, pass through unchanged;
                // any other throwable is wrapped.
                throw e;
            } catch (Throwable e)
            {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args)
        {
            try
            {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                else
                {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
                }
            } catch (Error e)
            {
                throw e;
            } catch (Throwable e)
            {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex)
        {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError) ex.getCause();
            }
            else
            {
                LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException)
                {
                    le = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException)
                {
                    le = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException)
                {
                    le = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the exception's own cause when there is one, otherwise
                // the exception itself.
                le.initCause(ex.getCause() == null ? ex : ex.getCause());
                return le;
            }
        }

        /**
         * Throws t unchanged through an erased cast, so checked throwables from invokeExact need
         * no throws clause; callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }

    private static Class classOfThis(Object receiver0)
    {
        // Cell 0 is filled on the first call. The lookup passed is this class's own, so bootstrap
        // resolves with LinkedKey's access rights.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.keep(0, LinkageCell.createSite((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", classType()), null);
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(0, null, e);
            }
        }

        try
        {
            // invokeExact needs the call's symbolic type, (Object)Class, to equal the target's
            // type exactly. classType builds that type and createSite has checked it, so neither
            // the Class cast nor the Object argument can change without changing classType too.
            return (Class) ((CallSite) cell.get()).getTarget().invokeExact(receiver0);
        } catch (Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null)
        {
            try
            {
                // Looks up a static method of LinkedKey with bootstrap's (Object, Object,
                // Object)Object signature from bootstrapType.
                MethodHandle f = MethodHandles.lookup().findStatic(LinkedKey.class, "", bootstrapType());
                cell = LinkageCell.keep(1, f, null);
            } catch (ReflectiveOperationException e)
            {
                // Reflective failures are turned into a LinkageError so the cell can store the
                // failure and throw it again.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        // Throws the stored error on every call if the lookup failed.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] param = new Class[]{ Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, param);
    }

    private static MethodType classType()
    {
        Class<?>[] param = new Class[]{ Object.class };
        return MethodType.methodType(Class.class, param);
    }

    /**
     * Works like classOfThis but links its own call site in cell 2.
     */
    private static Class classOfOther(Object receiver0)
    {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.keep(2, LinkageCell.createSite((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", classType()), null);
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(2, null, e);
            }
        }

        try
        {
            return (Class) ((CallSite) cell.get()).getTarget().invokeExact(receiver0);
        } catch (Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static boolean stringsEqual(Object receiver0, Object arg)
    {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null)
        {
            try
            {
                // Cell 3 is linked with the (Object, Object)boolean type from stringsEqualType.
                cell = LinkageCell.keep(3, LinkageCell.createSite((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", stringsEqualType()), null);
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(3, null, e);
            }
        }

        try
        {
            // The boolean cast and the two Object arguments must match stringsEqualType exactly
            // for invokeExact.
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(receiver0, arg);
        } catch (Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType stringsEqualType()
    {
        Class<?>[] param = new Class[]{ Object.class, Object.class };
        return MethodType.methodType(boolean.class, param);
    }

    private static int stringHash(Object arg)
    {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null)
        {
            try
            {
                // Cell 4 is linked with the (Object)int type from stringHashType.
                cell = LinkageCell.keep(4, LinkageCell.createSite((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", stringHashType()), null);
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(4, null, e);
            }
        }

        try
        {
            // The int cast and single Object argument must match stringHashType exactly.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType stringHashType()
    {
        Class<?>[] param = new Class[]{ Object.class };
        return MethodType.methodType(int.class, param);
    }

    private static String formatMessage(Object text, Object[] args)
    {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null)
        {
            try
            {
                // Cell 5 is linked with the (Object, Object[])String type from formatType.
                cell = LinkageCell.keep(5, LinkageCell.createSite((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", formatType()), null);
            } catch (LinkageError e)
            {
                cell = LinkageCell.keep(5, null, e);
            }
        }

        try
        {
            // args is passed as a single Object[] argument, not spread, and together with the
            // String cast it must match formatType exactly.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(text, args);
        } catch (Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType formatType()
    {
        Class<?>[] param = new Class[]{ Object.class, Object[].class };
        return MethodType.methodType(String.class, param);
    }
}
