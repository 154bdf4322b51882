package de.quarinix.AACAdditionPro.network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class MemberAccessor
{

    // ------------------------------------------------------------------
    // Keys used to decode member ids.
    // ------------------------------------------------------------------

    private static final int   seedA;

    private static final int   seedB;

    // ------------------------------------------------------------------
    // Resolved members and classes, cached per slot and class index.
    // ------------------------------------------------------------------

    private static final Object[] cache                 = new Object[ 52 ];

    private static final Class[]        classCache   = new Class[ 16 ];

    // Precomputed signature hashes: verify that entry i->slot resolves the real member.
    private static final int[]          expectedHashes = new int[ 52 ];

    // Per-slot class index offsets.
    private static final short[]        classOffsets   = new short[ 52 ];

    static
    {
        seedA = Integer.parseInt( CipherWorker.decryptAtCaller( "" ) );
        seedB = Integer.parseInt( CipherWorker.decryptAtCaller( "" ) );

        // Each hash is stored as two chars, low half first.
        {
            char[] t = CipherWorker.decryptAtCaller( "" ).toCharArray();
            for ( int i = 0; i < 52; i++ )
            {
                expectedHashes[ i ] = ( t[ i * 2 ] | ( t[ i * 2 + 1 ] << 16 ) );
            }
        }
        {
            char[] t = CipherWorker.decryptAtCaller( "" ).toCharArray();
            for ( int i = 0; i < 52; i++ )
            {
                classOffsets[ i ] = (short) t[ i ];
            }
        }
    }

    // ------------------------------------------------------------------
    // Reflection helpers (shared).
    // ------------------------------------------------------------------

    /**
     * Resolves the class for a slot and offset, caching it by class index.
     */
    private static Class classFor ( int slot, int offset )
    {
        int index = ( ( classOffsets[ slot ] & 0xFFFF ) + offset ) % 16;
        Class cached = classCache[ index ];
        if ( cached != null ) return cached;
        Class resolved = loadClass( index );
        classCache[ index ] = resolved;
        return resolved;
    }

    private static Class loadClass ( int index )
    {
        try
        {
            String className;
            switch ( index )
            {
            case 0:
                className = TableInitThread.decryptString( "" ); break;
            case 1:
                className = TableInitThread.decryptString( "" ); break;
            case 2:
                className = TableInitThread.decryptString( "" ); break;
            case 3:
                className = TableInitThread.decryptString( "" ); break;
            case 4:
                className = TableInitThread.decryptString( "" ); break;
            case 5:
                className = TableInitThread.decryptString( "" ); break;
            case 6:
                className = TableInitThread.decryptString( "" ); break;
            case 7:
                className = TableInitThread.decryptString( "" ); break;
            case 8:
                className = TableInitThread.decryptString( "" ); break;
            case 9:
                className = TableInitThread.decryptString( "" ); break;
            case 10:
                className = TableInitThread.decryptString( "" ); break;
            case 11:
                className = TableInitThread.decryptString( "" ); break;
            case 12:
                className = TableInitThread.decryptString( "" ); break;
            case 13:
                className = TableInitThread.decryptString( "" ); break;
            case 14:
                className = TableInitThread.decryptString( "" ); break;
            case 15:
                className = TableInitThread.decryptString( "" ); break;
            default:
                throw new NoClassDefFoundError( Integer.toString( index ) );
            }
            return Class.forName( className );
        }
        catch ( Throwable t ) {throw rethrow( t );}
    }

    /**
     * Resolves a method of the slot's class, its superclasses or their interfaces, matched by the precomputed signature.
     */
    static Method findMethod ( int k )
    {
        int _v = k;
        _v = _v - 2124403125;
        _v = _v ^ seedA;
        _v = _v - 355407633;
        _v = _v ^ 0x2d715efd;
        _v = _v + seedB;
        int offset = _v >>> 16;
        int slot = _v & 0xFFFF;
        Method cached = (Method) cache[ slot ];
        if ( cached != null ) return cached;

        Class<?> declaringClass = classFor( slot, offset );
        Class<?> start = declaringClass;
        int expected = expectedHashes[ slot ];

        // Declared methods, walking up the hierarchy.
        while ( declaringClass != null )
        {
            Method[] methods = declaringClass.isInterface() ? declaringClass.getMethods() : declaringClass.getDeclaredMethods();
            for ( Method candidate : methods )
            {
                int sig = 31 * ( offset * 31 + candidate.getName().hashCode() ) + 40;
                Class<?>[] params = candidate.getParameterTypes();
                for ( int i = 0; i < params.length; i++ )
                {
                    Class<?> p = params[ i ];
                    if ( i != 0 ) sig = 31 * sig + 44;
                    sig = 31 * sig + p.getName().hashCode();
                }
                sig = 31 * ( 31 * sig + 41 ) + candidate.getReturnType().getName().hashCode();

                int hashed = 31 * sig + offset;
                if ( expected == hashed )
                {
                    candidate.setAccessible( true );
                    cache[ slot ] = candidate;
                    return candidate;
                }
            }
            declaringClass = declaringClass.getSuperclass();
        }

        Class<?> cls = start;
        while ( cls != null )
        {
            for ( Class<?> iface : cls.getInterfaces() )
            {
                for ( Method candidate : iface.getMethods() )
                {
                    int sig = 31 * ( offset * 31 + candidate.getName().hashCode() ) + 40;
                    Class<?>[] params = candidate.getParameterTypes();
                    for ( int i = 0; i < params.length; i++ )
                    {
                        Class<?> p = params[ i ];
                        if ( i != 0 ) sig = 31 * sig + 44;
                        sig = 31 * sig + p.getName().hashCode();
                    }
                    sig = 31 * ( 31 * sig + 41 ) + candidate.getReturnType().getName().hashCode();

                    int hashed = 31 * sig + offset;
                    if ( expected == hashed )
                    {
                        candidate.setAccessible( true );
                        cache[ slot ] = candidate;
                        return candidate;
                    }
                }
            }
            cls = cls.getSuperclass();
        }

        return null;
    }

    static Object invokeStatic ( int slot, Object[] args )
    {
        try
        {
            try
            {
                Method method = findMethod( slot );
                if ( method == null ) throw new NoSuchMethodError( Integer.toString( slot ) );
                return method.invoke( null, args );
            }
            catch ( InvocationTargetException e ) {throw e.getTargetException();}
        }
        catch ( Throwable t ) {throw rethrow( t );}
    }

    /**
     * Invokes the method with this id on the given receiver.
     */
    static Object invokeVirtual ( Object target, int slot, Object[] args )
    {
        try
        {
            try
            {
                Method method = findMethod( slot );
                if ( method == null ) throw new NoSuchMethodError( Integer.toString( slot ) );
                return method.invoke( target, args );
            }
            catch ( InvocationTargetException e ) {throw e.getTargetException();}
        }
        catch ( Throwable t ) {throw rethrow( t );}
    }

    static Object newInstance ( int slot, Object[] args )
    {
        try
        {
            try
            {
                int _v = slot;
                _v = _v - 2124403125;
                _v = _v ^ seedA;
                _v = _v - 355407633;
                _v = _v ^ 0x2d715efd;
                _v = _v + seedB;
                int offset = _v >>> 16;
                int key = _v & 0xFFFF;
                Class<?> cls = classFor( key, offset );
                Constructor<?> cached = (Constructor<?>) cache[ key ];
                if ( cached == null )
                {
                    int expected = expectedHashes[ key ];
                    for ( Constructor<?> candidate : cls.getDeclaredConstructors() )
                    {
                        int sig = offset * 31 + 40;
                        Class<?>[] params = candidate.getParameterTypes();
                        for ( int i = 0; i < params.length; i++ )
                        {
                            Class<?> p = params[ i ];
                            if ( i != 0 ) sig = 31 * sig + 44;
                            sig = 31 * sig + p.getName().hashCode();
                        }
                        sig = 31 * ( 31 * sig + 41 ) + offset;
                        if ( expected == sig )
                        {
                            candidate.setAccessible( true );
                            cached = candidate;
                            cache[ key ] = cached;
                            break;
                        }
                    }
                }
                if ( cached == null ) throw new NoSuchMethodError( Integer.toString( key ) );
                return cached.newInstance( args );
            }
            catch ( InvocationTargetException e ) {throw e.getTargetException();}
        }
        catch ( Throwable t ) {throw rethrow( t );}
    }

    private static Field findField ( int k ) throws Throwable
    {
        int _v = k;
        _v = _v - 2124403125;
        _v = _v ^ seedA;
        _v = _v - 355407633;
        _v = _v ^ 0x2d715efd;
        _v = _v + seedB;
        int offset = _v >>> 16;
        int slot = _v & 0xFFFF;
        Class<?> cls = classFor( slot, offset );
        Class<?> start = cls;
        Field cached = (Field) cache[ slot ];
        if ( cached != null ) return cached;

        int expected = expectedHashes[ slot ];
        while ( cls != null )
        {
            for ( Field candidate : cls.getDeclaredFields() )
            {
                int sig = 31 * ( offset * 31 + candidate.getName().hashCode() ) + 58;
                sig = 31 * sig + candidate.getType().getName().hashCode();
                int hashed = 31 * sig + offset;

                if ( expected == hashed )
                {
                    candidate.setAccessible( true );
                    if ( Modifier.isStatic( candidate.getModifiers() ) && Modifier.isFinal( candidate.getModifiers() ) )
                    {
                        Field mods = Field.class.getDeclaredField( TableInitThread.decryptString( "" ) );
                        mods.setAccessible( true );
                        int m = candidate.getModifiers();
                        int clear = Modifier.FINAL;
                        mods.setInt( candidate, m & ~clear );
                    }
                    cache[ slot ] = candidate;
                    return candidate;
                }
            }
            cls = cls.getSuperclass();
        }

        Class<?> baseCls = start;
        while ( baseCls != null )
        {
            for ( Class<?> iface : baseCls.getInterfaces() )
            {
                for ( Field candidate : iface.getFields() )
                {
                    int sig = 31 * ( offset * 31 + candidate.getName().hashCode() ) + 58;
                    sig = 31 * sig + candidate.getType().getName().hashCode();
                    int hashed = 31 * sig + offset;

                    if ( expected == hashed )
                    {
                        candidate.setAccessible( true );

                        if ( Modifier.isStatic( candidate.getModifiers() ) && Modifier.isFinal( candidate.getModifiers() ) )
                        {
                            Field mods = Field.class.getDeclaredField( TableInitThread.decryptString( "" ) );
                            mods.setAccessible( true );
                            int m = candidate.getModifiers();
                            int clear = Modifier.FINAL;
                            mods.setInt( candidate, m & ~clear );
                        }

                        cache[ slot ] = candidate;
                        return candidate;
                    }
                }
            }
            baseCls = baseCls.getSuperclass();
        }

        return null;
    }

    static Object getField ( Object target, int k )
    {
        Field field;
        try
        {
            field = findField( k );
            if ( field == null ) throw new NoSuchFieldError( Integer.toString( k ) );
            return field.get( target );
        }
        catch ( Throwable t ) {throw rethrow( t );}
    }

    static void setField ( Object target, int k, Object value ) throws Throwable
    {
        Field field = findField( k );
        if ( field == null ) throw new NoSuchFieldError( Integer.toString( k ) );
        field.set( target, value );
    }

    static Object getStaticField ( int k )
    {
        return getField( null, k );
    }

    static void setStaticField ( int k, Object value )
    {
        try {setField( null, k, value );}
        catch ( Throwable t ) {throw rethrow( t );}
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings ( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T
    {
        throw ( T ) thrown;
    }
}
