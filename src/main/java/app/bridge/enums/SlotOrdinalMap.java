/*
 * Fills a table from Bukkit EquipmentSlot ordinals to the case numbers 1 to 6 once, during class
 * initialization. The table's size comes from an EquipmentSlot array returned by a call site that
 * the BootstrapDispatcher bootstrap method links on first use. A nested holder keeps that call
 * site in cell 0 and the bootstrap handle in cell 1 of an atomic array. Each cell holds either its
 * linked value or the LinkageError hit while linking it, and that error is rethrown on each later
 * access.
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

import org.bukkit.inventory.EquipmentSlot;

public class SlotOrdinalMap {

   /**
    * Indexed by EquipmentSlot ordinal; a slot whose constant has no case, or whose constant is
    * absent, stays 0.
    */
   public static final int[] slotOrdinals;

   /**
    * Returns the EquipmentSlot array from cell 0, linking the call site on first use with a
    * lookup, the name "call", the no-argument EquipmentSlot[] type and the constants 0L and 1.
    */
   private static EquipmentSlot[] slots() {
      SlotOrdinalMap.SlotLinkageCell linked = SlotOrdinalMap.SlotLinkageCell.cells.get(0);
      if(linked == null) {
         try {
            // Concurrent first calls may both bootstrap, but keep stores only the first cell and
            // returns it to both.
            linked = SlotOrdinalMap.SlotLinkageCell.keep(0, SlotOrdinalMap.SlotLinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "call", slotsType(), 0L, 1), null);
         } catch (LinkageError error) {
            // The failure is cached, so later calls throw this same error without trying to link
            // again.
            linked = SlotOrdinalMap.SlotLinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly () to EquipmentSlot[], as checked in
         // site.
         return (EquipmentSlot[])((CallSite)linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         // The throwable is rethrown unchanged through pass, with no wrapping.
         throw SlotOrdinalMap.SlotLinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the BootstrapDispatcher bootstrap handle.
    */
   private static MethodHandle bootstrapHandle() {
      SlotOrdinalMap.SlotLinkageCell linked = SlotOrdinalMap.SlotLinkageCell.cells.get(1);
      if(linked == null) {
         try {
            // Resolves a static bootstrap whose signature matches bootstrapType exactly; any
            // mismatch lands in the catch blocks below.
            linked = SlotOrdinalMap.SlotLinkageCell.keep(1, MethodHandles.lookup().findStatic(BootstrapDispatcher.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Converts the reflective exception to its LinkageError counterpart before caching it.
            linked = SlotOrdinalMap.SlotLinkageCell.keep(1, null, SlotOrdinalMap.SlotLinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = SlotOrdinalMap.SlotLinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The bootstrap receives a Lookup, a name, a MethodType, a long and an int, and returns a
      // CallSite.
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, Long.TYPE, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType slotsType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(EquipmentSlot[].class, parameters);
   }

   // Maps each slot's ordinal to its switch case; slots missing at runtime are skipped.
   static {
      // The table holds one slot per slot constant in the returned array, so every ordinal from
      // that array has a slot.
      slotOrdinals = new int[slots().length];
      // Each constant is looked up in a separate try, so an absent one leaves only its slot at 0;
      // if HAND has ordinal 0, slot 0 becomes 1. Errors other than NoSuchFieldError escape and
      // abort class initialization.
      try {
         slotOrdinals[EquipmentSlot.HAND.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         slotOrdinals[EquipmentSlot.OFF_HAND.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         slotOrdinals[EquipmentSlot.FEET.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         slotOrdinals[EquipmentSlot.LEGS.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         slotOrdinals[EquipmentSlot.CHEST.ordinal()] = 5;
      } catch (NoSuchFieldError ignored) {
      }
      try {
         slotOrdinals[EquipmentSlot.HEAD.ordinal()] = 6;
      } catch (NoSuchFieldError ignored) {
      }
   }

   // Caches each linked call site or bootstrap handle, or the linkage error it raised.
   private static final class SlotLinkageCell {

      final Object value;
      /**
       * Cell 0 holds the EquipmentSlot array call site and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<SlotOrdinalMap.SlotLinkageCell> cells = new AtomicReferenceArray(2);
      final LinkageError error;


      SlotLinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Installs a new cell only when the slot is still empty; the caller gets whichever cell
       * ended up stored.
       */
      static SlotOrdinalMap.SlotLinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new SlotOrdinalMap.SlotLinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error, if any, so a slot that failed to link keeps failing the same way.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and returns its result only when it is a CallSite whose target type
       * equals arguments[2], the requested MethodType.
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
       * Returns a LinkageError cause as it is; otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
       * IncompatibleClassChangeError.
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

            // For example, an IllegalAccessException with no cause yields an IllegalAccessError
            // whose cause is that exception.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Casting to the inferred T lets a checked throwable pass unchanged; callers write throw
       * pass(...) so the compiler sees the path end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
