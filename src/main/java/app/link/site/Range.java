/*
 * Deprecated RangeBase subclass whose factories and index formatting each call a private helper
 * that lazily links a call site through BootstrapDispatcher.bootstrap or Dispatcher.bootstrap and
 * invokes its target exactly. Sites, bootstrap handles and linking errors are cached per slot in
 * LinkageCell.cells, so each slot keeps its first stored result and a failed link rethrows the
 * same error later.
 */
package app.link.site;

import app.strings.Dispatcher;
import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@Deprecated
public class Range
	extends RangeBase
{
	public static Range of(final int count) {
		return newRange(0, count);
	}

	/**
	 * Passes Integer.MAX_VALUE as the end; newRangeFrom caches in its own slot 2 but links with
	 * the same name, type and bootstrap arguments as newRange.
	 */
	public static Range from(final int start) {
		return newRangeFrom(start, Integer.MAX_VALUE);
	}

	public static Range ofExclusive(final int firstIncluded, final int firstExcluded) {
		return new Range(firstIncluded, firstExcluded, true);
	}

	public static Range ofBounds(final int start, final int end) {
		return new Range(start, end, false);
	}

	public Range(final int start, final int end, final boolean exclusive) {
		super(start, end, exclusive);
	}

	/**
	 * Joins prefix, firstPart of cs[0], suffix and secondPart of cs[1] in that order; toChars must
	 * return at least two chars or cs[1] throws.
	 */
	@Override
	protected String formatIndex(final int i) {
		final char[] cs = toChars(i);
		return prefixText()+firstPart(cs[0])+suffixText()+secondPart(cs[1]);
	}

	/**
	 * Reads slot 0; on a miss it links a call site named call of type (int,int)Range through
	 * BootstrapDispatcher with encoded index 0L, selecting factory 0 with data 0, and caller id 1.
	 * A LinkageError is cached instead, so later calls rethrow it without relinking.
	 */
	private static Range newRange(int start, int end) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", rangeType(), 0L, 1), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the call to match (int,int)Range exactly, hence the Range cast;
			// pass rethrows any Throwable unchanged.
			return (Range) ((CallSite) linked.get()).getTarget().invokeExact(start, end);
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 1 caches the BootstrapDispatcher.bootstrap handle; failure turns a
	 * ReflectiveOperationException into a LinkageError so it is cached and rethrown like other
	 * linking errors.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				linked = LinkageCell.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class });
	}

	private static MethodType rangeType() {
		return MethodType.methodType(Range.class, new Class<?>[] { int.class, int.class });
	}

	private static Range newRangeFrom(int start, int end) {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", rangeType(), 0L, 1), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(2, null, e);
			}
		}
		try {
			return (Range) ((CallSite) linked.get()).getTarget().invokeExact(start, end);
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 3; same bootstrap arguments as newRange, only the requested type (int)char[] differs.
	 */
	private static char[] toChars(int index) {
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", charsType(), 0L, 1), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(3, null, e);
			}
		}
		try {
			return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(index);
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	private static MethodType charsType() {
		return MethodType.methodType(char[].class, new Class<?>[] { int.class });
	}

	/**
	 * Slot 4; links through Dispatcher.bootstrap with name get, type ()String and one long
	 * argument but no caller id. suffixText passes the same argument yet keeps its own slot 7 and
	 * call site.
	 */
	private static String prefixText() {
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(),
						"get", noArgStringType(), 60129542267L), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	private static MethodHandle stringBootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = LinkageCell.keep(5, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				linked = LinkageCell.keep(5, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType stringBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class });
	}

	private static MethodType noArgStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { });
	}

	/**
	 * Slot 6; encoded index 1L selects BootstrapDispatcher factory 0 with data 1, and the char
	 * from formatIndex is widened to int.
	 */
	private static String firstPart(int c) {
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", intToStringType(), 1L, 1), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(c);
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	private static MethodType intToStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class });
	}

	private static String suffixText() {
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(),
						"get", noArgStringType(), 60129542267L), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	private static String secondPart(int c) {
		LinkageCell linked = LinkageCell.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", intToStringType(), 1L, 1), null);
			} catch (LinkageError e) {
				linked = LinkageCell.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(c);
		} catch (Throwable t) {
			throw LinkageCell.<RuntimeException>pass(t);
		}
	}

	// Caches, per slot, a linked call site or handle, or the error raised while linking it.
	private static final class LinkageCell {
		/**
		 * One slot per helper: 0 newRange, 1 bootstrap handle, 2 newRangeFrom, 3 toChars, 4
		 * prefixText, 5 string bootstrap handle, 6 firstPart, 7 suffixText, 8 secondPart; null
		 * means not yet linked.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty slot and the stored cell is returned, so concurrent
		 * linkers all use the first cell stored.
		 */
		static LinkageCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		/**
		 * A failed cell rethrows the same LinkageError instance on every call instead of retrying
		 * the link.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType, as args run lookup, name, type, then extras. A
		 * non-CallSite result or mismatched target type is wrapped in BootstrapMethodError; Errors
		 * pass through unwrapped.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Accepts only a bootstrap whose first of at least two parameters is Lookup, converting
		 * its result to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns a LinkageError cause as is; otherwise maps the reflective exception to the
		 * matching Error, defaulting to IncompatibleClassChangeError, with the cause or the
		 * exception itself attached.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Throws t unchanged even when checked, because the cast to T is erased; the return type
		 * only lets callers write throw pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
