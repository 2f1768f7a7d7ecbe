/*
 * Finds a verified client jar and starts it in a separate JVM, showing progress in a Swing window
 * or on standard output when headless. main checks the Java version, then resolveClient takes a
 * file lock, reads the release record (name, SHA-256 and size), and reuses a matching local jar or
 * downloads one into a temporary file. Every jar must pass validClient before use, and the raw
 * record is saved so a later offline start can fall back to it. startClient then launches the jar
 * with the current JVM options and returns without waiting.
 */
package net.renrilix.launcher;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Bootstrap launcher that keeps a downloaded RuneLite client current.
 */
public final class UpdateLauncher {
	/**
	 * Base address for both the release record and the jar; a system property can override it.
	 */
	static final URI WEBSITE = URI.create(System.getProperty("unsealed_rs.website", "https://game-portal.example"));
	/**
	 * validClient accepts a jar only if its manifest Main-Class equals this value.
	 */
	static final String GAME_MAIN = "net.renrilix.launcher.DesktopClient";

	private UpdateLauncher()
	{
	}

	/**
	 * Check for released updates, fetch the current client, and launch it.
	 *
	 * @param args launcher arguments forwarded to the client
	 */
	public static void main(String[] args)
	{
		Progress progress = new Progress();
		try
		{
			// Older runtimes report versions such as "1.8", so the prefix is stripped: "1.8"
			// becomes "8", which is below 11 and rejected.
			String version = System.getProperty("java.specification.version");
			if (version.startsWith("1."))
			{
				version = version.substring(2);
			}

			if (Integer.parseInt(version) < 11)
			{
				throw new IOException("Java 11 or newer is required. Download the Windows package with Java included from "
					+ WEBSITE + ".");
			}

			Path dataDir = Paths.get(System.getProperty("user.home"), ".unsealed_rs", "client");
			// The directory holding the running launcher jar is searched for a bundled client and
			// a bundled release record.
			Path source = Paths.get(UpdateLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path appDir = source.getParent();

			Path clientJar = resolveClient(WEBSITE, dataDir, appDir, progress::update);
			progress.update("Starting RuneLite...", -1);
			startClient(clientJar, args, dataDir.resolve("client-launch.log"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// The message goes to a dialog shown with invokeAndWait, so it stays open until
			// dismissed and only then does the finally block dispose the window.
			progress.error("Unable to start unsealed_rs.\n" + ex.getMessage());
		}
		finally
		{
			progress.close();
		}
	}

	/**
	 * Returns a jar that has passed validClient. A network or record failure falls back to locally
	 * recorded releases, and an IOException is thrown only when none of them yields a valid jar.
	 */
	static Path resolveClient(URI website, Path dataDir, Path appDir, Status status) throws IOException
	{
		Files.createDirectories(dataDir);
		status.update("Checking for updates...", -1);

		// The exclusive lock on update.lock makes launchers in other processes wait, so they do
		// not download or replace files at the same time. The lock is released when the try block
		// exits.
		try (FileChannel channel = FileChannel.open(dataDir.resolve("update.lock"),
			StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock ignored = channel.lock())
		{
			Path installed = dataDir.resolve("installed.txt");
			try
			{
				Release release = Release.read(fetchRecord(website.resolve("/downloads/client-release.txt")));
				Path clientJar = findClient(release, dataDir, appDir);
				if (clientJar == null)
				{
					clientJar = download(website, release, dataDir, status);
				}
				// The record is saved even when the jar was already present, so installed.txt
				// always names the release that was last resolved online.
				writeRelease(installed, release);
				return clientJar;
			}
			catch (IOException ex)
			{
				// installed.txt is tried before the bundled record. A missing, unreadable or
				// invalid record, or one with no valid jar, moves on to the next record.
				for (Path record : Arrays.asList(installed, appDir.resolve("client-release.txt")))
				{
					if (!Files.isRegularFile(record))
					{
						continue;
					}
					try
					{
						Release current = Release.read(Files.readAllBytes(record));
						Path cached = findClient(current, dataDir, appDir);
						if (cached != null)
						{
							status.update("Update unavailable. Starting installed client...", -1);
							System.err.println("Update check failed; using verified client: " + ex.getMessage());
							return cached;
						}
					}
					catch (IOException ignoredRecord)
					{
						// Try the next or older release record.
					}
				}
				throw new IOException("Could not download the client. Check your connection and try again.", ex);
			}
		}
	}

	private static byte[] fetchRecord(URI uri) throws IOException
	{
		HttpURLConnection connection = open(uri);
		try
		{
			try (InputStream input = connection.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream())
			{
				byte[] buffer = new byte[1024];
				int read;
				while ((read = input.read(buffer)) != -1)
				{
					// Caps the record at 8192 bytes. With 1024-byte reads, eight full reads reach
					// exactly 8192, and any ninth read fails.
					if (output.size() + read > 8192)
					{
						throw new IOException("Invalid client release record.");
					}
					output.write(buffer, 0, read);
				}
				return output.toByteArray();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(URI uri) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(30_000);
		connection.setUseCaches(false);
		// Redirects are not followed, so a 3xx answer fails the HTTP_OK check below.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("User-Agent", "unsealed_rs-launcher/1");
		// getResponseCode sends the request, so connection failures surface here as IOExceptions.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			int status = connection.getResponseCode();
			connection.disconnect();
			throw new IOException("Update service returned HTTP " + status + ".");
		}
		return connection;
	}

	private static Path download(URI website, Release release, Path dataDir, Status status) throws IOException
	{
		status.update("Downloading client update...", 0);
		// The temporary file is created in dataDir, so the final move stays on one file store and
		// the atomic move can apply.
		Path temporary = Files.createTempFile(dataDir, "download-", ".part");
		try
		{
			HttpURLConnection connection = open(website.resolve(release.jar));
			try (InputStream input = connection.getInputStream();
				OutputStream output = Files.newOutputStream(temporary))
			{
				byte[] buffer = new byte[65536];
				long total = 0;
				int lastPercent = -1;
				int read;
				while ((read = input.read(buffer)) != -1)
				{
					total += read;
					// The size is checked before writing, so the temporary file never grows past
					// the declared length.
					if (total > release.bytes)
					{
						throw new IOException("Client download has an unexpected size.");
					}
					output.write(buffer, 0, read);
					// Example: with bytes = 1000, a running total of 250 gives 25%. The status is
					// updated only when the whole percent changes.
					int percent = (int) (total * 100 / release.bytes);
					if (percent != lastPercent)
					{
						lastPercent = percent;
						status.update("Downloading client update... " + lastPercent + "%", lastPercent);
					}
				}
			}
			finally
			{
				connection.disconnect();
			}

			status.update("Verifying client update...", -1);
			if (!validClient(temporary, release))
			{
				throw new IOException("Client update failed verification.");
			}

			// The target name comes from the hash, so a verified jar never replaces a file with
			// different content under the same name.
			Path clientJar = dataDir.resolve(release.filename());
			replace(temporary, clientJar);
			return clientJar;
		}
		finally
		{
			// After a successful move the temporary path no longer exists, so this only cleans up
			// after a failure.
			Files.deleteIfExists(temporary);
		}
	}

	private static Path findClient(Release release, Path dataDir, Path appDir) throws IOException
	{
		// The per-user data copy is checked before the copy bundled next to the launcher.
		for (Path candidate : Arrays.asList(
			dataDir.resolve(release.filename()),
			appDir.resolve("client").resolve(release.filename())))
		{
			if (validClient(candidate, release))
			{
				return candidate;
			}
		}
		return null;
	}

	private static boolean validClient(Path candidate, Release release) throws IOException
	{
		// A cheap size check rejects most mismatches before the whole file is hashed.
		if (!Files.isRegularFile(candidate) || Files.size(candidate) != release.bytes)
		{
			return false;
		}
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
		try (InputStream input = Files.newInputStream(candidate))
		{
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
		}
		StringBuilder hash = new StringBuilder();
		for (byte value : digest.digest())
		{
			// Lowercase two-digit hex matches the [a-f0-9]{64} form that Release.read requires.
			hash.append(String.format("%02x", value & 0xFF));
		}
		if (!release.sha256.contentEquals(hash))
		{
			return false;
		}
		try (JarFile jar = new JarFile(candidate.toFile()))
		{
			// The jar must also have a manifest whose Main-Class equals GAME_MAIN. Otherwise the
			// method returns false, even when the hash matches.
			return jar.getManifest() != null
				&& GAME_MAIN.equals(jar.getManifest().getMainAttributes().getValue("Main-Class"));
		}
	}

	private static void writeRelease(Path installed, Release release) throws IOException
	{
		// The record is staged in the same directory as installed.txt and then moved over it, so a
		// reader sees either the old record or the new one.
		Path temporary = Files.createTempFile(installed.getParent(), "installed-", ".part");
		try
		{
			Files.write(temporary, release.record);
			replace(temporary, installed);
		}
		finally
		{
			Files.deleteIfExists(temporary);
		}
	}

	private static void replace(Path source, Path target) throws IOException
	{
		try
		{
			// Falls back to a plain replacing move when the file system cannot move atomically.
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException ex)
		{
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static Process startClient(Path clientJar, String[] args, Path logFile) throws IOException
	{
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		// On Windows, javaw.exe runs without a console window, and headless sessions use java.exe.
		// Other systems use java.
		String executable = windows && !GraphicsEnvironment.isHeadless() ? "javaw.exe" : "java";
		if (windows && GraphicsEnvironment.isHeadless())
		{
			executable = "java.exe";
		}

		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", executable).toString());
		// Forwards this JVM's own options, such as memory settings and system properties, to the
		// client.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-Duser.home=" + System.getProperty("user.home"));
		command.add("-jar");
		command.add(clientJar.toAbsolutePath().toString());
		command.addAll(Arrays.asList(args));

		// The client's stdout and stderr are merged and appended to the log file, whose directory
		// resolveClient already created.
		return new ProcessBuilder(command)
			.redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
			.start();
	}

	/**
	 * Progress callback; a negative percentage means indeterminate progress.
	 */
	interface Status
	{
		void update(String message, int percentComplete);
	}

	static final class Release
	{
		final String jar;
		final String sha256;
		final long bytes;
		/**
		 * Raw bytes of the record as received; writeRelease stores them unchanged.
		 */
		final byte[] record;

		private Release(String jar, String sha256, long bytes, byte[] record)
		{
			this.jar = jar;
			this.sha256 = sha256;
			this.bytes = bytes;
			this.record = record;
		}

		String filename()
		{
			return "client-" + sha256 + ".jar";
		}

		/**
		 * Parses and validates a properties record. The jar entry must equal the downloads path
		 * built from the first 12 hex digits of sha256, and bytes must be positive. A missing key
		 * falls to a default that fails these checks.
		 */
		static Release read(byte[] data) throws IOException
		{
			Properties properties = new Properties();
			try
			{
				properties.load(new ByteArrayInputStream(data));
				String jar = properties.getProperty("jar", "");
				String sha256 = properties.getProperty("sha256", "");
				long bytes = Long.parseLong(properties.getProperty("bytes", "0"));
				if (!sha256.matches("[a-f0-9]{64}") || bytes <= 0
					|| !jar.equals("/downloads/unsealed_rs-browser-" + sha256.substring(0, 12) + ".jar"))
				{
					throw new IOException("Invalid client release record.");
				}
				return new Release(jar, sha256, bytes, data);
			}
			catch (IllegalArgumentException ex)
			{
				throw new IOException("Invalid client release record.", ex);
			}
		}
	}

	private static final class Progress
	{
		private JFrame frame;
		private JLabel label;
		private JProgressBar progressBar;

		/**
		 * In a headless session the message is printed. Otherwise all widget work runs on the
		 * event dispatch thread, and the window is created on the first call.
		 */
		void update(String message, int percentComplete)
		{
			if (GraphicsEnvironment.isHeadless())
			{
				System.out.println(message);
				return;
			}

			SwingUtilities.invokeLater(() ->
			{
				if (frame == null)
				{
					try
					{
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					}
					catch (Exception ignored)
					{
						// The default Swing look and feel remains usable.
					}

					frame = new JFrame("unsealed_rs");
					// Closing the window ends the whole launcher JVM, including an update in
					// progress.
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					try (InputStream icon = UpdateLauncher.class.getResourceAsStream("/seal-icon.png"))
					{
						if (icon != null)
						{
							frame.setIconImage(ImageIO.read(icon));
						}
					}
					catch (IOException ignored)
					{
						// The default Java window icon is acceptable.
					}
					JPanel panel = new JPanel(new BorderLayout(0, 16));
					panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
					label = new JLabel();
					progressBar = new JProgressBar();
					panel.add(label, BorderLayout.NORTH);
					panel.add(progressBar, BorderLayout.SOUTH);
					frame.setContentPane(panel);
					frame.setSize(420, 145);
					frame.setResizable(false);
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				}
				label.setText(message);
				// A negative percentage switches the bar to indeterminate and leaves its last
				// value unchanged.
				progressBar.setIndeterminate(percentComplete < 0);
				if (percentComplete >= 0)
				{
					progressBar.setValue(percentComplete);
				}
			});
		}

		void error(String message)
		{
			if (GraphicsEnvironment.isHeadless())
			{
				return;
			}
			try
			{
				SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(frame, message, "unsealed_rs",
					JOptionPane.ERROR_MESSAGE));
			}
			catch (Exception ex)
			{
				System.err.println(message);
			}
		}

		void close()
		{
			if (!GraphicsEnvironment.isHeadless())
			{
				SwingUtilities.invokeLater(() ->
				{
					if (frame != null)
					{
						frame.dispose();
					}
				});
			}
		}
	}
}
