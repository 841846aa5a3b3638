package UiPath;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of an implementation version.
 * Searches the given jars in their order, after the parent loader.
 */
public class ImplementationClassLoader extends URLClassLoader {

	public ImplementationClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
