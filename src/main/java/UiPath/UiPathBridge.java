/*
 * Loads a native bridge library while the class initializes and, when that succeeds, starts a
 * thread that runs the native run() method. It also registers a shutdown hook that calls
 * javaShutdown. The static flag nativeBridgeInterfaceLoaded is set once, during static
 * initialization, and main, the constructor and the hook each read it to decide whether to touch
 * native code. Library lookup tries locations in a fixed order: paths next to the jar, a portable
 * package layout, the UIPATH_JB_PATH variable, and finally the system library path. Separately,
 * each product directory passed to OnProductVersionChanged gets its own class loader, and the
 * implementation object it creates is cached per path.
 */
package UiPath;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

/**
 * The UiPathBridge java class.
 * The java class UiPathBridge is started to make UiAutomation of java windows
 * available.
 */
public class UiPathBridge implements Runnable {
	/**
	 * Maps an implementation directory path to the UiPathBridgeImpl instance created from it, so
	 * each path is loaded at most once.
	 */
	private Hashtable loadedImplementations = new Hashtable();
	private static final String OLD_JAVA_VERSION_PREFIX = "1.";
	private static final int UNKNOWN_JRE_MAJOR_VERSION = -1;

	private static boolean nativeBridgeInterfaceLoaded = false;

	private static final String ARM64_PACKAGE_DIRECTORY = "/osx-arm64";
	private static final String X64_PACKAGE_DIRECTORY = "/osx-x64";
	private static final String WIN64_PACKAGE_DIRECTORY = "/win-x64";

	/**
	 * Native entry point of the bridge thread.
	 */
	public native void run();

	public native void javaShutdown();

	static {
		// Runs during class initialization, before main, agentmain or the constructor can read the
		// flag. Any exception leaves the flag false, and the class still loads.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					nativeBridgeInterfaceLoaded = loadUiPathBridgeInterfaceDll();
				} catch (Exception e) {
					nativeBridgeInterfaceLoaded = false;
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	 * Shutdown hook that notifies the native bridge.
	 */
	private class ShutdownHook implements Runnable {
		/**
		 * Only calls native code when the library loaded, because the hook is registered even when
		 * it did not.
		 */
		public void run() {
			System.err.println("***** shutdownHook: shutting down...");
			if (nativeBridgeInterfaceLoaded) {
				javaShutdown();
			} else {
				System.err.println("No javaShutdown: accessBridge was NOT started");
			}
		}
	}

	/**
	 * The method that is automatically called by the Java injection mechanism.
	 */
	public static void agentmain(String agentArgs, Instrumentation inst) throws Exception {
		System.err.println("UiPathBridge loaded by agent injection");
		// main ignores its arguments, so passing null is harmless.
		main(null);
	}

	/**
	 * The method that is automatically called by default when the application is
	 * started.
	 */
	public static void main(String[] args) {
		if (!nativeBridgeInterfaceLoaded) {
			System.err.println("main: native bridge not loaded!");
		} else {
			new UiPathBridge();
		}
	}

	/**
	 * The constructor of UiPathBridge
	 */
	public UiPathBridge() {
		System.err.println("Java Version: " + System.getProperty("java.version"));
		// The hook is registered before the flag is checked, so it exists whether or not the
		// bridge thread starts.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));

		if (nativeBridgeInterfaceLoaded) {
			System.err.println("UiPath Access Bridge started");
			// The new thread calls this object's run(), which is native, so all bridge work after
			// this point happens in the library.
			new Thread(this, "UiPathBridgeThread").start();
		} else {
			System.err.println("AccessBridge NOT started");
		}
	}

	public void OnProductVersionChanged(String ImplVersionPath) {
		// Because null is rejected here, the IllegalArgumentException in LoadNewBridgeImpl is
		// never reached through this path.
		if (ImplVersionPath == null) {
			System.err.println("ImplVersionPath is null");
			return;
		}

		System.err.println("OnProductVersionChanged called with: " + ImplVersionPath);
		LoadNewBridgeImpl(ImplVersionPath);
	}

	private void LoadNewBridgeImpl(String ImplVersionPath) {
		System.err.println("LoadNewBridgeImpl jarpath: " + ImplVersionPath);
		if (ImplVersionPath == null) {
			System.err.println("LoadNewBridgeImpl: Invalid argument");
			throw new IllegalArgumentException();
		}

		// Only successful loads are stored, so a path that failed earlier is tried again on the
		// next call.
		if (loadedImplementations.containsKey(ImplVersionPath)) {
			System.err.println("LoadNewBridgeImpl use from CACHE: " + ImplVersionPath);
			return;
		}

		try {
			URL[] urls = createUrlArrayToJars(ImplVersionPath);
			// The parent is this class's loader, so classes this class can see stay visible to the
			// implementation.
			ClassLoader impLoader = new ImplementationClassLoader(urls, getClass().getClassLoader());
			Class cls = Class.forName("UiPathV8.UiPathBridgeImpl", true, impLoader);
			Object implementation = cls.newInstance();
			loadedImplementations.put(ImplVersionPath, implementation);
		} catch (Exception e) {
			System.err.println("LoadNewBridgeImpl exception: " + e);
		}
	}

	/**
	 * Returns three URLs in the order jaccess, xml-apis, implementation jar, or an empty array
	 * when UiPathV8.jar is missing. A helper jar that is absent, or not needed for this JRE, is
	 * replaced by the implementation jar, so that URL can appear more than once.
	 */
	private URL[] createUrlArrayToJars(String ImplVersionPath) throws MalformedURLException {
		URL implJarUrl = null;
		URL xmlApisUrl = null;
		URL jaccessUrl = null;

		File implJarFile = new File(ImplVersionPath + "/" + "UiPathV8.jar");
		if (implJarFile.exists()) {
			implJarUrl = implJarFile.toURL();
		}
		if (implJarUrl == null) {
			System.err.println("Can't find implementation jar at path: " + ImplVersionPath);
			return new URL[] {};
		}

		int jreMajorVersion = getJreMajorVersion(System.getProperty("java.version"));
		File xmlApis = null;
		File jaccessFile = null;
		// Example: java.version "1.4.2" parses to 4, so only jaccess-1_4.jar is used. "1.8.0_292"
		// parses to 8, and "11.0.2" parses to 11, and both select jaccess.jar. A parsed 0 or 1
		// matches no branch and adds no helper jar.
		if (jreMajorVersion == 2) {
			jaccessFile = new File(ImplVersionPath + "/" + "jaccess-1_2.jar");
			xmlApis = new File(ImplVersionPath + "/" + "xml-apis.jar");
		} else if (jreMajorVersion == 3) {
			jaccessFile = new File(ImplVersionPath + "/" + "jaccess-1_3.jar");
			xmlApis = new File(ImplVersionPath + "/" + "xml-apis.jar");
		} else if (jreMajorVersion == 4) {
			jaccessFile = new File(ImplVersionPath + "/" + "jaccess-1_4.jar");
		} else if (jreMajorVersion >= 5 || jreMajorVersion == UNKNOWN_JRE_MAJOR_VERSION) {
			jaccessFile = new File(ImplVersionPath + "/" + "jaccess.jar");
		}
		if (xmlApis != null) {
			if (xmlApis.exists()) {
				xmlApisUrl = xmlApis.toURL();
				System.err.println("adding xml-apis.jar url: " + xmlApisUrl);
			} else {
				System.err.println("Can't find xml-apis.jar in: " + ImplVersionPath
						+ ". Will use default xml-apis.jar if found in JRE");
			}
		}
		if (jaccessFile != null) {
			if (jaccessFile.exists()) {
				jaccessUrl = jaccessFile.toURL();
				System.err.println("adding jaccess.jar url: " + jaccessUrl);
			} else {
				System.err.println("Can't find jaccess.jar in: " + ImplVersionPath
						+ ". Will use default jaccess.jar if found in JRE");
			}
		}
		if (xmlApisUrl == null) {
			xmlApisUrl = implJarUrl;
		}
		if (jaccessUrl == null) {
			jaccessUrl = implJarUrl;
		}
		return new URL[] { jaccessUrl, xmlApisUrl, implJarUrl };
	}

	/**
	 * Drops a leading "1." so old and new version schemes give the same number, then parses only
	 * the leading digits. "1.6.0_45" gives 6 and "17-ea" gives 17. A string with no leading digits
	 * makes parseInt fail, which returns -1.
	 */
	static int getJreMajorVersion(String JRE_version) {
		if (JRE_version == null) {
			return UNKNOWN_JRE_MAJOR_VERSION;
		}
		String verToParse = JRE_version;
		if (verToParse.startsWith(OLD_JAVA_VERSION_PREFIX)) {
			verToParse = verToParse.substring(OLD_JAVA_VERSION_PREFIX.length());
		}
		int i = 0;
		while ((i < verToParse.length()) && Character.isDigit(verToParse.charAt(i))) {
			i++;
		}
		try {
			return Integer.parseInt(verToParse.substring(0, i));
		} catch (NumberFormatException e) {
			System.err.println("Can't parse java.version: " + JRE_version);
			return UNKNOWN_JRE_MAJOR_VERSION;
		}
	}

	private static String GetSourceCodeLocation() {
		try {
			// Uses the code source location, which for a jar is the jar's own path.
			return UiPathBridge.class.getProtectionDomain().getCodeSource().getLocation()
					.getPath();
		} catch (Exception e) {
			System.err.println("Could not get path using protection domain.");
			try {
				// Fallback: inside a jar, getResource gives a jar URL whose path looks like
				// "file:/x/app.jar!/UiPath/UiPathBridge.class". Stripping "file:" and cutting
				// after ".jar" yields "/x/app.jar". A class that is not in a jar yields null.
				String resource = "/" + UiPathBridge.class.getName().replace('.', '/') + ".class";
				resource = UiPathBridge.class.getResource(resource).getPath();
				System.err.println("Raw resources path: " + resource);
				String schema = "file:";
				int ind = resource.indexOf(schema);
				if (ind == 0) {
					resource = resource.substring(schema.length());
				}
				schema = ".jar";
				ind = resource.indexOf(schema);
				if (ind != -1) {
					resource = resource.substring(0, ind + schema.length());
				} else {
					System.err.println("Unexpected path");
					resource = null;
				}
				return resource;
			} catch (Exception ex) {
				System.err.println("Could not get path using resources. Exception: " + ex.getMessage());
				return null;
			}
		}
	}

	private static boolean loadUiPathBridgeInterfaceDll() {

		System.err.println("Loading UiPathBridgeInterface Dll");
		String libName = "UiPathJavaBridgeV8";
		String ext = ".dylib";
		String architecture = System.getProperty("sun.arch.data.model");
		String os = System.getProperty("os.name");
		// On Windows the "_x64" suffix is added only when the data model is "64"; elsewhere the
		// library gets ".dylib" and no suffix.
		boolean isWindows = os != null && os.startsWith("Windows");
		// Outside Windows the name stays UiPathJavaBridgeV8.dylib, whatever the data model.
		if (isWindows) {
			ext = ".dll";
			if (architecture != null && architecture.equals("64")) {
				libName += "_x64";
			}
		}

		String sourceCodeLocation = GetSourceCodeLocation();
		if (sourceCodeLocation != null) {
			String jarLocation = GetParentPath(sourceCodeLocation);
			System.err.println("Java resources directory: " + jarLocation);

			// jarLocation is the directory holding the jar. Each later strategy runs only if every
			// earlier one failed.
			if (tryLoadFromPredefinedPaths(libName, jarLocation, ext, isWindows))
				return true;
		} else {
			System.err.println("Could not locate java bridge path");
		}

		if (tryLoadFromEnvVariable(libName, ext))
			return true;

		if (tryLoadFromJavaPath(libName))
			return true;

		System.err.println("Failed to load UiPathJavaBridge.");
		return false;
	}

	private static boolean tryLoadFromPredefinedPaths(String libName, String jarLocation, String ext, boolean isWindows){
		System.err.println("tryLoadFromPredefinedPaths");

		// A jar in an "ext" directory looks two levels up in "bin". For example, "/jre/lib/ext"
		// resolves to "/jre/bin/UiPathJavaBridgeV8.dll".
		if (jarLocation.endsWith("/ext")) {
			if (loadUiPathBridgeDll(libName, jarLocation, "../../bin/", ext))
				return true;
		}
		if (loadUiPathBridgeDll(libName, jarLocation, "../", ext))
			return true;

		if (loadUiPathBridgeDll(libName, jarLocation, "", ext))
			return true;

		if (loadUiPathBridgeDll(libName, getPortablePackagePath(jarLocation, isWindows), "", ext))
			return true;

		return false;
	}

	private static String getPortablePackagePath(String jarLocation, boolean isWindows){
		// Example: jarLocation "/pkg/tools/java" gives tools "/pkg/tools", then package "/pkg",
		// then "/pkg/native/win-x64" on Windows. On other systems it gives "/pkg/native/osx-arm64"
		// or "/pkg/native/osx-x64", depending on os.arch.
		String toolsPath = GetParentPath(jarLocation); // toolsPath is package/tools
		if(toolsPath==null) {
			System.err.println( "Tools path is null");
			return "";
		}
		System.err.println( "Tools path is: " + toolsPath);
		String packagePath = GetParentPath(toolsPath); // packagePath is package
		if(packagePath==null) {
			System.err.println( "Package path is null");
			return "";
		}
		System.err.println("Package path is: " + packagePath);
		String packageNativePath = packagePath + "/native";
		String packageToUse;
		if(isWindows){
			packageToUse = packageNativePath  + WIN64_PACKAGE_DIRECTORY;
		}
		else{
			String cpuArch = System.getProperty("os.arch");
			if(cpuArch!=null && cpuArch.equals("aarch64")){
				packageToUse = packageNativePath  + ARM64_PACKAGE_DIRECTORY;
			}
			else{
				packageToUse = packageNativePath  + X64_PACKAGE_DIRECTORY;
			}
		}
		return packageToUse;
	}

	private static boolean tryLoadFromEnvVariable(String libName, String ext){
		System.err.println("tryLoadFromEnvVariable");

		int jreMajorVersion = getJreMajorVersion(System.getProperty("java.version"));
		// Only versions 6 and up consult the variable. An unparseable version (-1) skips it.
		boolean jreOver5 = jreMajorVersion >= 6;
		if (jreOver5) {
			String uiPathBridgePath = System.getenv("UIPATH_JB_PATH");
			if (uiPathBridgePath != null && uiPathBridgePath.length() > 0) {
				// A trailing slash is added only when missing, so "/opt/jb" and "/opt/jb/" give
				// the same path.
				if (uiPathBridgePath.charAt(uiPathBridgePath.length() - 1) != '/')
					uiPathBridgePath += "/";
				String path = uiPathBridgePath + libName + ext;

				try {
					System.load(path);
					System.err.println("UiPathJavaBridge DLL loaded from: " + path);
					return true;
				} catch (UnsatisfiedLinkError e) {
					System.err.println("loadUiPathBridgeDll - " + e);
					return false;
				}
			}

		}
		return false;
	}

	private static boolean tryLoadFromJavaPath(String libName){
		System.err.println("tryLoadFromJavaPath");
		try {
			// loadLibrary takes a bare name and adds the platform prefix and extension itself,
			// which is why ext is not passed.
			System.loadLibrary(libName);
			System.err.println("UiPathJavaBridge DLL loaded from system search path");
			return true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println("loadUiPathBridgeDll - " + e);
			return false;
		}
	}

	private static boolean loadUiPathBridgeDll(String libName, String directory, String relativePath,
			String ext) {
		try {
			String path = directory + "/" + relativePath + libName + ext;
			// The location came from a URL path, which keeps percent escapes: the URI decodes them,
			// then the canonical path resolves the "../" parts.
			String fixedPath = new File(new URI(path).getPath()).getCanonicalPath();
			System.load(fixedPath);
			System.err.println("UiPathJavaBridge Interface DLL loaded from: " + fixedPath);
			return true;
		} catch (IOException | URISyntaxException e) {
			System.err.println("loadUiPathBridgeDll - " + e);
			return false;
		} catch (UnsatisfiedLinkError e) {
			System.err.println("loadUiPathBridgeDll - " + e);
			return false;
		}
	}

	private static int IndexOf(StringBuffer aBuffer, String key) {

		return aBuffer.substring(0).indexOf(key);
	}

	/**
	 * A null or empty key returns the input unchanged. Otherwise each pass searches again from the
	 * start and replaces the first match, until none is left.
	 */
	private static String ReplaceAll(String aString, String aKey, String aReplacement) {

		if (aKey == null || aKey.equals("")) {
			return aString;
		}

		StringBuffer tmpString = new StringBuffer(aString);

		int keyLen = aKey.length();
		int index;

		while (true) {
			index = IndexOf(tmpString, aKey);
			if (index == -1)
				break;

			tmpString = tmpString.replace(index, index + keyLen, aReplacement);
		}

		return tmpString.substring(0);
	}

	/**
	 * Cuts at the last "/", so "/a/b/c.jar" becomes "/a/b". A path with no slash comes back
	 * unchanged. A null path throws inside the try and is returned as null.
	 */
	private static String GetParentPath(String aPath) {
		String parentPath = aPath;
		try {
			final String slash = "/";
			int ind = parentPath.lastIndexOf(slash);

			if (ind != -1)
				parentPath = parentPath.substring(0, ind);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return parentPath;
	}

}
