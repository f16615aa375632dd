/*
 * Builds ranges with Long bounds. of(long, long) boxes each bound through its own call site and
 * builds the range through a third, all linked lazily through BootstrapDispatcher.bootstrap and
 * cached, together with any linking error, in CallSiteLink.cells. Cell 1 holds the shared
 * bootstrap handle. The boxing sites run first, from left to right, because they are arguments to
 * createLongRange.
 */
package app.invoke;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * A range with Long bounds. The primitive factory goes through BootstrapDispatcher-linked call sites, while
 * the boxed one calls the constructor directly.
 */
public final class LongRange extends NumberRange<Long> {
  private static final long serialVersionUID = 1L;

  public static LongRange of(long from, long to) {
    return createLongRange(boxFirst(from), boxSecond(to));
  }

  public static LongRange of(Long from, Long to) {
    return new LongRange(from, to);
  }

  /**
   * Passes null as the comparator to NumberRange.
   */
  private LongRange(Long from, Long to) {
    super(from, to, null);
  }

  /**
   * Cell 0 and id 1, linked type (Long, Long)LongRange; the cast below gives invokeExact that
   * exact return type.
   */
  private static LongRange createLongRange(java.lang.Long from, java.lang.Long to) {
    CallSiteLink linked = CallSiteLink.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", longRangeType(), 1L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(0, null, error);
      }
    }
    try {
      return (LongRange) ((CallSite) linked.get()).getTarget().invokeExact(from, to);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  /**
   * Shared by all three sites; its cached error, if any, is rethrown here and cached again in the
   * caller's cell.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLink linked = CallSiteLink.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e) {
        linked = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must equal bootstrap's declared signature or findStatic fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType longRangeType() {
    Class<?>[] types = { Long.class, Long.class };
    return MethodType.methodType(LongRange.class, types);
  }

  /**
   * Cell 2, id 0, type (long)Long.
   */
  private static java.lang.Long boxFirst(long value) {
    CallSiteLink linked = CallSiteLink.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", boxType(), 0L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(2, null, error);
      }
    }
    try {
      return (java.lang.Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  /**
   * Used by both boxing sites, so each gets the same type.
   */
  private static MethodType boxType() {
    Class<?>[] types = { long.class };
    return MethodType.methodType(java.lang.Long.class, types);
  }

  /**
   * Cell 3 with the same id and type as boxFirst, so the bootstrap runs twice with identical
   * arguments and each bound has its own site and cache.
   */
  private static java.lang.Long boxSecond(long value) {
    CallSiteLink linked = CallSiteLink.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", boxType(), 0L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      return (java.lang.Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  // Caches, per cell, a linked call site or bootstrap handle, or the linkage error that linking produced.
  private static final class CallSiteLink {
    /**
     * Four cells: 0, 2 and 3 for sites, 1 for the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLink(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins; all callers get the stored entry.
     */
    static CallSiteLink keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLink(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same cached error on each call.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Checks the result type against args[2]; non-Error throwables are wrapped in
     * BootstrapMethodError.
     */
    static CallSite site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite))
          throw new ClassCastException();
        CallSite site = (CallSite) value;
        if (!site.getTarget().type().equals(args[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return site;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a Lookup-first bootstrap and converts its result to the Class in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps reflective exceptions to matching LinkageErrors, reusing a LinkageError cause if there
     * is one.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError) exception.getCause();
      LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        result = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        result = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        result = new NoSuchFieldError(exception.getMessage());
      result.initCause(exception.getCause() == null ? exception : exception.getCause());
      return result;
    }

    /**
     * Throws the given Throwable unchecked; the return type only serves throw pass(t).
     */
    static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
