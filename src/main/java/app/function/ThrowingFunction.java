/*
 * A one-argument function whose apply may throw a checked throwable E, with identity, a shared
 * null-returning instance, and andThen and compose combinators. Each combinator first passes its
 * argument through a linked call site: andThen uses dispatch on slot 0, and compose uses
 * dispatchCompose on slot 2. Both sites are linked on first use through
 * BootstrapDispatcher.bootstrap, whose handle is cached in slot 1. CallSiteCell keeps each linked
 * object, or the error raised while linking it, in a three-slot atomic array, and every later call
 * reuses that result.
 */
package app.function;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {
	
	public static <T, E extends Throwable> ThrowingFunction<T, T, E> identity() {
		// Each call builds a new lambda that returns its input unchanged.
		return t -> t;
	}

	public static <T, R, E extends Throwable> ThrowingFunction<T, R, E> nullFunction() {
		// Always the same shared raw instance, which returns null for any input and throws
		// nothing.
		return NULL_FUNCTION;
	}

	default <V> ThrowingFunction<T, V, E> andThen(final ThrowingFunction<? super R, ? extends V, E> after) {
		// The dispatch result is ignored. A throwable from the linked target stops andThen before
		// the chained lambda exists.
		dispatch(after);
		// Runs this function first, then after on its result.
		return t -> after.apply(apply(t));
	}

	default <V> ThrowingFunction<V, R, E> compose(final ThrowingFunction<? super V, ? extends T, E> before) {
		// compose links and uses its own site in slot 2, separate from andThen's slot 0, although
		// both are built with the same handle, name and type.
		dispatchCompose(before);
		// Runs before first and hands its result to this function, which is the reverse of
		// andThen.
		return t -> apply(before.apply(t));
	}

	@SuppressWarnings("rawtypes")
	public static final ThrowingFunction NULL_FUNCTION = o -> null;

	R apply(T value) throws E;
	
	@SuppressWarnings("unused")
	static Object dispatch(final Object value) {
		// Both threads may link if they race, but only the first cell stored in slot 0 survives,
		// and both use it.
		var cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(
					0, 
					CallSiteCell.site(
						dispatchHandle(), 
						MethodHandles.lookup(), 
						"call", 
						dispatchType(), 
						0L, 
						1
					), 
					null
				);
			} catch (final LinkageError e) {
				// Storing the error makes each later call fail the same way without relinking.
				cell = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			// The exact (Object)Object shape is required by invokeExact. site has already checked
			// that the target has this type.
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (final Throwable e) {
			throw CallSiteCell.<RuntimeException>pass(e);
		}
	}

	@SuppressWarnings("unused")
	static MethodHandle dispatchHandle() {
		var cell = CallSiteCell.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(
					1, 
					MethodHandles
						.lookup()
						.findStatic(
							BootstrapDispatcher.class, 
							"bootstrap", 
							dispatchHandleType()
						), 
					null
				);
			} catch (
				final 
				NoSuchMethodException
				| IllegalAccessException e
			) {
				// failure converts NoSuchMethodException or IllegalAccessException into a
				// LinkageError, so the cell holds a single error type.
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
			} catch (final LinkageError e) {
				cell = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	@SuppressWarnings("unused")
	static MethodType dispatchHandleType() {
		// The five bootstrap parameters are lookup, name, call-site type, long and int, and the
		// method must return a CallSite.
		final Class<?>[] types = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			long.class,
			int.class,
		};
		return MethodType.methodType(CallSite.class, types);
	}

	@SuppressWarnings("unused")
	static MethodType dispatchType() {
		final Class<?>[] types = new Class<?>[] {
			Object.class,
		};
		return MethodType.methodType(Object.class, types);
	}

	@SuppressWarnings("unused")
	static Object dispatchCompose(final Object value) {
		// Slot 2 belongs to compose alone. Its first link builds a site separate from andThen's.
		var cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(
					2, 
					CallSiteCell.site(
						dispatchHandle(), 
						MethodHandles.lookup(), 
						"call", 
						dispatchType(), 
						0L, 
						1
					), 
					null
				);
			} catch (final LinkageError e) {
				cell = CallSiteCell.keep(2, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (final Throwable e) {
			throw CallSiteCell.<RuntimeException>pass(e);
		}
	}
	
	// Lazily linked call sites, one cell per site; a link failure is kept and rethrown on every use.
	static final class CallSiteCell {
		final Object value;
		final LinkageError error;
		/**
		 * The three slots are 0 for the andThen site, 1 for the bootstrap handle and 2 for the
		 * compose site.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
		
		static CallSiteCell keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet from null keeps the first stored cell. The get that follows returns
			// whichever cell won.
			cells.compareAndSet(index, null, new CallSiteCell(value, error));
			return cells.get(index);
		}

		Object get() {
			// A cached link error is thrown again, as the same object, on every access.
			if (error != null) throw error;
			return value;
		}

		CallSiteCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Object site(
			final MethodHandle bootstrap, // Invoke handle
			final Object... arguments
		) {
			try {
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (
					!(
						site instanceof CallSite
					)
				) throw new ClassCastException();
				// The target type must equal arguments[2], the MethodType the caller passed, or
				// linking fails.
				if (
					!(
						((CallSite) site)
							.getTarget()
							.type()
							.equals(
								arguments[2]
							)
					)
				) throw new WrongMethodTypeException();
				return site;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				// Non-Error throwables are wrapped in BootstrapMethodError, so callers only need
				// to catch LinkageError.
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(
			final MethodHandle bootstrap, // Invoke handle
			final Object... arguments
		) {
			try {
				// Rejects any bootstrap without a leading Lookup or with fewer than two
				// parameters. For an accepted one, its result is cast through identity of the
				// class in arguments[2].
				if (
					bootstrap
						.type()
						.parameterCount() >= 2
					&& 
					bootstrap
						.type()
						.parameterType(0)
					==
					MethodHandles.Lookup.class
				) {
					return
						MethodHandles
							.identity(
								(Class<?>) arguments[2]
							)
							.invoke(
								bootstrap
							.<Object>invokeWithArguments(
								arguments
									)
							);
				}
				throw new BootstrapMethodError();
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(final Throwable error)  throws T {
			throw (T) error;
		}

		/**
		 * A LinkageError cause wins outright. Otherwise the subtype check picks the matching
		 * error, and anything unmatched becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (
				e.getCause()
				instanceof LinkageError
			)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(
				e.getMessage()
			);
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(
					e.getMessage()
				);
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(
					e.getMessage()
				);
			if (e instanceof NoSuchFieldException)
			error = new NoSuchFieldError(
				e.getMessage()
			);
			error.initCause(
				e.getCause() == null ?
					e :
					e.getCause()
			);
			return error;
		}
	}
}
