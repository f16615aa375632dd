/*
 * Computes one boolean at class load by chaining two linked call sites. The first, in cell 2, is
 * linked through the Dispatcher bootstrap with a four-parameter signature and returns a String.
 * That String is then passed to the second site, in cell 0, which is linked through
 * BootstrapDispatcher and maps a String to a boolean. Four atomic cells cache the two call sites
 * and the two bootstrap handles, or the LinkageError raised while linking each one, so any failure
 * surfaces during initialization of FlagHolder.
 */
package app.bridge.enums;

import app.dispatch.bootstrap.BootstrapDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FlagHolder {

   // Resolved once at class load through the dispatched call on a dispatched string.
   public static boolean flag = flagValue(sourceText());

   /**
    * Returns the boolean produced by the cell 0 call site for text, linking that site on first use
    * with the name "call", the (String) to boolean type and the extra constants 0L and 1.
    */
   private static boolean flagValue(String text) {
      FlagHolder.FlagLinkageCell linked = FlagHolder.FlagLinkageCell.cells.get(0);
      if(linked == null) {
         try {
            // If two threads link at once, keep keeps only the first stored cell, and both threads
            // continue with that cell.
            linked = FlagHolder.FlagLinkageCell.keep(0, FlagHolder.FlagLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "call", flagType(), 0L, 1), null);
         } catch (LinkageError error) {
            // The error is stored so that later calls rethrow it instead of linking again.
            linked = FlagHolder.FlagLinkageCell.keep(0, null, error);
         }
      }

      try {
         // The cast to boolean together with the String argument must match flagType exactly, or
         // invokeExact throws WrongMethodTypeException.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
      } catch (Throwable thrown) {
         // pass rethrows the throwable as it is, including checked ones.
         throw FlagHolder.FlagLinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the BootstrapDispatcher bootstrap handle used for cell 0.
    */
   private static MethodHandle bootstrapHandle() {
      FlagHolder.FlagLinkageCell linked = FlagHolder.FlagLinkageCell.cells.get(1);
      if(linked == null) {
         try {
            // This handle needs the static five-parameter bootstrap signature, which ends in a
            // long and an int.
            linked = FlagHolder.FlagLinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure turns the reflective exception into a LinkageError so it can be cached and
            // thrown unchecked.
            linked = FlagHolder.FlagLinkageCell.keep(1, null, FlagHolder.FlagLinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = FlagHolder.FlagLinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType flagType() {
      Class[] parameters = new Class[]{String.class};
      // Matches the descriptor handed to the bootstrap; site rejects any call site whose target
      // type differs from it.
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Returns the String from the cell 2 call site, linking it on first use with the name "get", a
    * no-argument String type and a single long constant.
    */
   private static String sourceText() {
      FlagHolder.FlagLinkageCell linked = FlagHolder.FlagLinkageCell.cells.get(2);
      if(linked == null) {
         try {
            // Unlike cell 0, the bootstrap here takes only a long after the MethodType, matching
            // sourceBootstrapType.
            linked = FlagHolder.FlagLinkageCell.keep(2, FlagHolder.FlagLinkageCell.site(sourceHandle(), MethodHandles.lookup(), "get", sourceType(), 60129542195L), null);
         } catch (LinkageError error) {
            linked = FlagHolder.FlagLinkageCell.keep(2, null, error);
         }
      }

      try {
         // The target must be exactly () to String, which site has checked against sourceType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw FlagHolder.FlagLinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 3 caches the Dispatcher bootstrap handle, kept apart from the BootstrapDispatcher handle in
    * cell 1.
    */
   private static MethodHandle sourceHandle() {
      FlagHolder.FlagLinkageCell linked = FlagHolder.FlagLinkageCell.cells.get(3);
      if(linked == null) {
         try {
            // findStatic fails unless Dispatcher has a static bootstrap with the four-parameter
            // signature from sourceBootstrapType.
            linked = FlagHolder.FlagLinkageCell.keep(3, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", sourceBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // This reflective failure is cached as its LinkageError equivalent, so the lookup is
            // not retried.
            linked = FlagHolder.FlagLinkageCell.keep(3, null, FlagHolder.FlagLinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = FlagHolder.FlagLinkageCell.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType sourceBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, Long.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType sourceType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(String.class, parameters);
   }

   // Caches each linked call site or bootstrap handle, or the linkage error it raised.
   private static final class FlagLinkageCell {

      /**
       * Four slots: 0 is the boolean call site, 1 the BootstrapDispatcher handle, 2 the String
       * call site and 3 the Dispatcher handle.
       */
      static final AtomicReferenceArray<FlagHolder.FlagLinkageCell> cells = new AtomicReferenceArray(4);
      final LinkageError error;
      final Object value;


      FlagLinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only a slot that is still null is filled; the cell returned is whichever store won.
       */
      static FlagHolder.FlagLinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new FlagHolder.FlagLinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the cached error if there is one; a cell never holds both a value and an error
       * through the paths shown.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and requires a CallSite whose target type equals arguments[2], the
       * requested MethodType; other results throw.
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
       * Reuses a LinkageError cause directly; otherwise it builds an error whose type reflects the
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

            // Attaches the underlying cause when there is one, or else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The unchecked generic cast rethrows any throwable unchanged, and the declared return value
       * only lets callers use throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
