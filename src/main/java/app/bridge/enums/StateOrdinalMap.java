/*
 * Builds a table mapping StateHolder.State ordinals to the case numbers 1 to 3 during class
 * initialization. The table is sized from a State array returned by a call site that the
 * BootstrapDispatcher bootstrap method links lazily. The nested cell holder caches that call site
 * in slot 0 and the bootstrap handle in slot 1. A linkage error is cached in the same slot, so a
 * failed link is rethrown rather than repeated.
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

public class StateOrdinalMap {

   /**
    * Indexed by ordinal; a value of 0 means the constant has no case.
    */
   public static final int[] stateOrdinals;

   /**
    * Returns the State array from the cell 0 call site, linking it on first use with the name
    * "call", the no-argument State[] type and the constants 0L and 1.
    */
   private static StateHolder.State[] states() {
      StateOrdinalMap.StateLinkageCell linked = StateOrdinalMap.StateLinkageCell.cells.get(0);
      // When threads race here, keep preserves only the first stored cell and each thread
      // continues with it.
      if(linked == null) {
         try {
            linked = StateOrdinalMap.StateLinkageCell.keep(0, StateOrdinalMap.StateLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "call", statesType(), 0L, 1), null);
         } catch (LinkageError error) {
            // Caching the error makes every later call rethrow it, with no second bootstrap
            // attempt.
            linked = StateOrdinalMap.StateLinkageCell.keep(0, null, error);
         }
      }

      try {
         // The invocation type must be exactly () to State[], matching statesType, which site has
         // verified.
         return (StateHolder.State[])((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         // pass propagates the throwable unchanged.
         throw StateOrdinalMap.StateLinkageCell.pass(thrown);
      }
   }

   /**
    * Returns the bootstrap handle from slot 1, resolving BootstrapDispatcher.bootstrap with the
    * five-parameter type on first use; if that fails, each later call throws the cached
    * LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      StateOrdinalMap.StateLinkageCell linked = StateOrdinalMap.StateLinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = StateOrdinalMap.StateLinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure maps the reflective exception to the corresponding LinkageError so it can be
            // stored and thrown unchecked.
            linked = StateOrdinalMap.StateLinkageCell.keep(1, null, StateOrdinalMap.StateLinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = StateOrdinalMap.StateLinkageCell.keep(1, null, error);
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
      return MethodType.methodType(StateHolder.State[].class, parameters);
   }

   // Maps each constant's ordinal to its switch case; constants missing at runtime are skipped.
   static {
      // The table length equals the number of State constants returned, so each returned ordinal
      // has a slot.
      stateOrdinals = new int[states().length];
      // The try blocks are separate, so an absent constant leaves only its own slot at 0; if THIRD
      // has ordinal 2, slot 2 becomes 3. Any error other than NoSuchFieldError aborts
      // initialization.
      try {
         stateOrdinals[StateHolder.State.FIRST.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         stateOrdinals[StateHolder.State.SECOND.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         stateOrdinals[StateHolder.State.THIRD.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
   }

   // Caches each linked call site or bootstrap handle, or the linkage error it raised.
   private static final class StateLinkageCell {

      /**
       * Slot 0 holds the State array call site and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<StateOrdinalMap.StateLinkageCell> cells = new AtomicReferenceArray(2);
      final LinkageError error;
      final Object value;


      StateLinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Fills an empty slot at most once; the returned cell is the one actually stored.
       */
      static StateOrdinalMap.StateLinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new StateOrdinalMap.StateLinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on each access; otherwise the cached value is returned.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts the bootstrap's result only if it is a CallSite whose target type equals
       * arguments[2], the requested descriptor.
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
       * Prefers a LinkageError cause as it is; otherwise it builds an error matched to the
       * exception kind, with IncompatibleClassChangeError as the default.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // A NoSuchFieldException without a cause becomes a NoSuchFieldError whose cause is
            // that exception.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast rethrows any throwable as it is, and the RuntimeException return type
       * lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
