package UiPathV8;

import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Stand-in for the host's implementation jar UiPathV8.jar, which cannot be had here.
 * Says which jars the bridge gave its class loader, in their order.
 */
public class UiPathBridgeImpl {

	public UiPathBridgeImpl() {
		URLClassLoader loader = (URLClassLoader) getClass().getClassLoader();
		System.err.println("UiPathBridgeImpl created; class loader URLs: "
				+ Arrays.toString(loader.getURLs()));
	}
}
