/*
 * Builds a table from AltState ordinals to the case numbers 1 to 3, filled once during class
 * initialization. The table's length comes from an AltState array obtained through a call site
 * that the BootstrapDispatcher bootstrap method links on first use. The nested cell holder stores
 * both the linked call site and the bootstrap handle in an atomic array, so later calls reuse
 * them. A linkage failure is stored the same way and is rethrown on each later call rather than
 * retried.
 */
package app.bridge.enums;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AltStateOrdinalMap {

   /**
    * Indexed by ordinal; any slot whose constant has no case keeps the default 0.
    */
   public static final int[] altStateOrdinals;

   /**
    * Returns the AltState array from the call site in cell 0, linking it on first use by passing a
    * lookup, the name "call", the no-argument AltState[] type and the extra constants 0L and 1 to
    * the bootstrap handle.
    */
   private static AltState[] states() {
      AltStateOrdinalMap.AltStateLinkageCell linked = AltStateOrdinalMap.AltStateLinkageCell.cells.get(0);
      // Only the first store into cell 0 is kept; a thread that loses a race still gets the
      // winning cell, because keep returns whatever the cell holds.
      if(linked == null) {
         try {
            linked = AltStateOrdinalMap.AltStateLinkageCell.keep(0, AltStateOrdinalMap.AltStateLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "call", statesType(), 0L, 1), null);
         } catch (LinkageError error) {
            // A failed link is cached as well, so each later call rethrows this same error instead
            // of bootstrapping again.
            linked = AltStateOrdinalMap.AltStateLinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly () to AltState[], which site has
         // already compared with statesType.
         return (AltState[])((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, checked or not, without wrapping it.
         throw AltStateOrdinalMap.AltStateLinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the BootstrapDispatcher bootstrap handle shared with cell 0.
    */
   private static MethodHandle bootstrapHandle() {
      AltStateOrdinalMap.AltStateLinkageCell linked = AltStateOrdinalMap.AltStateLinkageCell.cells.get(1);
      if(linked == null) {
         try {
            // findStatic succeeds only if the bootstrap method is static and has exactly the
            // five-parameter signature built by bootstrapType.
            linked = AltStateOrdinalMap.AltStateLinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception is turned into the matching LinkageError so that get can
            // throw it without a checked declaration.
            linked = AltStateOrdinalMap.AltStateLinkageCell.keep(1, null, AltStateOrdinalMap.AltStateLinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = AltStateOrdinalMap.AltStateLinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType statesType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(AltState[].class, parameters);
   }

   // Maps each constant's ordinal to its switch case; constants missing at runtime are skipped.
   static {
      // The table is sized from the runtime constant count, so each ordinal in the returned array
      // has a slot.
      altStateOrdinals = new int[states().length];
      // Each assignment sits in its own try block; if FIRST has ordinal 0, slot 0 becomes 1. Only
      // NoSuchFieldError is caught, so any other failure aborts class initialization.
      try {
         altStateOrdinals[AltState.FIRST.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         altStateOrdinals[AltState.SECOND.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         altStateOrdinals[AltState.THIRD.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
   }

   // Caches each linked call site or bootstrap handle, or the linkage error it raised.
   private static final class AltStateLinkageCell {

      final Object value;
      final LinkageError error;
      /**
       * Slot 0 holds the AltState array call site and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<AltStateOrdinalMap.AltStateLinkageCell> cells = new AtomicReferenceArray(2);


      AltStateLinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new cell only if the slot is still empty, and the returned cell
       * is whichever one won.
       */
      static AltStateOrdinalMap.AltStateLinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new AltStateOrdinalMap.AltStateLinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * A cell holds either a value or an error; a stored error is thrown on every call, so a
       * failed link stays failed.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals arguments[2], the requested MethodType.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if(!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError, returning the cause directly when that cause
       * is already a LinkageError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the fallback, replaced by the more specific error
            // for an access, method or field failure.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause when present, otherwise the exception itself;
            // a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast to T lets any throwable escape without a throws clause; the
       * RuntimeException return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
