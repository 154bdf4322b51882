/*
 * Wraps a ProtocolLib PacketContainer and exposes double getters and setters for X, Y and Z, float
 * ones for yaw and pitch, and a Set of RelativeFlag values. Each accessor fetches the container
 * held by the wrapper and asks a per-field helper for a StructureModifier. It then reads or writes
 * one index through another helper, boxing or unboxing the value on the way. Every helper is a
 * private static stub that links a CallSite on first use and caches it in its own slot of
 * CallSiteLinkage.cells, or caches the LinkageError that linking raised, so later calls reuse the
 * same target or fail the same way. The static initializer must run first: it stores the
 * PacketType that both constructors read and the Class that the flags converter needs.
 */
package de.quarinix.AACAdditionPro.packets;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.EquivalentConverter;
import com.comphenix.protocol.reflect.StructureModifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances declare no fields of their own; each accessor fetches its container anew with
 * ReflectionHelper.getFieldValue and id 1570486505, and all instances share the linked call sites
 * held in CallSiteLinkage.cells.
 */
public final class PositionLookPacket extends PacketWrapper
{

    public static PacketType type;
    private static Class     packetClass;

    static {
        // Fetches a static value by numeric id through ReflectionHelper; if that value is not a
        // PacketType, the cast below throws ClassCastException, and class initialization fails
        // with ExceptionInInitializerError.
        Object packetType = ReflectionHelper.getStaticFieldValue(-705382164);
        // Stores the PacketType under id -2027505412, the id both constructors read back, so this
        // must finish before any instance is built; running it in the class initializer guarantees
        // that order.
        ReflectionHelper.setStaticFieldValue(-2027505412, (PacketType) packetType);

        // The decoded name and a one-element array holding a second decoded name are the two
        // arguments that resolveClass forwards, unchanged, to the target linked in cell 0.
        Object className = ClassNameDecoder.decode("");
        String[] classNames = new String[]{ClassNameDecoder.decode("")};
        Class resolvedClass = resolveClass(className, classNames);
        // The resolved Class goes under id -1880901392, which getFlagsModifier reads back every
        // time it builds the set converter.
        ReflectionHelper.setStaticFieldValue(-1880901392, (Class) resolvedClass);
    }

    /**
     * Builds a fresh PacketContainer for the PacketType stored under id -2027505412 and passes
     * that same type to PacketWrapper along with it.
     */
    public PositionLookPacket()
    {
        super(new PacketContainer((PacketType) ReflectionHelper.getStaticFieldValue(-2027505412)), (PacketType) ReflectionHelper.getStaticFieldValue(-2027505412));
        // The container is read back from the wrapper by id 1570486505, so this step has to follow
        // the super call; getModifier (cell 3) maps it to a modifier, which is fed to initModifier
        // (cell 2), and initModifier's return value is discarded.
        this.initModifier(getModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)));
    }

    /**
     * Wraps a container that already exists and tags it with the stored PacketType; unlike the
     * no-arg constructor, it runs no getModifier/initModifier step on the container.
     */
    public PositionLookPacket(PacketContainer container)
    {
        super(container, (PacketType) ReflectionHelper.getStaticFieldValue(-2027505412));
    }

    /**
     * Reads the container, gets a modifier from getXModifier (cell 6), reads index 0 with
     * readValueX (cell 5), then casts to Double and unboxes through unboxX (cell 4); the Double
     * cast throws ClassCastException if index 0 holds another type.
     */
    public double getX()
    {
        return this.unboxX((Double) this.readValueX(this.getXModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 0));
    }

    /**
     * Mirror of getX: boxX (cell 9) boxes the value, getXModifierForWrite (cell 8) supplies the
     * modifier, and writeX (cell 7) stores it at index 0; the StructureModifier that writeX
     * returns is ignored.
     */
    public void setX(double value)
    {
        this.writeX(this.getXModifierForWrite((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 0, this.boxX(value));
    }

    /**
     * Same read path as getX, but at index 1, through getYModifier (cell 12), readValueY (cell 11)
     * and unboxY (cell 10).
     */
    public double getY()
    {
        return this.unboxY((Double) this.readValueY(this.getYModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 1));
    }

    /**
     * Boxes with boxY (cell 15), takes the modifier from getYModifierForWrite (cell 14) and writes
     * index 1 through writeY (cell 13).
     */
    public void setY(double value)
    {
        this.writeY(this.getYModifierForWrite((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 1, this.boxY(value));
    }

    /**
     * Reads index 2 through getZModifier (cell 18), readValueZ (cell 17) and unboxZ (cell 16), so
     * X, Y and Z occupy indices 0, 1 and 2 in that order.
     */
    public double getZ()
    {
        return this.unboxZ((Double) this.readValueZ(this.getZModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 2));
    }

    /**
     * Writes index 2 through boxZ (cell 21), getZModifierForWrite (cell 20) and writeZ (cell 19).
     */
    public void setZ(double value)
    {
        this.writeZ(this.getZModifierForWrite((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 2, this.boxZ(value));
    }

    /**
     * Float path: index 0 here belongs to the modifier from getYawModifier (cell 24), not to the
     * one getX reads, and the result is cast to Float and unboxed by unboxYaw (cell 22) after
     * readValueYaw (cell 23).
     */
    public float getYaw()
    {
        return this.unboxYaw((Float) this.readValueYaw(this.getYawModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 0));
    }

    /**
     * Boxes with boxYaw (cell 27), takes the modifier from getYawModifierForWrite (cell 26) and
     * writes index 0 through writeYaw (cell 25).
     */
    public void setYaw(float value)
    {
        this.writeYaw(this.getYawModifierForWrite((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 0, this.boxYaw(value));
    }

    /**
     * Reads index 1 of the modifier from getPitchModifier (cell 30) through readValuePitch (cell
     * 29), then casts to Float and unboxes through unboxPitch (cell 28).
     */
    public float getPitch()
    {
        return this.unboxPitch((Float) this.readValuePitch(this.getPitchModifier((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 1));
    }

    /**
     * Writes index 1 through boxPitch (cell 33), getPitchModifierForWrite (cell 32) and writePitch
     * (cell 31).
     */
    public void setPitch(float value)
    {
        this.writePitch(this.getPitchModifierForWrite((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), 1, this.boxPitch(value));
    }

    /**
     * Builds a new modifier and converter on every call, innermost first:
     * createEnumConverter(RelativeFlag.class) through cell 37, then createFlagsConverter (cell 36)
     * pairing it with the Class stored under id -1880901392, then getModifierForFlags (cell 35) on
     * the container, and finally getFlagsModifierOfType (cell 34) with Set.class and that
     * converter.
     */
    private StructureModifier getFlagsModifier()
    {
        return this.getFlagsModifierOfType(this.getModifierForFlags((PacketContainer) ReflectionHelper.getFieldValue(this, 1570486505)), Set.class, this.createFlagsConverter((Class) ReflectionHelper.getStaticFieldValue(-1880901392), this.createEnumConverter(RelativeFlag.class)));
    }

    /**
     * Reads index 0 of the converted modifier through readFlags (cell 38); the cast to Set throws
     * ClassCastException if the converter yields another type.
     */
    public Set getRelativeFlags()
    {
        return (Set) this.readFlags(this.getFlagsModifier(), 0);
    }

    /**
     * Writes the given set at index 0 through writeFlags (cell 39), after building a fresh
     * modifier and converter; the modifier that writeFlags returns is dropped.
     */
    public void setRelativeFlags(Set flags)
    {
        this.writeFlags(this.getFlagsModifier(), 0, flags);
    }

    // Bootstrap: resolves the encoded method id and binds it as a constant call site.
    private static Object createConstantCallSite(Object bootstrapLookup, Object bootstrapClassName, Object bootstrapCallSiteType)
    {
        // Receives (Lookup, name, MethodType) from makeCallSite as three Objects and returns a
        // ConstantCallSite, matching the (Object, Object, Object)Object shape that bootstrapMethod
        // requests.
        try
        {
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            String className = (String) bootstrapClassName;
            // The call-site name is parsed as a base-32 integer, so "10" gives 1×32+0 = 32 and "v"
            // gives 31; a name that is not valid base 32 throws NumberFormatException, which
            // makeCallSite wraps in BootstrapMethodError.
            Method method = ReflectionHelper.findMethod(Integer.valueOf(className, 32));
            // unreflect checks access against the lookup it is given, and asType adapts the handle
            // to the expected call-site type or throws WrongMethodTypeException; because the site
            // is constant, its target never changes after it is cached.
            return new ConstantCallSite(((MethodHandles.Lookup) bootstrapLookup).unreflect(method).asType((MethodType) bootstrapCallSiteType));
        } catch (ClassNotFoundException | IllegalAccessException e)
        {
            // BootstrapMethodError is a LinkageError, so the calling stub's LinkageError catch
            // stores this failure in its cell.
            throw new BootstrapMethodError(e);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Indy Bootstrap Code">

    private static Class resolveClass(Object bootstrapLookup, String[] bootstrapClassName)
    {
        // Links cell 0 lazily on the first call; the cell then holds either the call site or the
        // LinkageError that linking threw, so a failed link is never retried and every later call
        // throws that same error.
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0)) == null)
        {
            try
            {
                // makeCallSite hands the bootstrap this class's lookup, the call-site name and the
                // expected type (Object, String[])Class, and rejects a site whose target type
                // differs from it.
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", resolveClassType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(0, null, ex);
            }
        }
        try
        {
            // get() throws the cached error when linking failed; otherwise the stored value is the
            // CallSite built above.
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the symbolic type to match the target exactly, so the static types
            // of the arguments and the Class cast on the result are what make this call valid.
            return (Class) target.invokeExact(bootstrapLookup, bootstrapClassName);
        } catch (Throwable throwable)
        {
            // rethrow lets any Throwable from the target, checked or not, propagate without
            // wrapping; the throw keyword only satisfies the compiler, because rethrow never
            // returns.
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Resolves and caches in cell 1 the static bootstrap handle that every other stub passes to
     * makeCallSite, looked up in PositionLookPacket with type (Object, Object, Object)Object.
     */
    private static MethodHandle bootstrapMethod()
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(1)) == null)
        {
            MethodHandle result = null;
            try
            {
                result = MethodHandles.lookup()
                        .findStatic(PositionLookPacket.class, "", createCallSiteType());
                linkage = CallSiteLinkage.store(1, result, null);
            } catch (ReflectiveOperationException ex)
            {
                // failure turns reflective exceptions into LinkageErrors, so a
                // NoSuchMethodException is cached as a NoSuchMethodError.
                linkage = CallSiteLinkage.store(1, result, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex)
            {
                // result may still be null here, so the cell holds only the error, and get()
                // throws it on this call and every later one.
                linkage = CallSiteLinkage.store(1, result, ex);
            }
        }
        // When cell 1 holds an error, each stub that calls this throws it inside its own try, and
        // that stub's LinkageError catch caches the error in its own cell as well.
        return (MethodHandle) linkage.get();
    }


    /**
     * Type of the bootstrap: Lookup, name and MethodType arrive as Object and the CallSite returns
     * as Object; findStatic succeeds only if the bootstrap's declared types match this exactly.
     */
    private static MethodType createCallSiteType()
    {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }


    /**
     * Expected call-site type for resolveClass; makeCallSite rejects a site whose target differs,
     * for example one that returns Object instead of Class.
     */
    private static MethodType resolveClassType()
    {
        return MethodType.methodType(Class.class, Object.class, String[].class);
    }


    /**
     * Cell 2, typed (Object)StructureModifier, applied in the no-arg constructor to the modifier
     * that getModifier produced.
     */
    private static StructureModifier initModifier(Object modifierHolder)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(2)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(2, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifierHolder);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * (Object)StructureModifier, shared by cells 2, 3, 6, 8, 12, 14, 18, 20, 24, 26, 30, 32 and
     * 35; changing it means changing the cast on every one of those invokeExact calls too.
     */
    private static MethodType modifierType()
    {
        return MethodType.methodType(StructureModifier.class, Object.class);
    }


    /**
     * Cell 3 maps the container to the modifier that the no-arg constructor passes to
     * initModifier; it has the same type as cell 2 but is linked as a separate site.
     */
    private static StructureModifier getModifier(Object modifierHolder2)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(3)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(3, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(3, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifierHolder2);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 4, typed (Object)double: the target receives the Double that getX read and has to
     * return a primitive double for invokeExact to match.
     */
    private static double unboxX(Object boxed)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(4)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(4, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", unboxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(4, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (double) target.invokeExact(boxed);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used by cells 4, 10 and 16; returning a primitive double lets getX, getY and getZ hand back
     * the result with no further conversion.
     */
    private static MethodType unboxDoubleType()
    {
        return MethodType.methodType(double.class, Object.class);
    }


    /**
     * Cell 5, typed (Object, int)Object, called by getX with index 0; the (Object) cast on
     * invokeExact keeps the symbolic return type equal to readType.
     */
    private static Object readValueX(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(5)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(5, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(5, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * (Object, int)Object, shared by the read stubs in cells 5, 11, 17, 23, 29 and 38; each caller
     * casts the Object result to its own type.
     */
    private static MethodType readType()
    {
        return MethodType.methodType(Object.class, Object.class, int.class);
    }


    /**
     * Cell 6 maps the container to the modifier that getX reads from; it is linked in its own
     * cell, separate from getXModifierForWrite in cell 8.
     */
    private static StructureModifier getXModifier(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(6)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(6, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(6, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 7, typed (Object, int, Object)StructureModifier; setX passes index 0 and the boxed
     * Double, and discards the modifier returned.
     */
    private static StructureModifier writeX(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(7)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(7, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(7, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Shared by the write stubs in cells 7, 13, 19, 25, 31 and 39; the value travels as Object, so
     * each setter has to box it before the call.
     */
    private static MethodType writeType()
    {
        return MethodType.methodType(StructureModifier.class, Object.class, int.class, Object.class);
    }


    /**
     * Cell 8 supplies the modifier that setX writes into, with the same type as getXModifier.
     */
    private static StructureModifier getXModifierForWrite(Object modifierHolder3)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(8)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(8, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(8, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifierHolder3);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 9, typed (double)Double, boxes the value setX passes so that it fits writeX's Object
     * parameter.
     */
    private static Double boxX(double value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(9)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(9, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", boxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(9, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Double) target.invokeExact(value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used by cells 9, 15 and 21: a primitive double goes in and a Double comes out, and the
     * callers' Double return type matches it exactly.
     */
    private static MethodType boxDoubleType()
    {
        return MethodType.methodType(Double.class, double.class);
    }


    /**
     * Cell 10 unboxes the Double that getY read at index 1.
     */
    private static double unboxY(Object boxed)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(10)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(10, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", unboxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(10, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (double) target.invokeExact(boxed);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 11 reads the slot that getY asks for, always index 1 in the shown calls.
     */
    private static Object readValueY(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(11)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(11, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(11, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 12 maps the container to the modifier that getY reads.
     */
    private static StructureModifier getYModifier(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(12)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(12, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(12, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 13 stores setY's boxed value at index 1.
     */
    private static StructureModifier writeY(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(13)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(13, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(13, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 14 supplies the modifier that setY writes into.
     */
    private static StructureModifier getYModifierForWrite(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(14)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(14, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(14, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 15 boxes setY's primitive argument.
     */
    private static Double boxY(double value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(15)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(15, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", boxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(15, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Double) target.invokeExact(value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 16 unboxes the Double that getZ read at index 2.
     */
    private static double unboxZ(Object boxed)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(16)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(16, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", unboxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(16, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (double) target.invokeExact(boxed);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 17 serves getZ's read of index 2.
     */
    private static Object readValueZ(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(17)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(17, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(17, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 18 maps the container to the modifier that getZ reads.
     */
    private static StructureModifier getZModifier(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(18)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(18, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(18, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 19 stores setZ's boxed value at index 2.
     */
    private static StructureModifier writeZ(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(19)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(19, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(19, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 20 supplies the modifier that setZ writes into.
     */
    private static StructureModifier getZModifierForWrite(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(20)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(20, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(20, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 21 boxes setZ's primitive argument.
     */
    private static Double boxZ(double value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(21)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(21, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", boxDoubleType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(21, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Double) target.invokeExact(value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 22, typed (Object)float, unboxes the Float that getYaw read at index 0.
     */
    private static float unboxYaw(Object boxed)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(22)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(22, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", unboxFloatType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(22, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (float) target.invokeExact(boxed);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used by cells 22 and 28; the primitive float return matches getYaw's and getPitch's return
     * types.
     */
    private static MethodType unboxFloatType()
    {
        return MethodType.methodType(float.class, Object.class);
    }


    /**
     * Cell 23 serves getYaw's read of index 0 and shares readType with the double reads.
     */
    private static Object readValueYaw(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(23)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(23, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(23, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 24 maps the container to the modifier that getYaw reads.
     */
    private static StructureModifier getYawModifier(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(24)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(24, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(24, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 25 stores setYaw's boxed Float at index 0.
     */
    private static StructureModifier writeYaw(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(25)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(25, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(25, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 26 supplies the modifier that setYaw writes into.
     */
    private static StructureModifier getYawModifierForWrite(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(26)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(26, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(26, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 27, typed (float)Float, boxes setYaw's argument.
     */
    private static Float boxYaw(float value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(27)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(27, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", boxFloatType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(27, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Float) target.invokeExact(value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used by cells 27 and 33: a primitive float goes in and a Float comes out.
     */
    private static MethodType boxFloatType()
    {
        return MethodType.methodType(Float.class, float.class);
    }


    /**
     * Cell 28 unboxes the Float that getPitch read at index 1.
     */
    private static float unboxPitch(Object boxed)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(28)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(28, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", unboxFloatType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(28, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (float) target.invokeExact(boxed);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 29 serves getPitch's read of index 1.
     */
    private static Object readValuePitch(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(29)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(29, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(29, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 30 maps the container to the modifier that getPitch reads.
     */
    private static StructureModifier getPitchModifier(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(30)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(30, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(30, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 31 stores setPitch's boxed Float at index 1.
     */
    private static StructureModifier writePitch(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(31)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(31, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(31, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 32 supplies the modifier that setPitch writes into.
     */
    private static StructureModifier getPitchModifierForWrite(Object container)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(32)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(32, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(32, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(container);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 33 boxes setPitch's argument.
     */
    private static Float boxPitch(float value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(33)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(33, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", boxFloatType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(33, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Float) target.invokeExact(value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 34 takes the base modifier, Set.class and the set converter, all as Object, and returns
     * the modifier that readFlags and writeFlags use.
     */
    private static StructureModifier getFlagsModifierOfType(Object modifier, Object fieldType, Object converter)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(34)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(34, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", flagsModifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(34, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, fieldType, converter);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used only by cell 34; it has three Object parameters like createCallSiteType but returns
     * StructureModifier, so the two types are not interchangeable.
     */
    private static MethodType flagsModifierType()
    {
        return MethodType.methodType(StructureModifier.class, Object.class, Object.class, Object.class);
    }


    /**
     * Cell 35 maps the container to the base modifier that getFlagsModifier then narrows to Set
     * fields.
     */
    private static StructureModifier getModifierForFlags(Object modifierHolder2)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(35)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(35, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", modifierType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(35, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifierHolder2);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 36 combines the Class stored under id -1880901392 with the per-element converter into
     * the converter for the whole set.
     */
    private static EquivalentConverter createFlagsConverter(Object genericClass, Object elementConverter)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(36)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(36, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", flagsConverterType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(36, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (EquivalentConverter) target.invokeExact(genericClass, elementConverter);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used only by cell 36: two Object arguments in, EquivalentConverter out.
     */
    private static MethodType flagsConverterType()
    {
        return MethodType.methodType(EquivalentConverter.class, Object.class, Object.class);
    }


    /**
     * Cell 37 receives RelativeFlag.class and returns the converter for single elements.
     */
    private static EquivalentConverter createEnumConverter(Object original)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(37)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(37, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", enumConverterType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(37, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (EquivalentConverter) target.invokeExact(original);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Used only by cell 37: one Object argument, EquivalentConverter result.
     */
    private static MethodType enumConverterType()
    {
        return MethodType.methodType(EquivalentConverter.class, Object.class);
    }


    /**
     * Cell 38 reads index 0 of the flags modifier through the same readType used by the coordinate
     * reads.
     */
    private static Object readFlags(Object modifier, int index)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(38)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(38, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", readType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(38, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(modifier, index);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Cell 39 writes the flags set at index 0 through the same writeType used by the coordinate
     * writes.
     */
    private static StructureModifier writeFlags(Object modifier, int index, Object value)
    {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(39)) == null)
        {
            try
            {
                linkage = CallSiteLinkage.store(39, CallSiteLinkage.makeCallSite(bootstrapMethod(), MethodHandles.lookup(), "", writeType()), null);
            } catch (LinkageError ex)
            {
                linkage = CallSiteLinkage.store(39, null, ex);
            }
        }
        try
        {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (StructureModifier) target.invokeExact(modifier, index, value);
        } catch (Throwable throwable)
        {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }


    /**
     * Record of one link attempt that holds either a value or an error; once a record is stored in
     * cells, it is never replaced.
     */
    private static final class CallSiteLinkage
    {

        /**
         * Forty slots, indices 0 to 39, each used by exactly one stub in PositionLookPacket; a new
         * stub needs a free index, and an index past 39 makes get throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(40);

        final Object         value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a record only while the slot is still empty; if two threads link the same slot
         * at once, the loser's record is discarded and both get the winner's, so every caller sees
         * one outcome.
         */
        static CallSiteLinkage store(int cellId, Object value, LinkageError error)
        {
            cells.compareAndSet(cellId, null, new CallSiteLinkage(value, error));
            return cells.get(cellId);
        }

        /**
         * Rethrows the same stored error object on every call, so a failed link keeps failing and
         * is never linked again.
         */
        Object get()
        {
            if (this.error != null)
            {
                throw this.error;
            } else
            {
                return this.value;
            }
        }

        /**
         * Every shown caller passes the arguments as (Lookup, name, expected MethodType), so
         * args[2] is the type the returned site's target has to equal.
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite)
                {
                    // This is an exact equals check: a target of (Object)Object fails against
                    // (Object)StructureModifier, even though a cast could bridge the two.
                    if (!((CallSite) result).getTarget().type().equals(args[2]))
                    {
                        // WrongMethodTypeException and the ClassCastException below are not
                        // Errors, so the catch further down wraps them in BootstrapMethodError,
                        // which the calling stub then caches.
                        throw new WrongMethodTypeException();
                    } else
                    {
                        return result;
                    }
                } else
                {
                    throw new ClassCastException();
                }
            } catch (Error error)
            {
                // Errors, including LinkageErrors, pass through untouched, so the caller's
                // LinkageError catch still sees the original type.
                throw error;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                Object callSite = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(callSite);
            } catch (Error ex)
            {
                throw ex;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and any other reflective exception maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError) ex.getCause();
            }
            LinkageError newError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
            {
                newError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException)
            {
                newError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException)
            {
                newError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original's cause when there is one, otherwise the
            // original itself; a NoSuchMethodException with no cause, for example, becomes a
            // NoSuchMethodError caused by that exception.
            newError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return newError;
        }

        /**
         * The cast to T is unchecked because T erases to Throwable, so any Throwable, checked ones
         * included, is thrown unchanged; at the call sites T is inferred as RuntimeException, so
         * the stubs need no throws clause.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T
        {
            throw (T) cause;
        }

    }
    // </editor-fold>

}
