/*
 * Runs the launcher's update path against a local HTTP server that is started before each test on
 * a free loopback port. The server answers RECORD, and /moved, with a release record and every
 * other path with a jar. Each test sets what is served and then calls resolveClient through
 * resolve(). The jars are built in memory with a chosen Main-Class and a rising
 * Implementation-Version, so each one has its own SHA-256. The checks cover the path that is
 * chosen, the installed record, progress, fallbacks, rejected releases, the Java version gate and
 * launching.
 */
package net.renrilix.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateLauncherTest
{
	private static final String RECORD = "/downloads/client-release.txt";
	/**
	 * Shared by every test in the run and only ever incremented, so no two built jars have the
	 * same manifest.
	 */
	private static int built;

	@TempDir
	Path dataDir;
	@TempDir
	Path appDir;

	// What the service answers: the record at RECORD with recordStatus, the jar at other paths.
	private byte[] servedRecord;
	/**
	 * Applies to the record path alone, so a test can fail the record with 500 or 302 while jars
	 * are still served with 200.
	 */
	private int recordStatus = 200;
	private byte[] served;
	/**
	 * Holds the request paths in arrival order, which lets a test prove that no jar was fetched.
	 */
	private final List<String> requests = new ArrayList<>();
	private final List<Integer> percents = new ArrayList<>();
	private HttpServer server;
	private URI website;

	@BeforeEach
	void serve() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = path.equals(RECORD) || path.equals("/moved") ? servedRecord : served;
			// A null body gives 404 on any path, which is how the "jar not found" case works.
			int status = body == null ? 404 : path.equals(RECORD) ? recordStatus : 200;
			// Were the redirect followed, the record would be found at /moved.
			exchange.getResponseHeaders().add("Location", "/moved");
			// A length of -1 tells HttpServer that no response body follows.
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		website = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	@Test
	void updateDownloadsKeepsAndRecordsTheRelease() throws IOException
	{
		byte[] jar = jar(UpdateLauncher.GAME_MAIN);
		String release = publish(jar);

		Path client = resolve();

		// The kept jar is named by the full hex SHA-256, not by the 12-character prefix in the
		// record's jar path.
		assertEquals(dataDir.resolve("client-" + sha256(jar) + ".jar"), client);
		assertArrayEquals(jar, Files.readAllBytes(client));
		assertEquals(release, Files.readString(dataDir.resolve("installed.txt")));
		// The progress callback must reach 100 at least once during the download.
		assertEquals(100, Collections.max(percents));
	}

	@Test
	void reuseRequestsNoJarWhenOneIsVerified() throws IOException
	{
		byte[] jar = jar(UpdateLauncher.GAME_MAIN);
		publish(jar);
		String name = "client-" + sha256(jar) + ".jar";
		Files.createDirectories(appDir.resolve("client"));
		Files.write(appDir.resolve("client").resolve(name), jar);

		// Only the shipped copy under appDir/client exists at this point. Once the same jar is
		// also written to dataDir, the second resolve returns that copy instead.
		assertEquals(appDir.resolve("client").resolve(name), resolve());
		Files.write(dataDir.resolve(name), jar);
		assertEquals(dataDir.resolve(name), resolve());
		// The two resolves fetched only the record, so a verified local jar stops the download.
		assertEquals(List.of(RECORD, RECORD), requests);
	}

	@Test
	void fallBackToInstalledThenShippedRelease() throws IOException
	{
		// The record fails for all three resolves below, and only the first one has no local
		// release to fall back on.
		recordStatus = 500;
		IOException ex = assertThrows(IOException.class, this::resolve);
		assertEquals("Could not download the client. Check your connection and try again.", ex.getMessage());

		byte[] shipped = jar(UpdateLauncher.GAME_MAIN);
		Path shippedJar = appDir.resolve("client").resolve("client-" + sha256(shipped) + ".jar");
		Files.createDirectories(shippedJar.getParent());
		Files.write(shippedJar, shipped);
		Files.writeString(appDir.resolve("client-release.txt"), record(shipped));
		assertEquals(shippedJar, resolve());

		byte[] installed = jar(UpdateLauncher.GAME_MAIN);
		Path installedJar = dataDir.resolve("client-" + sha256(installed) + ".jar");
		Files.write(installedJar, installed);
		Files.writeString(dataDir.resolve("installed.txt"), record(installed));
		// An installed record in dataDir is chosen over the shipped one in appDir.
		assertEquals(installedJar, resolve());
	}

	@Test
	void launchHandsOnArgumentsAndAppendsToTheLog() throws Exception
	{
		// The manifest starts Client, which prints its arguments, so the log shows what the child
		// process was handed.
		Path jar = Files.write(dataDir.resolve("client.jar"), jar(Client.class.getName()));
		Path log = Files.writeString(dataDir.resolve("client-launch.log"), "earlier\n");

		Process process = UpdateLauncher.startClient(jar, new String[] {"--world", "two words"}, log);

		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// The "earlier" line is kept and "two words" stays one argument.
		assertEquals("earlier\nclient [--world, two words]\n", Files.readString(log));
	}

	@Test
	void mainRefusesJavaBelow11() throws IOException
	{
		String version = System.getProperty("java.specification.version");
		String home = System.getProperty("user.home");
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// A broken gate would go on to update, so it does that in a temporary home.
		System.setProperty("java.specification.version", "1.8");
		System.setProperty("user.home", appDir.toString());
		System.setErr(new PrintStream(output, true));
		try
		{
			// Expected to write its refusal to System.err, which the finally block restores even
			// if main throws.
			UpdateLauncher.main(new String[0]);
		}
		finally
		{
			System.setProperty("java.specification.version", version);
			System.setProperty("user.home", home);
			System.setErr(err);
		}
		assertTrue(output.toString().contains("Java 11 or newer is required"), output.toString());
	}

	@Test
	void refusedReleasesKeepInstalledAndLeaveNoPart() throws IOException
	{
		byte[] jar = jar(UpdateLauncher.GAME_MAIN);
		byte[] other = jar("other.Main");
		byte[] tampered = jar.clone();
		// Flipping one bit keeps the length but changes the hash.
		tampered[tampered.length / 2] ^= 1;
		String good = record(jar);
		String bytes = "bytes=" + jar.length;
		Map<String, Runnable> cases = new LinkedHashMap<>();
		cases.put("malformed record", () -> release(good.replace(bytes, "bytes=many"), jar));
		// Drops the dash and 12 hex digits before .jar, so "unsealed_rs-browser-0123456789ab.jar"
		// becomes "unsealed_rs-browser.jar".
		cases.put("jar path without the hash", () -> release(good.replaceAll("-[a-f0-9]{12}\\.jar", ".jar"), jar));
		// Adding 8192 "#" characters puts the record past 8192 bytes whatever its length was.
		cases.put("record over 8192 bytes", () -> release(good + "#".repeat(8192), jar));
		cases.put("redirect", () ->
		{
			release(good, jar);
			// The 302 carries Location /moved, where the record is served with 200.
			recordStatus = 302;
		});
		cases.put("jar not found", () -> release(good, null));
		// The declared size is one byte short, so the real jar is longer than the record says.
		cases.put("jar longer than declared", () -> release(good.replace(bytes, "bytes=" + (jar.length - 1)), jar));
		cases.put("jar shorter than declared", () -> release(good.replace(bytes, "bytes=" + (jar.length + 1)), jar));
		cases.put("wrong hash", () -> release(good, tampered));
		// The record and the hash agree, and only the Main-Class differs from GAME_MAIN.
		cases.put("other Main-Class", () -> release(record(other), other));
		Path installed = Files.writeString(dataDir.resolve("installed.txt"), "kept");

		for (Map.Entry<String, Runnable> entry : cases.entrySet())
		{
			// Reset on each pass because the redirect case leaves recordStatus at 302.
			recordStatus = 200;
			entry.getValue().run();
			assertThrows(IOException.class, this::resolve, entry.getKey());
			assertEquals("kept", Files.readString(installed), entry.getKey());
			try (Stream<Path> files = Files.list(dataDir))
			{
				// After every refusal only installed.txt and update.lock may remain, so no jar and
				// no partial download is left behind.
				assertEquals(Set.of("installed.txt", "update.lock"),
					files.map(file -> file.getFileName().toString()).collect(Collectors.toSet()), entry.getKey());
			}
		}
	}

	private Path resolve() throws IOException
	{
		// Keeps only the percent and ignores the message.
		return UpdateLauncher.resolveClient(website, dataDir, appDir, (message, percent) -> percents.add(percent));
	}

	private String publish(byte[] jar)
	{
		String release = record(jar);
		release(release, jar);
		return release;
	}

	private void release(String release, byte[] jar)
	{
		servedRecord = release.getBytes();
		served = jar;
	}

	private static String record(byte[] jar)
	{
		String sha256 = sha256(jar);
		// The record has three lines: a jar path carrying the first 12 hex digits of the hash, the
		// full hash, and the size in bytes.
		return "jar=/downloads/unsealed_rs-browser-" + sha256.substring(0, 12) + ".jar\nsha256=" + sha256
			+ "\nbytes=" + jar.length + "\n";
	}

	private static String sha256(byte[] data)
	{
		try
		{
			// HexFormat.of() writes lowercase hex, which matches the [a-f0-9] pattern used above.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A client jar holding Client, started by mainClass. Each one differs from the last, so each is
	 * a release of its own.
	 */
	private static byte[] jar(String mainClass) throws IOException
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, String.valueOf(++built));
		// Client is nested, so the entry is UpdateLauncherTest$Client.class under the package
		// path. It uses only JDK classes, so this one entry is enough to run it.
		String entry = Client.class.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream output = new JarOutputStream(bytes, manifest);
			InputStream client = Client.class.getResourceAsStream("/" + entry))
		{
			output.putNextEntry(new JarEntry(entry));
			client.transferTo(output);
		}
		return bytes.toByteArray();
	}

	/** What the launch test starts: it prints the arguments it was handed. */
	public static final class Client
	{
		public static void main(String[] args)
		{
			// The launch test expects exactly this line, with Arrays.toString formatting.
			System.out.println("client " + Arrays.toString(args));
		}
	}
}
