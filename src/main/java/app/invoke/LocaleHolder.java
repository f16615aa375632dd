/*
 * During class initialization, gets a Locale array from one call site and turns it into a List
 * through a second. It copies that list into an ArrayList, then passes the copy and a HashSet of
 * the same elements to two more sites, whose results become the static fields. Each site is linked
 * lazily through BootstrapDispatcher.bootstrap and cached in CallSiteLink.cells, with cell 1
 * holding the shared bootstrap handle. Since all of this runs in the static initializer, a failure
 * stops class initialization and later uses of the class fail too.
 */
package app.invoke;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds a list view and a set view of one locale sequence, built once during class initialization
 * through BootstrapDispatcher-linked call sites.
 */
public class LocaleHolder {

  private static final List<Locale> locales;
  private static final Set<Locale> localeSet;

  static {
    // localeArray links cell 2 (id 0) before buildLocales links cell 0 (id 1); the ArrayList
    // copies the returned list's elements.
    ArrayList<Locale> temp = new ArrayList<>(buildLocales(localeArray()));
    locales = wrapLocales(temp);
    // The HashSet drops duplicate locales, so for elements [en, en, fr] the list holds three and
    // the set two.
    localeSet = wrapLocaleSet(new HashSet<>(temp));
  }

  /**
   * Both getters return raw types; the same instances are returned on every call.
   */
  public static List getLocales() {
    return locales;
  }

  public static Set getLocaleSet() {
    return localeSet;
  }

  /**
   * Cell 0 and id 1, linked type (Object[])List; the Locale array is passed through an Object[]
   * parameter so invokeExact sees that exact type.
   */
  private static List buildLocales(Object[] locales) {
    CallSiteLink linked = CallSiteLink.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", buildLocalesType(), 1L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(0, null, error);
      }
    }
    try {
      // The cast gives the call a static return type of List, which invokeExact must match.
      return (java.util.List) ((CallSite) linked.get()).getTarget().invokeExact(locales);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  /**
   * Shared by all four helpers; a lookup failure cached here is rethrown by get and then cached
   * again by the calling helper.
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
   * Must match bootstrap's signature exactly or findStatic fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType buildLocalesType() {
    Class<?>[] types = { Object[].class };
    return MethodType.methodType(java.util.List.class, types);
  }

  /**
   * Cell 2 and id 0, linked type ()Locale[]; it takes no arguments.
   */
  private static Locale[] localeArray() {
    CallSiteLink linked = CallSiteLink.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", localeArrayType(), 0L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(2, null, error);
      }
    }
    try {
      return (java.util.Locale[]) ((CallSite) linked.get()).getTarget().invokeExact();
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType localeArrayType() {
    Class<?>[] types = {};
    return MethodType.methodType(java.util.Locale[].class, types);
  }

  /**
   * Cell 3 and id 2, linked type (List)List.
   */
  private static List wrapLocales(List locales) {
    CallSiteLink linked = CallSiteLink.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", wrapLocalesType(), 2L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      return (java.util.List) ((CallSite) linked.get()).getTarget().invokeExact(locales);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType wrapLocalesType() {
    Class<?>[] types = { List.class };
    return MethodType.methodType(java.util.List.class, types);
  }

  /**
   * Cell 4 and id 3, linked type (Set)Set.
   */
  private static Set wrapLocaleSet(Set localeSet) {
    CallSiteLink linked = CallSiteLink.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "call", wrapLocaleSetType(), 3L, 1), null);
      }
      catch (LinkageError error) {
        linked = CallSiteLink.keep(4, null, error);
      }
    }
    try {
      return (java.util.Set) ((CallSite) linked.get()).getTarget().invokeExact(localeSet);
    }
    catch (Throwable t) {
      throw CallSiteLink.<Error> pass(t);
    }
  }

  private static MethodType wrapLocaleSetType() {
    Class<?>[] types = { Set.class };
    return MethodType.methodType(java.util.Set.class, types);
  }

  // Caches, per cell, a linked call site or bootstrap handle, or the linkage error that linking produced.
  private static final class CallSiteLink {
    /**
     * Five cells: 0, 2, 3 and 4 for sites, 1 for the bootstrap handle; each is written once
     * through keep.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLink(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The compare-and-set keeps only the first result per cell; the re-read hands every caller
     * that same winner.
     */
    static CallSiteLink keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLink(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error instance, or returns the linked value.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Compares the returned target's type with args[2]; non-Error throwables are wrapped in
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
     * Requires a Lookup as the first of at least two bootstrap parameters and converts the result
     * to the Class in args[2].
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
     * Maps reflective failures to the closest LinkageError, keeping an existing LinkageError cause
     * unchanged.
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
     * Rethrows any Throwable unchecked; the return type exists only for throw pass(t).
     */
    static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
