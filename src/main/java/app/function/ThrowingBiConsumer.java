/*
 * Checked-exception form of a two-argument consumer. Its andThen first hands the next consumer to
 * a lazily linked call site, then composes the two. The call site comes from
 * BootstrapDispatcher.bootstrap: bootstrapHandle finds that method and CallSiteCache.site invokes
 * it. Both results share the cells array, with slot 1 for the handle and slot 0 for the call site.
 * A failure while linking is stored as well, so every later call rethrows the same LinkageError
 * instead of linking again.
 */
package app.function;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * BiConsumer接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingBiConsumer<T,U,E extends Throwable>
{
    /**
     * Returns the one shared raw EMPTY instance under any type arguments, through an unchecked
     * conversion.
     */
    static <T,U,E extends Throwable> ThrowingBiConsumer<T,U,E> empty()
    {
        return EMPTY;
    }

    /**
     * No-op that ignores both arguments; as an interface field it is implicitly public static
     * final.
     */
    ThrowingBiConsumer EMPTY = (o, o1) -> {
    };

    void accept(T t, U u) throws E;

    /**
     * Whatever the linked target throws, checked or not, leaves andThen directly, and then no
     * composed consumer is returned; the target's return value is ignored.
     */
    default ThrowingBiConsumer<T,U,E> andThen(final ThrowingBiConsumer<? super T,? super U,E> next)
    {
        // passed through the bootstrapped call site before chaining
        invokeCached(next);

        // Runs this consumer and then next with the same pair; if this one throws, next is
        // skipped.
        return (o1, o2) -> {
            accept(o1,o2);
            next.accept(o1,o2);
        };
    }
    /**
     * Links slot 0 on first use, then on every call invokes the call site's current target with
     * arg. The Object cast and Object-typed argument keep the invokeExact descriptor at
     * (Object)Object, which must equal invokeType().
     */
    static Object invokeCached(Object arg) {
        app.function.ThrowingBiConsumer.CallSiteCache linked = app.function.ThrowingBiConsumer.CallSiteCache.cells.get(0);
        if(linked==null){
            try{
                linked=CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"call",invokeType(),0L,1),null);
            }catch(LinkageError error){
                linked=CallSiteCache.keep(0,null,error);
            }
        }
        try{
            return(Object)((CallSite)linked.get()).getTarget().invokeExact(arg);
        }catch(java.lang.Throwable error){
            // pass throws error itself without wrapping; the throw keyword only satisfies the
            // compiler, since pass never returns.
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Resolves BootstrapDispatcher.bootstrap once into slot 1; a reflective failure becomes a LinkageError
     * and is cached.
     */
    static MethodHandle bootstrapHandle() {
        app.function.ThrowingBiConsumer.CallSiteCache linked = app.function.ThrowingBiConsumer.CallSiteCache.cells.get(1);
        if(linked==null){
            try{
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
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.function.ThrowingBiConsumer.CallSiteCache>cells=
            new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteCache(java.lang.Object value,java.lang.LinkageError error){
            this.value=value;
            this.error=error;
        }
        static app.function.ThrowingBiConsumer.CallSiteCache keep(int index,Object value,java.lang.LinkageError error){
            // compareAndSet installs only into an empty slot, and the slot is read again rather
            // than returning the new entry, so threads that race all use the first entry stored,
            // value or error.
            cells.compareAndSet(index,null,new app.function.ThrowingBiConsumer.CallSiteCache(value,error));
            return cells.get(index);
        }
        java.lang.Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }
        /**
         * args[2] is the MethodType given by the caller, and the target must have exactly that
         * type. Errors pass through unchanged; any other Throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, becomes a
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
                }return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
            }catch(Error error){
                throw error;
            }catch(java.lang.Throwable error){
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message, and that exception becomes its cause. A cause that is already a LinkageError is
         * returned as it is.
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
         * Callers infer T as RuntimeException, so checked Throwables escape undeclared and
         * unwrapped.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable error) throws T{
            throw (T)error;
        }
    }
    /**
     * Has to match BootstrapDispatcher.bootstrap exactly: (Lookup, String, MethodType, long, int) returning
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

    static MethodType invokeType() {
        return MethodType.methodType(Object.class,
            new Class<?>[]{Object.class});
    }

}
