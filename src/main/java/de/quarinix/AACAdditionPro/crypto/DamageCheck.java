/*
 * Handles entity-damage events for players and calls flagViolation when several per-player checks
 * pass and the damage cause equals one stored DamageCause constant. At construction it also reads
 * an int from the plugin configuration into hackTypeKey. onEntityDamage checks that the damaged
 * entity is a Player and fetches that player's check data. It then passes the data to the active,
 * exemption and recent-update checks before comparing the cause. Each outside call goes through a
 * private accessor that links its call site on first use through the bootstrap handle in cell 1.
 * The accessor caches the site, or its LinkageError, in its own Linkage cell, so linking happens
 * at most once per cell however many events arrive.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.check.movement.ExemptionListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DamageCheck extends AbstractAdditionCheck
{
	/**
	 * Runs after the superclass constructor has returned. getConfig(getPlugin()) is evaluated
	 * first, since arguments are evaluated left to right. Then nameOf on an AdditionHackType read
	 * from this instance is appended to a fresh StringBuilder, appendKey adds the decrypted
	 * suffix, and valueOf turns the builder into the path passed to getInt.
	 */
	private final int hackTypeKey = getInt(getConfig(getPlugin()),
			valueOf(appendKey(append(new StringBuilder(), nameOf((AdditionHackType) CallDispatcher.getField(this, -988437678))),
					AesStringCipher.decryptString(""))));

	public DamageCheck()
	{
		// Completes before the hackTypeKey initializer runs, so anything the superclass sets on
		// this instance is already there when the field is computed.
		super((AdditionHackType) CallDispatcher.getField(-1458461871), 1, 100L);
	}

	/**
	 * With MONITOR priority the handler runs after handlers of lower priority, and ignoreCancelled
	 * skips events that one of them already cancelled.
	 */
	@EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
	public void onEntityDamage(EntityDamageByEntityEvent event)
	{
		// getEntity and getEntityForData are linked in separate cells (8 and 10). The entity whose
		// type is tested and the entity whose UUID is looked up therefore come from two
		// independently linked methods.
		if (getEntity(event) instanceof Player)
		{
			PlayerCheckData data;
			if ((data = getData(getEntityForData(event).getUniqueId())) == null)
			{
				// A player without check data is dropped here, before any later call, because each
				// of those calls takes the data as its argument.
				return;
			}
			// The && chain stops at the first false result, so getListener, getTimedListener and
			// getCause run only when the earlier checks passed. recentlyUpdated receives 1000L as
			// its milliseconds parameter.
			if (isActive(data) && isExempt(getListener(data)) && recentlyUpdated(getTimedListener(data), 1000L)
					&& getCause(event) == (EntityDamageEvent.DamageCause) CallDispatcher.getField(245474133))
			{
				// The Integer read from an instance field is unboxed with intValue. The first
				// callback cancels the event through setCancelled and the second does nothing;
				// whether either runs is decided inside flagViolation.
				flagViolation(getPlayer(data), ((Integer) CallDispatcher.getField(this, -164125866)).intValue(), () -> setCancelled(event, true), () -> {});
			}
		}
	}

	// Bootstrap method: links a call site to the method registered under the given base-32 id.
	private static Object bootstrap(Object lookup, Object name, Object type)
	{
		try
		{
			if (false)
			{
				throw (ClassNotFoundException) null;
			}
			// Links the same way as in CauseIndexTable: for example, the name "g" parses in base
			// 32 to id 16. Linkage.site then checks the adapted shape for exact equality.
			return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) name, 32)))
					.asType((MethodType) type));
		} catch (ClassNotFoundException | IllegalAccessException e)
		{
			throw new BootstrapMethodError(e);
		}
	}

	/**
	 * Cell 0 with shape (Object, Object)int. Both parameters are declared Object so the static
	 * call shape equals intResultType.
	 */
	private static int getInt(Object configuration, Object path)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", intResultType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			// Changing a parameter's declared type or dropping the int cast would change the call
			// shape and make invokeExact throw WrongMethodTypeException.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(configuration, path);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Each accessor calls this before linking its own cell, so a failed lookup cached in cell 1
	 * surfaces from every accessor whose cell is still empty.
	 */
	private static MethodHandle getBootstrapMethodHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DamageCheck.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Must equal bootstrap's declared shape exactly, because findStatic matches the method by its
	 * type.
	 */
	private static MethodType bootstrapType()
	{
		Class<?>[] parameters = {Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType intResultType()
	{
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Cell 2, shape (Object)FileConfiguration; its only caller is the hackTypeKey initializer.
	 */
	private static FileConfiguration getConfig(Object plugin)
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", configType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}
		try
		{
			return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType configType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(FileConfiguration.class, parameters);
	}

	/**
	 * Cell 3 takes no arguments. Its result goes straight into getConfig, so the plugin is fetched
	 * each time an instance is built.
	 */
	private static AACAdditionPro getPlugin()
	{
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", pluginType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType pluginType()
	{
		Class<?>[] parameters = {};
		return MethodType.methodType(AACAdditionPro.class, parameters);
	}

	/**
	 * valueOf and nameOf share stringType but use cells 4 and 7, so each may link to a different
	 * method.
	 */
	private static String valueOf(Object x)
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(4, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(x);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * appendKey (cell 5) and append (cell 6) share builderType. Both return StringBuilder so they
	 * can be chained, with append's result becoming appendKey's builder argument.
	 */
	private static StringBuilder appendKey(Object builder, Object value)
	{
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(5, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", builderType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(5, null, error);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType builderType()
	{
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder append(Object builder, Object value)
	{
		Linkage linked = Linkage.cells.get(6);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(6, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", builderType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(6, null, error);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static String nameOf(Object hackType)
	{
		Linkage linked = Linkage.cells.get(7);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(7, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(7, null, error);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(hackType);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static Entity getEntity(Object event)
	{
		Linkage linked = Linkage.cells.get(8);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(8, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", entityType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(8, null, error);
			}
		}
		try
		{
			return (Entity) ((CallSite) linked.get()).getTarget().invokeExact(event);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType entityType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Entity.class, parameters);
	}

	/**
	 * Cell 9. A null result is how onEntityDamage tells that no data exists for the UUID.
	 */
	private static PlayerCheckData getData(Object id)
	{
		Linkage linked = Linkage.cells.get(9);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(9, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", dataType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(9, null, error);
			}
		}
		try
		{
			return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(id);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType dataType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(PlayerCheckData.class, parameters);
	}

	private static Entity getEntityForData(Object event)
	{
		Linkage linked = Linkage.cells.get(10);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(10, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", entityType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(10, null, error);
			}
		}
		try
		{
			return (Entity) ((CallSite) linked.get()).getTarget().invokeExact(event);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * isActive and isExempt share booleanType but use cells 11 and 12, so their targets are linked
	 * separately.
	 */
	private static boolean isActive(Object data)
	{
		Linkage linked = Linkage.cells.get(11);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(11, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", booleanType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(11, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(data);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType booleanType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	private static boolean isExempt(Object listener)
	{
		Linkage linked = Linkage.cells.get(12);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(12, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", booleanType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(12, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(listener);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * getListener (cell 13) and getTimedListener (cell 15) share listenerType. onEntityDamage
	 * passes the first to isExempt and the second to recentlyUpdated.
	 */
	private static ExemptionListener getListener(Object data)
	{
		Linkage linked = Linkage.cells.get(13);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(13, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", listenerType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(13, null, error);
			}
		}
		try
		{
			return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(data);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType listenerType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(ExemptionListener.class, parameters);
	}

	/**
	 * Cell 14 with shape (Object, long)boolean. The milliseconds argument stays a primitive long
	 * through invokeExact; boxing it would break the exact shape.
	 */
	private static boolean recentlyUpdated(Object listener, long milliseconds)
	{
		Linkage linked = Linkage.cells.get(14);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(14, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", timedBooleanType()),
						null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(14, null, error);
			}
		}
		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(listener, milliseconds);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType timedBooleanType()
	{
		Class<?>[] parameters = {Object.class, long.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	private static ExemptionListener getTimedListener(Object data)
	{
		Linkage linked = Linkage.cells.get(15);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(15, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", listenerType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(15, null, error);
			}
		}
		try
		{
			return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(data);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 16. Enum constants are singletons, so onEntityDamage can compare the result with ==
	 * against the stored DamageCause.
	 */
	private static EntityDamageEvent.DamageCause getCause(Object event)
	{
		Linkage linked = Linkage.cells.get(16);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(16, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", causeType()),
						null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(16, null, error);
			}
		}
		try
		{
			return (EntityDamageEvent.DamageCause) ((CallSite) linked.get()).getTarget().invokeExact(event);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType causeType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(EntityDamageEvent.DamageCause.class, parameters);
	}

	/**
	 * Cell 17. Its result is the player handed to flagViolation, taken from the check data rather
	 * than from the event.
	 */
	private static Player getPlayer(Object data)
	{
		Linkage linked = Linkage.cells.get(17);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(17, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", playerType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(17, null, error);
			}
		}
		try
		{
			return (Player) ((CallSite) linked.get()).getTarget().invokeExact(data);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType playerType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(Player.class, parameters);
	}

	/**
	 * Cell 18 with shape (Object, boolean)void. A void result needs no cast on invokeExact, and
	 * the only caller is the cancelling lambda in onEntityDamage.
	 */
	private static void setCancelled(Object event, boolean cancelled)
	{
		Linkage linked = Linkage.cells.get(18);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(18, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", setterType()),
						null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(18, null, error);
			}
		}
		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(event, cancelled);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType setterType()
	{
		Class<?>[] parameters = {Object.class, boolean.class};
		return MethodType.methodType(void.class, parameters);
	}

	// Holds each call site (or its linkage error) once it has been linked.
	private static final class Linkage
	{
		/**
		 * Nineteen cells: cell 1 holds the bootstrap handle and each of the other eighteen belongs
		 * to one accessor. A new accessor needs a fresh index and a larger array.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet from null means only the first outcome sticks. Reading the cell back
			// gives racing threads the stored outcome rather than their own.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every call, so a cell that failed to link never
		 * retries.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// The target type must match the requested MethodType exactly, because each
				// accessor later calls invokeExact with that same shape.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error)
			{
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
		 * parameters. The result is passed through an identity handle for the class in
		 * arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error)
			{
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Only one of the instanceof tests can match, since the three exception types are
		 * unrelated. Anything else stays an IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// Uses the underlying cause when present, otherwise the reflective exception itself,
			// so the original failure stays reachable.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Rethrows the Throwable unchanged, even a checked one, through an unchecked cast. The
		 * method never actually returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
