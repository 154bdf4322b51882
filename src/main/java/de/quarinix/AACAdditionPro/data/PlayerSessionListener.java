/*
 * Keeps one PlayerCheckData per online player in a HashSet read through CallDispatcher.getStatic.
 * A join adds a new entry built from the joining player and a long time value, and a quit removes
 * the entry found by UUID. The set operations, event accessors and clock read go through private
 * helpers, each of which invokes a call site linked on first use. Linking runs the class's
 * bootstrap method, which parses the invoked name as a base-32 integer, resolves the Method with
 * CallDispatcher.resolveMethod and adapts it to the helper's MethodType. Each linked site, or the
 * LinkageError from a failed link, is kept in a fixed cell of CallSiteCache.
 */
package de.quarinix.AACAdditionPro.data;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerSessionListener implements Listener
{
	private static HashSet sessions;
	
	static
	{
		// Runs once at class initialization, so a set is stored under id 1814777052 before any
		// handler or findSession reads that id.
		CallDispatcher.setStatic(1814777052, new HashSet<>());
	}
	
	/**
	 * Find the instance of {@link PlayerCheckData} belonging to this player
	 */
	public static synchronized PlayerCheckData findSession(UUID uuid)
	{
		// Linear scan that returns the first entry matching the UUID, or null when none does.
		for(Iterator i = iterate((HashSet)CallDispatcher.getStatic(1814777052)); i.hasNext();)
		{
			PlayerCheckData session;
			if(matches(session = (PlayerCheckData)i.next(), uuid))
				return session;
		}
		
		return null;
	}
	
	public static HashSet getSessions()
	{
		return (HashSet)CallDispatcher.getStatic(1814777052);
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		// The entry pairs the joining player with the value currentTime returns at the moment of
		// the join.
		add((HashSet)CallDispatcher.getStatic(1814777052), new PlayerCheckData(eventPlayer(event), currentTime()));
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event)
	{
		// If no entry matches the quitting player's UUID, findSession returns null and that null
		// is passed on to remove.
		remove((HashSet)CallDispatcher.getStatic(1814777052), findSession(quitPlayer(event).getUniqueId()));
	}
	
	private static Object bootstrap(Object caller, Object invokedName, Object invokedType)
	{
		try
		{
			// The invoked name is read as a base-32 integer id. asType adapts the resolved method
			// to the exact type the helper later uses with invokeExact. Only
			// IllegalAccessException is wrapped here; other failures reach CallSiteCache.site.
			return new ConstantCallSite(MethodHandles.Lookup.class.cast(caller).unreflect(CallDispatcher.resolveMethod(Integer.valueOf((String)invokedName, 32))).asType(MethodType.class.cast(invokedType)));
		} catch(final IllegalAccessException e)
		{
			throw new BootstrapMethodError(e);
		}
	}
	
	// Each call site below is linked once through the bootstrap method and cached in its own cell.
	private static Iterator iterate(Object objectHashSet)
	{
		// Cells 0–7 each belong to exactly one helper, with cell 1 holding the bootstrap handle. A
		// new helper needs its own index and a larger array.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
			} catch(final LinkageError e)
			{
				// A failed link is stored too, so every later call rethrows the same LinkageError
				// without retrying.
				linked = CallSiteCache.keep(0, null, e);
			}
		}
		try
		{
			// invokeExact needs the static argument and cast types to match iteratorType,
			// (Object)Iterator, exactly; changing either gives WrongMethodTypeException.
			return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(objectHashSet);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static MethodHandle bootstrapHandle()
	{
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if(linked == null)
		{
			try
			{
				// Looks up the static bootstrap with the all-Object signature from
				// bootstrapMethodTypeGeneric. Lookup exceptions are mapped to LinkageErrors by
				// failure and cached like link errors.
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PlayerSessionListener.class, "", bootstrapMethodTypeGeneric()), null);
			} catch(final ReflectiveOperationException e)
			{
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapMethodTypeGeneric() {{ final Class<?>[] args = { Object.class, Object.class, Object.class, }; return MethodType.methodType(Object.class, args); } }
	private static MethodType iteratorType() {{ final Class<?>[] args = { Object.class, }; return MethodType.methodType(Iterator.class, args); } }
	
	private static boolean matches(Object playerCheckData, Object uuid)
	{
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(2, null, e);
			}
		}
		try
		{
			// The primitive boolean cast must stay as it is to match pairType exactly.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(playerCheckData, uuid);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	/**
	 * Shared by matches, add and remove, each of which passes two Object arguments and returns a
	 * primitive boolean.
	 */
	private static MethodType pairType() {{ final Class<?>[] args = { Object.class, Object.class, }; return MethodType.methodType(boolean.class, args); } }
	
	private static boolean add(Object objectHashSet, Object playerCheckData)
	{
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(3, null, e);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(objectHashSet, playerCheckData);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static Player eventPlayer(Object playerJoinEvent)
	{
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(4, null, e);
			}
		}
		try
		{
			return (Player) ((CallSite) linked.get()).getTarget().invokeExact(playerJoinEvent);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static MethodType playerType() {{ final Class<?>[] args = { Object.class, }; return MethodType.methodType(Player.class, args); } }
	
	private static long currentTime()
	{
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", timeType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(5, null, e);
			}
		}
		try
		{
			// Called with no arguments, so the linked target must take none and return a primitive
			// long.
			return (long) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static MethodType timeType() {{ final Class<?>[] args = { }; return MethodType.methodType(long.class, args); } }
	
	private static boolean remove(Object objectHashSet, Object playerCheckData)
	{
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(6, null, e);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(objectHashSet, playerCheckData);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static Player quitPlayer(Object playerQuitEvent)
	{
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if(linked == null)
		{
			try
			{
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
			} catch(final LinkageError e)
			{
				linked = CallSiteCache.keep(7, null, e);
			}
		}
		try
		{
			return (Player) ((CallSite) linked.get()).getTarget().invokeExact(playerQuitEvent);
		} catch(final Throwable t)
		{
			throw CallSiteCache.pass(t);
		}
	}
	
	private static final class CallSiteCache
	{
		/**
		 * Eight cells, indexed 0–7 by the helpers; each cell is written at most once.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;
		
		CallSiteCache(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		static CallSiteCache keep(final int index, final Object value, final LinkageError error)
		{
			// compareAndSet fills only an empty cell, so when threads race, the first stored
			// result wins and every caller gets that one.
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}
		
		Object get()
		{
			// A cached linkage failure is thrown on each access instead of relinking.
			if(error != null)
				throw error;
			return value;
		}
		
		static Object site(final MethodHandle handle, final Object... args)
		{
			try
			{
				// args are the lookup, the name and the requested MethodType, in that order,
				// matching the bootstrap's three parameters.
				final Object result = handle.invokeWithArguments(args);
				if(!(result instanceof CallSite))
					throw new ClassCastException();
				// The target's type must equal the requested MethodType exactly, because helpers
				// call it with invokeExact.
				if(!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch(final Error e)
			{
				// Errors, including BootstrapMethodError, pass through unchanged; any other
				// throwable is wrapped in BootstrapMethodError.
				throw e;
			} catch(final Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}
		
		static Object constant(final MethodHandle handle, final Object... args)
		{
			try
			{
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch(final Error e)
			{
				throw e;
			} catch(final Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}
		
		static LinkageError failure(final ReflectiveOperationException e)
		{
			// Uses the cause directly when it is already a LinkageError. Otherwise it picks an
			// error matching the exception type, defaulting to IncompatibleClassChangeError, and
			// attaches the original cause, or the exception itself when there is none.
			if(e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			else
			{
				LinkageError exception = new IncompatibleClassChangeError(e.getMessage());
				if(e instanceof IllegalAccessException)
					exception = new IllegalAccessError(e.getMessage());
				if(e instanceof NoSuchMethodException)
					exception = new NoSuchMethodError(e.getMessage());
				if(e instanceof NoSuchFieldException)
					exception = new NoSuchFieldError(e.getMessage());
				exception.initCause(e.getCause() == null ? e : e.getCause());
				return exception;
			}
		}
		
		/**
		 * Rethrows any throwable unchecked through an erased generic cast. Helpers write throw
		 * pass(t) so the compiler sees the method end there.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t;}
	}
	
}
