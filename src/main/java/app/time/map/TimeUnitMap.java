/*
 * Fills TIME_UNIT_CASES at class initialization with case numbers 1 to 7 for TimeUnit constants
 * NANOSECONDS through DAYS, indexed by ordinal. The array length comes from TimeUnit values
 * fetched through a call site that BootstrapDispatcher links lazily, with the site, its bootstrap
 * handle or any linking error cached in TimeUnitLinkageCell.cells.
 */
package app.time.map;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimeUnitMap {
	/**
	 * Entries stay 0 for any ordinal without a mapped constant; for example the entry at
	 * TimeUnit.SECONDS.ordinal() holds 4.
	 */
	public static final int[] TIME_UNIT_CASES;

	// Maps each TimeUnit ordinal to its case number; units missing at runtime are skipped.
	static {
		// Sizing by the runtime values count keeps every ordinal in range; the try blocks below
		// then fill entries independently.
		TIME_UNIT_CASES = new int[timeUnitValues().length];
		try {
			TIME_UNIT_CASES[TimeUnit.NANOSECONDS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.MICROSECONDS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.MILLISECONDS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.SECONDS.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.MINUTES.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.HOURS.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_UNIT_CASES[TimeUnit.DAYS.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
	}

	/**
	 * Slot 0; links a call site named call of type ()TimeUnit[] with encoded index 0L, selecting
	 * BootstrapDispatcher factory 0 with data 0, and caller id 1, caching a LinkageError instead
	 * when linking fails.
	 */
	private static TimeUnit[] timeUnitValues() {
		TimeUnitLinkageCell linked = TimeUnitLinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = TimeUnitLinkageCell.keep(0, TimeUnitLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
						"call", valuesType(), 0L, 1), null);
			} catch (LinkageError e) {
				linked = TimeUnitLinkageCell.keep(0, null, e);
			}
		}
		try {
			return (TimeUnit[]) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw TimeUnitLinkageCell.<RuntimeException>pass(t);
		}
	}

	/**
	 * Slot 1 caches the BootstrapDispatcher.bootstrap handle; failure turns reflective lookup
	 * exceptions into LinkageErrors so they are cached too.
	 */
	private static MethodHandle bootstrapHandle() {
		TimeUnitLinkageCell linked = TimeUnitLinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = TimeUnitLinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = TimeUnitLinkageCell.keep(1, null, TimeUnitLinkageCell.failure(e));
			} catch (LinkageError e) {
				linked = TimeUnitLinkageCell.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class });
	}

	private static MethodType valuesType() {
		return MethodType.methodType(TimeUnit[].class, new Class<?>[] { });
	}

	// Caches, per slot, a linked call site or handle, or the error raised while linking it.
	private static final class TimeUnitLinkageCell {
		/**
		 * Two slots: 0 for the values call site, 1 for the bootstrap handle; null means not yet
		 * linked.
		 */
		static final AtomicReferenceArray<TimeUnitLinkageCell> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		TimeUnitLinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only an empty slot is filled; every caller gets back the first cell stored, even if its
		 * own link lost the race.
		 */
		static TimeUnitLinkageCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new TimeUnitLinkageCell(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the cached LinkageError on every call rather than relinking.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType; a non-CallSite result or mismatched target type
		 * becomes a BootstrapMethodError, while Errors propagate unwrapped.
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
		 * Keeps a LinkageError cause; else maps the reflective exception to the matching Error,
		 * defaulting to IncompatibleClassChangeError.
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
		 * Rethrows t unchanged, checked or not, since the cast to T is erased; callers write throw
		 * pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
