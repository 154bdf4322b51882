/*
 * Records pairs of inventory clicks from one watched player for a 200-tick window. For windows
 * opened by startCollecting, it runs each pair through a NeuralNetwork and reports the outputs
 * summed per key. onHeuristicsEvent opens a window through sendAlert, whose task discards the
 * clicks, or through startCollecting; both refuse while firstPlayer or secondPlayer is set, so one
 * window runs at a time. onInventoryClick parks the first click in pendingClick and on the second
 * hands one value to each of four stacks, drained together later. Nearly every operation goes
 * through a helper that links a method-handle call site on first use, caches it in its own
 * CallSiteLinkage cell and rethrows whatever the target throws.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.events.InventoryHeuristicsEvent;
import de.quarinix.AACAdditionPro.network.ActivationType;
import de.quarinix.AACAdditionPro.network.MetricKind;
import de.quarinix.AACAdditionPro.network.NeuralNetwork;
import de.quarinix.AACAdditionPro.reflection.access.MaterialBinding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Instance fields hold the state of the one open window. The static helpers below share nothing
 * but CallSiteLinkage.cells, which is static, so each call site is linked once for the class and
 * then reused by every instance.
 */
public final class InventoryHeuristicsCheck extends AbstractAdditionCheck {

    /* data collection parts */
    private final Stack intervals = new Stack<>();
    /**
     * Gets the getSlot value of the second click of each pair, not the raw slot kept in
     * pendingClick. The four stacks use raw Stack types, so values come back as Object and are
     * cast where startCollecting pops them.
     */
    private final Stack slots = new Stack<>();
    /**
     * Gets the Integer read back from pendingClick, so its entries describe the first click of
     * each pair rather than the second.
     */
    private final Stack amounts = new Stack<>();
    /**
     * Gets the getMaterialId result for the Material read back from pendingClick, that is, for the
     * first click of the pair.
     */
    private final Stack materialIds = new Stack<>();

    /**
     * One network object serves every window; startCollecting only sets its neuron values per pair
     * and reads its outputs, with no rebuild between windows.
     */
    private final NeuralNetwork metrics = new NeuralNetwork();

    /**
     * Set while a sendAlert window is open. onInventoryClick records this player's clicks too, and
     * a non-null value blocks both sendAlert and startCollecting.
     */
    private Player firstPlayer;
    /**
     * Set while a startCollecting window is open, and cleared only at the very end of that
     * window's task, after the result lines are sent.
     */
    private Player secondPlayer;

    /**
     * First click of a pair, completed by the next click.
     */
    private MaterialBinding pendingClick;

    /**
     * Hands AbstractAdditionCheck a hack type read through CallDispatcher plus two numeric
     * settings, then configures metrics in a fixed sequence: four neuron additions with one
     * MetricKind, two step-length settings of 5, two additions with a second MetricKind, and
     * finally backpropagate.
     */
    public InventoryHeuristicsCheck() {
        // super runs before this class's field initializers, so intervals, slots, amounts,
        // materialIds and metrics exist only after it returns; the setup calls below can therefore
        // use metrics.
        super((AdditionHackType) CallDispatcher.getField(-77225136), 0, 6000L);

        // Each addition gets metrics, a string from AesStringCipher.decryptString and a
        // MetricKind. These four share one MetricKind value, and the startCollecting loop later
        // sets exactly four neuron values per pair, one from each stack.
        addNeuron(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(552051562));
        addNeuronB(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(552051562));
        addNeuronC(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(552051562));
        addNeuronD(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(552051562));

        // Both step-length helpers get metrics and the primitive 5, and they run between the two
        // groups of neuron additions.
        setStepLength(metrics, 5);
        setStepLengthB(metrics, 5);

        // These two additions use a second MetricKind, read from a different CallDispatcher key
        // than the one used for the first four.
        addNeuronE(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(1995809613));
        addNeuronF(metrics, AesStringCipher.decryptString(""), (MetricKind) CallDispatcher.getField(1995809613));

        // backpropagate comes last, so it runs after all six additions and both step-length
        // settings have been applied to metrics.
        backpropagate(metrics);
    }

    /**
     * MONITOR priority makes Bukkit call this after handlers of every other priority, so it sees
     * the click as finally decided. Clicks pair up in order: click 1 is stored, click 2 completes
     * the sample and clears pendingClick, click 3 starts the next pair, and so on.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClick(final InventoryClickEvent event) {
        // only clicks of a player that is currently being recorded
        if (firstPlayer != null && sameUuid(firstPlayer.getPlayer().getUniqueId(), getWhoClicked(event).getUniqueId())
                || secondPlayer != null && sameUuidB(secondPlayer.getPlayer().getUniqueId(), getWhoClickedB(event).getUniqueId())) {
            // In the condition above, && binds tighter than ||, so each side tests its player
            // field for null before touching its UUID; a null field just skips that side. The
            // PlayerCheckData lookup uses the clicker's UUID, and a null result drops this click
            // without touching pendingClick.
            final PlayerCheckData data = getPlayerData(getWhoClickedC(event).getUniqueId());
            if (data == null) {
                return;
            }

            // check if this is the first click of a pair
            if (pendingClick == null) {
                // The current item is fetched twice; a null item is recorded as Material.AIR so
                // getType is never called on null. The MaterialBinding also keeps the player's
                // data, the raw slot and the int that ordinal returns for the ClickType.
                pendingClick = new MaterialBinding(data, getCurrentItem(event) == null ? Material.AIR : getType(getCurrentItem(event)), getRawSlot(event), ordinal(getClick(event)));
                return;
            }

            // The Long read from pendingClick is auto-unboxed and subtracted from the current-time
            // helper's value: with 1000 stored and 1250 now, 250 is recorded. A null Long would
            // throw NullPointerException here. Each completed pair makes one call to each of the
            // four push helpers, in the same stack order that the analysis loop pops.
            pushObject(intervals, boxLong(currentTimeMillis() - (Long) CallDispatcher.getField(pendingClick, 634757991)));
            pushObjectB(slots, boxInt(getSlot(event)));
            pushObjectC(amounts, boxIntB((Integer) CallDispatcher.getField(pendingClick, 13545181)));
            pushObjectD(materialIds, boxIntC(getMaterialId((Material) CallDispatcher.getField(pendingClick, 1604497119))));

            // reset click
            pendingClick = null;
        }
    }

    /**
     * The event's isFirstPlayerEvent result chooses the window type. True opens a sendAlert window
     * for getFirstPlayer, passing getMessage; false opens a startCollecting window for getPlayer.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onHeuristicsEvent(final InventoryHeuristicsEvent event) {
        if (isFirstPlayerEvent(event)) {
            sendAlert(getFirstPlayer(event), getMessage(event));
        } else {
            // If a window is already open, either target sends a refusal message and records
            // nothing.
            startCollecting(getPlayer(event));
        }
    }

    /**
     * Opens a window whose clicks are recorded and then thrown away when it ends. Both player
     * fields must be null; otherwise only the refusal text is sent.
     */
    private void sendAlert(final Player player, final String s) {
        if (secondPlayer == null && firstPlayer == null) {
            firstPlayer = player;
            // scheduleSyncDelayedTask runs the lambda once on the server's main thread after 200
            // ticks, ten seconds at the normal 20 ticks per second. That is the thread that fires
            // inventory click events, so the lambda never overlaps onInventoryClick. One plugin
            // helper supplies the Server; another supplies the plugin that owns the task.
            getServer(getPluginInstanceB()).getScheduler().scheduleSyncDelayedTask(getPluginInstance(), () ->
            {
                // Clearing firstPlayer reopens the guards in sendAlert and startCollecting for
                // later events.
                firstPlayer = null;
                // This recording is not analysed: drop its clicks so that they do not reach the next one.
                intervals.clear();
                slots.clear();
                amounts.clear();
                materialIds.clear();
                // A half-finished pair is dropped as well. Otherwise the next window's first click
                // would be taken as the second click of this stale pair, with an interval spanning
                // both windows.
                pendingClick = null;
                // The message is the prefix from CallDispatcher followed by a decrypted string.
                // The two append helpers build it, toStringOf turns it into a String, and dispatch
                // receives it.
                dispatch(toStringOf(appendTo(appendToB(new StringBuilder(), (String) CallDispatcher.getField(-1556241613)), AesStringCipher.decryptString(""))));
            }, 200L);
        } else {
            // Refusal path: a window is already open, so sendMessage gets the prefix followed by a
            // string from AesCipher rather than AesStringCipher.
            sendMessage(toStringOfB(appendToC(appendToD(new StringBuilder(), (String) CallDispatcher.getField(-1556241613)), AesCipher.decryptString(""))));
        }
    }

    /**
     * Opens the window whose recording is analysed. It uses the same two-field guard as sendAlert,
     * so an open window of either kind blocks the other.
     */
    private void startCollecting(final Player player) {
        if (secondPlayer == null && firstPlayer == null) {
            secondPlayer = player;
            // The task runs once, 200 ticks later, on the main thread. By then every pair
            // completed during the window has been handed to the four stacks, and no click can
            // arrive while the task runs.
            getServerB(getPluginInstanceD()).getScheduler().scheduleSyncDelayedTask(getPluginInstanceC(), () ->
            {
                // This clears firstPlayer, while secondPlayer stays set until the end of the task,
                // so both guards remain closed while the results are computed and sent.
                firstPlayer = null;

                // Raw TreeMap keyed by output key. Its values grow across all pairs of this window
                // and start empty for each window.
                final TreeMap map = new TreeMap();
                // Only intervals is tested. The other three stacks are popped once per pass
                // alongside it. With no complete pair recorded, the body never runs, the map stays
                // empty and no result lines are sent.
                while (!isEmpty(intervals)) {
                    // Each pass sets four neuron values from one pair: interval, slot, amount,
                    // material id. Each value is unboxed to its primitive, widened to double and
                    // boxed, so an interval of 250 becomes 250.0.
                    setNeuronValue(metrics, AesStringCipher.decryptString(""), boxDouble(unboxLong((Long) popObject(intervals))));
                    setNeuronValueB(metrics, AesStringCipher.decryptString(""), boxDoubleB(unboxInt((Integer) popObjectB(slots))));
                    setNeuronValueC(metrics, AesStringCipher.decryptString(""), boxDoubleC(unboxIntB((Integer) popObjectC(amounts))));
                    setNeuronValueD(metrics, AesStringCipher.decryptString(""), boxDoubleD(unboxIntC((Integer) popObjectD(materialIds))));

                    // Outputs are read after all four values are set, so they reflect this pair.
                    // The value put for key k is v plus what the getOrDefault helper returns for
                    // the map, k and a lambda yielding 0.0. If that gives 0.0 for a new key,
                    // outputs 0.25 and then 0.5 for one key leave 0.75.
                    getOutputValues(metrics, (ActivationType) CallDispatcher.getField(655601418)).forEach((k, v) -> mapPut(map, k, boxDoubleE(unboxDouble(v) + unboxDoubleB((Double) getOrDefault(map, k, (Function<String, Double>) k2 -> boxDoubleF(0.0))))));
                }
                // A NavigableMap iterates in ascending key order, so the result lines go out
                // sorted by key, one per key.
                final NavigableMap navigableMap = toSortedMap(map);
                // Each line is the prefix, then the key, then a decrypted string, then the summed
                // value.
                navigableMap.forEach((k, v) -> sendMessageB(toStringOfC(appendToE(appendToF(appendToG(appendToH(new StringBuilder(), (String) CallDispatcher.getField(-1556241613)), k), AesStringCipher.decryptString("")), v))));
                // secondPlayer is cleared only after every result line is sent, which reopens the
                // guards. pendingClick is dropped so a half pair cannot carry into the next
                // window.
                secondPlayer = null;
                pendingClick = null;
            }, 200L);
        } else { // another recording is still running
            // Refusal path: another window is open, so this event records nothing and only this
            // message is sent.
            sendMessageC(toStringOfD(appendToI(appendToJ(new StringBuilder(), (String) CallDispatcher.getField(-1556241613)), AesStringCipher.decryptString(""))));
        }
    }

    /*
    THE GENERATED INDY METHODS FOLLOW
     */
    // the call site name carries the target method id in base 32
    private static Object bootstrap(final Object lookup, final Object name, final Object type) {
        // Receives lookup, name and requested MethodType as Objects, matching the
        // (Object,Object,Object)Object type that bootstrapHandle uses to find it. The name is
        // parsed as a base-32 integer for CallDispatcher.findMethod: for example "1v" gives
        // 1*32+31 = 63. A name that is not valid base 32 throws NumberFormatException, which is
        // not caught here.
        try {
            // This throw never runs. It lets the catch clause below name ClassNotFoundException,
            // since Java rejects a catch of a checked exception that the try block cannot throw.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // unreflect turns the found Method into a handle with this lookup's access rights,
            // asType adapts it to the call site's type, and ConstantCallSite fixes that target
            // permanently. asType throws the unchecked WrongMethodTypeException if the types
            // cannot be converted, and that also escapes.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) name, 32)))
                    .asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException ex) {
            // BootstrapMethodError is a LinkageError, so the helper that triggered linking caches
            // it in its cell and rethrows it on later calls.
            throw new BootstrapMethodError(ex);
        }
    }

    /**
     * The constructor calls this with metrics, a string and a MetricKind. Like every helper below,
     * it reads its own cell, 0 here, and links a call site if the cell is empty. It then calls the
     * target through invokeExact with type (Object,Object,Object)void, which must match the call
     * site exactly; CallSiteLinkage.site checks this at link time.
     */
    private static void addNeuron(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores the linked site so later calls skip linking. If two threads link at
                // once, its compareAndSet lets the first stored entry win, and both threads use
                // that entry.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                // Any LinkageError is cached instead, including one rethrown from
                // bootstrapHandle's cell. Every later call to this helper then rethrows that same
                // error from get() without trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        // invokeExact takes its expected type from this call's static argument types and its void
        // statement form. Changing either, for example by using a result, would make the call fail
        // with WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            // pass rethrows the target's Throwable unchanged, checked or not. Its RuntimeException
            // return type only lets this be written as a throw statement; pass never returns
            // normally.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle, a static method of this class with type
     * (Object,Object,Object)Object found through findStatic. It is looked up once, and every
     * call-site helper passes it to CallSiteLinkage.site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InventoryHeuristicsCheck.class, "", objectCall3()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as NoSuchMethodException go through failure() and
                // become LinkageErrors, the same family that site() produces, so every helper's
                // LinkageError catch covers them.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // If the lookup failed, get() rethrows the cached error to every helper that later tries
        // to link, and each of those helpers then caches it in its own cell.
        return (MethodHandle) linked.get();
    }

    /**
     * (Object,Object,Object)Object: the bootstrap's own type and the type of the mapPut and
     * getOrDefault call sites. A new MethodType is built on each call, and since MethodType
     * equality compares return and parameter types, site()'s type check still matches.
     */
    private static MethodType objectCall3() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = Object.class;
        array[1] = Object.class;
        array[2] = Object.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * (Object,Object,Object)void, used by the six neuron additions and the four neuron-value
     * setters, whose results are never used.
     */
    private static MethodType voidCall3() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = Object.class;
        array[1] = Object.class;
        array[2] = Object.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    /**
     * Same steps as addNeuron but in cell 2. A link failure in one helper leaves the others
     * untouched, because each helper caches its result in its own cell.
     */
    private static void addNeuronB(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; the third of the four constructor additions that share the first MetricKind.
     */
    private static void addNeuronC(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; the last addition of the first group, called just before the two step-length
     * settings.
     */
    private static void addNeuronD(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5, type (Object,int)void, so the constructor's 5 reaches the target as a primitive int
     * without boxing.
     */
    private static void setStepLength(final Object first, final int n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCallObjInt()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Integer.TYPE is the primitive int class, not Integer. It matches the int parameter of
     * setStepLength and setStepLengthB, which invokeExact requires.
     */
    private static MethodType voidCallObjInt() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Object.class;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }

    /**
     * Cell 6; the second step-length call, also passed metrics and 5.
     */
    private static void setStepLengthB(final Object first, final int n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCallObjInt()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; the first addition that uses the second MetricKind.
     */
    private static void addNeuronE(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the last neuron addition, right before backpropagate.
     */
    private static void addNeuronF(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9, type (Object)void; the constructor's final call, given only metrics.
     */
    private static void backpropagate(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)void, shared by backpropagate and the message helpers dispatch, sendMessage,
     * sendMessageB and sendMessageC.
     */
    private static MethodType voidCall1() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Void.TYPE, array);
    }

    /**
     * Cell 10. onInventoryClick passes firstPlayer's UUID and the clicker's UUID, and uses the
     * returned boolean as the match test for that player.
     */
    private static boolean sameUuid(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A Boolean.TYPE return gives the target a primitive boolean result, which is why sameUuid and
     * sameUuidB cast the invokeExact result to boolean rather than Boolean.
     */
    private static MethodType boolCall2() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Boolean.TYPE, array);
    }

    /**
     * Cell 11; returns the HumanEntity whose UUID is compared with firstPlayer's. onInventoryClick
     * fetches the clicker through three separate helpers, cells 11, 13 and 15, one for each use.
     */
    private static HumanEntity getWhoClicked(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", humanEntityCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (HumanEntity) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)HumanEntity, shared by the three clicker helpers.
     */
    private static MethodType humanEntityCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(HumanEntity.class, array);
    }

    /**
     * Cell 12; the same test as sameUuid but for secondPlayer. Short-circuit || evaluates it only
     * when the firstPlayer side is false.
     */
    private static boolean sameUuidB(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; called only when the secondPlayer side of the condition is evaluated.
     */
    private static HumanEntity getWhoClickedB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", humanEntityCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (HumanEntity) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; given the clicker's UUID, returns the PlayerCheckData handed to the
     * MaterialBinding. A null result ends onInventoryClick early.
     */
    private static PlayerCheckData getPlayerData(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerDataCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)PlayerCheckData, so the result can be null-tested without a cast.
     */
    private static MethodType playerDataCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(PlayerCheckData.class, array);
    }

    /**
     * Cell 15; supplies the UUID for the PlayerCheckData lookup. The clicker is fetched again here
     * instead of reusing the value from the condition.
     */
    private static HumanEntity getWhoClickedC(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", humanEntityCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (HumanEntity) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; given the current ItemStack, returns its Material for the first click. It is
     * reached only after getCurrentItem returned non-null.
     */
    private static Material getType(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", materialCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (Material) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)Material, the type of getType's call site.
     */
    private static MethodType materialCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Material.class, array);
    }

    /**
     * Cell 17; called twice per first click, once for the null test and once for getType, both
     * through this one cached call site.
     */
    private static ItemStack getCurrentItem(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", itemStackCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (ItemStack) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)ItemStack, the type of getCurrentItem's call site.
     */
    private static MethodType itemStackCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(ItemStack.class, array);
    }

    /**
     * Cell 18; supplies the raw slot stored with the first click. The second click's slot comes
     * from getSlot in cell 26.
     */
    private static int getRawSlot(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)int, shared by getRawSlot, ordinal, getSlot, getMaterialId and the three int
     * unboxing helpers. The primitive return means the result is never boxed.
     */
    private static MethodType intCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Integer.TYPE, array);
    }

    /**
     * Cell 19; receives the ClickType from getClick and returns the int stored in the
     * MaterialBinding.
     */
    private static int ordinal(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; its ClickType result goes straight into ordinal.
     */
    private static ClickType getClick(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clickTypeCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (ClickType) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)ClickType, the type of getClick's call site.
     */
    private static MethodType clickTypeCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(ClickType.class, array);
    }

    /**
     * Cell 21; receives the intervals stack and the boxed interval. onInventoryClick ignores its
     * Object result.
     */
    private static Object pushObject(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object,Object)Object, the type shared by the four push helpers.
     */
    private static MethodType objectCall2() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Cell 22; takes a primitive long and returns a Long, so the interval reaches pushObject as an
     * object.
     */
    private static Long boxLong(final long n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Long.TYPE marks the primitive long parameter; Long.class is the boxed result.
     */
    private static MethodType longBoxCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Long.TYPE;
        return MethodType.methodType(Long.class, array);
    }

    /**
     * Cell 23, type ()long, so invokeExact is called with no arguments. Its value is the minuend
     * of the interval subtraction in onInventoryClick.
     */
    private static long currentTimeMillis() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A zero-length parameter array gives a type with no arguments.
     */
    private static MethodType longCall() {
        final Class<?>[] array = new Class<?>[0];
        return MethodType.methodType(Long.TYPE, array);
    }

    /**
     * Cell 24; receives slots and the boxed slot of the second click.
     */
    private static Object pushObjectB(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; boxes the second click's slot before pushObjectB receives it.
     */
    private static Integer boxInt(final int n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (int)Integer, shared by the three int boxing helpers in cells 25, 28 and 30.
     */
    private static MethodType integerBoxCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Integer.TYPE;
        return MethodType.methodType(Integer.class, array);
    }

    /**
     * Cell 26; returns the slot of the second click of a pair.
     */
    private static int getSlot(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; receives amounts and the boxed int derived from pendingClick.
     */
    private static Object pushObjectC(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28. Its int parameter makes Java auto-unbox the Integer read from pendingClick, so a
     * null field value throws NullPointerException before this helper runs.
     */
    private static Integer boxIntB(final int n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29; receives materialIds and the boxed material id.
     */
    private static Object pushObjectD(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30; boxes the material id for pushObjectD.
     */
    private static Integer boxIntC(final int n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31; receives the Material read from pendingClick and returns an int, which gives the
     * network a number for the material.
     */
    private static int getMaterialId(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32; its boolean result on the InventoryHeuristicsEvent chooses between sendAlert and
     * startCollecting.
     */
    private static boolean isFirstPlayerEvent(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)boolean, shared by isFirstPlayerEvent and isEmpty.
     */
    private static MethodType boolCall1() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Boolean.TYPE, array);
    }

    /**
     * Cell 33; returns the player watched by a sendAlert window.
     */
    private static Player getFirstPlayer(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)Player, shared by getFirstPlayer and getPlayer.
     */
    private static MethodType playerCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Player.class, array);
    }

    /**
     * Cell 34; its String result, read from the event, is passed to sendAlert as s.
     */
    private static String getMessage(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)String, shared by getMessage and the four toStringOf helpers.
     */
    private static MethodType stringCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Cell 35; returns the player watched by a startCollecting window.
     */
    private static Player getPlayer(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 36, type ()AACAdditionPro; supplies the plugin that owns the sendAlert task.
     * getPluginInstanceB, C and D are separate call sites with the same type.
     */
    private static AACAdditionPro getPluginInstance() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * No-argument type returning AACAdditionPro, shared by the four plugin helpers.
     */
    private static MethodType pluginCall() {
        final Class<?>[] array = new Class<?>[0];
        return MethodType.methodType(AACAdditionPro.class, array);
    }

    /**
     * Cell 37; receives the finished text when a sendAlert window ends.
     */
    private static void dispatch(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 38; turns the StringBuilder for the end-of-window message into a String.
     */
    private static String toStringOf(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 39; appends the decrypted string after the prefix in the sendAlert task's message. It
     * returns the builder, so its result can be nested directly in toStringOf.
     */
    private static StringBuilder appendTo(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object,Object)StringBuilder, shared by all ten append helpers, appendTo through appendToJ.
     */
    private static MethodType builderCall2() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Cell 40; the innermost call of its chain, so the prefix is the first text in the new
     * builder.
     */
    private static StringBuilder appendToB(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 41; given a plugin instance, returns the Server whose scheduler runs the sendAlert
     * task.
     */
    private static Server getServer(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", serverCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)Server, shared by getServer and getServerB.
     */
    private static MethodType serverCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Server.class, array);
    }

    /**
     * Cell 42; supplies the plugin instance passed to getServer in sendAlert.
     */
    private static AACAdditionPro getPluginInstanceB() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 43; sends the refusal text from sendAlert.
     */
    private static void sendMessage(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 44; turns the sendAlert refusal builder into a String.
     */
    private static String toStringOfB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 45; appends the AesCipher string after the prefix.
     */
    private static StringBuilder appendToC(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 46; puts the prefix into the new builder for the sendAlert refusal.
     */
    private static StringBuilder appendToD(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 47; supplies the plugin that owns the startCollecting task.
     */
    private static AACAdditionPro getPluginInstanceC() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 48; the drain loop stops once this reports intervals empty.
     */
    private static boolean isEmpty(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 49; sets the first neuron value of a pass, taken from the interval.
     */
    private static void setNeuronValue(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 50. The long interval is widened to double before this call, so 250 becomes 250.0;
     * values beyond 2^53 would lose precision.
     */
    private static Double boxDouble(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (double)Double, shared by the six boxDouble helpers.
     */
    private static MethodType doubleBoxCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Double.TYPE;
        return MethodType.methodType(Double.class, array);
    }

    /**
     * Cell 51; takes the Long popped from intervals and returns a primitive long.
     */
    private static long unboxLong(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longUnboxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)long, the type of unboxLong's call site.
     */
    private static MethodType longUnboxCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Long.TYPE, array);
    }

    /**
     * Cell 52; receives intervals and returns an Object, which the caller casts to Long. A value
     * of any other class would throw ClassCastException there.
     */
    private static Object popObject(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)Object, shared by the four pop helpers.
     */
    private static MethodType objectCall1() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Cell 53; sets the second neuron value, taken from the slot.
     */
    private static void setNeuronValueB(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 54. An int always converts exactly to double, so slot 36 becomes 36.0.
     */
    private static Double boxDoubleB(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 55; turns the Integer popped from slots into an int.
     */
    private static int unboxInt(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 56; reads from slots, with the result cast to Integer by the caller.
     */
    private static Object popObjectB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 57; sets the third neuron value, taken from amounts.
     */
    private static void setNeuronValueC(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 58; boxes the amount as a Double after exact int-to-double widening.
     */
    private static Double boxDoubleC(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 59; turns the Integer popped from amounts into an int.
     */
    private static int unboxIntB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 60; reads from amounts.
     */
    private static Object popObjectC(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 61; sets the fourth and last value of a pass, taken from materialIds. getOutputValues
     * is read right after it.
     */
    private static void setNeuronValueD(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 62; boxes the material id as a Double.
     */
    private static Double boxDoubleD(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 63; turns the Integer popped from materialIds into an int.
     */
    private static int unboxIntC(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 64; reads from materialIds.
     */
    private static Object popObjectD(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 65, type (Object,Object,Object)Object; receives the TreeMap, an output key and the new
     * sum, and the lambda ignores its result.
     */
    private static Object mapPut(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 66; boxes the new sum before mapPut receives it.
     */
    private static Double boxDoubleE(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(66, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 67; unboxes the output value v delivered by forEach.
     */
    private static double unboxDouble(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(67, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleUnboxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)double, shared by unboxDouble and unboxDoubleB.
     */
    private static MethodType doubleUnboxCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(Double.TYPE, array);
    }

    /**
     * Cell 68. It unboxes the getOrDefault result after the explicit (Double) cast, which throws
     * ClassCastException if that result is not a Double.
     */
    private static double unboxDoubleB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(68, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleUnboxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 69; receives the map, the key and a Function lambda, and returns an Object that the
     * caller casts to Double.
     */
    private static Object getOrDefault(final Object first, final Object second, final Object third) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(69, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCall3()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 70; used inside the lambda to produce the boxed 0.0.
     */
    private static Double boxDoubleF(final double n) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(70, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleBoxCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(n);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 71; receives metrics and an ActivationType read through CallDispatcher. The Map is raw,
     * so forEach hands over keys and values as Object.
     */
    private static Map getOutputValues(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(71, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", mapCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (Map) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object,Object)Map; the only helper type with a Map result.
     */
    private static MethodType mapCall() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Map.class, array);
    }

    /**
     * Cell 72; called once per key of the sorted result map.
     */
    private static void sendMessageB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(72, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 73; turns one result line into a String.
     */
    private static String toStringOfC(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(73, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 74; the outermost append, so the summed value comes last in the line.
     */
    private static StringBuilder appendToE(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(74, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(74, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 75; places the decrypted string between the key and the value.
     */
    private static StringBuilder appendToF(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(75, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(75, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 76; appends the key after the prefix.
     */
    private static StringBuilder appendToG(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(76, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(76, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 77; puts the prefix first in a new builder for each result line.
     */
    private static StringBuilder appendToH(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(77, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(77, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 78; receives the TreeMap of sums and returns a NavigableMap, which forEach walks in
     * ascending key order.
     */
    private static NavigableMap toSortedMap(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(78, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", navigableMapCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(78, null, error);
            }
        }
        try {
            return (NavigableMap) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)NavigableMap, the type of toSortedMap's call site.
     */
    private static MethodType navigableMapCall() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Object.class;
        return MethodType.methodType(NavigableMap.class, array);
    }

    /**
     * Cell 79; returns the Server whose scheduler runs the startCollecting task.
     */
    private static Server getServerB(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(79, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", serverCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(79, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 80; supplies the plugin instance passed to getServerB.
     */
    private static AACAdditionPro getPluginInstanceD() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(80);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(80, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(80, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 81; sends the startCollecting refusal text.
     */
    private static void sendMessageC(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(81);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(81, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCall1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(81, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 82; turns the startCollecting refusal builder into a String.
     */
    private static String toStringOfD(final Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(82);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(82, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCall()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 83; appends the decrypted string after the prefix in that refusal.
     */
    private static StringBuilder appendToI(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(83);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(83, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(83, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 84, the highest index in use. It puts the prefix first in the startCollecting refusal
     * builder.
     */
    private static StringBuilder appendToJ(final Object first, final Object second) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(84);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(84, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderCall2()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(84, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class CallSiteLinkage {

        /**
         * One slot per helper: bootstrapHandle uses index 1 and the call-site helpers use 0 and 2
         * through 84, each index claimed once, so all 85 slots are taken. A slot starts null, is
         * set once by keep and never cleared. A new helper needs a new index and a longer array,
         * or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(85);
        /**
         * The linked CallSite, or for cell 1 the bootstrap MethodHandle; null when linking failed.
         */
        final Object value;
        /**
         * The failure cached instead of a value; when it is set, get() throws it.
         */
        final LinkageError error;

        /**
         * At each call in this class exactly one of the two arguments is non-null: a linked object
         * with a null error, or null with the caught or translated error.
         */
        CallSiteLinkage(final Object o, final LinkageError error) {
            this.value = o;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only while the slot is still null, and the slot is
         * then read back. If thread A stores a CallSite first, thread B's compareAndSet fails and
         * B returns A's entry, so both threads call the same target.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, error));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Each call that finds an error throws that same object, so a failed link fails the same
         * way every time. Otherwise it returns the cached object for the caller to cast.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with args in the order lookup, name, type, the order bootstrap()
         * expects, and validates the result before it is cached.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // A null or non-CallSite result is rejected here, so the (CallSite) cast in each
                // helper cannot fail later.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A target of any other type would fail at
                // invokeExact, so the mismatch is reported once, at link time, and cached with the
                // error.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error ex) {
                // Errors such as LinkageError pass through unwrapped, so the helper can cache them
                // as they are.
                throw ex;
            } catch (Throwable t) {
                // Every other Throwable, including the two exceptions thrown above, is wrapped in
                // BootstrapMethodError; that is a LinkageError, so the calling helper caches it
                // too.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls the bootstrap and returns its result converted to the class in args[2]. It first
         * requires the bootstrap to take at least two parameters with MethodHandles.Lookup first,
         * otherwise it throws BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(...).invoke applies invoke's argument conversion. A result of the wrong
                // class throws ClassCastException, which the catch below wraps in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError, keeping the message. A LinkageError
         * cause is returned unchanged; otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and any other type gives IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException reflectiveFailure) {
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveFailure.getCause();
            }
            // IncompatibleClassChangeError is the default. The three checks below test unrelated
            // classes, so at most one of them replaces it.
            LinkageError translatedError = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
            if (reflectiveFailure instanceof IllegalAccessException) {
                translatedError = new IllegalAccessError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchMethodException) {
                translatedError = new NoSuchMethodError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchFieldException) {
                translatedError = new NoSuchFieldError(reflectiveFailure.getMessage());
            }
            // The cause becomes the original cause if there is one, otherwise the exception
            // itself: a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause
            // is that exception. initCause works because these errors were built with only a
            // message.
            translatedError.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
            return translatedError;
        }

        /**
         * The cast to T is erased, so this throws any Throwable, checked ones included, unchanged.
         * At a throw-pass call site T is inferred as RuntimeException, so no throws clause is
         * needed there; the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
