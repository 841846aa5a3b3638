/*
 * Integration tests that start bridge.jar in separate JVMs in three ways (as the -jar main class,
 * injected as an agent into a running JVM, and created by AWT as an assistive technology) and then
 * check the child's combined output for expected messages. Each test builds a command and passes
 * it to run or start. These launch the child through ProcessBuilder with its output going to a log
 * file in the per-test temporary folder. Implementation folders reach the bridge on standard
 * input, one path per line. The class-level timeout caps each test at 120 seconds, including the
 * unbounded polling in await.
 */
package UiPath;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.sun.tools.attach.VirtualMachine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts target/bridge.jar in child JVMs, with the stand-ins of stubs/ that the build puts in
 * target/.
 */
@Timeout(120)
public class BridgeStartsIT {
	/**
	 * Uses the java executable of the JVM running the tests, so children run on the same runtime.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Absolute, so the paths built from it match the absolute file URLs and paths that the
	 * children print.
	 */
	static final Path TARGET = Paths.get("target").toAbsolutePath();
	static final Path JAR = TARGET.resolve("bridge.jar");
	static final Path LIBRARY = TARGET.resolve("UiPathJavaBridgeV8.dylib");
	static final Path IMPL = TARGET.resolve("impl");
	static final String TEST_CLASSES = TARGET.resolve("test-classes").toString();
	/**
	 * Prefix printed by the implementation class's constructor, followed by its class loader URLs;
	 * counting its occurrences counts how many implementations were created.
	 */
	static final String CREATED = "UiPathBridgeImpl created; class loader URLs: [";
	/**
	 * Expected tail of every child that ends normally; it is checked with endsWith, so nothing may
	 * be printed after these two lines.
	 */
	static final String SHUTDOWN = "***** shutdownHook: shutting down...\n"
			+ "javaShutdown: native bridge told of the JVM shutdown\n";

	@TempDir
	Path tmp;

	@Test
	void commandLineStartLoadsEachImplementationFolderOnceAndTellsTheShutdown() throws Exception {
		// The same folder is given twice and then an empty folder: the second line should be
		// served from the cache, and the third has no jar.
		String out = run(IMPL + "\n" + IMPL + "\n" + tmp + "\n", Map.of(), JAVA, "-jar", JAR.toString());
		assertTrue(out.contains("UiPath Access Bridge started"), out);
		// indexOf equal to lastIndexOf proves that the prefix occurs exactly once, so the repeated
		// folder was not loaded again.
		assertTrue(out.contains(CREATED) && out.indexOf(CREATED) == out.lastIndexOf(CREATED), out);
		// The closing bracket requires UiPathV8.jar to be the last URL of the loader.
		assertTrue(out.contains("file:" + IMPL.resolve("UiPathV8.jar") + "]"), out);
		assertTrue(out.contains("LoadNewBridgeImpl use from CACHE: " + IMPL), out);
		assertTrue(out.contains("Can't find implementation jar at path: " + tmp), out);
		assertTrue(out.endsWith(SHUTDOWN), out);
	}

	@Test
	void jaccessJarComesFirstAmongTheImplementationJars() throws Exception {
		Files.copy(IMPL.resolve("UiPathV8.jar"), tmp.resolve("UiPathV8.jar"));
		// The same jar is copied under a second name, so only file order is tested; the trailing
		// ", " in the expected text requires a further URL after these two.
		Files.copy(IMPL.resolve("UiPathV8.jar"), tmp.resolve("jaccess.jar"));
		String out = run(tmp + "\n", Map.of(), JAVA, "-jar", JAR.toString());
		assertTrue(out.contains(CREATED + "file:" + tmp.resolve("jaccess.jar") + ", file:" + tmp.resolve("UiPathV8.jar")
				+ ", "), out);
	}

	@Test
	void nativeLibraryIsFoundInUiPathJbPathInThePortablePackageAndBesideAJarInAnEscapedFolder() throws Exception {
		Path lone = Files.createDirectories(tmp.resolve("lone")).resolve("bridge.jar");
		Files.copy(JAR, lone);
		// A jar alone in a new folder, with UIPATH_JB_PATH removed by start, has no library to
		// find.
		String out = run("", Map.of(), JAVA, "-jar", lone.toString());
		assertTrue(out.contains("main: native bridge not loaded!"), out);

		out = run("", Map.of("UIPATH_JB_PATH", TARGET.toString()), JAVA, "-jar", lone.toString());
		assertTrue(out.contains("UiPathJavaBridge DLL loaded from: " + LIBRARY), out);
		assertTrue(out.contains("UiPath Access Bridge started"), out);

		// aarch64 maps to osx-arm64 and any other architecture to osx-x64; the native folder sits
		// under the package root, two levels above the jar's tools/java folder.
		String platform = "aarch64".equals(System.getProperty("os.arch")) ? "osx-arm64" : "osx-x64";
		Path nativeFolder = Files.createDirectories(tmp.resolve("package/native/" + platform));
		Path packaged = Files.createDirectories(tmp.resolve("package/tools/java")).resolve("bridge.jar");
		Files.copy(JAR, packaged);
		Files.copy(LIBRARY, nativeFolder.resolve(LIBRARY.getFileName()));
		out = run("", Map.of(), JAVA, "-jar", packaged.toString());
		assertTrue(out.contains("UiPathJavaBridge Interface DLL loaded from: " + nativeFolder.resolve(LIBRARY.getFileName())),
				out);

		// The folder name holds % and #, characters that URLs escape.
		Path escaped = Files.createDirectories(tmp.resolve("50% #1"));
		Files.copy(JAR, escaped.resolve(JAR.getFileName()));
		Files.copy(LIBRARY, escaped.resolve(LIBRARY.getFileName()));
		out = run("", Map.of(), JAVA, "-jar", escaped.resolve(JAR.getFileName()).toString());
		assertTrue(out.contains("UiPathJavaBridge Interface DLL loaded from: " + escaped.resolve(LIBRARY.getFileName())), out);
	}

	@Test
	void injectionIntoARunningJvmStartsTheBridge() throws Exception {
		Path log = tmp.resolve("out.log");
		// Started without waiting for it to end, because the agent is attached while it runs.
		Process process = start(log, Map.of(), JAVA, "-cp", TEST_CLASSES, Waiting.class.getName());
		try {
			// Attaching before main prints waiting could reach a JVM that is not yet running the
			// application.
			await(log, "waiting");
			VirtualMachine vm = VirtualMachine.attach(Long.toString(process.pid()));
			vm.loadAgent(JAR.toString());
			vm.detach();
			// Closing the stream ends the input after the single folder line.
			try (OutputStream stdin = process.getOutputStream()) {
				stdin.write((IMPL + "\n").getBytes(StandardCharsets.UTF_8));
			}
			await(log, CREATED);
		} finally {
			// destroy asks the child to terminate; waitFor lets its output finish before the log
			// is read, and the check below expects the shutdown hook's lines last.
			process.destroy();
			process.waitFor();
		}
		String out = Files.readString(log);
		assertTrue(out.contains("UiPathBridge loaded by agent injection\n"), out);
		assertTrue(out.contains("UiPath Access Bridge started"), out);
		assertTrue(out.contains("file:" + IMPL.resolve("UiPathV8.jar") + "]"), out);
		assertTrue(out.endsWith(SHUTDOWN), out);
	}

	@Test
	void awtCreatesTheBridgeAsAssistiveTechnology() throws Exception {
		// The system property names the bridge class, and AWT creates it from the class path,
		// which includes the jar.
		String out = run(IMPL + "\n", Map.of(), JAVA, "-Djavax.accessibility.assistive_technologies=UiPath.UiPathBridge",
				"-cp", JAR + File.pathSeparator + TEST_CLASSES, AwtApplication.class.getName());
		assertTrue(out.contains("UiPath Access Bridge started"), out);
		assertTrue(out.contains(CREATED + "file:" + IMPL.resolve("UiPathV8.jar")), out);
	}

	/** Test-only application that only waits, for the bridge to be injected into it. */
	public static class Waiting {
		public static void main(String[] args) throws InterruptedException {
			System.err.println("waiting");
			// Never returns by itself; only the test's destroy ends this process.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	/** Test-only AWT application: starting its toolkit creates the assistive technologies. */
	public static class AwtApplication {
		public static void main(String[] args) {
			// Creating the default toolkit is what triggers creation of the assistive
			// technologies.
			Toolkit.getDefaultToolkit();
		}
	}

	/** Waits until log holds text. */
	static void await(Path log, String text) throws Exception {
		// Polls every 100 ms with no limit of its own; the class timeout stops a wait that never
		// ends.
		while (!Files.readString(log).contains(text)) {
			Thread.sleep(100);
		}
	}

	/** Starts the command with its output in log, and without UIPATH_JB_PATH unless env sets it. */
	static Process start(Path log, Map<String, String> env, String... command) throws IOException {
		// Merging stderr into stdout keeps both in one log, in the order the child wrote them.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		// Removing the variable stops a value from the test runner's environment from steering
		// library lookup; putAll comes after, so env can still set it.
		builder.environment().remove("UIPATH_JB_PATH");
		builder.environment().putAll(env);
		return builder.start();
	}

	/** Runs the command to its end with input on its standard input, and returns its output. */
	String run(String input, Map<String, String> env, String... command) throws Exception {
		Path log = Files.createTempFile(tmp, "out", ".log");
		Process process = start(log, env, command);
		// Closing standard input tells the child that no more lines will come.
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// A child still running after 60 seconds fails the test, with the log so far as the
		// message.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), Files.readString(log));
		return Files.readString(log);
	}
}
