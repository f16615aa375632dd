/*
 * Checked-exception consumer of primitive doubles whose andThen first hands the next consumer to a
 * call site linked through BootstrapDispatcher.bootstrap. bootstrapHandle finds the bootstrap
 * method and stores it in slot 1 of cells. invokeCached links the call site into slot 0 on first
 * use and then calls its target. Each slot is filled once, by whichever thread stores first, and a
 * stored LinkageError is rethrown on every later access instead of linking again.
 */
package app.function;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Double接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingDoubleConsumer<E extends Throwable>
{
    /**
     * Returns the raw shared EMPTY, so every caller gets the same instance whatever E is.
     */
    static <E extends Throwable> ThrowingDoubleConsumer<E> empty()
    {
        return EMPTY;
    }

    /**
     * Does nothing with the double it receives.
     */
    ThrowingDoubleConsumer EMPTY = d -> {
    };

    void accept(double value) throws E;

    /**
     * A Throwable from the linked target leaves andThen directly, and then no composed consumer is
     * built; the target's result is discarded.
     */
    default ThrowingDoubleConsumer<E> andThen(final ThrowingDoubleConsumer<E> next)
    {
        // passed through the bootstrapped call site before chaining
        invokeCached(next);

        // Calls this consumer and then next with the same value; next does not run if this one
        // throws.
        return d -> {
            accept(d);
            next.accept(d);
        };
    }

    static Object invokeCached(Object arg) {
        app.function.ThrowingDoubleConsumer.CallSiteCache linked = app.function.ThrowingDoubleConsumer.CallSiteCache.cells.get(0);
        if(linked==null){
            try{
                // The bootstrap receives this lookup, the name "call", the type (Object)Object, 0L
                // and 1, in the order bootstrapType declares.
                linked=CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"call",invokeType(),0L,1),null);
            }catch(LinkageError error){
                linked=CallSiteCache.keep(0,null,error);
            }
        }
        try{
            // getTarget() is read on every call rather than kept, and the casts hold the
            // invokeExact descriptor at (Object)Object, equal to invokeType().
            return(Object)((CallSite)linked.get()).getTarget().invokeExact(arg);
        }catch(java.lang.Throwable error){
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Resolves BootstrapDispatcher.bootstrap once into slot 1; reflective failures are cached as
     * LinkageErrors.
     */
    static MethodHandle bootstrapHandle() {
        app.function.ThrowingDoubleConsumer.CallSiteCache linked = app.function.ThrowingDoubleConsumer.CallSiteCache.cells.get(1);
        if(linked==null){
            try{
                linked=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(BootstrapDispatcher.class,"bootstrap",bootstrapType()),null);
            }catch(java.lang.ReflectiveOperationException error){
                linked=CallSiteCache.keep(1,null,CallSiteCache.failure(error));
            }catch(LinkageError error){
                linked=CallSiteCache.keep(1,null,error);
            }
        }
        // Rethrows a cached failure on each call; on success the handle is returned without
        // another lookup.
        return(java.lang.invoke.MethodHandle)linked.get();
    }


    final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.function.ThrowingDoubleConsumer.CallSiteCache>cells=
            new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteCache(java.lang.Object value,java.lang.LinkageError error){
            this.value=value;
            this.error=error;
        }
        static app.function.ThrowingDoubleConsumer.CallSiteCache keep(int index,Object value,java.lang.LinkageError error){
            // A losing thread's entry is dropped, and reading the slot again makes that thread
            // return the winner's value or error.
            cells.compareAndSet(index,null,new app.function.ThrowingDoubleConsumer.CallSiteCache(value,error));
            return cells.get(index);
        }
        java.lang.Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }
        /**
         * Checks both the result class and its exact target type against args[2] before anything
         * is cached. Any problem that is not an Error becomes a BootstrapMethodError, a
         * LinkageError that invokeCached caches.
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
         * A LinkageError cause is kept as it is. Otherwise the three matched exception types map
         * to their Error counterparts, and anything else becomes IncompatibleClassChangeError. The
         * cause is the original cause, or the exception when there is none.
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
         * Throws error itself; the RuntimeException return type only lets callers write throw
         * pass(...).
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
        return MethodType.methodType(java.lang.invoke.CallSite.class,new Class<?>[]{
            MethodHandles.Lookup.class,java.lang.String.class,
            java.lang.invoke.MethodType.class,
            long.class,
            int.class
        });

    }

    /**
     * Shape of the andThen call site: one Object in, one Object out.
     */
    static MethodType invokeType() {
        return MethodType.methodType(Object.class,
            new Class<?>[]{Object.class});
    }




}
