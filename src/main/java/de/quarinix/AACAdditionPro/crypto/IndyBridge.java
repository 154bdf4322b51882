/*
 * Calls through call sites that are linked lazily and cached per slot. Each link method builds its
 * site once by running bootstrap, which turns a base-32 method key into a reflected method through
 * CallDispatcher.findMethod and binds it as a ConstantCallSite of the requested type. It then
 * calls the target with invokeExact. CallSiteCell keeps five cached results, including any
 * LinkageError, so a failed link fails the same way on every later call. The static initializer
 * uses these calls to size an int array by the CheckType array and to store 1, 2 and 3 at indexes
 * derived from three constants.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.checks.visibility.CheckType;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class IndyBridge
{
    static int[] ordinals;

    static
    {
        // The array length is the length of the CheckType array from linkSource, so each index
        // from linkIndex1 to linkIndex3 must be below it.
        CallDispatcher.setField(-1801212154, new int[((CheckType[]) linkSource()).length]);
        // An entry whose lookup throws NoSuchFieldError stays 0, so a missing constant does not
        // stop class initialization.
        try
        {
            ((int[]) CallDispatcher.getField(-1801212154))[linkIndex1((CheckType) CallDispatcher.getField(-104288485))] = 1;
        }
        catch (NoSuchFieldError error)
        {
        }
        try
        {
            ((int[]) CallDispatcher.getField(-1801212154))[linkIndex2((CheckType) CallDispatcher.getField(1821486865))] = 2;
        }
        catch (NoSuchFieldError error)
        {
        }
        try
        {
            ((int[]) CallDispatcher.getField(-1801212154))[linkIndex3((CheckType) CallDispatcher.getField(1230876346))] = 3;
        }
        catch (NoSuchFieldError error)
        {
        }
    }

    /**
     * methodKey is parsed as a base-32 int and resolved by CallDispatcher.findMethod. The result
     * is unreflected with the caller's lookup and adapted by asType to the call-site type, which
     * throws WrongMethodTypeException if the types cannot be converted. Checked lookup failures
     * are wrapped in BootstrapMethodError.
     */
    private static Object bootstrap(final Object lookup, final Object methodKey, final Object type)
    {
        try
        {
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) methodKey, 32))).asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e)
        {
            throw new BootstrapMethodError(e);
        }
    }

    private static Object linkSource()
    {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        // Slot 0 is linked on first use, and a LinkageError is cached too, so later calls rethrow
        // it from get() instead of relinking.
        if (cell == null)
            try
            {
                cell = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "1vpdblj", noArgsType()), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(0, null, error);
            }
        try
        {
            // invokeExact needs the symbolic type ()Object, which matches noArgsType only because
            // the result is returned as Object; casting it here would change that type and fail at
            // run time.
            return ((CallSite) cell.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable)
        {
            // pass rethrows any Throwable unchanged, checked ones included. The throw keyword is
            // there for the compiler, since pass never returns.
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the bootstrap handle itself; reflective failures become the matching
        // LinkageError so the cell can store them.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null)
            try
            {
                // findStatic needs an exact signature match with bootstrap: three Object parameters
                // returning Object.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(IndyBridge.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException)
            {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError)
            {
                cell = CallSiteCell.keep(1, null, linkageError);
            }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters;
        return MethodType.methodType(Object.class, parameters = new Class<?>[]{Object.class, Object.class, Object.class});
    }

    private static MethodType noArgsType()
    {
        Class<?>[] parameters;
        return MethodType.methodType(Object.class, parameters = new Class<?>[0]);
    }

    private static int linkIndex1(Object argument)
    {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null)
            try
            {
                // Slots 2, 3 and 4 link with the same method key but keep separate cells, so each
                // is bootstrapped on its own first call.
                cell = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "-beok7p", intArgType()), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(2, null, error);
            }
        try
        {
            // The (int) cast with an Object argument gives the symbolic type (Object)int, exactly
            // the type from intArgType.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(argument);
        }
        catch (Throwable throwable)
        {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType intArgType()
    {
        Class<?>[] parameters;
        return MethodType.methodType(Integer.TYPE, parameters = new Class<?>[]{Object.class});
    }

    private static int linkIndex2(Object argument)
    {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null)
            try
            {
                cell = CallSiteCell.keep(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "-beok7p", intArgType()), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(3, null, error);
            }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(argument);
        }
        catch (Throwable throwable)
        {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static int linkIndex3(Object argument)
    {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null)
            try
            {
                cell = CallSiteCell.keep(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "-beok7p", intArgType()), null);
            }
            catch (LinkageError error)
            {
                cell = CallSiteCell.keep(4, null, error);
            }
        try
        {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(argument);
        }
        catch (Throwable throwable)
        {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static final class CallSiteCell
    {
        /**
         * One slot per link: 0 for linkSource, 1 for the bootstrap handle, 2 to 4 for linkIndex1
         * to linkIndex3.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError linkageError)
        {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first cell stored. A thread that loses the race returns the
         * winner's cell, so all threads see one result per slot.
         */
        static CallSiteCell keep(final int index, Object value, LinkageError linkageError)
        {
            cells.compareAndSet(index, null, new CallSiteCell(value, linkageError));
            return cells.get(index);
        }

        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type). It accepts the result only if it
         * is a CallSite whose target type equals objectArray[2]. Errors pass through; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle methodHandle, final Object... objectArray)
        {
            try
            {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if ((((CallSite) made).getTarget().type().equals(objectArray[2])))
                    return made;
                throw new WrongMethodTypeException();
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. It calls the
         * handle with objectArray and converts the result to the class in objectArray[2] through
         * an identity handle, so a result of the wrong type fails at that conversion.
         */
        static Object constant(MethodHandle methodHandle, final Object... objectArray)
        {
            try
            {
                if (!(methodHandle.type().parameterCount() >= 2) || !(methodHandle.type().parameterType(0) == MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error class follows the exception
         * type, defaulting to IncompatibleClassChangeError. Its cause is the exception's own cause
         * or, when that is null, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException)
        {
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return ((LinkageError) reflectiveOperationException.getCause());
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            linkageError.initCause((reflectiveOperationException.getCause() == null) ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * T is erased, so the cast performs no check and any Throwable leaves as thrown. The
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
