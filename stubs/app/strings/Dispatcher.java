// Stand-in for the string pool behind the code's hidden string constants. It decodes nothing:
// each call site returns its own key in decimal.
package app.strings;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class Dispatcher {

    /**
     * Returns a constant call site of type ()String whose value is the key in decimal.
     */
    public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, long key) {
        return new ConstantCallSite(MethodHandles.constant(String.class, Long.toString(key)));
    }
}
