/*
 * Records inventory-related stamps for the player that checkData identifies, and lets other checks
 * ask whether that player is currently exempt and for how long. The open, click, close, death,
 * teleport and world-change handlers write two long slots that MemberAccessor addresses by numeric
 * id, and hasExpired, isWithinGrace and isExempt read them back. Every outside call goes through a
 * private static helper that builds a ConstantCallSite on first use and caches it, or the
 * LinkageError that building it raised, in one of 24 atomic cells shared by all instances.
 * Handlers only fire once the constructor has registered the instance.
 */
package de.quarinix.AACAdditionPro.check.movement;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Tracks a player's inventory use: the time an inventory was opened or first clicked and the time of the last click.
 * The start time is cleared when the player dies, closes the inventory, teleports or changes worlds.
 */
public final class ExemptionListener implements Listener {

	/**
	 * Set once in the constructor and passed as the first argument to every isXPlayer check and to
	 * getCheckedPlayer, so each instance only reacts to events of its own player.
	 */
	private final PlayerCheckData checkData;

	private long exemptTime;  // Time the inventory use started, 0 if there is none
	private long exemptTimeNow; // Time of the last inventory click

	public ExemptionListener(PlayerCheckData playerCheckData) {
		this.checkData = playerCheckData;
		// The server comes from the call site in cell 2, applied to the plugin instance from cell
		// 3, and the owning plugin comes from cell 0, so the first construction resolves all three
		// call sites and any failure surfaces here as an unchecked throwable.
		this.getServer(getPluginInstance()).getPluginManager().registerEvents(this, this.getInstance());
	}

	/**
	 * Checks if more than the given time span has passed since the inventory use started.
	 *
	 * @param time time span added to the start time.
	 * @return True if {@link #exemptTime} plus time lies before the current time.
	 */
	public boolean hasExpired(final long time) {
		// The casts to long unbox the stored object, which holds because every write in this class
		// stores a long. Example: stored 1000, time 500, currentTime() 1600 gives 1500 < 1600, so
		// true; at 1500 the strict comparison gives false.
		return (long) MemberAccessor.getFieldValue(this, 1450437718) + time < currentTime();
	}

	/**
	 * Checks if the last inventory click lies within the given time span.
	 *
	 * @param time  time span added to the time of the last click.
	 * @return  True if {@link #exemptTimeNow} plus time does not lie before the current time.
	 */
	public boolean isWithinGrace(final long time) {
		// The comparison is inclusive, the opposite of hasExpired. Example: last click 2000, time
		// 300: currentTimeNow() 2300 gives true, 2301 gives false. No handler clears this slot, so
		// it can still report true after the start slot has been reset to 0.
		return (long) MemberAccessor.getFieldValue(this, -1785009065) + time >= currentTimeNow();
	}

	/**
	 * Checks if the player is exempt from checks.
	 *
	 * @return True if the player is exempt (exemptTime is not equal to zero)
	 */
	public boolean isExempt() {
		// Zero is the "not exempt" marker: every reset in this class writes 0L to this slot, and a
		// nonzero value comes only from openTime() or clickTime().
		return (long) MemberAccessor.getFieldValue(this, 1450437718) != 0L;
	}

	/**
	 * Clears the start time of the inventory use when the player dies.
	 *
	 * @param event PlayerDeathEvent that occurred.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDeath(final PlayerDeathEvent event) {
		// Priority MONITOR without ignoreCancelled, so this runs after all other listeners even
		// for a death event another plugin cancelled; the uniqueId of the event's player is
		// compared through the check in cell 6.
		if (this.isDeathPlayer(this.checkData, this.getKilledPlayer(event).getUniqueId())) {MemberAccessor.setFieldValue(this, 1450437718, 0L);}
	}

	/**
	 * Records the start time when the player opens an inventory, unless the open view is of the excluded type.
	 *
	 * @param event InventoryOpenEvent that occurred.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onInventoryOpen(final InventoryOpenEvent event) {
		// ignoreCancelled keeps cancelled opens from starting an exemption. The && short-circuits,
		// so the open view is only looked up for the tracked player, and the view is taken from
		// the player that checkData yields rather than from the event. The excluded type is a
		// static value read through MemberAccessor and compared by reference.
		if (this.isOpenPlayer(this.checkData, this.getOpeningPlayer(event).getUniqueId())
			&& this.getViewType(this.getCheckedPlayer(this.checkData).getOpenInventory()) != (InventoryType) MemberAccessor.getStaticFieldValue(-1181422498)) {
			// Unlike a click, an open overwrites any start stamp already stored, so reopening
			// restarts the span that hasExpired measures.
			MemberAccessor.setFieldValue(this, 1450437718, this.openTime());
		}
	}

	/**
	 * Records the start time on the first click and the time of every click, unless the clicked slot is of the
	 * excluded slot type.
	 *
	 * @param event InventoryClickEvent that occurred.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onInventoryClick(final InventoryClickEvent event) {
		// Priority LOWEST without ignoreCancelled, so this runs before other listeners and also
		// for clicks that are already cancelled. Clicks on the excluded slot type change neither
		// slot.
		if (this.isClickPlayer(this.checkData, this.getClickingEntity(event).getUniqueId())
			&& this.getSlotType(event) != (InventoryType.SlotType) MemberAccessor.getStaticFieldValue(1597697089)) {
			//set the start time if none is recorded yet
			if ((long) MemberAccessor.getFieldValue(this, 1450437718) == 0) {MemberAccessor.setFieldValue(this, 1450437718, this.clickTime());}
			// Trace: open at 100 stores start 100; a click at 150 keeps start 100 and sets the
			// last-click slot to 150. With no open recorded, the first click at 150 sets both to
			// 150.
			MemberAccessor.setFieldValue(this, -1785009065, this.clickTimeNow());
		}
	}

	/**
	 * Clears the start time of the inventory use when the player closes an inventory.
	 *
	 * @param event InventoryCloseEvent that occurred.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onInventoryClose(final InventoryCloseEvent event) {
		// Only the start slot is cleared; the last-click slot keeps its value, so isWithinGrace
		// still measures from the last click after the inventory is closed.
		if (this.isClosePlayer(this.checkData, this.getClosingPlayer(event).getUniqueId())) {MemberAccessor.setFieldValue(this, 1450437718, 0L);}
	}

	/**
	 * Clears the start time of the inventory use when the player teleports.
	 *
	 * @param event  PlayerTeleportEvent that occurred.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPlayerTeleport(final PlayerTeleportEvent event) {
		// ignoreCancelled means a teleport that another listener cancelled leaves the exemption in
		// place.
		if (this.isTeleportPlayer(this.checkData, this.getTeleportingPlayer(event).getUniqueId())) {MemberAccessor.setFieldValue(this, 1450437718, 0L);}
	}

	/**
	 * Clears the start time of the inventory use when the player changes worlds.
	 *
	 * @param event PlayerChangedWorldEvent that occurred.
	 */
	@EventHandler
	public void onPlayerChangedWorld(final PlayerChangedWorldEvent event) {
		// Default priority, and the world-change event cannot be cancelled, so every world change
		// of the tracked player clears the start slot.
		if (this.isWorldChangePlayer(this.checkData, this.getChangedWorldPlayer(event).getUniqueId())) {MemberAccessor.setFieldValue(this, 1450437718, 0L);}
	}

	// Bootstrap for the call sites below; looked up by name in bootstrapHandle()
	private static Object bootstrap(final Object lookup, final Object s, final Object o) {
		// Receives the lookup, the id string and the requested MethodType in the order
		// createCallSite passes them, all typed as Object to match bootstrapType().
		try {
			if (false) {
				throw new ClassNotFoundException();
			}
			// The string is read as a base-32 integer (digits 0-9 and a-v, optional leading minus;
			// "10" gives 32) and handed to MemberAccessor.findMethod; a malformed string throws
			// NumberFormatException, which createCallSite wraps in a BootstrapMethodError.
			final MethodHandle unreflect = ((MethodHandles.Lookup) lookup).unreflect(
					MemberAccessor.findMethod(Integer.valueOf((String) s, 32))
			);
			// asType adapts the handle to the exact type the helper will use with invokeExact, and
			// ConstantCallSite fixes that target for good; an incompatible type throws
			// WrongMethodTypeException here.
			return new ConstantCallSite(unreflect.asType((MethodType) o));
		} catch (ClassNotFoundException | IllegalAccessException ex) {
			throw new BootstrapMethodError(ex);
		}
	}

	/**
	 * Generic sneaky throw: T is inferred as an unchecked type at the call site, so a checked
	 * Throwable passes through without being declared or wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Template shared by every helper below: read its own cell, build and cache the call site only
	 * when the cell is empty, then call the target with invokeExact. Any Throwable from the target
	 * is rethrown unchanged through rethrowUnchecked.
	 */
	private static AACAdditionPro getInstance() {
		CallSiteCache cached = CallSiteCache.cells.get(0);
		if (cached == null) {
			try {
				// Built with the same id string and type as getPluginInstance, but cached in cell
				// 0 instead of cell 3, so each resolves separately.
				cached = CallSiteCache.cache(0, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", instanceType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(0, null, error);
			}
		}
		try {
			// invokeExact demands that the call-site type match the cast and arguments exactly,
			// here no arguments and AACAdditionPro; changing the cast or instanceType() alone
			// throws WrongMethodTypeException.
			return (AACAdditionPro) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cell 1 holds the bootstrap MethodHandle that every other helper passes to createCallSite, so
	 * a failure cached here makes every call site fail with the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cached = CallSiteCache.cells.get(1);
		if (cached == null) {
			try {
				// The lookup is by name and by bootstrapType(), so renaming bootstrap or changing its
				// signature breaks every call site.
				cached = CallSiteCache.cache(1, MethodHandles.lookup().findStatic(ExemptionListener.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				// Reflective failures are turned into a LinkageError so that, like the other
				// failures, they are stored and rethrown by get() on every later call.
				cached = CallSiteCache.cache(1, null, CallSiteCache.toLinkageError(failure));
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(1, null, error);
			}
		}
		return (MethodHandle) cached.get();
	}

	/**
	 * bootstrap is looked up with this type, so the two must change together.
	 */
	private static MethodType bootstrapType() {
		// Must match bootstrap exactly: three Object parameters returning Object.
		return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class});
	}private static MethodType instanceType() {
		// Empty parameter list: the target takes no arguments and returns AACAdditionPro, matching
		// the no-argument invokeExact in getInstance and getPluginInstance.
		return MethodType.methodType(AACAdditionPro.class, new Class[0]);
	}

	/**
	 * Parameters stay typed as Object on purpose: invokeExact compares static types, and
	 * serverType() declares an Object parameter, so a narrower parameter type would no longer
	 * match.
	 */
	private static Server getServer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(2);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(2, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-1nfo4uf", serverType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(2, null, error);
			}
		}
		try {
			return (Server) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Matches getServer's invokeExact: one Object argument, Server result.
	 */
	private static MethodType serverType() {
		return MethodType.methodType(Server.class, new Class[]{Object.class});
	}

	/**
	 * Same id string and type as getInstance, kept in its own cell 3; used only to obtain the
	 * Server during construction.
	 */
	private static AACAdditionPro getPluginInstance() {
		CallSiteCache cached = CallSiteCache.cells.get(3);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(3, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", instanceType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(3, null, error);
			}
		}
		try {
			return (AACAdditionPro) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cells 4, 5, 12, 16 and 17 all pass the same id string and longType() to the bootstrap, each
	 * through its own cell, so none of them shares a cached call site with another.
	 */
	private static long currentTime() {
		CallSiteCache cached = CallSiteCache.cells.get(4);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(4, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(4, null, error);
			}
		}
		try {
			return (long) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Long.TYPE is the primitive long, so the (long) cast in the no-argument invokeExact calls
	 * matches exactly without boxing.
	 */
	private static MethodType longType() {
		return MethodType.methodType(Long.TYPE, new Class[0]);
	}

	/**
	 * Feeds only isWithinGrace, while currentTime feeds hasExpired.
	 */
	private static long currentTimeNow() {
		CallSiteCache cached = CallSiteCache.cells.get(5);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(5, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(5, null, error);
			}
		}
		try {
			return (long) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * All five isXPlayer helpers use the same id string and isPlayerType(), each in its own cell;
	 * the handlers pass checkData and the uniqueId of the event's player.
	 */
	private static boolean isDeathPlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(6);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(6, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(6, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Boolean.TYPE is primitive boolean, which the (boolean) cast on invokeExact requires; a boxed
	 * Boolean return type would not match.
	 */
	private static MethodType isPlayerType() {
		return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
	}

	/**
	 * Receives the death event as Object; the returned Player supplies the uniqueId that
	 * isDeathPlayer compares.
	 */
	private static Player getKilledPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(7);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(7, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-1m304t7", playerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(7, null, error);
			}
		}
		try {
			return (Player) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Shared by getKilledPlayer, getCheckedPlayer, getTeleportingPlayer and getChangedWorldPlayer,
	 * whose invokeExact calls all cast to Player with one Object argument.
	 */
	private static MethodType playerType() {
		return MethodType.methodType(Player.class, new Class[]{Object.class});
	}

	/**
	 * Cell 8; gates the start stamp in onInventoryOpen.
	 */
	private static boolean isOpenPlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(8);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(8, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(8, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Returns HumanEntity rather than Player, as humanEntityType() declares, since the open, click
	 * and close handlers only need the uniqueId.
	 */
	private static HumanEntity getOpeningPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(9);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(9, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-87m4tt", humanEntityType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(9, null, error);
			}
		}
		try {
			return (HumanEntity) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Shared by getOpeningPlayer, getClickingEntity and getClosingPlayer.
	 */
	private static MethodType humanEntityType() {
		return MethodType.methodType(HumanEntity.class, new Class[]{Object.class});
	}

	/**
	 * Applied to the open view of the checked player; its result is compared by reference with the
	 * excluded InventoryType.
	 */
	private static InventoryType getViewType(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(10);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(10, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-u9s4tr", inventoryType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(10, null, error);
			}
		}
		try {
			return (InventoryType) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * One Object argument and an InventoryType result, matching the cast in getViewType.
	 */
	private static MethodType inventoryType() {
		return MethodType.methodType(InventoryType.class, new Class[]{Object.class});
	}

	/**
	 * Turns checkData into a Player so onInventoryOpen can read that player's open view.
	 */
	private static Player getCheckedPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(11);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(11, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "12i1r24", playerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(11, null, error);
			}
		}
		try {
			return (Player) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Supplies the stamp written when an inventory opens; cell 12.
	 */
	private static long openTime() {
		CallSiteCache cached = CallSiteCache.cells.get(12);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(12, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(12, null, error);
			}
		}
		try {
			return (long) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cell 13; when false, a click changes neither slot.
	 */
	private static boolean isClickPlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(13);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(13, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(13, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Gets the clicking entity from the click event; cell 14.
	 */
	private static HumanEntity getClickingEntity(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(14);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(14, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-u1i4t1", humanEntityType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(14, null, error);
			}
		}
		try {
			return (HumanEntity) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * The slot type of the click, compared by reference with the excluded SlotType value from
	 * MemberAccessor.
	 */
	private static SlotType getSlotType(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(15);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(15, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "111vr20", slotType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(15, null, error);
			}
		}
		try {
			return (SlotType) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Matches getSlotType: one Object argument, SlotType result.
	 */
	private static MethodType slotType() {
		return MethodType.methodType(SlotType.class, new Class[]{Object.class});
	}

	/**
	 * Used only when the start slot is still 0, so it supplies the start stamp for a click without
	 * a recorded open.
	 */
	private static long clickTime() {
		CallSiteCache cached = CallSiteCache.cells.get(16);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(16, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(16, null, error);
			}
		}
		try {
			return (long) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Called on every accepted click; its value becomes the base of isWithinGrace.
	 */
	private static long clickTimeNow() {
		CallSiteCache cached = CallSiteCache.cells.get(17);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(17, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(17, null, error);
			}
		}
		try {
			return (long) ((CallSite) cached.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cell 18; gates the reset in onInventoryClose.
	 */
	private static boolean isClosePlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(18);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(18, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(18, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Reads the closing entity from the close event; cell 19.
	 */
	private static HumanEntity getClosingPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(19);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(19, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-tc850m", humanEntityType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(19, null, error);
			}
		}
		try {
			return (HumanEntity) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cell 20; gates the reset in onPlayerTeleport.
	 */
	private static boolean isTeleportPlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(20);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(20, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(20, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Gets the teleporting Player from the teleport event; cell 21.
	 */
	private static Player getTeleportingPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(21);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(21, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-tb450l", playerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(21, null, error);
			}
		}
		try {
			return (Player) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Cell 22; gates the reset in onPlayerChangedWorld.
	 */
	private static boolean isWorldChangePlayer(final Object value, final Object value2) {
		CallSiteCache cached = CallSiteCache.cells.get(22);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(22, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "kjr22", isPlayerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(22, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(value, value2);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Last cell, 23; each cell index from 0 to 23 belongs to exactly one helper, so a new helper
	 * needs a new index and a larger array.
	 */
	private static Player getChangedWorldPlayer(final Object value) {
		CallSiteCache cached = CallSiteCache.cells.get(23);
		if (cached == null) {
			try {
				cached = CallSiteCache.cache(23, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "8t5qvc", playerType()), null);
			} catch (LinkageError error) {
				cached = CallSiteCache.cache(23, null, error);
			}
		}
		try {
			return (Player) ((CallSite) cached.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
			throw CallSiteCache.rethrowUnchecked(t);
		}
	}

	/**
	 * Immutable holder for either a resolved value or the LinkageError raised while resolving it.
	 */
	private static final class CallSiteCache {
		/**
		 * Static, so all instances of the listener share the resolved call sites.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells;
		/**
		 * Only meaningful when error is null.
		 */
		final Object value;
		final LinkageError error;

		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty cell, so when two threads race the first stored holder
		 * wins and both threads return it; the loser's value or error is dropped.
		 */
		static CallSiteCache cache(final int cell, final Object value, final LinkageError error) {
			CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return CallSiteCache.cells.get(cell);
		}

		/**
		 * A cached failure is permanent: every later call rethrows the same LinkageError object
		 * instead of retrying.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Expects arguments in the order lookup, name, type; index 2 must be the MethodType.
		 */
		static Object createCallSite(final MethodHandle value, final Object... arguments) {
			try {
				// Runs the bootstrap with the given arguments; anything it throws that is not an
				// Error ends up wrapped below.
				final Object invokeWithArguments = value.invokeWithArguments(arguments);
				if (!(invokeWithArguments instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Rejects a call site whose target type differs from the requested type, before
				// any helper calls invokeExact on it.
				if (!((CallSite) invokeWithArguments).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return invokeWithArguments;
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Variant that returns the bootstrap's result instead of a call site, with the same
		 * argument order.
		 */
		static Object createConstant(final MethodHandle methodHandle, final Object... arguments) {
			try {
				// Requires a bootstrap taking at least two parameters with a Lookup first;
				// anything else is rejected before it is invoked.
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// Passes the result through the identity handle of the class at index 2, so a
				// result of another type fails the conversion and is wrapped in
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps reflective failures onto the matching linkage errors so they can be cached.
		 * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the
		 * same message whose cause is that exception.
		 */
		static LinkageError toLinkageError(final ReflectiveOperationException ex) {
			// A cause that is already a LinkageError is returned as it is, without a new wrapper.
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			// Fallback for any other reflective failure; the checks below are for disjoint types,
			// so at most one replaces it.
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
			// The cause is the underlying cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return error;
		}

		/**
		 * Same sneaky-throw trick; written as "throw rethrowUnchecked(t)" so the compiler sees
		 * that the helper never returns normally.
		 */
		static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
			throw (T)t;
		}

		static {
			// One cell per helper index, 0 to 23.
			cells = new AtomicReferenceArray<>(24);
		}
	}
}
