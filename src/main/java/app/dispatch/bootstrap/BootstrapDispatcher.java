/*
 * Bootstrap entry point that splits a packed long and delegates call site creation to a factory
 * picked from a static table.
 */
package app.dispatch.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class BootstrapDispatcher {
	private static Object[] bootstrapTable = new Object[] { new DefaultCallSiteFactory() };

	static public CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, long encodedIndex, int callerId) {
		// High 32 bits select the factory, low 32 bits are handed to it.
		int index = (int) ((encodedIndex & 0xffffffff00000000L) >>> 32);
		int data = (int) (encodedIndex & 0xffffffffL);
		
		CallSiteFactory factory = (CallSiteFactory) bootstrapTable[index];
		// callerId reaches the factory as collectArgs; for example encodedIndex 1L arrives here as
		// index 0 with data 1.
		return factory.createCallSite(lookup, type, data, callerId);
	}
}
