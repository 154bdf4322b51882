package de.quarinix.AACAdditionPro.network;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CallSiteLinker
{

    private static final class LinkageCache
    {
        // One cell per linked call site or method handle.
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(6);

        final Object         value;
        final LinkageError   error;

        LinkageCache ( Object value, LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        /** Keeps the given outcome at the first publication point; returns the live cell. */
        static LinkageCache keep ( int cell, Object value, LinkageError error )
        {
            cells.compareAndSet( cell, null, new LinkageCache( value, error ) );
            return cells.get( cell );
        }

        /** Throws the deferred failure on every call, or returns the cached value. */
        Object get ()
        {
            if ( this.error != null ) throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap method and checks that it made a call site of the requested type.
         *
         * @throws BootstrapMethodError if the bootstrap method fails with anything but an Error
         */
        static Object site ( MethodHandle bootstrap, Object... arguments )
        {
            try
            {
                Object result = bootstrap.invokeWithArguments( arguments );
                if ( ! ( result instanceof CallSite ) ) throw new ClassCastException();
                if ( !( ( CallSite ) result ).getTarget().type().equals( arguments[2] ) ) throw new WrongMethodTypeException();
                return result;
            } catch ( Error error ) {throw error;} catch ( Throwable throwable ) {throw new BootstrapMethodError( throwable );}
        }

        /** Runs a bootstrap method for a constant and converts its result to the requested type. */
        static Object constant ( MethodHandle bootstrap, Object... arguments )
        {
            try
            {
                if ( bootstrap.type().parameterCount() < 2 ||
                     bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity( ( Class<?> ) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch ( Error error ) {throw error;} catch ( Throwable throwable ) {throw new BootstrapMethodError( throwable );}
        }

        /** Maps missing or inaccessible members to the same JVM link error they represent. */
        static LinkageError failure ( ReflectiveOperationException reflectionFailure )
        {
            if ( reflectionFailure.getCause() instanceof LinkageError ) return ( LinkageError ) reflectionFailure.getCause();

            LinkageError failure = new IncompatibleClassChangeError( reflectionFailure.getMessage() );
            if ( reflectionFailure instanceof IllegalAccessException ) failure = new IllegalAccessError( reflectionFailure.getMessage() );
            if ( reflectionFailure instanceof NoSuchMethodException ) failure = new NoSuchMethodError( reflectionFailure.getMessage() );
            if ( reflectionFailure instanceof NoSuchFieldException ) failure = new NoSuchFieldError( reflectionFailure.getMessage() );
            failure.initCause( reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause() );
            return failure;
        }

        @SuppressWarnings ( "unchecked" )
        static <T extends Throwable> RuntimeException pass ( Throwable throwable ) throws T
        {
            throw ( T ) throwable;
        }
    }

    /**
     * Bootstrap method: resolves the target method from the base-32 id in the
     * call site's name and adapts it to the call site's type.
     *
     * @throws BootstrapMethodError on any resolution failure
     */
    private static Object bootstrap ( Object lookup, Object targetName, Object type )
    {
        try
        {
            // Class loading failures arrive unchecked from MemberAccessor; this lets the catch below name them.
            if ( false ) throw ( ClassNotFoundException ) null;
            return new ConstantCallSite( ( (MethodHandles.Lookup) lookup ).unreflect( MemberAccessor.findMethod( Integer.valueOf( (String) targetName, 32 ) ) ).asType( (MethodType) type ) );
        }
        catch ( ClassNotFoundException | IllegalAccessException e ) {throw new BootstrapMethodError( e );}
    }

    private static MethodType noArgType () {return MethodType.methodType( Object.class );}

    // ------------------------------------------------------------------
    // Lookup tables, filled through MemberAccessor in the static initializer.
    // ------------------------------------------------------------------

    static int[] slotsA;

    static int[] slotsB;

    static
    {
        MemberAccessor.setStaticField( 793703530, new int[( (ActivationType[]) activationValues() ).length] );
        try {( (int[]) MemberAccessor.getStaticField( 793703530 ) )[ activationIndex( (ActivationType) MemberAccessor.getStaticField( 962393175 ) ) ] = 1;} catch (NoSuchFieldError ignored) {}

        MemberAccessor.setStaticField( 50525306, new int[( (MetricKind[]) metricValues() ).length] );
        try {( (int[]) MemberAccessor.getStaticField( 50525306 ) )[ metricIndex( (MetricKind) MemberAccessor.getStaticField( 180024417 ) ) ] = 1;} catch (NoSuchFieldError ignored) {}
        try {( (int[]) MemberAccessor.getStaticField( 50525306 ) )[ secondMetricIndex( (MetricKind) MemberAccessor.getStaticField( -830278568 ) ) ] = 2;} catch (NoSuchFieldError ignored) {}
    }

    private static Object activationValues ()
    {
        LinkageCache cached = LinkageCache.cells.get( 0 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 0, LinkageCache.site( bootstrapHandle(), MethodHandles.lookup(), "", noArgType() ), null );} catch ( LinkageError error ) {cached = LinkageCache.keep( 0, null, error );}
        }
        try {return ( Object ) ( ( CallSite ) cached.get() ).getTarget().invokeExact();} catch ( Throwable throwable ) {throw LinkageCache.pass( throwable );}
    }

    private static MethodHandle bootstrapHandle ()
    {
        LinkageCache cached = LinkageCache.cells.get( 1 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 1, MethodHandles.lookup().findStatic( CallSiteLinker.class, "", bootstrapType() ), null );} catch ( ReflectiveOperationException error ) {cached = LinkageCache.keep( 1, null, LinkageCache.failure( error ) );} catch ( LinkageError error ) {cached = LinkageCache.keep( 1, null, error );}
        }
        return ( MethodHandle ) cached.get();
    }

    private static MethodType bootstrapType () {return MethodType.methodType( Object.class, new Class<?>[]{ Object.class, Object.class, Object.class } );}

    private static int activationIndex ( Object constant )
    {
        LinkageCache cached = LinkageCache.cells.get( 2 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 2, LinkageCache.site( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType() ), null );} catch ( LinkageError error ) {cached = LinkageCache.keep( 2, null, error );}
        }
        try {return ( int ) ( ( CallSite ) cached.get() ).getTarget().invokeExact( constant );} catch ( Throwable throwable ) {throw LinkageCache.pass( throwable );}
    }

    private static MethodType intFromObjectType () {return MethodType.methodType( int.class, new Class<?>[]{ Object.class } );}

    private static Object metricValues ()
    {
        LinkageCache cached = LinkageCache.cells.get( 3 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 3, LinkageCache.site( bootstrapHandle(), MethodHandles.lookup(), "", noArgType() ), null );} catch ( LinkageError error ) {cached = LinkageCache.keep( 3, null, error );}
        }
        try {return ( Object ) ( ( CallSite ) cached.get() ).getTarget().invokeExact();} catch ( Throwable throwable ) {throw LinkageCache.pass( throwable );}
    }

    private static int metricIndex ( Object constant )
    {
        LinkageCache cached = LinkageCache.cells.get( 4 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 4, LinkageCache.site( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType() ), null );} catch ( LinkageError error ) {cached = LinkageCache.keep( 4, null, error );}
        }
        try {return ( int ) ( ( CallSite ) cached.get() ).getTarget().invokeExact( constant );} catch ( Throwable throwable ) {throw LinkageCache.pass( throwable );}
    }

    private static int secondMetricIndex ( Object constant )
    {
        LinkageCache cached = LinkageCache.cells.get( 5 );
        if ( cached == null )
        {
            try {cached = LinkageCache.keep( 5, LinkageCache.site( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType() ), null );} catch ( LinkageError error ) {cached = LinkageCache.keep( 5, null, error );}
        }
        try {return ( int ) ( ( CallSite ) cached.get() ).getTarget().invokeExact( constant );} catch ( Throwable throwable ) {throw LinkageCache.pass( throwable );}
    }

}
