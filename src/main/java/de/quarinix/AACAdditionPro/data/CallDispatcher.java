/*
 * Resolves classes, methods, constructors and fields by reflection from packed integer ids, then
 * invokes or accesses them. Each id is unmixed with two seeds into a 16-bit member index and a
 * 16-bit scramble value. The index selects a stored target hash and a class offset, and the
 * scramble both picks the class slot and salts the hash. Lookups walk the class and its superclass
 * chain, then the interfaces along that chain, hashing each candidate's signature and caching the
 * first match. Failures surface as the underlying throwable, thrown unchecked by every entry point
 * except setField, which declares Throwable.
 */
package de.quarinix.AACAdditionPro.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class CallDispatcher
{
	/**
	 * Per-index cache shared by methods, constructors and fields. An index must always denote the
	 * same kind of member, because readers cast the slot to their kind and a mismatch throws
	 * ClassCastException.
	 */
	private static final Object[] resolvedMembers = new Object[30];
	private static final Class[] classCache = new Class[12];
	private static final int[] memberHashes = new int[30];
	private static final short[] nameOffsets = new short[30];
	/**
	 * Parsed during class initialization, so a decoded value that is not a decimal int makes
	 * initialization of this class fail.
	 */
	private static final int seedA = Integer.parseInt(ValueDecoder.decode(""));
	private static final int seedB = Integer.parseInt(ValueDecoder.decode(""));

	static
	{
		// Each 32-bit hash is built from two consecutive chars, the first as the low 16 bits and
		// the second as the high 16 bits, so the decoded string needs at least 60 chars.
		final char[] hashChars = ValueDecoder.decode("").toCharArray();
		for(int i = 0; i < 30; i++)
			memberHashes[i] = hashChars[i * 2] | (hashChars[i * 2 + 1] << 16);

		final char[] nameData = ValueDecoder.decode("").toCharArray();
		for(int i = 0; i < 30; i++)
			nameOffsets[i] = (short) nameData[i];

	}

	private static Class resolveClass(final int callIndex, final int scrambleKey)
	{
		// Both terms are non-negative: the offset is masked to 16 bits and the scramble comes from
		// an unsigned shift. The slot is therefore 0–11; for example, offset 5 and scramble 20
		// give 25 % 12 = 1.
		final int classSlot = ((nameOffsets[callIndex] & 0xFFFF) + scrambleKey) % 12;
		final Class existing = classCache[classSlot];
		if (existing != null) return existing;
		final Class resolved = loadClass(classSlot);
		classCache[classSlot] = resolved;
		return resolved;
	}

	private static Class loadClass(final int idx)
	{
		try
		{
			// A failed Class.forName is rethrown as its original exception rather than wrapped.
			return Class.forName(switch (idx)
			{
				case 0 -> NameDecoder.decode("");
				case 1 -> NameDecoder.decode("");
				case 2 -> NameDecoder.decode("");
				case 3 -> NameDecoder.decode("");
				case 4 -> NameDecoder.decode("");
				case 5 -> NameDecoder.decode("");
				case 6 -> NameDecoder.decode("");
				case 7 -> NameDecoder.decode("");
				case 8 -> NameDecoder.decode("");
				case 9 -> NameDecoder.decode("");
				case 10 -> NameDecoder.decode("");
				case 11 -> NameDecoder.decode("");

				default -> throw new NoClassDefFoundError(Integer.toString(idx));
			});
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}

	static Method resolveMethod(final int encoded)
	{
		// newInstance and resolveField repeat the same unmixing, so an id must decode identically
		// for all three.
		final int decoded = ((((encoded - 817044901) ^ seedA) - -104158029) ^ 0xE4BC2CC9) - seedB;
		final int scramble = decoded >>> 16;
		// Used unchecked as an index into the 30-entry arrays, so a decoded index of 30 or more
		// throws ArrayIndexOutOfBoundsException.
		final int cacheIdx = decoded & 0xFFFF;

		final Method cached = (Method) resolvedMembers[cacheIdx];
		if (cached != null) return cached;

		final Class startCls = resolveClass(cacheIdx, scramble);
		Class cls = startCls;
		final int target = memberHashes[cacheIdx];

		while (cls != null)
		{
			// For an interface, getMethods also yields inherited public methods. For a class, only
			// its declared methods are checked, and ancestors follow through getSuperclass.
			final Method[] methods = cls.isInterface() ? cls.getMethods() : cls.getDeclaredMethods();
			for (final Method m : methods)
			{
				// Polynomial hash with multiplier 31 over the scramble, the method name, fixed
				// separator codes, each parameter type name and the return type name, finished by
				// mixing in the scramble again. Overloads are told apart only by their parameter
				// and return type names.
				int h = scramble * 31 + m.getName().hashCode();
				h = h * 31 + 40;
				final Class[] a = m.getParameterTypes();
				for (int i = 0; i < a.length; i++) {
					if (i != 0) h = h * 31 + 44;
					h = h * 31 + a[i].getName().hashCode();
				}
				h = h * 31 + 41;
				h = h * 31 + m.getReturnType().getName().hashCode();
				if (target == (h * 31 + scramble))
				{
					// Lets non-public members be invoked. The first match in search order wins and
					// is cached.
					m.setAccessible(true);
					resolvedMembers[cacheIdx] = m;
					return m;
				}
			}
			cls = cls.getSuperclass();
		}

		// Reached only when no declared method matched; checks the public methods of interfaces
		// implemented anywhere along the superclass chain.
		cls = startCls;
		while (cls != null)
		{
			for (final Class iface : cls.getInterfaces())
			{
				for (final Method m : iface.getMethods())
				{
					int h = scramble * 31 + m.getName().hashCode();
					h = h * 31 + 40;
					final Class[] a = m.getParameterTypes();
					for (int i = 0; i < a.length; i++) {
						if (i != 0) h = h * 31 + 44;
						h = h * 31 + a[i].getName().hashCode();
					}
					h = h * 31 + 41;
					h = h * 31 + m.getReturnType().getName().hashCode();
					if (target == (h * 31 + scramble))
					{
						m.setAccessible(true);
						resolvedMembers[cacheIdx] = m;
						return m;
					}
				}
			}
			cls = cls.getSuperclass();
		}

		return null;
	}


	static Object invokeStatic(final int id, final Object[] args)
	{
		try
		{
			final Method m = resolveMethod(id);
			if (m == null) throw new NoSuchMethodError(Integer.toString(id));
			try
			{
				return m.invoke(null, args);
			} catch (final InvocationTargetException ex)
			{
				// Unwrapping lets callers see the invoked method's own exception instead of the
				// reflection wrapper.
				throw ex.getTargetException();
			}
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}

	static Object invokeVirtual(final Object target, final int id, final Object[] args)
	{
		try
		{
			final Method m = resolveMethod(id);
			if (m == null) throw new NoSuchMethodError(Integer.toString(id));
			try
			{
				return m.invoke(target, args);
			} catch (final InvocationTargetException ex)
			{
				throw ex.getTargetException();
			}
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}

	static Object newInstance(final int dispatcherId, final Object[] args)
	{
		try
		{
			final int k = ((((dispatcherId - 817044901) ^ seedA) - -104158029) ^ 0xE4BC2CC9) - seedB;
			final int sc = k >>> 16;
			final int ci = k & 0xFFFF;
			final int ck = ci;

			final Class cls = resolveClass(ci, sc);
			Constructor ctor = (Constructor) resolvedMembers[ck];
			if (ctor == null)
			{
				final int ex = memberHashes[ci];
				for (final Constructor c : cls.getDeclaredConstructors())
				{
					// The constructor hash has no name or return type. It is the scramble times 31
					// plus a separator, followed by the parameter type names.
					int h = sc * 31;
					h = h + 40;
					final Class[] a = c.getParameterTypes();
					for (int i = 0; i < a.length; i++) {
						if (i != 0) h = h * 31 + 44;
						h = h * 31 + a[i].getName().hashCode();
					}
					h = h * 31 + 41;
					if (ex == (h * 31 + sc))
					{
						c.setAccessible(true);
						resolvedMembers[ck] = c;
						ctor = c;
						break;
					}
				}
			}
			if (ctor == null) throw new NoSuchMethodError(Integer.toString(ck));
			try
			{
				return ctor.newInstance(args);
			} catch (final InvocationTargetException ex)
			{
				throw ex.getTargetException();
			}
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}

	private static Field resolveField(final int encoded) throws Throwable
	{
		final int decoded = ((((encoded - 817044901) ^ seedA) - -104158029) ^ 0xE4BC2CC9) - seedB;
		final int salt = decoded >>> 16;
		final int idx = decoded & 0xFFFF;

		final Class startCls = resolveClass(idx, salt);
		Class cls = startCls;
		final Field cached = (Field) resolvedMembers[idx];
		if (cached != null) return cached;
		final int expected = memberHashes[idx];
		while (cls != null)
		{
			for (final Field f : cls.getDeclaredFields())
			{
				int h = salt * 31 + f.getName().hashCode();
				h = h * 31 + 58;
				h = h * 31 + f.getType().getName().hashCode();
				if (expected == (h * 31 + salt))
				{
					f.setAccessible(true);
					// For a static final field, a field of Field, named by a decoded string, is
					// given f's modifiers with the FINAL bit cleared.
					if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && java.lang.reflect.Modifier.isFinal(f.getModifiers()))
					{
						final Field modifiersField = Field.class.getDeclaredField(NameDecoder.decode(""));
						modifiersField.setAccessible(true);
						modifiersField.setInt(f, f.getModifiers() & ~java.lang.reflect.Modifier.FINAL);
					}
					resolvedMembers[idx] = f;
					return f;
				}
			}
			cls = cls.getSuperclass();
		}

		cls = startCls;
		while (cls != null)
		{
			for (final Class iface : cls.getInterfaces())
			{
				for (final Field f : iface.getFields())
				{
					int h = salt * 31 + f.getName().hashCode();
					h = h * 31 + 58;
					h = h * 31 + f.getType().getName().hashCode();
					if (expected == (h * 31 + salt))
					{
						f.setAccessible(true);
						if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && java.lang.reflect.Modifier.isFinal(f.getModifiers()))
						{
							final Field modifiersField = Field.class.getDeclaredField(NameDecoder.decode(""));
							modifiersField.setAccessible(true);
							modifiersField.setInt(f, f.getModifiers() & ~java.lang.reflect.Modifier.FINAL);
						}
						resolvedMembers[idx] = f;
						return f;
					}
				}
			}
			cls = cls.getSuperclass();
		}

		return null;
	}

	static Object readField(final Object instance, final int id)
	{
		try
		{
			final Field f = resolveField(id);
			if (f == null) throw new NoSuchFieldError(Integer.toString(id));
			return f.get(instance);
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Unlike readField, this lets failures propagate as a declared Throwable; setStatic is the
	 * wrapper that rethrows them unchecked.
	 */
	static void setField(final Object instance, final int id, final Object value) throws Throwable
	{
		final Field f = resolveField(id);
		if (f == null) throw new NoSuchFieldError(Integer.toString(id));
		f.set(instance, value);
	}

	static Object getStatic(final int id)
	{
		return readField(null, id);
	}

	static void setStatic(final int id, final Object value)
	{
		try
		{
			setField(null, id, value);
		} catch (final Throwable e)
		{
			throw rethrow(e);
		}
	}


	/**
	 * The generic cast is erased, so any Throwable, checked or not, leaves unchanged. The
	 * RuntimeException return type only lets callers write throw rethrow(e); a value is never
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
	{
		throw (T) t;
	}
}
