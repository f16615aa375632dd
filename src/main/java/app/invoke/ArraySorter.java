/*
 * Routes each array overload through a lazily linked call site. The public method calls a private
 * helper, which reads its own cell in CallSiteLink.cells. On first use it links by calling
 * BootstrapDispatcher.bootstrap with a lookup, the name "call", the helper's exact method type, a
 * per-overload long id and the int 1, and then invokes the site's target with the array. Cell 1
 * holds the bootstrap handle that every helper shares, and cells 0 and 2 to 9 hold one site each.
 * Linking failures are cached too, so a broken link rethrows the same LinkageError on later calls
 * instead of linking again.
 */
package app.invoke;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Comparator;

/**
 * Each sort overload passes its argument to a call site linked through BootstrapDispatcher.bootstrap and
 * returns the same array reference, not a copy.
 */
public class ArraySorter {

  public static byte[] sort(byte[] array) {
    sortBytes(array);
    return array;
  }

  /**
   * Uses cell 0 and id 0. A null cell means not yet linked; if two threads race, keep's
   * compare-and-set lets one result win and both threads then invoke that same site.
   */
  private static void sortBytes(byte[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(0);
    if (linked == null) {
      try {
        // site checks that the returned target's type equals byteArrayType exactly, as invokeExact
        // below needs; a non-CallSite result or a type mismatch becomes an Error that is cached in
        // cell 0.
        linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", byteArrayType(), 0L, 1), null);
      }
      catch (LinkageError error) {
        // Once the error is cached, the bootstrap is not called again for this overload and each
        // later call throws this same error instance.
        linked = CallSiteLink.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static type, (byte[])void, to match the target exactly; pass
    // rethrows whatever the target throws, without wrapping.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      // pass always throws, so this throw only satisfies the compiler's flow analysis.
      throw CallSiteLink.<Error> pass(t);
    }
  }

  /**
   * Cell 1 is shared by every overload, so BootstrapDispatcher.bootstrap is looked up once per class.
   */
  private static MethodHandle bootstrapHandle() {
    // Runs inside the helpers' try blocks, so an error cached here is caught by their LinkageError
    // handler and copied into their own cell as well.
    CallSiteLink linked = CallSiteLink.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e) {
        // failure maps a reflective exception to a LinkageError; for example, a
        // NoSuchMethodException from findStatic becomes a NoSuchMethodError.
        linked = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(1, null, error);
      }
    }
    // get throws the cached error if the lookup failed, otherwise returns the handle.
    return (MethodHandle) linked.get();
  }

  /**
   * The exact static signature findStatic requires of bootstrap: (Lookup, String, MethodType,
   * long, int) returning CallSite; any other signature makes the lookup fail.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * Passed to the bootstrap as args[2]; site compares it with the returned target's type.
   */
  private static MethodType byteArrayType() {
    Class<?>[] types = { byte[].class };
    return MethodType.methodType(void.class, types);
  }

  public static char[] sort(char[] array) {
    sortChars(array);
    return array;
  }

  /**
   * Same pattern as sortBytes, with cell 2 and id 1.
   */
  private static void sortChars(char[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", charArrayType(), 1L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(2, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType charArrayType() {
    Class<?>[] types = { char[].class };
    return MethodType.methodType(void.class, types);
  }

  public static double[] sort(double[] array) {
    sortDoubles(array);
    return array;
  }

  /**
   * Same pattern, with cell 3 and id 2.
   */
  private static void sortDoubles(double[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", doubleArrayType(), 2L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType doubleArrayType() {
    Class<?>[] types = { double[].class };
    return MethodType.methodType(void.class, types);
  }

  public static float[] sort(float[] array) {
    sortFloats(array);
    return array;
  }

  /**
   * Same pattern, with cell 4 and id 3.
   */
  private static void sortFloats(float[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", floatArrayType(), 3L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(4, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType floatArrayType() {
    Class<?>[] types = { float[].class };
    return MethodType.methodType(void.class, types);
  }

  public static int[] sort(int[] array) {
    sortInts(array);
    return array;
  }

  /**
   * Same pattern, with cell 5 and id 4.
   */
  private static void sortInts(int[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", intArrayType(), 4L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType intArrayType() {
    Class<?>[] types = { int[].class };
    return MethodType.methodType(void.class, types);
  }

  public static long[] sort(long[] array) {
    sortLongs(array);
    return array;
  }

  /**
   * Same pattern, with cell 6 and id 5.
   */
  private static void sortLongs(long[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", longArrayType(), 5L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(6, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType longArrayType() {
    Class<?>[] types = { long[].class };
    return MethodType.methodType(void.class, types);
  }

  public static short[] sort(short[] array) {
    sortShorts(array);
    return array;
  }

  /**
   * Same pattern, with cell 7 and id 6.
   */
  private static void sortShorts(short[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", shortArrayType(), 6L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType shortArrayType() {
    Class<?>[] types = { short[].class };
    return MethodType.methodType(void.class, types);
  }

  /**
   * T[] reaches the helper as Object[], so one site serves every element type.
   */
  public static <T> T[] sort(T[] array) {
    sortObjects(array);
    return array;
  }

  /**
   * Cell 8 and id 7; the parameter's static type Object[] is what lets invokeExact match
   * (Object[])void.
   */
  private static void sortObjects(Object[] array) {
    CallSiteLink linked = CallSiteLink.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", objectArrayType(), 7L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(8, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType objectArrayType() {
    Class<?>[] types = { Object[].class };
    return MethodType.methodType(void.class, types);
  }

  public static <T> T[] sort(T[] array, Comparator<? super T> comparator) {
    sortObjectsWith(array, comparator);
    return array;
  }

  /**
   * Cell 9 and id 8; the raw Comparator parameter gives invokeExact the static type (Object[],
   * Comparator)void that the site was linked with.
   */
  private static void sortObjectsWith(Object[] array, Comparator comparator) {
    CallSiteLink linked = CallSiteLink.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", objectArrayComparatorType(), 8L, 1),
            null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(array, comparator);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType objectArrayComparatorType() {
    Class<?>[] types = { Object[].class, Comparator.class };
    return MethodType.methodType(void.class, types);
  }

  // Caches, per cell, a linked call site or bootstrap handle, or the linkage error that linking produced.
  private static final class CallSiteLink {
    /**
     * Ten cells: 0 and 2 to 9 for call sites, 1 for the bootstrap handle. A cell starts null and
     * is written once through keep.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    CallSiteLink(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first writer for a cell succeeds; re-reading returns the winner, so a losing thread
     * drops its own value or error.
     */
    static CallSiteLink keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLink(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached error itself, the same instance each time, rather than a new one.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * args are (lookup, name, type, id, 1), so args[2] is the expected MethodType. Errors from the
     * bootstrap pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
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
     * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
     * converts the result through an identity handle for the Class in args[2]; a failed conversion
     * is wrapped in BootstrapMethodError.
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
     * Returns a LinkageError cause as it is. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception type, falls back to
     * IncompatibleClassChangeError, and sets the cause, or the exception itself if there is none.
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
     * Throws any Throwable past checked-exception rules by an erased cast; the RuntimeException
     * return type only lets callers write throw pass(t).
     */
    static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
