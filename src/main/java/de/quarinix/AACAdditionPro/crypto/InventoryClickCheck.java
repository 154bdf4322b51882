/*
 * Listens for inventory clicks, decides whether to flag the clicking player, and then records the
 * clicked item's material and the inventory type for use on the next click. The constructor reads
 * three numeric settings from the plugin configuration. onInventoryClick evaluates a chain of
 * short-circuited conditions and hands a cancel action to flagViolation. Most calls on other
 * objects go through private static helpers. Each helper links a CallSite on first use, stores it
 * in its own slot of CallSiteLinkage.cells and invokes its target with invokeExact, linking
 * through bootstrapHandle, CallSiteLinkage.createSite and bootstrap; a LinkageError raised while
 * linking is kept in the slot, so later calls rethrow that same error.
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

import me.konsolas.aac.api.AACAPI;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickCheck extends AbstractAdditionCheck
{
    /**
     * Assigned once in the constructor from an int configuration value. Because it is final,
     * picking up a changed setting takes a new instance.
     */
    private final int threshold;
    /**
     * Starts from a value fetched by numeric key through CallDispatcher.getField and cast to
     * Material. It is not final, so it may be reassigned after construction.
     */
    private Material targetMaterial = (Material) CallDispatcher.getField(-1304976522);
    /**
     * Starts from a value fetched by numeric key through CallDispatcher.getField and cast to
     * InventoryType. Like the Material field, it is not final.
     */
    private InventoryType targetInventoryType = (InventoryType) CallDispatcher.getField(-1389255817);

    /**
     * Assigned once in the constructor from a double configuration value, read through getDouble.
     */
    private final double minPing;
    /**
     * Assigned once in the constructor from an int configuration value, read through the second
     * set of key helpers and getInt2.
     */
    private final int maxClicks;

    /**
     * Passes the superclass a hack type fetched through CallDispatcher together with the numbers 1
     * and 120L. It then fills all three final settings, which Java requires to happen here, before
     * the constructor returns.
     */
    public InventoryClickCheck()
    {
        super((AdditionHackType) CallDispatcher.getField(-211442827), 1, 120L);
        // The key is built inside out. A new StringBuilder goes through appendHackType with the
        // String from hackTypeName, then through appendSuffix with the decrypted suffix, and
        // getIntKey turns the resulting builder into the String key that getInt looks up in the
        // FileConfiguration returned for the plugin.
        threshold = getInt(getConfig(getPlugin()), getIntKey(appendSuffix(appendHackType(new StringBuilder(), hackTypeName((AdditionHackType) CallDispatcher.getField(this, 266183562))), AesStringCipher.decryptString(""))));
        // Builds the key the same way as the line above, but through the helpers numbered 2, which
        // have their own call-site slots (9 to 14). The value is read as a double.
        minPing = getDouble(getConfig2(getPlugin2()), buildKey2(appendSuffix2(appendHackType2(new StringBuilder(), hackTypeName2((AdditionHackType) CallDispatcher.getField(this, 266183562))), AesStringCipher.decryptString(""))));
        // Builds the key the same way again through the helpers numbered 3 (slots 15 to 21) and
        // reads the value as an int.
        maxClicks = getInt2(getConfig3(getPlugin3()), buildKey3(appendSuffix3(appendHackType3(new StringBuilder(), hackTypeName3((AdditionHackType) CallDispatcher.getField(this, 266183562))), AesStringCipher.decryptString(""))));
    }

    /**
     * Checks an inventory click and cancels it when the player gets flagged.
     *
     * @param inventoryClickEvent The event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(final InventoryClickEvent inventoryClickEvent)
    {
        // The helpers rethrow whatever their invokeExact targets throw, including checked
        // exceptions. Catching Throwable here and passing it to sneakyThrow lets those exceptions
        // leave the handler unchanged, without being wrapped.
        try {
            // Looks up the per-player data by the clicking entity's UUID.
            final PlayerCheckData playerData = getPlayerData(getEntity(inventoryClickEvent).getUniqueId());
            // Without player data the handler returns at once. That also skips the two update
            // lines at the end, so the stored material and inventory type stay as they were.
            if (playerData == null) {return;}

            // All conditions must hold and run left to right. The data must be active, the game
            // mode must equal one of two fetched values, and AAC's TPS must exceed 18.75 (so at
            // 18.5 nothing is flagged). A negative fetched double turns off the ping bound;
            // otherwise the ping must be below it (with 200.0, a ping of 150 passes and 250
            // fails). The click must also differ from the stored one: no item, another Material or
            // another InventoryType. Finally the exemption must have expired after a fetched int,
            // widened to long.
            if (isActive(playerData) &&
                    (getPlayer(playerData).getGameMode() == (GameMode) CallDispatcher.getField(-670915700) || getPlayer2(playerData).getGameMode() == (GameMode) CallDispatcher.getField(706126725)) &&
                    getApi().getTPS() > 18.75 &&
                    ((Double) CallDispatcher.getField(this, 1984078727) < 0.0 || getApi2().getPing(getPlayer3(playerData)) < (Double) CallDispatcher.getField(this, 1984078727)) &&
                    // Careful with all those nasty NulLPoiNtERs
                    (getItem(inventoryClickEvent) == null || getMaterial(getItem2(inventoryClickEvent)) != (Material) CallDispatcher.getField(this, -2030132326) || getInventory(inventoryClickEvent).getType() != (InventoryType) CallDispatcher.getField(this, 1419486084)) &&
                    hasExpired(getExemption(playerData), ((Integer) CallDispatcher.getField(this, 665035646)).intValue()))
            {
                // flagViolation receives the player, an int fetched through CallDispatcher and two
                // actions. The first action cancels the click and resyncs the inventory; the
                // second does nothing.
                flagViolation(getPlayer4(playerData),
                              ((Integer) CallDispatcher.getField(this, 2026808216)).intValue(),
                              () -> {
                                  // Cancelling stops the server from applying the click.
                                  // updateInventory, scheduled below, re-sends the inventory so
                                  // the client's view matches the cancelled state.
                                  setCancelled(inventoryClickEvent, true);
                                  // The one-tick delay (1L) makes the resync run on the main
                                  // thread after this event has finished. It therefore sends the
                                  // inventory as it stands once the cancellation has taken effect.
                                  getServer(getPlugin5()).getScheduler().scheduleSyncDelayedTask(getPlugin4(),
                                                                                                 () -> getPlayer5(playerData).updateInventory(),
                                                                                                 1L);
                              },
                              () -> {
                              });
            }

            // Remember the last clicked material and inventory type for the next click
            if (getItem3(inventoryClickEvent) != null) {CallDispatcher.setField(this, -2030132326, getMaterial2(getItem4(inventoryClickEvent)));}
            // Both updates run for every click that got past the player-data return, whether it
            // was flagged or not. Each value is replaced only when the event yields a non-null
            // object, so a click with no item keeps the material stored before.
            if (getInventory2(inventoryClickEvent) != null) {CallDispatcher.setField(this, 1419486084, getInventory3(inventoryClickEvent).getType());}
        } catch (Throwable undeclared) {
            // sneakyThrow never returns normally. Its RuntimeException return type only lets this
            // line be written as a throw statement, and the original Throwable propagates as is.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Serves as the bootstrap for every call site in this class. bootstrapType gives it three
     * Object parameters, so the lookup, name and type are cast back here. The name is parsed as a
     * base-32 integer and passed to CallDispatcher.findMethod. The lookup unreflects the Method it
     * returns, asType adapts that handle to the requested type, and a ConstantCallSite wraps it,
     * so the target never changes after linking.
     */
    private static Object bootstrap(Object lookup, Object name, Object type) {
        try {
            if (false)
                throw (ClassNotFoundException) null;
            // If the name is not valid base 32, Integer.valueOf throws NumberFormatException. That
            // exception is unchecked and not caught here, so createSite wraps it in a
            // BootstrapMethodError.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // BootstrapMethodError is a LinkageError, so the calling helper keeps it in its slot
            // like any other linking failure.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * The cast to the type variable T is erased at runtime. The throw therefore compiles without a
     * throws clause for checked exceptions and rethrows the exact object it was given.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0. The first call links a site of type (Object, Object)int through
     * bootstrapHandle, and later calls reuse it. invokeExact needs the static argument types and
     * the (int) cast to equal intType exactly; changing a parameter from Object would throw
     * WrongMethodTypeException.
     */
    private static int getInt(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        // A null slot means nothing has been linked yet. Two threads may both link at once, but
        // keep stores only the first result and returns the stored one to both.
        if ((linkage = CallSiteLinkage.cells.get(0)) == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
            } catch (final LinkageError linkageError) {
                // A failed link is stored as the error itself. Every later call then rethrows it
                // from linkage.get() without trying to link again.
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // get() throws the stored LinkageError if linking failed. Otherwise any exception from
            // the target passes through rethrow unchanged.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Slot 1 caches the handle of the static bootstrap method of this class, found with findStatic
     * and bootstrapType. Every other helper calls this before linking, so a failure here is stored
     * once and then surfaces from each of them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(1)) == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InventoryClickCheck.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException reflectiveOperationException) {
                // The reflective lookup exceptions are checked, so failure turns them into the
                // matching LinkageError before they are stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (final LinkageError linkageError2) {
                linkage = CallSiteLinkage.keep(1, null, linkageError2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three Object parameters and an Object result, matching the declared signature of bootstrap
     * so that findStatic resolves it.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterArray = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * The site type for int helpers with two Object arguments. createSite requires the linked
     * target's type to equal it.
     */
    private static MethodType intType() {
        final Class<?>[] parameterArray = {Object.class, Object.class};
        return MethodType.methodType(Integer.TYPE, parameterArray);
    }

    /**
     * Uses slot 2. Links a site of type (Object)FileConfiguration; the constructor passes it the
     * plugin from getPlugin.
     */
    private static FileConfiguration getConfig(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(2)) == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", configType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by getConfig, getConfig2 and getConfig3. Each of them still links its own site in its
     * own slot.
     */
    private static MethodType configType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(FileConfiguration.class, parameterArray);
    }

    /**
     * Uses slot 3 and takes no arguments, so invokeExact is called with an empty argument list and
     * cast to AACAdditionPro.
     */
    private static AACAdditionPro getPlugin() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(3)) == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * An empty parameter array gives a no-argument type, shared by the five plugin helpers.
     */
    private static MethodType pluginType() {
        final Class<?>[] parameterArray = {};
        return MethodType.methodType(AACAdditionPro.class, parameterArray);
    }

    /**
     * Uses slot 4. Takes the StringBuilder as an Object and returns the String key that getInt
     * reads.
     */
    private static String getIntKey(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(4)) == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by the six String-returning helpers in slots 4, 7, 11, 14, 18 and 21.
     */
    private static MethodType stringType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Uses slot 5. Receives the builder and the decrypted suffix as Objects and returns a
     * StringBuilder for getIntKey to consume.
     */
    private static StringBuilder appendSuffix(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(5)) == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by the six builder helpers in slots 5, 6, 12, 13, 19 and 20, all with two Object
     * arguments.
     */
    private static MethodType builderType() {
        final Class<?>[] parameterArray = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameterArray);
    }

    /**
     * Uses slot 6. Its result is the first argument of appendSuffix, so this call happens before
     * the suffix step.
     */
    private static StringBuilder appendHackType(final Object _this, final Object hackType) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(6)) == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, hackType);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 7. Maps the hack type, fetched with this instance as context, to the String that
     * is appended to the builder.
     */
    private static String hackTypeName(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(7)) == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 8. The (double) cast must stay primitive, because the type from doubleType returns
     * Double.TYPE and a boxed Double would fail invokeExact.
     */
    private static double getDouble(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(8)) == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", doubleType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (double) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Two Object parameters and a primitive double result.
     */
    private static MethodType doubleType() {
        final Class<?>[] parameterArray = {Object.class, Object.class};
        return MethodType.methodType(Double.TYPE, parameterArray);
    }

    /**
     * Uses slot 9. It has the same type as getConfig but its own slot, so it is linked on its own
     * at its first call.
     */
    private static FileConfiguration getConfig2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(9)) == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", configType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 10. A no-argument plugin lookup that feeds getConfig2.
     */
    private static AACAdditionPro getPlugin2() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(10)) == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 11. Turns the second key builder into the String that getDouble reads.
     */
    private static String buildKey2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(11)) == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 12. Appends the decrypted suffix for the double setting's key.
     */
    private static StringBuilder appendSuffix2(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(12)) == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 13. Appends the hack type's String to the fresh builder for the double setting.
     */
    private static StringBuilder appendHackType2(final Object _this, final Object hackType) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(13)) == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, hackType);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 14. Supplies the hack type's String for the double setting's key.
     */
    private static String hackTypeName2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(14)) == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 15. Has the same (Object, Object)int type as getInt and reads the third setting.
     */
    private static int getInt2(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(15)) == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 16. Returns the FileConfiguration for the third setting.
     */
    private static FileConfiguration getConfig3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(16)) == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", configType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 17. A no-argument plugin lookup that feeds getConfig3.
     */
    private static AACAdditionPro getPlugin3() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(17)) == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 18. Converts the third builder into its String key.
     */
    private static String buildKey3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(18)) == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 19. Appends the decrypted suffix for the third key.
     */
    private static StringBuilder appendSuffix3(final Object _this, final Object s) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(19)) == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, s);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 20. Starts the third key with the hack type's String.
     */
    private static StringBuilder appendHackType3(final Object _this, final Object hackType) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(20)) == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(_this, hackType);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 21. Supplies the hack type's String for the third key.
     */
    private static String hackTypeName3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(21)) == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 22. Takes the UUID as an Object. A null result makes onInventoryClick return
     * before any check.
     */
    private static PlayerCheckData getPlayerData(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(22)) == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerDataType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (PlayerCheckData) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * One Object parameter returning PlayerCheckData.
     */
    private static MethodType playerDataType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(PlayerCheckData.class, parameterArray);
    }

    /**
     * Uses slot 23. Yields the HumanEntity whose UUID selects the player data.
     */
    private static HumanEntity getEntity(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(23)) == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", entityType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (HumanEntity) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * One Object parameter returning HumanEntity.
     */
    private static MethodType entityType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(HumanEntity.class, parameterArray);
    }

    /**
     * Uses slot 24. It is evaluated first in the condition, so a false result skips every later
     * helper call in it.
     */
    private static boolean isActive(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(24)) == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Returns a primitive boolean, matching the (boolean) cast in isActive.
     */
    private static MethodType booleanType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(Boolean.TYPE, parameterArray);
    }

    /**
     * Uses slot 25. Provides the player for the first game-mode comparison.
     */
    private static Player getPlayer(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(25)) == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(25, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by the five player helpers in slots 25, 26, 28, 36 and 39.
     */
    private static MethodType playerType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(Player.class, parameterArray);
    }

    /**
     * Uses slot 26. It is called only when the first game-mode comparison failed, because of the
     * short-circuiting ||.
     */
    private static Player getPlayer2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(26)) == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(26, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 27. Returns the AACAPI whose getTPS result is compared with 18.75.
     */
    private static AACAPI getApi() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(27)) == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", apiType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(27, null, linkageError);
            }
        }
        try {
            return (AACAPI) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * A no-argument type returning AACAPI, shared by getApi and getApi2.
     */
    private static MethodType apiType() {
        final Class<?>[] parameterArray = {};
        return MethodType.methodType(AACAPI.class, parameterArray);
    }

    /**
     * Uses slot 28. Provides the player whose ping is queried. It runs only when the fetched bound
     * is not negative.
     */
    private static Player getPlayer3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(28)) == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(28, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 29. Returns the AACAPI used for the ping lookup.
     */
    private static AACAPI getApi2() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(29)) == null) {
            try {
                linkage = CallSiteLinkage.keep(29, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", apiType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(29, null, linkageError);
            }
        }
        try {
            return (AACAPI) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 30. A null result satisfies the item condition at once, so no Material is read for
     * that click.
     */
    private static ItemStack getItem(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(30)) == null) {
            try {
                linkage = CallSiteLinkage.keep(30, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", itemType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(30, null, linkageError);
            }
        }
        try {
            return (ItemStack) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by the four item helpers in slots 30, 32, 42 and 44.
     */
    private static MethodType itemType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(ItemStack.class, parameterArray);
    }

    /**
     * Uses slot 31. Reads the Material of the ItemStack returned by getItem2.
     */
    private static Material getMaterial(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(31)) == null) {
            try {
                linkage = CallSiteLinkage.keep(31, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", materialType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(31, null, linkageError);
            }
        }
        try {
            return (Material) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by getMaterial and getMaterial2.
     */
    private static MethodType materialType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(Material.class, parameterArray);
    }

    /**
     * Uses slot 32. Provides the ItemStack whose Material is compared with the stored one.
     */
    private static ItemStack getItem2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(32)) == null) {
            try {
                linkage = CallSiteLinkage.keep(32, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", itemType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(32, null, linkageError);
            }
        }
        try {
            return (ItemStack) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 33. Its type is compared with the stored InventoryType only when the Material
     * matched.
     */
    private static Inventory getInventory(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(33)) == null) {
            try {
                linkage = CallSiteLinkage.keep(33, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", inventoryType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(33, null, linkageError);
            }
        }
        try {
            return (Inventory) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by the three inventory helpers in slots 33, 45 and 46.
     */
    private static MethodType inventoryType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(Inventory.class, parameterArray);
    }

    /**
     * Uses slot 34. The parameter is declared as a primitive long, so the int from intValue()
     * widens at the call and matches expiredType for invokeExact.
     */
    private static boolean hasExpired(final Object a, final long a2) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(34)) == null) {
            try {
                linkage = CallSiteLinkage.keep(34, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", expiredType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(34, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * An Object and a primitive long parameter with a primitive boolean result.
     */
    private static MethodType expiredType() {
        final Class<?>[] parameterArray = {Object.class, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameterArray);
    }

    /**
     * Uses slot 35. Yields the ExemptionListener whose expiry is tested last in the condition.
     */
    private static ExemptionListener getExemption(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(35)) == null) {
            try {
                linkage = CallSiteLinkage.keep(35, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", exemptionType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(35, null, linkageError);
            }
        }
        try {
            return (ExemptionListener) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * One Object parameter returning ExemptionListener.
     */
    private static MethodType exemptionType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(ExemptionListener.class, parameterArray);
    }

    /**
     * Uses slot 36. Provides the player passed to flagViolation.
     */
    private static Player getPlayer4(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(36)) == null) {
            try {
                linkage = CallSiteLinkage.keep(36, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(36, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 37. invokeExact is called as a statement without a cast, which is required because
     * cancelType returns void.
     */
    private static void setCancelled(final Object a, final boolean b) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(37)) == null) {
            try {
                linkage = CallSiteLinkage.keep(37, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", cancelType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(37, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * An Object and a primitive boolean parameter with a void result; passing a boxed Boolean
     * would not match.
     */
    private static MethodType cancelType() {
        final Class<?>[] parameterArray = {Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    /**
     * Uses slot 38. Gives the plugin that owns the delayed resync task.
     */
    private static AACAdditionPro getPlugin4() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(38)) == null) {
            try {
                linkage = CallSiteLinkage.keep(38, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(38, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 39. It runs inside the scheduled task one tick later, not at the time of the
     * click.
     */
    private static Player getPlayer5(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(39)) == null) {
            try {
                linkage = CallSiteLinkage.keep(39, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(39, null, linkageError);
            }
        }
        try {
            return (Player) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 40. Returns the Server whose scheduler runs the resync.
     */
    private static Server getServer(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(40)) == null) {
            try {
                linkage = CallSiteLinkage.keep(40, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", serverType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(40, null, linkageError);
            }
        }
        try {
            return (Server) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * One Object parameter returning Server.
     */
    private static MethodType serverType() {
        final Class<?>[] parameterArray = {Object.class};
        return MethodType.methodType(Server.class, parameterArray);
    }

    /**
     * Uses slot 41. Gives the plugin passed to getServer.
     */
    private static AACAdditionPro getPlugin5() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(41)) == null) {
            try {
                linkage = CallSiteLinkage.keep(41, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(41, null, linkageError);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 42. Guards the Material update, so a click without an item leaves the stored
     * Material unchanged.
     */
    private static ItemStack getItem3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(42)) == null) {
            try {
                linkage = CallSiteLinkage.keep(42, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", itemType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(42, null, linkageError);
            }
        }
        try {
            return (ItemStack) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 43. Reads the Material that is written back through CallDispatcher.setField.
     */
    private static Material getMaterial2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(43)) == null) {
            try {
                linkage = CallSiteLinkage.keep(43, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", materialType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(43, null, linkageError);
            }
        }
        try {
            return (Material) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 44. Gives the ItemStack whose Material is stored.
     */
    private static ItemStack getItem4(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(44)) == null) {
            try {
                linkage = CallSiteLinkage.keep(44, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", itemType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(44, null, linkageError);
            }
        }
        try {
            return (ItemStack) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 45. Guards the InventoryType update against a null inventory.
     */
    private static Inventory getInventory2(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(45)) == null) {
            try {
                linkage = CallSiteLinkage.keep(45, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", inventoryType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(45, null, linkageError);
            }
        }
        try {
            return (Inventory) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses slot 46, the highest index, which is why cells has 47 entries.
     */
    private static Inventory getInventory3(final Object a) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(46)) == null) {
            try {
                linkage = CallSiteLinkage.keep(46, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", inventoryType()), null);
            } catch (final LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(46, null, linkageError);
            }
        }
        try {
            return (Inventory) ((CallSite) linkage.get()).getTarget().invokeExact(a);
        } catch (final Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Pairs a linked value (a CallSite or MethodHandle) with a linking error. Exactly one of the
     * two is set, because keep is always called with either a value and null or null and an error.
     */
    private static final class CallSiteLinkage {
        /**
         * A lock-free table of one entry per helper. It is shared by all instances and threads,
         * since every helper is static.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // Index n belongs to exactly one helper, from 0 to 46. A new helper needs an unused
            // index and a larger size; otherwise get and compareAndSet throw
            // IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<>(47);
        }

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means each slot is written at most once. A thread that loses the
         * race discards its own result and returns the one that won.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks the result before it is
         * stored. array[2] must be the requested MethodType.
         */
        static Object createSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invoke = methodHandle.invokeWithArguments(array);
                // Anything other than a CallSite is rejected. The ClassCastException is caught
                // below and wrapped.
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // MethodType.equals compares structurally, so a type freshly built by a type
                // method matches the target's type when the signatures agree.
                if (!((CallSite) invoke).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invoke;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Turns a reflective exception into the LinkageError that the helpers store. For example,
         * NoSuchMethodException becomes a NoSuchMethodError with the same message.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError error;
            // A LinkageError that is already the cause is reused as is, instead of being wrapped
            // again.
            if (ex.getCause() instanceof LinkageError) {
                error = (LinkageError) ex.getCause();
            } else {
                // IncompatibleClassChangeError is the default. The three exception types checked
                // next are distinct classes, so at most one of them replaces it.
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // The cause points at the underlying problem when there is one, and otherwise at
                // the reflective exception itself.
                error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return error;
        }

        /**
         * Rethrows any Throwable without a checked declaration, using the same erased cast as
         * sneakyThrow. The helpers write throw rethrow(t) so the compiler sees each path end.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
