/*
 * Builds proxy test doubles whose every call is appended to the caller's list before an answer is
 * chosen. That includes calls made from inside a default method, because invokeDefault runs the
 * body on the proxy itself. A test can therefore read back which methods a default body reaches,
 * in order and with what arguments.
 */
package app.messages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implements an interface that a caller implements. Each call is recorded as
 * name(parameter types)=[arguments]; default methods run as written, abstract ones answer true
 * for boolean, else the first answer of their return type, else null.
 */
public final class Recorder {

    private Recorder() {
    }

    public static <T> T of(Class<T> type, List<String> calls, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Arguments print through Arrays.toString. A method without parameters gets a null
            // args array and is recorded as clear()=null, while a null argument shows as [null].
            calls.add(method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName)
                    .collect(Collectors.joining(",", "(", ")")) + "=" + Arrays.toString(args));
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getReturnType() == boolean.class) {
                return true;
            }
            return Arrays.stream(answers).filter(method.getReturnType()::isInstance).findFirst().orElse(null);
        }));
    }
}
