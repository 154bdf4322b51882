/*
 * Tracks two timestamps from player move events and answers whether either one is recent. Every
 * outside call the class makes goes through a small static helper that, on first use, links a call
 * site by passing a base-32 id and a method type to bootstrap. The helper stores the result, or
 * its LinkageError, in its own slot of CallSiteLink.cells and afterwards invokes the cached target
 * exactly. Both fields are seeded by such helpers during construction, before the constructor
 * registers the listener, so onPlayerMove can only run once both hold values. onPlayerMove writes
 * the fields, and wasRecentlyMoved compares them against a fresh value from another linked call.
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

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Records the last move event and the last position change of the players passing the check
 */
public final class MovementListener implements Listener
{
    /**
     * Seeded at construction through cell 0, which links the same id and type as currentTime;
     * afterwards onPlayerMove rewrites it only when a position value changed. The field belongs to
     * the listener, not to a player, so any checked player's event updates it.
     */
    private long timeLastMoved = startTime();
    /**
     * Seeded through cell 2 and rewritten on every checked move event, whether or not any position
     * value changed; wasRecentlyMoved(false) reads it.
     */
    private long timeLastStamp = startStamp();
    /**
     * Passed to isPlayerCheck together with the player's unique id on each event.
     */
    private final PlayerCheckData manager;

    public MovementListener(PlayerCheckData manager)
    {
        this.manager = manager;
        // Field initializers have already run, so both timestamps hold values before registration
        // lets the server deliver events. The server is taken from serverPlugin(), while
        // registerPlugin() is passed as the owning plugin; they use separate cells but link the
        // same id and type.
        serverOf(serverPlugin()).getPluginManager().registerEvents(this, registerPlugin());
    }

    /**
     * MONITOR runs after the other priorities and ignoreCancelled skips events another listener
     * cancelled, so only moves that went through are timed.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerMove(final PlayerMoveEvent event)
    {
        try
        {
            // Events from players that isPlayerCheck rejects leave both fields untouched.
            if (isPlayerCheck(manager, playerOf(event).getUniqueId()))
            {
                // One value feeds both fields, so right after a position change they are equal.
                final long lastTime = currentTime();
                timeLastStamp = lastTime;
                // The three pairs are compared with exact double inequality, and each side comes
                // from its own helper and cell, so the event is read again for every operand. If
                // all three pairs are equal, only the stamp advances.
                if (fromX(fromLocation(event)) != toX(toLocation(event))
                        || fromY(fromLocationY(event)) != toY(toLocationY(event))
                        || fromZ(fromLocationZ(event)) != toZ(toLocationZ(event)))
                {
                    timeLastMoved = lastTime;
                }
            }
        }
        catch (Throwable thrown)
        {
            // The helpers already convert their own failures, so this hands the original throwable
            // on unchanged, without wrapping it; the throw keyword only lets the compiler see the
            // block end.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns whether the chosen timestamp lies within 1000 of a freshly obtained value. With
     * timeLastMoved at 5000, a fresh value of 5800 gives 6000 >= 5800, so true; a fresh value of
     * 6001 gives false. Passing false checks the stamp that every checked event advances.
     */
    public boolean wasRecentlyMoved(boolean requirePositionChange)
    {
        if (requirePositionChange)
        {
            // Cell 21 links the same id and type that produced timeLastMoved, but as its own call
            // site.
            if (timeLastMoved + 1000L >= currentTimeOfMove()) return true;
            else return false;
        }
        else
        {
            // Uses cell 22, separate from cell 21, though it links the same id and type.
            if (timeLastStamp + 1000L >= currentTimeOfStamp()) return true;
            else return false;
        }
    }

    // Bootstrap: resolves the call-site target from its base-32 encoded id
    private static Object bootstrap(Object lookup, Object name, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The call-site name is parsed as a base-32 integer, e.g. "10" gives 32, and the
            // method that MemberAccessor.findMethod returns for it becomes the target.
            MethodHandle target = ((MethodHandles.Lookup)lookup).unreflect(MemberAccessor.findMethod(Integer.valueOf((String)name, 32)));
            // asType adapts the unreflected handle to the requested type, inserting whatever casts
            // the Object parameters and the declared return need, so a wrong argument fails at
            // invocation, not here. A ConstantCallSite keeps this target for good.
            return new ConstantCallSite(target.asType((MethodType)type));
        }
        catch (ClassNotFoundException | IllegalAccessException e) {
            // Only these two checked failures are wrapped here; an unchecked one, such as a
            // NumberFormatException from a malformed id, leaves unwrapped and CallSiteLink.link
            // then turns it into a BootstrapMethodError.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Throws its argument as it is while the compiler treats it as unchecked: T is erased, so the
     * cast performs no check and the declared RuntimeException is never returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Each helper like this one owns a fixed slot of CallSiteLink.cells, here 0. The first call
     * links a call site and stores it; later calls skip linking and invoke the stored target. A
     * failed link is stored too, so every later call rethrows the same LinkageError instead of
     * retrying.
     */
    private static long startTime() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(0);
        if (cached == null) {
            try {
                // link receives lookup, name and type in the order bootstrap takes them; the
                // lookup belongs to this class, so bootstrap can unreflect whatever this class can
                // access.
                callSiteLink = CallSiteLink.keep(0, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1o47r26", MovementListener.noArgLongType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the target's exactly: the long cast and
            // the empty argument list match noArgLongType, and casting to Long instead would fail
            // with WrongMethodTypeException.
            return (long)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            // Covers both the stored LinkageError from get and anything the target throws; both
            // leave unchanged.
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 1 holds a plain MethodHandle rather than a CallSite, and every linking helper calls
     * this before linking, so a failure here stops all of them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(1);
        if (cached == null) {
            try {
                // Resolves bootstrap itself with type (Object, Object, Object) -> Object. Every other
                // helper obtains its bootstrap through this one shared cell.
                callSiteLink = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MovementListener.class, "bootstrap", MovementListener.bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                // Reflective failures go through failure so that every stored error is a
                // LinkageError; a NoSuchMethodException, for example, is kept as a
                // NoSuchMethodError.
                callSiteLink = CallSiteLink.keep(1, null, CallSiteLink.failure(exception));
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(1, null, error);
            }
        }
        // Throws the cached error if bootstrap could not be found.
        return (MethodHandle)callSiteLink.get();
    }

    /**
     * Must equal bootstrap's declared signature, as findStatic requires; changing bootstrap's
     * parameter types needs the same change here.
     */
    private static MethodType bootstrapType() {
        MethodType methodType;
        Class[] clsArray = new Class[]{Object.class, Object.class, Object.class};
        return methodType = MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Shared by both timestamp seeds and the three current-value helpers; Long.TYPE is the
     * primitive long, which the long casts at their invokeExact calls require.
     */
    private static MethodType noArgLongType() {
        MethodType methodType;
        Class[] clsArray = new Class[0];
        return methodType = MethodType.methodType(Long.TYPE, clsArray);
    }

    private static long startStamp() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(2);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(2, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1o47r26", MovementListener.noArgLongType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (long)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static AACAdditionPro registerPlugin() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(3);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(3, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", MovementListener.noArgPluginType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (AACAdditionPro)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Shared by registerPlugin and serverPlugin, both of which link the same id.
     */
    private static MethodType noArgPluginType() {
        MethodType methodType;
        Class[] clsArray = new Class[0];
        return methodType = MethodType.methodType(AACAdditionPro.class, clsArray);
    }

    /**
     * serverType declares an Object parameter, so the cast to whatever the target expects comes
     * from asType in bootstrap.
     */
    private static Server serverOf(Object plugin) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(4);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(4, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-1nfo4uf", MovementListener.serverType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (Server)((CallSite)callSiteLink.get()).getTarget().invokeExact(plugin);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType serverType() {
        MethodType methodType;
        Class<?>[] clsArray = new Class[]{Object.class};
        return methodType = MethodType.methodType(Server.class, clsArray);
    }

    private static AACAdditionPro serverPlugin() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(5);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(5, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", MovementListener.noArgPluginType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (AACAdditionPro)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Both arguments travel as Object, matching booleanPairType; the boolean result decides
     * whether onPlayerMove records anything.
     */
    private static boolean isPlayerCheck(Object manager, Object uniqueID) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(6);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(6, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "kjr22", MovementListener.booleanPairType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (boolean)((CallSite)callSiteLink.get()).getTarget().invokeExact(manager, uniqueID);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType booleanPairType() {
        MethodType methodType;
        Class<?>[] clsArray = new Class[]{Object.class, Object.class};
        return methodType = MethodType.methodType(Boolean.TYPE, clsArray);
    }

    /**
     * The event is typed Object here; the Player return matches playerType, as invokeExact
     * requires.
     */
    private static Player playerOf(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(7);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(7, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-1d8250o", MovementListener.playerType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (Player)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType playerType() {
        MethodType methodType;
        Class<?>[] clsArray = new Class[]{Object.class};
        return methodType = MethodType.methodType(Player.class, clsArray);
    }

    private static long currentTime() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(8);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(8, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1o47r26", MovementListener.noArgLongType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (long)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * fromX and toX share one id, as do fromY and toY, and fromZ and toZ; the three from-location
     * helpers share another id and the three to-location helpers a third. Sharing an id still
     * links separately, since each helper has its own cell.
     */
    private static double fromX(Object locationFrom) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(9);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(9, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1lrfr2j", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationFrom);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Shared by the six coordinate helpers; each takes the Location as Object and returns a
     * primitive double.
     */
    private static MethodType doubleType() {
        MethodType methodType;
        Class<?>[] clsArray = new Class[]{Object.class};
        return methodType = MethodType.methodType(Double.TYPE, clsArray);
    }

    private static Location fromLocation(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(10);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(10, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-1no64te", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Shared by the six location helpers, each taking the event as Object.
     */
    private static MethodType locationType() {
        MethodType methodType;
        Class<?>[] clsArray = new Class[]{Object.class};
        return methodType = MethodType.methodType(Location.class, clsArray);
    }

    private static double toX(Object locationTo) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(11);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(11, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1lrfr2j", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationTo);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static Location toLocation(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(12);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(12, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-5484tc", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static double fromY(Object locationFrom) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(13);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(13, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "134rr2l", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationFrom);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static Location fromLocationY(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(14);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(14, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-1no64te", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static double toY(Object locationTo) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(15);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(15, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "134rr2l", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationTo);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static Location toLocationY(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(16);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(16, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-5484tc", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static double fromZ(Object locationFrom) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(17);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(17, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "ui7qve", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationFrom);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static Location fromLocationZ(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(18);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(18, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-1no64te", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(18, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static double toZ(Object locationTo) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(19);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(19, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "ui7qve", MovementListener.doubleType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(19, null, error);
            }
        }
        try {
            return (double)((CallSite)callSiteLink.get()).getTarget().invokeExact(locationTo);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static Location toLocationZ(Object event) {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(20);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(20, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "-5484tc", MovementListener.locationType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(20, null, error);
            }
        }
        try {
            return (Location)((CallSite)callSiteLink.get()).getTarget().invokeExact(event);
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 21 serves only wasRecentlyMoved(true).
     */
    private static long currentTimeOfMove() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(21);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(21, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1o47r26", MovementListener.noArgLongType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(21, null, error);
            }
        }
        try {
            return (long)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Cell 22 serves only wasRecentlyMoved(false).
     */
    private static long currentTimeOfStamp() {
        CallSiteLink cached;
        CallSiteLink callSiteLink = cached = CallSiteLink.cells.get(22);
        if (cached == null) {
            try {
                callSiteLink = CallSiteLink.keep(22, CallSiteLink.link(MovementListener.bootstrapHandle(), MethodHandles.lookup(), "1o47r26", MovementListener.noArgLongType()), null);
            }
            catch (LinkageError error) {
                callSiteLink = CallSiteLink.keep(22, null, error);
            }
        }
        try {
            return (long)((CallSite)callSiteLink.get()).getTarget().invokeExact();
        }
        catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * A cell entry holding either a linked value or the LinkageError its linking raised; once set,
     * a cell is never replaced.
     */
    private static final class CallSiteLink {
        /**
         * 23 slots, one per helper, with indices 0 to 22 all taken; a new helper needs a new index
         * and a larger array, and reusing an index would hand it another helper's target.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<CallSiteLink>(23);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry: if two threads link the same cell at
            // once, the later result is dropped and both go on with the first, so every caller of
            // one cell sees the same target.
            CallSiteLink.cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call, so a cell that failed once keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name and type, and the result must be a CallSite whose target
         * type equals the type at index 2; otherwise a ClassCastException or
         * WrongMethodTypeException is raised and wrapped. Errors pass through as they are, and
         * other throwables become a BootstrapMethodError, which the callers then store in the
         * cell.
         */
        static Object link(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already set as the cause. Otherwise it picks by exception type,
         * defaulting to IncompatibleClassChangeError for others such as ClassNotFoundException;
         * the later checks overwrite that default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error keeps the original cause when there is one, otherwise the reflective
            // exception itself.
            linkageError.initCause(thrown.getCause() != null ? thrown.getCause() : 
                    thrown);
            return linkageError;
        }

        /**
         * The same unchecked rethrow as the outer class uses, so a stored LinkageError reaches the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

}
