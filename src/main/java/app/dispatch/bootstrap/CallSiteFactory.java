/*
 * Contract for building a CallSite from a lookup, method type, data index and caller-supplied int.
 */
package app.dispatch.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public interface CallSiteFactory {
	public CallSite createCallSite(MethodHandles.Lookup lookup, MethodType type, int index, int collectArgs);
}
