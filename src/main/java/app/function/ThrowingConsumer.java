/*
 * Checked-exception form of a one-argument consumer with two results resolved through
 * BootstrapDispatcher.bootstrap. The first is the consumer handed out by empty(), and the second
 * is a call that andThen makes with the next consumer before composing. The cells array holds all
 * three lazily linked values: the bootstrap handle in slot 1, the Function-producing call site in
 * slot 0, and the one-Object call site in slot 2. Each slot is filled at most once, with a value
 * or the LinkageError met while linking, and that error is rethrown on every later use.
 */
package app.function;

import app.dispatch.bootstrap.BootstrapDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Function;

/**
 * Consumer接口异常表示
 *
 */
@FunctionalInterface
public interface ThrowingConsumer<T,E extends Throwable>
{
    /**
     * Returns applier, so what the result does on accept is whatever the Function from
     * functionSite does with that argument; the Function's return value is dropped.
     */
    static <T,E extends Throwable> ThrowingConsumer<T,E> empty()
    {
        return (ThrowingConsumer)applier;
    }

    /**
     * The receiver functionSite() is evaluated once, when this method reference is evaluated
     * during interface initialization, so a linking failure shows up as a failure of that
     * initialization.
     */
    ThrowingConsumer applier = functionSite()::apply;

    void accept(T t) throws E;

    default ThrowingConsumer<T,E> andThen(final ThrowingConsumer<? super T,E> next)
    {
        // passed through the bootstrapped call site before chaining
        invokeCached(next);

        // this runs first, and next runs only after this returns normally; both see the same t.
        return t -> {
            accept(t);
            next.accept(t);
        };
    }

    /**
     * Links slot 0 with type ()Function, then invokes the current target with no arguments on each
     * call. The Function cast and empty argument list make invokeExact match functionType().
     */
    static Function functionSite() {
        app.function.ThrowingConsumer.CallSiteCache linked = app.function.ThrowingConsumer.CallSiteCache.cells.get(0);
        if(linked==null){
            try{
                linked=CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"call",functionType(),0L,1),null);
            }catch(LinkageError error){
                linked=CallSiteCache.keep(0,null,error);
            }
        }
        try{
            return(Function)((CallSite)linked.get()).getTarget().invokeExact();
        }catch(java.lang.Throwable error){
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Finds BootstrapDispatcher.bootstrap once into slot 1; a reflective failure is cached as the matching
     * LinkageError.
     */
    static MethodHandle bootstrapHandle() {
        app.function.ThrowingConsumer.CallSiteCache linked = app.function.ThrowingConsumer.CallSiteCache.cells.get(1);
        if(linked==null){
            try{
                // A missing or inaccessible bootstrap is reported as a
                // ReflectiveOperationException, and failure maps it to a LinkageError so slot 1
                // only ever caches LinkageErrors.
                linked=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(BootstrapDispatcher.class,"bootstrap",bootstrapType()),null);
            }catch(java.lang.ReflectiveOperationException error){
                linked=CallSiteCache.keep(1,null,CallSiteCache.failure(error));
            }catch(LinkageError error){
                linked=CallSiteCache.keep(1,null,error);
            }
        }
        return(java.lang.invoke.MethodHandle)linked.get();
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

    static MethodType functionType() {
        return MethodType.methodType(Function.class,
            new Class<?>[]{});
    }

    static Object invokeCached(Object arg) {
        // Same linking as functionSite but with type (Object)Object and its own slot 2, so the two
        // call sites are linked and cached independently.
        app.function.ThrowingConsumer.CallSiteCache linked = app.function.ThrowingConsumer.CallSiteCache.cells.get(2);
        if(linked==null){
            try{
                linked=CallSiteCache.keep(2,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"call",invokeType(),0L,1),null);
            }catch(LinkageError error){
                linked=CallSiteCache.keep(2,null,error);
            }
        }
        try{
            return(Object)((CallSite)linked.get()).getTarget().invokeExact(arg);
        }catch(java.lang.Throwable error){
            throw CallSiteCache.pass(error);
        }
    }


    final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.function.ThrowingConsumer.CallSiteCache>cells=
            new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        /**
         * Only one of value and error is used: get() throws error whenever it is set.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteCache(java.lang.Object value,java.lang.LinkageError error){
            this.value=value;
            this.error=error;
        }
        static app.function.ThrowingConsumer.CallSiteCache keep(int index,Object value,java.lang.LinkageError error){
            // Only the first entry for a slot is kept, and reading the slot again makes every
            // racing thread return that first entry.
            cells.compareAndSet(index,null,new app.function.ThrowingConsumer.CallSiteCache(value,error));
            return cells.get(index);
        }
        java.lang.Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }
        /**
         * Errors escape unchanged; anything else, including the two exceptions raised here, is
         * wrapped in a BootstrapMethodError, so callers only need to catch LinkageError.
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
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
         * same message and the exception as cause. Types not matched below fall back to
         * IncompatibleClassChangeError.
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
         * Unchecked cast of a type variable, so the original Throwable is thrown as it is.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable error) throws T{
            throw (T)error;
        }
    }
    /**
     * Must equal the target type that site checks in invokeCached.
     */
    static MethodType invokeType() {
        return MethodType.methodType(Object.class,
            new Class<?>[]{Object.class});
    }


}
