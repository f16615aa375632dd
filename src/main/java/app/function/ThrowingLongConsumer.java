/*
 * Checked-exception consumer of primitive longs; andThen runs a lazily linked call site on the
 * next consumer, then composes the two. Linking asks BootstrapDispatcher.bootstrap for a call site
 * typed (Object)Object, cached in slot 0. bootstrapHandle caches that bootstrap method's handle in
 * slot 1. Both slots keep either their value or the LinkageError hit while producing it, so a
 * failure is reported again on each later use.
 */
package app.function;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Long接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingLongConsumer<E extends Throwable>
{
    /**
     * Same raw EMPTY instance for every E, through an unchecked conversion.
     */
    static <E extends Throwable> ThrowingLongConsumer<E> empty()
    {
        return EMPTY;
    }

    ThrowingLongConsumer EMPTY = l -> {
    };

    void accept(long l) throws E;

    /**
     * A Throwable from the linked target is thrown from andThen, unchecked, before any
     * composition; the target's return value is unused.
     */
    default ThrowingLongConsumer<E> andThen(final ThrowingLongConsumer<E> next)
    {
        // passed through the bootstrapped call site before chaining
        invokeCached(next);

        // Runs this consumer first, then next; an exception from the first stops the second.
        return l -> {
            accept(l);
            next.accept(l);
        };
    }

    /**
     * The first call links slot 0 and later calls reuse it. Racing threads may each run the
     * bootstrap, but keep lets only one result into the slot.
     */
    static Object invokeCached(Object arg) {
        app.function.ThrowingLongConsumer.CallSiteCache linked = app.function.ThrowingLongConsumer.CallSiteCache.cells.get(0);
        if(linked==null){
            try{
                linked=CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"call",invokeType(),0L,1),null);
            }catch(LinkageError error){
                linked=CallSiteCache.keep(0,null,error);
            }
        }
        try{
            // invokeExact needs the call descriptor to equal the target type exactly, hence the
            // Object casts that match invokeType().
            return(Object)((CallSite)linked.get()).getTarget().invokeExact(arg);
        }catch(java.lang.Throwable error){
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Looks up BootstrapDispatcher.bootstrap once into slot 1; a reflective failure is turned into a
     * LinkageError before it is cached.
     */
    static MethodHandle bootstrapHandle() {
        app.function.ThrowingLongConsumer.CallSiteCache linked = app.function.ThrowingLongConsumer.CallSiteCache.cells.get(1);
        if(linked==null){
            try{
            // findStatic reports a missing or inaccessible method as a checked exception, which
            // failure converts.
            linked=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(BootstrapDispatcher.class,"bootstrap",bootstrapType()),null);
            }catch(java.lang.ReflectiveOperationException error){
            linked=CallSiteCache.keep(1,null,CallSiteCache.failure(error));
            }catch(LinkageError error){
            linked=CallSiteCache.keep(1,null,error);
            }
        }
        return(java.lang.invoke.MethodHandle)linked.get();
    }


    final class CallSiteCache {
        /**
         * Slot 0 caches the call site and slot 1 the bootstrap method handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.function.ThrowingLongConsumer.CallSiteCache>cells=
        new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteCache(java.lang.Object value,java.lang.LinkageError error){
            this.value=value;
            this.error=error;
        }
        static app.function.ThrowingLongConsumer.CallSiteCache keep(int index,Object value,java.lang.LinkageError error){
            cells.compareAndSet(index,null,new app.function.ThrowingLongConsumer.CallSiteCache(value,error));
            return cells.get(index);
        }
        /**
         * Turns a cached failure back into a thrown error, so a slot never relinks after it fails.
         */
        java.lang.Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }
        /**
         * Example: a bootstrap that returns a CallSite whose target is typed (Object)void fails
         * the type check. The resulting WrongMethodTypeException reaches the caller wrapped in a
         * BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle method,java.lang.Object...args){
            try{
                java.lang.Object value=method.invokeWithArguments(args);
                if(!(value instanceof CallSite)){
                    throw new ClassCastException();
                }
                if(!((java.lang.invoke.CallSite)value).getTarget().type().equals(args[2])){
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            }catch(Error error){
                throw error;
            }catch(java.lang.Throwable error){
                throw new BootstrapMethodError(error);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle method,java.lang.Object...args){
            try{
                if(method.type().parameterCount( )<2 || method.type().parameterType(0)!=MethodHandles.Lookup.class){
                    throw new java.lang.BootstrapMethodError();
                } return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
            }catch(Error error){
                throw error;
            }catch(java.lang.Throwable error){
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Example: a NoSuchFieldException carrying no cause becomes a NoSuchFieldError with the
         * same message and the exception as cause. A LinkageError cause is returned unwrapped.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error){
            if(error.getCause() instanceof java.lang.LinkageError){
                return(java.lang.LinkageError) error.getCause();
            }
            java.lang.LinkageError failure=new java.lang.IncompatibleClassChangeError(error.getMessage());
            if(error instanceof java.lang.IllegalAccessException){
                failure=new java.lang.IllegalAccessError(error.getMessage());
            }
            if(error instanceof java.lang.NoSuchMethodException){
                failure=new java.lang.NoSuchMethodError(error.getMessage());
            }
            if(error instanceof java.lang.NoSuchFieldException){
                failure=new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause()==null?error:error.getCause());
            return failure;
        }
        /**
         * Unchecked cast of a type variable, so no check happens and the original Throwable is
         * thrown as it is.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable error) throws T{
            throw (T)error;
        }
    }
    /**
     * Must exactly match BootstrapDispatcher.bootstrap: (Lookup, String, MethodType, long, int) returning
     * CallSite.
     */
    static MethodType bootstrapType() {
        // Argument order follows the site(...) call: Lookup, the name, the MethodType, then the
        // long and int constants.
        return MethodType.methodType(java.lang.invoke.CallSite.class,new Class<?>[]{
            MethodHandles.Lookup.class,java.lang.String.class,
            java.lang.invoke.MethodType.class,
            long.class,
            int.class
        });

    }

    static MethodType invokeType() {
        return MethodType.methodType(Object.class,
            new Class<?>[]{Object.class});
    }

}
