/*
 * Reads a field's value reflectively after first passing the Field and a String through a linked
 * call site. read gets the String from stringConstant, hands both values to dispatch, casts
 * dispatch's result to Field and calls get on it. Two bootstraps are used:
 * BootstrapDispatcher.bootstrap for the dispatch site and Dispatcher.bootstrap for the string
 * site. Each handle and each site is linked once and cached in CallSiteCell's four-slot atomic
 * array. A linking error is stored in the slot and rethrown on every later read.
 */
package app.reflect;

import app.dispatch.bootstrap.BootstrapDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FieldReader {

	// The field is passed through the dispatcher before it is read.
	public static Object read(final Field field, final Object object) {
		try {
			// stringConstant is evaluated before dispatch runs. dispatch must return a Field, or
			// the cast throws ClassCastException. For a static field the object argument is
			// ignored by Field.get.
			return ((Field) dispatch(field, stringConstant())).get(object);
		} catch (final IllegalAccessException e) {
			// Only IllegalAccessException is converted here. Any throwable escaping dispatch keeps
			// its own type.
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("unused")
	private static Object dispatch(final Object value, final String argument) {
		// Slot 0 holds the dispatch site. It is linked once, and racing first callers settle on
		// the first cell stored.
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
				// The cached error is rethrown by every later read without another link attempt.
				cell = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact requires the exact (Object,String)Object shape, which matches
			// dispatchType.
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(value, argument);
		} catch (final Throwable e) {
			// The caught throwable is rethrown unchanged, even a checked one, because pass hides
			// it from the compiler.
			throw CallSiteCell.<RuntimeException>pass(e);
		}
	}

	@SuppressWarnings("unused")
	private static MethodHandle dispatchHandle() {
		// Slot 1 caches the BootstrapDispatcher.bootstrap handle that builds the dispatch site.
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
				// Lookup exceptions are turned into the matching LinkageError so they fit the
				// cell.
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
			} catch (final LinkageError e) {
				cell = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	@SuppressWarnings("unused")
	private static MethodType dispatchHandleType() {
		// This signature has a trailing int, unlike stringHandleType. dispatch supplies 0L and 1
		// for the last two parameters.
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
	private static MethodType dispatchType() {
		// The call site takes the Field as an Object plus the String and returns Object.
		final Class<?>[] types = new Class<?>[] {
			Object.class,
			String.class,
		};
		return MethodType.methodType(Object.class, types);
	}

	@SuppressWarnings("unused")
	private static String stringConstant() {
		// Slot 2 holds the string site. After linking, each read still invokes its target once to
		// obtain the String.
		var cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(
					2, 
					CallSiteCell.site(
						stringHandle(), 
						MethodHandles.lookup(), 
						"get", 
						stringType(), 
						64424509559L
					), 
					null
				);
			} catch (final LinkageError e) {
				cell = CallSiteCell.keep(2, null, e);
			}
		}
		try {
			// The exact ()String shape is needed for invokeExact. site has already checked that
			// the target has this type.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact();
		} catch (final Throwable e) {
			throw CallSiteCell.<RuntimeException>pass(e);
		}
	}

	@SuppressWarnings("unused")
	private static MethodHandle stringHandle() {
		// Slot 3 caches the handle of Dispatcher.bootstrap, which is separate from slot 1's
		// bootstrap.
		var cell = CallSiteCell.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(
					3, 
					MethodHandles
						.lookup()
						.findStatic(
							Dispatcher.class, 
							"bootstrap", 
							stringHandleType()
						), 
					null
				);
			} catch (
				final 
				NoSuchMethodException
				| IllegalAccessException e
			) {
				cell = CallSiteCell.keep(3, null, CallSiteCell.failure(e));
			} catch (final LinkageError e) {
				cell = CallSiteCell.keep(3, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	@SuppressWarnings("unused")
	private static MethodType stringHandleType() {
		// This signature ends in the long parameter with no int after it, matching the four
		// arguments passed in stringConstant.
		final Class<?>[] types = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			long.class,
		};
		return MethodType.methodType(CallSite.class, types);
	}

	@SuppressWarnings("unused")
	private static MethodType stringType() {
		final Class<?>[] types = new Class<?>[] {
		};
		return MethodType.methodType(String.class, types);
	}

	// Lazily linked call sites, one cell per site; a link failure is kept and rethrown on every use.
	private static final class CallSiteCell {
		final Object value;
		final LinkageError error;
		/**
		 * The four slots are 0 for the dispatch site, 1 for its bootstrap handle, 2 for the string
		 * site and 3 for the string bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
		
		static CallSiteCell keep(final int index, final Object value, final LinkageError error) {
			// A cell lands only if the slot is still null. Otherwise the stored cell is returned
			// and the new one is dropped.
			cells.compareAndSet(index, null, new CallSiteCell(value, error));
			return cells.get(index);
		}

		Object get() {
			// Rethrows the stored error object on each access.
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
				// The target type must equal arguments[2], the MethodType passed by the caller, or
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
				// Any non-Error throwable, including the two raised above, is wrapped in
				// BootstrapMethodError.
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(
			final MethodHandle bootstrap, // Invoke handle
			final Object... arguments
		) {
			try {
				// Accepts only a bootstrap whose first parameter is Lookup and that has at least
				// two parameters. Its result is cast through identity of the class in
				// arguments[2].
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
		 * A LinkageError cause is returned directly. Otherwise a matching error is created with
		 * the message, and its cause is the exception's cause or the exception itself.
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
