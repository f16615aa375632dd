/*
 * Links dynamic call sites through a table of properties that is read once, when the class
 * initializes. Each key is the caller class name, a dot and an index. Each value is a
 * comma-separated list of owner#method names. createCallSite tries the names in order through find
 * and wraps the first handle that fits in a ConstantCallSite, so a linked site never changes
 * target. A failed read of the table surfaces as UncheckedIOException during class initialization.
 */
package app.dispatch.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Properties;

/**
 * Links each call to a method named in call-sites.properties, one row per caller class and index.
 */
public class DefaultCallSiteFactory implements CallSiteFactory {
	/**
	 * One table shared by every instance; the shown code only reads it after loading.
	 */
	private static final Properties targets = loadTargets();

	private static Properties loadTargets() {
		Properties rows = new Properties();
		try (InputStream in = DefaultCallSiteFactory.class.getResourceAsStream("call-sites.properties")) {
			rows.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}

	/**
	 * The first owner#method of the row that fits the call type wins. Throws BootstrapMethodError
	 * when there is no row or no fitting method. collectArgs is not used.
	 */
	public CallSite createCallSite(MethodHandles.Lookup lookup, MethodType type, int index, int collectArgs) {
		String caller = lookup.lookupClass().getName();
		// For example, a lookup from app.invoke.ArraySorter with index 0 reads the key
		// "app.invoke.ArraySorter.0".
		String row = targets.getProperty(caller + "." + index);
		if (row != null) {
			// List order matters: one row can list several names, and the call type decides which
			// one fits first.
			for (String target : row.split(",")) {
				MethodHandle handle = find(lookup, target.trim(), type);
				if (handle != null) {
					return new ConstantCallSite(handle);
				}
			}
		}
		throw new BootstrapMethodError("no call site for " + caller + " index " + index);
	}

	/**
	 * Looks up, with the caller's own lookup, a static method of exactly the call type, else an
	 * instance method whose receiver is the first parameter. Returns null when neither fits.
	 */
	private static MethodHandle find(MethodHandles.Lookup lookup, String target, MethodType type) {
		// Everything before the first '#' is the class name and everything after it is the method
		// name.
		int split = target.indexOf('#');
		try {
			Class<?> owner = lookup.findClass(target.substring(0, split));
			String name = target.substring(split + 1);
			try {
				// A static method must match the call type exactly, including its return type.
				return lookup.findStatic(owner, name, type);
			} catch (NoSuchMethodException | IllegalAccessException notStatic) {
				// A call with no parameters has no receiver to drop, so no instance method can
				// fit.
				if (type.parameterCount() == 0) {
					return null;
				}
				// For example, with type (String)int and target java.lang.String#length, this
				// finds length()int, whose handle type (String)int equals the call type.
				MethodHandle handle = lookup.findVirtual(owner, name, type.dropParameterTypes(0, 1));
				// The receiver must be exactly the first parameter type; a supertype receiver
				// yields a different handle type and is rejected.
				return handle.type().equals(type) ? handle : null;
			}
		} catch (ReflectiveOperationException e) {
			// A missing class, missing method or access refusal skips this name, so the caller
			// goes on to the next name in the row.
			return null;
		}
	}
}
