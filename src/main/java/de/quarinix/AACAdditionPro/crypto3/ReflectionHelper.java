package de.quarinix.AACAdditionPro.crypto3;

import de.quarinix.AACAdditionPro.AACAdditionPro;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;

public final class ReflectionHelper {
    public static String lookupString() {
        return ((String[]) bindObjectPair(bindStringTriple(bindString(bindPackage(bindClass(bindServer()))), StringDecryptor.decrypt(""), StringDecryptor.decrypt("")),
                StringDecryptor.decrypt("")))[3];
    }

    public static Method getAccessibleMethod(String plugin, String name) {
        final Method method = bindFindMethod(getClassByName(plugin), name, new Class[0]);
        bindSetAccessible(method, true);
        return method;
    }

    public static Class getClassByName(String plugin) {
        return bindLoadClass(bindClassLoader(bindClassOf(bindPlugin())), plugin);
    }

    // Bootstrap for the call sites below; the name is a member id in base 32.
    private static Object createConstantCallSite(Object lookup, Object name, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(MemberResolver.resolve(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new BootstrapMethodError(e);
        }
    }

    private static Object bindObjectPair(Object target, Object name) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }

        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(target, name);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ReflectionHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class});
    }

    private static MethodType objectPairType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class});
    }

    private static String bindStringTriple(Object target, Object member, Object name) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringTripleType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(target, member, name);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType stringTripleType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object.class, Object.class});
    }

    private static String bindString(Object target) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType stringFromObjectType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static Package bindPackage(Object target) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", packageType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }

        try {
            return (Package) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType packageType() {
        return MethodType.methodType(Package.class, new Class<?>[]{Object.class});
    }

    private static Class bindClass(Object target) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }

        try {
            return (Class) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType classType() {
        return MethodType.methodType(Class.class, new Class<?>[]{Object.class});
    }

    private static Server bindServer() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", serverType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }

        try {
            return (Server) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType serverType() {
        return MethodType.methodType(Server.class, new Class<?>[0]);
    }

    private static void bindSetAccessible(Object target, boolean access) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", setAccessibleType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, access);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType setAccessibleType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, boolean.class});
    }

    private static Method bindFindMethod(Object target, Object name, Class[] type) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", findMethodType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }

        try {
            return (Method) ((CallSite) cell.get()).getTarget().invokeExact(target, name, type);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType findMethodType() {
        return MethodType.methodType(Method.class, new Class<?>[]{Object.class, Object.class, Class[].class});
    }

    private static Class bindLoadClass(Object target, Object name) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", loadClassType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }

        try {
            return (Class) ((CallSite) cell.get()).getTarget().invokeExact(target, name);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType loadClassType() {
        return MethodType.methodType(Class.class, new Class<?>[]{Object.class, Object.class});
    }

    private static ClassLoader bindClassLoader(Object target) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classLoaderType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }

        try {
            return (ClassLoader) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType classLoaderType() {
        return MethodType.methodType(ClassLoader.class, new Class<?>[]{Object.class});
    }

    private static Class bindClassOf(Object target) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        }

        try {
            return (Class) ((CallSite) cell.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static AACAdditionPro bindPlugin() {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12, null, e);
            }
        }

        try {
            return (AACAdditionPro) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType pluginType() {
        return MethodType.methodType(AACAdditionPro.class, new Class<?>[0]);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
