/*
 * Builds, when the class loads, an int table with one slot per CauseType constant, where two
 * particular constants get the values 1 and 2 and every other slot stays 0. Each outside call goes
 * through a private accessor that links a call site the first time it is needed. The accessor
 * fetches the shared bootstrap handle from cell 1 and turns it into a checked call site with
 * Linkage.site. It stores the outcome with Linkage.keep and then invokes the site's target. Each
 * cell is filled at most once, so later calls reuse the linked site or rethrow the stored error.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.check.CauseType;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CauseIndexTable
{
	static int[] causeIndices;

	// Maps the position of each cause constant to its case number.
	static
	{
		// The table gets one slot per element of the array that causeValues() returns, so its
		// length follows the number of CauseType constants, and every slot starts at 0.
		CallDispatcher.setField(1511957361, new int[((CauseType[]) causeValues()).length]);
		// Each assignment has its own try, so a NoSuchFieldError for one constant leaves that slot
		// at 0 without skipping the other assignment.
		try
		{
			((int[]) CallDispatcher.getField(1511957361))[indexOf((CauseType) CallDispatcher.getField(1480369010))] = 1;
		}
		catch (NoSuchFieldError ignored) {}
		// indexOfAlt links its own call site in cell 3, apart from indexOf's cell 2, although both
		// use the (Object)int shape.
		try
		{
			((int[]) CallDispatcher.getField(1511957361))[indexOfAlt((CauseType) CallDispatcher.getField(55681916))] = 2;
		}
		catch (NoSuchFieldError ignored) {}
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
			// The name is parsed in base 32, so "v" gives id 31 and "10" gives id 32. asType
			// adapts the found method to the shape the caller asked for, and ConstantCallSite
			// keeps that target fixed.
			return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) name, 32)))
					.asType((MethodType) type));
		}
		catch (ClassNotFoundException | IllegalAccessException e)
		{
			throw new BootstrapMethodError(e);
		}
	}

	/**
	 * Returns whatever the call site in cell 0 produces, which the static block casts to
	 * CauseType[]; only the first call links the site.
	 */
	private static Object causeValues()
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				// A LinkageError raised while linking is stored in the cell in place of the site,
				// so later calls rethrow that same error instead of retrying.
				linked = Linkage.keep(0, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", valuesType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			// invokeExact needs the exact shape ()Object, so the result is cast to Object even
			// though it already has that type.
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by all three accessors. A
	 * ReflectiveOperationException from the lookup is turned into a LinkageError so it can be
	 * cached like the others.
	 */
	private static MethodHandle getBootstrapMethodHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CauseIndexTable.class, "", bootstrapType()), null);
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
	 * Must equal bootstrap's declared shape exactly, because findStatic resolves the method by its
	 * type.
	 */
	private static MethodType bootstrapType()
	{
		Class<?>[] parameters = {Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType valuesType()
	{
		Class<?>[] parameters = {};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int indexOf(Object x)
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", ordinalType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}
		try
		{
			// The argument is declared Object and the result is cast to int, so the call shape
			// equals ordinalType, which invokeExact requires.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(x);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType ordinalType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static int indexOfAlt(Object x)
	{
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "", ordinalType()), null);
			} catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(x);
		} catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	// Holds each call site (or its linkage error) once it has been linked.
	private static final class Linkage
	{
		/**
		 * Four cells, one for each lazily linked value: 0 for the values site, 1 for the bootstrap
		 * handle, and 2 and 3 for the two index sites.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// Only the first writer fills the cell. Reading it back makes every racing thread use
			// that same stored outcome.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored error on every access, so a cell that failed once stays failed.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type). The result is accepted only if it is a
		 * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
		 * other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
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
		 * Requires a bootstrap with at least two parameters and a Lookup first. It runs the
		 * bootstrap and passes the result through an identity handle for the class in
		 * arguments[2], which converts the result to that type.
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
		 * Returns a LinkageError cause directly if there is one. Otherwise it picks the matching
		 * LinkageError subclass, falling back to IncompatibleClassChangeError; for example, a
		 * NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
			// Keeps the original cause when there is one, and otherwise makes the reflective
			// exception itself the cause.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets any Throwable, checked ones included, escape undeclared.
		 * The method never returns; its RuntimeException type only lets callers write throw
		 * pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
