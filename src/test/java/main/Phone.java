package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/** Runs the game's classes as MicroEmulator runs a MIDlet: through its MIDlet class loader. */
final class Phone {
	static ClassLoader loader;

	static Class<?> cls(String name) throws Exception {
		if (loader == null) {
			MIDletClassLoader midletLoader = new MIDletClassLoader(Phone.class.getClassLoader());
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.addAppClassPath("target/classes");
			midletLoader.configure(config, true);
			midletLoader.disableClassPreporcessing(Injected.class);
			MIDletResourceLoader.classLoader = loader = midletLoader;
		}
		return loader.loadClass(name);
	}

	static Object call(String className, String method, Object... args) throws Exception {
		for (Method m : cls(className).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	static Object get(String className, String field) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
}
