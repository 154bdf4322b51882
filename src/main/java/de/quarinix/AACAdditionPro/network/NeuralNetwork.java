/*
 * Keeps named input and output neurons, a weight table and a list of step lengths, and sends
 * almost every operation on them through call sites that are linked lazily. addNeuron counts the
 * neuron in step entry 0 and files it into the input or output set by its kind. simulate appends a
 * step length and writes rows of the table; backpropagate checks that the table has a layer and
 * then writes rows from the last one backwards. getOutputValues maps each output neuron to the
 * activation at an index derived from the row count. Each private static helper owns one slot of
 * CallSiteCache.cells, links it on first use through lookupBootstrap and createSite, and then
 * calls the cached target with invokeExact.
 */
package de.quarinix.AACAdditionPro.network;

import de.quarinix.AACAdditionPro.network.invoke.CallSiteTable;
import de.quarinix.AACAdditionPro.exceptions.NeuralNetworkException;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * The collections are final fields shared by every public method, and no method takes a lock, so
 * concurrent calls on one instance work on the same sets, table and step list without
 * coordination.
 */
public final class NeuralNetwork {

    /**
     * Row and column writes go through setInRow, setInRowLoop and setInRowBack, and reads go
     * through getRow. The value rowCount returns decides which branch each step of simulate takes,
     * and layerCount gates backpropagate.
     */
    private final CallSiteTable weights;
    /**
     * Raw set of the LinkedKey built for each input neuron. Each key carries the value inputCount
     * returned for this set just before the key was added.
     */
    private final HashSet       inputNeurons;
    private final HashSet       outputNeurons;
    /**
     * Entry 0 counts the addNeuron calls, and each later entry is the steps argument of one
     * simulate call. If simulate runs before any addNeuron, its count becomes entry 0 and later
     * addNeuron calls add to that same entry. getActivation sums the list to bound indices, and
     * backpropagate reads its last entry.
     */
    private final TLongList     stepLengths;

    /**
     * Every collection starts empty. addNeuron creates step entry 0 on demand, so the constructor
     * adds nothing.
     */
    public NeuralNetwork() {
        weights = new CallSiteTable();
        inputNeurons = new HashSet();
        outputNeurons = new HashSet();
        stepLengths = new TLongArrayList();
    }

    /**
     * Raises the counter before it picks a set, so a kind that maps to neither case still leaves
     * the count one higher when the NeuralNetworkException is thrown. The value from the switch
     * table picks the set: 1 adds to the inputs and 2 to the outputs. The boolean that comes back
     * from the add is discarded.
     */
    public void addNeuron(final String name, final MetricKind kind) {
        // Entry 0 is created on the first call so the increment has a slot; for example, the first
        // two calls leave it at 1 and then 2.
        if (stepLengths.size() == 0) {
            stepLengths.add(0);
        }

        stepLengths.set(0, (stepLengths.get(0) + 1));

        // Enum switch resolved through the switch map array and the ordinal of the kind.
        switch (((int[]) MemberAccessor.getStaticField(50525306))[kindIndex(kind)]) {
            case 1:
                // Java evaluates the arguments before the call, so inputCount reads the set as it
                // was before this neuron joined, and the new key gets that earlier value.
                addInputNeuron(inputNeurons, new LinkedKey(name, inputCount(inputNeurons)));
                break;
            case 2:
                // Output keys are built the same way, with outputCount read from the output set
                // before the add.
                addOutputNeuron(outputNeurons, new LinkedKey(name, outputCount(outputNeurons)));
                break;
            default:
                // The exception message is produced by CipherWorker.decryptAtCaller from the
                // embedded literal.
                throw new NeuralNetworkException(CipherWorker.decryptAtCaller(""));
        }
    }

    /**
     * Records steps as a new stepLengths entry first, so even zero or a negative count is stored
     * and enters getActivation's sum, while the loop body then runs no times.
     */
    public void simulate(final int steps) {
        stepLengths.add(steps);

        for (int step = 0; step < steps; ++step) {
            int row;

            // row is read once at the start of each step. When it is zero, each input neuron's
            // slot in row 0 gets 1.0. Otherwise the row at index row is written across as many
            // columns as the row at row - 1 holds.
            if ((row = rowCount(weights)) == 0) {

                // Later steps take the else branch only if these writes make rowCount return
                // nonzero.
                for (final Iterator iterator = inputIterator(inputNeurons); iterator.hasNext(); ) {
                    final LinkedKey neuron = (LinkedKey) iterator.next();
                    final int[] updated = (int[]) setInRow(weights, row, slotOf(neuron), toDouble(1.0));
                }
            } else {
                // row - 1 is a valid index here only because row is nonzero in this branch. The
                // cast requires getRow to return an ArrayList, or a ClassCastException escapes
                // from simulate.
                final int columns = rowLength((ArrayList) getRow(weights, (row - 1)));
                for (int column = 0; column < columns; ++column) {
                    final int[] updated = (int[]) setInRowLoop(weights, row, column, toDoubleLoop(1.0));
                }
            }
        }
    }


    /**
     * For each output neuron, writes 1.0 into as many rows as the last stepLengths entry says. It
     * counts down from the last row, at column rowOffset plus the neuron's slot.
     */
    public void backpropagate() {
        // When layerCount is zero, the method throws before it touches any row or reads
        // stepLengths.
        if (layerCount(weights) == 0) {
            throw new NeuralNetworkException(TableInitThread.decryptString(""));
        }

        for (Iterator iterator = outputIterator(outputNeurons); iterator.hasNext(); ) {
            final LinkedKey neuron = (LinkedKey) iterator.next();

            // Rows are addressed from the last one backwards.
            for (int offset = 0; offset < stepLengths.get(stepLengths.size() - 1); ++offset) {
                // The row index is rowCountBack - 1 - offset. For example, with 5 rows and a last
                // step length of 3, it writes rows 4, 3 and 2. rowCountBack and the loop bound are
                // both read again on each pass. If only addNeuron has run, that bound is the
                // neuron counter.
                final int[] updated = (int[]) setInRowBack(weights, ((rowCountBack(weights) - 1) - offset), rowOffset(weights) + slotOfNeuron(neuron), toDoubleBack(1.0));
            }
        }
    }

    /**
     * Only input neurons are visited. Every neuron whose name matches is set, not just the first
     * one, and a name that matches none sets nothing.
     */
    public void setNeuronValue(final String name, final Double value) {
        // A Consumer cannot throw checked exceptions, so any Throwable from the name test or the
        // store goes to rethrow, which throws it unchanged and unwrapped.
        forEachNeuron(inputNeurons, (Consumer<LinkedKey>) neuron -> {
            try {
                if (namesEqual(nameOf(neuron), name)) {
                    // The field is addressed by the fixed number that MemberAccessor.setField
                    // takes. unboxValue runs again for every matching neuron.
                    MemberAccessor.setField(neuron, 1977283678, unboxValue(value));
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    /**
     * Returns a new HashMap on every call. The index for a neuron is rowCountFor(weights) - 1 -
     * its slot; for example, 10 rows and slot 2 read index 7. If two neurons give equal keys, the
     * one iterated later in HashSet order replaces the earlier one.
     */
    public Map getOutputValues(final ActivationType activation) {
        final Map outputs = new HashMap();
        for (Iterator iterator = outputIteratorAgain(outputNeurons); iterator.hasNext(); ) {
            final LinkedKey neuron = (LinkedKey) iterator.next();
            // rowCountFor is read again for every neuron, and activation is handed on to
            // getActivation along with the computed index.
            outputs.put(keyOf(neuron), getActivation(((rowCountFor(weights) - 1) - slotFrom(neuron)), activation));
        }

        return outputs;
    }

    /**
     * Case 1 unboxes the input, passes it through transform and boxes the result. Any other value
     * from the switch table throws NeuralNetworkException.
     */
    private Double applyActivation(final Double input, final ActivationType activation) {
        // Enum switch resolved through the switch map array and the ordinal of the activation.
        switch (((int[]) MemberAccessor.getStaticField(793703530))[activationKindIndex(activation)]) {
            case 1:
                return toDoubleResult(transform(unboxInput(input)));
            default:
                throw new NeuralNetworkException(TableInitThread.decryptString(""));
        }
    }

    /**
     * Returns the stored value of the input neuron whose slot equals index. Any index that no
     * input neuron matches ends at the throw below, after the range check and the search in
     * between.
     */
    private Double getActivation(final int index, ActivationType activation) {
        // Only indices below inputSize are looked for among the input slots. Larger ones skip the
        // walk over the set.
        if (index < inputSize(inputNeurons)) {
            for (final Iterator iterator = inputIteratorAgain(inputNeurons); iterator.hasNext(); ) {
                final LinkedKey neuron;
                if (slotCheck(neuron = (LinkedKey) iterator.next()) == index) {
                    return toDoubleNeuron((Double) MemberAccessor.getField(neuron, 1977283678));
                }
            }
        }

        // For example, with stepLengths [3, 4] the sum is 7, so index 5 passes. The running totals
        // are 3 and then 7, and 5 < 7 sets found to 1. A negative index, or one at or past the
        // sum, skips the search.
        if (index >= 0 && stepLengths.sum() > index) {

            long total = 0;
            int found = -1;
            for (int stepIndex = 0; stepIndex < stepLengths.size(); ++stepIndex) {
                total += stepLengths.get(stepIndex);
                if (index < total) {
                    found = stepIndex;
                    break;
                }
            }

            if (found < 0) {
                throw new NeuralNetworkException(TableInitThread.decryptString(""));
            }
        }

        // The message joins a decrypted prefix, the index and a decrypted suffix through
        // appendInt, appendString and buildMessage.
        throw new NeuralNetworkException(buildMessage(appendString(appendInt(new StringBuilder(TableInitThread.decryptString("")), index),
                                                                   TableInitThread.decryptString(""))));
    }

    /**
     * Links a call site to one fixed target. The call-site name is parsed as a base-32 integer,
     * MemberAccessor.findMethod turns that number into a reflected method, and the unreflected
     * handle is adapted to the requested type. A name that is not base-32 raises
     * NumberFormatException, which createSite wraps in BootstrapMethodError.
     */
    private static Object bootstrap(Object lookup, Object name, Object type) {
        try {
            // Under Java's checked-exception rules, this unreachable throw keeps the
            // ClassNotFoundException clause below legal whatever findMethod declares.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(MemberAccessor.findMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * The unchecked cast to the inferred type variable lets a checked Throwable leave a method
     * that declares none. The RuntimeException return type exists only so that callers can write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0, of type (Object)int, gives addNeuron the index into the switch table. If linking
     * fails, the LinkageError is cached instead, so every later call throws that same error
     * without trying to link again.
     */
    private static int kindIndex(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // lookupBootstrap is evaluated first, so slot 1 is always filled before this slot
                // or any other links.
                cache = CallSiteCache.store(0, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to int to match the linked type exactly; createSite has
            // already checked that the target's type equals objectToIntType().
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to this class's static method of bootstrap's type. A
     * ReflectiveOperationException is turned into a LinkageError by toLinkageError and cached, so
     * a lookup failure comes back the same way on every later call.
     */
    private static MethodHandle lookupBootstrap() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(NeuralNetwork.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // The three Object parameters and the Object return are the shape findStatic has to find.
        // MethodHandle.invokeWithArguments in createSite passes the lookup, the name and the type
        // into them.
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (Object)int, shared by every helper that reads one int from one object.
     */
    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 2, of type (Object, Object)boolean, adds an input key to a set. Slot 4 has the same
     * type but is linked on its own.
     */
    private static boolean addInputNeuron(final Object target, final Object argument) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectPairToBooleanType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, Object)boolean, used by both add helpers and by the name comparison.
     */
    private static MethodType objectPairToBooleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 3, of type (Object)int, gives the value stored as a new input key's slot.
     */
    private static int inputCount(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 4 holds the output-set counterpart of slot 2.
     */
    private static boolean addOutputNeuron(final Object target, final Object argument) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(4, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectPairToBooleanType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 5 gives the value stored as a new output key's slot.
     */
    private static int outputCount(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(5, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 6: simulate reads it at the start of every step to choose between seeding row 0 and
     * extending the table.
     */
    private static int rowCount(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(6, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 7, of type (Object)Iterator, supplies the walk over the inputs when simulate seeds row
     * 0.
     */
    private static Iterator inputIterator(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(7, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIteratorType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object)Iterator, used by the four iterator helpers, each of which still has its own
     * slot.
     */
    private static MethodType objectToIteratorType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Iterator.class, parameters);
    }

    /**
     * Slot 8, of type (Object, int, int, Object)Object. The row and column stay unboxed ints
     * because the linked type declares them int.
     */
    private static Object setInRow(final Object target, final int row, final int column, final Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(8, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectIntIntObjectToObjectType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cache.get()).getTarget().invokeExact(target, row, column, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, int, int, Object)Object, shared by the three row writers in slots 8, 13 and
     * 17.
     */
    private static MethodType objectIntIntObjectToObjectType() {
        Class<?>[] parameters = {Object.class, int.class, int.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 9 gives the column that simulate seeds for an input neuron.
     */
    private static int slotOf(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(9, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 10 boxes 1.0 through a call site of type (double)Double instead of by autoboxing.
     */
    private static Double toDouble(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(10, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToBoxedDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(10, null, error);
            }
        }
        try {
            return (Double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (double)Double, used by every boxing helper.
     */
    private static MethodType doubleToBoxedDoubleType() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(Double.class, parameters);
    }

    /**
     * Slot 11 gives the column count that simulate copies from the previous row.
     */
    private static int rowLength(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(11, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 12, of type (Object, int)Object, reads the row at an index.
     */
    private static Object getRow(final Object target, final int index) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(12, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToObjectType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(12, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cache.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, int)Object, used only by getRow.
     */
    private static MethodType objectIntToObjectType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 13 is linked apart from slot 8 even though the type is the same, so the seeding write
     * and the extending write each have their own cached target and their own cached failure.
     */
    private static Object setInRowLoop(final Object target, final int row, final int column, final Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(13, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectIntIntObjectToObjectType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(13, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cache.get()).getTarget().invokeExact(target, row, column, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 14 boxes the value written in the extending loop.
     */
    private static Double toDoubleLoop(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(14, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToBoxedDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(14, null, error);
            }
        }
        try {
            return (Double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 15 gives the layer count that backpropagate checks against zero.
     */
    private static int layerCount(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(15, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 16 gives backpropagate's walk over the outputs.
     */
    private static Iterator outputIterator(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(16, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIteratorType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(16, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 17 writes rows for backpropagate.
     */
    private static Object setInRowBack(final Object target, final int row, final int column, final Object value) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(17, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectIntIntObjectToObjectType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(17, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cache.get()).getTarget().invokeExact(target, row, column, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 18 is read on every pass of backpropagate's inner loop, to fix the last row.
     */
    private static int rowCountBack(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(18, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(18, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 19 gives the column offset that backpropagate adds to each output slot.
     */
    private static int rowOffset(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(19, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(19, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 20 gives an output neuron's slot inside backpropagate.
     */
    private static int slotOfNeuron(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(20, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(20, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 21 boxes backpropagate's 1.0.
     */
    private static Double toDoubleBack(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(21, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToBoxedDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(21, null, error);
            }
        }
        try {
            return (Double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 22, of type (Object, Object)void, hands the Consumer to the neuron set. The target has
     * to return void, because invokeExact checks the return type too.
     */
    private static void forEachNeuron(final Object target, final Object argument) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(22, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectPairToVoidType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(22, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, Object)void, used only by forEachNeuron.
     */
    private static MethodType objectPairToVoidType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 23 compares a neuron's name with the requested one.
     */
    private static boolean namesEqual(final Object target, final Object argument) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(23, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectPairToBooleanType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(23, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 24, of type (Object)String, gives the neuron name that setNeuronValue matches on.
     */
    private static String nameOf(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(24);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(24, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object)String, used by nameOf, keyOf and buildMessage.
     */
    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 25, of type (Object)double, unboxes the value given to setNeuronValue.
     */
    private static double unboxValue(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(25);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(25, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToPrimitiveDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(25, null, error);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object)double, used by the two unboxing helpers.
     */
    private static MethodType objectToPrimitiveDoubleType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Slot 26 gives getOutputValues' walk over the outputs.
     */
    private static Iterator outputIteratorAgain(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(26);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(26, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIteratorType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(26, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 27 gives the map key for an output neuron.
     */
    private static String keyOf(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(27);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(27, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 28 gives the row count that getOutputValues counts down from.
     */
    private static int rowCountFor(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(28);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(28, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(28, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 29 gives the slot that getOutputValues subtracts.
     */
    private static int slotFrom(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(29);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(29, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(29, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 30 gives applyActivation the index into its switch table.
     */
    private static int activationKindIndex(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(30);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(30, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(30, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 31 boxes the transformed activation.
     */
    private static Double toDoubleResult(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(31);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(31, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToBoxedDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(31, null, error);
            }
        }
        try {
            return (Double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 32, of type (double)double, is the transform applied in activation case 1.
     */
    private static double transform(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(32);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(32, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToPrimitiveDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(32, null, error);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (double)double, used only by transform.
     */
    private static MethodType doubleToPrimitiveDoubleType() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Slot 33 unboxes applyActivation's input.
     */
    private static double unboxInput(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(33);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(33, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToPrimitiveDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(33, null, error);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 34 gives the bound that getActivation checks before it searches the inputs.
     */
    private static int inputSize(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(34);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(34, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(34, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 35 gives getActivation's walk over the inputs.
     */
    private static Iterator inputIteratorAgain(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(35);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(35, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIteratorType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(35, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 36 gives the slot that getActivation compares with index.
     */
    private static int slotCheck(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(36);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(36, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(36, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 37 boxes a stored input value again. Because the parameter is a double, the Double read
     * from the field is unboxed first, so a null stored value would fail there with
     * NullPointerException.
     */
    private static Double toDoubleNeuron(final double value) {
        CallSiteCache cache = CallSiteCache.cells.get(37);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(37, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", doubleToBoxedDoubleType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(37, null, error);
            }
        }
        try {
            return (Double) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 38 turns the assembled builder into the exception message.
     */
    private static String buildMessage(final Object target) {
        CallSiteCache cache = CallSiteCache.cells.get(38);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(38, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 39, of type (Object, Object)StringBuilder, appends the message suffix.
     */
    private static StringBuilder appendString(final Object target, final Object argument) {
        CallSiteCache cache = CallSiteCache.cells.get(39);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(39, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectPairToStringBuilderType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(39, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, Object)StringBuilder, used only by appendString.
     */
    private static MethodType objectPairToStringBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 40 is the last index of cells, which is why the array holds 41 entries.
     */
    private static StringBuilder appendInt(final Object target, final int value) {
        CallSiteCache cache = CallSiteCache.cells.get(40);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(40, CallSiteCache.createSite(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToStringBuilderType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(40, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Type (Object, int)StringBuilder, used only by appendInt.
     */
    private static MethodType objectIntToStringBuilderType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Immutable cell for one slot, holding either the linked value or the LinkageError raised
     * while linking it. cells has 41 entries for slots 0 to 40, and an index outside that range
     * throws IndexOutOfBoundsException.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(41);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object paramValue, final LinkageError paramError) {
            value = paramValue;
            error = paramError;
        }

        /**
         * compareAndSet installs the new cell only while the slot is still null, then reads the
         * slot back. Racing threads therefore all use whichever cell was stored first, and a
         * loser's freshly linked site or error is dropped.
         */
        static CallSiteCache store(final int index, final Object paramValue, final LinkageError paramError) {
            cells.compareAndSet(index, null, new CallSiteCache(paramValue, paramError));
            return cells.get(index);
        }

        /**
         * Throws the cached error instead of returning a value, so a failed link comes back on
         * every use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are passed to bootstrap as (lookup, name, type). Errors pass through unchanged; any
         * other Throwable is wrapped in BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException thrown by the two checks.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The types must be equal, not just compatible, because callers use invokeExact,
                // which rejects any mismatch.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters and whose first is
         * MethodHandles.Lookup. It invokes the bootstrap and passes the result through an identity
         * handle for the class in args[2], which casts or unboxes it to that type.
         */
        static Object createConstant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception's
         * class picks the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. The message is
         * kept in every case.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException reflectionException) {
            if (reflectionException.getCause() instanceof LinkageError) {
                return ((LinkageError) reflectionException.getCause());
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectionException.getMessage());
            if (reflectionException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectionException.getMessage());
            }
            if (reflectionException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectionException.getMessage());
            }
            if (reflectionException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectionException.getMessage());
            }
            // The new error's cause is the original cause if there is one, else the exception
            // itself, so the chain is not lost.
            linkageError.initCause(reflectionException.getCause() == null ? reflectionException : reflectionException.getCause());
            return linkageError;
        }

        /**
         * Same cast-to-type-variable trick as rethrow, used by every helper to throw what the
         * linked target threw, unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
