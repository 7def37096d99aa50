import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test support: runs MIDlets headless in MicroEmulator 2.0.4 (the phone), with FileConnection and the
 * application properties of midlet.jad. The phone's home (record stores, memory card) is a fresh folder
 * for each test JVM.
 */
public class Phone {
	/**
	 * Null until the first start, and install() and start() treat it so; set once per JVM, so
	 * every later start reuses the same record stores and memory card.
	 */
	public static File home;
	static stubs.StubServer server;
	/** Where the stand-in server stores uploads. */
	public static File uploads;

	/** A MIDlet that does nothing: it gives unit tests a device, record stores and file connections. */
	public static class Idle extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Installs the phone once, for tests that use lcdui, record stores or files without the program. */
	public static synchronized void install() {
		if (home == null) {
			start(Idle.class.getName());
		}
	}

	/** The stand-in server, started once on a free loopback port; started MIDlets are pointed at it. */
	public static synchronized stubs.StubServer server() throws IOException {
		if (server == null) {
			uploads = Files.createTempDirectory("uploads").toFile();
			// Port 0 takes any free port. start() reads the real one from getPort and writes it
			// into the jad.
			server = stubs.StubServer.start(0, "stubs/server-data", uploads.getPath());
		}
		return server;
	}

	/** Starts the given MIDlet class as the emulator does, and returns it. */
	public static synchronized MIDlet start(String midletClass) {
		if (home == null) {
			try {
				home = Files.createTempDirectory("phone").toFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Must be set before the first Headless.main, because card() expects the emulator's
			// .microemulator folder under this home.
			System.setProperty("user.home", home.getPath());
		} else if (GameScreen.getCanvas() != null) {
			// A second start: the program's shared canvas still points at the ended MIDlet's display.
			// A setCurrent still queued there would point it back: that display's events run first.
			settle(MIDletBridge.getCurrentMIDlet());
			try {
				// The field is reached by name through reflection, so if the emulator renames it,
				// this start fails with a RuntimeException.
				java.lang.reflect.Field f = Displayable.class.getDeclaredField("currentDisplay");
				f.setAccessible(true);
				f.set(GameScreen.getCanvas(), null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		String jad = "midlet.jad";
		// Only once a test has started the server is the jad copied into home with its port
		// replaced. Otherwise midlet.jad is used as it stands, with localhost:8765.
		if (server != null) {
			try {
				File copy = new File(home, "midlet.jad");
				String text = new String(Files.readAllBytes(new File(jad).toPath()), "UTF-8");
				Files.write(copy.toPath(), text.replace("localhost:8765", "localhost:" + server.getPort()).getBytes("UTF-8"));
				jad = copy.getPath();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// With the system class loader the MIDlet's static fields are the same ones the tests
		// read, as in assertSame(midlet, ComeksMIDlet.instance).
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem", midletClass, "--propertiesjad", jad });
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A folder of the emulated memory card ("e:"), created if missing. */
	public static File card(String path) {
		File f = new File(home, ".microemulator/filesystem/e/" + path);
		f.mkdirs();
		return f;
	}

	/** Waits until the MIDlet's display has run its queued events: setCurrent takes effect there, not at the call. */
	public static void settle(MIDlet midlet) {
		if (midlet != null) {
			java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
			// callSerially runs after the events already queued. The wait result is ignored, so
			// after 2 s settle returns anyway.
			Display.getDisplay(midlet).callSerially(() -> done.set(true));
			waitFor(2000, done::get);
		}
	}

	/** What the MIDlet shows now. */
	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to the given time for the condition; false when it never held. */
	public static boolean waitFor(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the clock, so a condition that already holds gives
			// true even with 0 ms. Polling every 20 ms can overrun the limit by about one step.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as though the time had run out.
				return false;
			}
		}
		return true;
	}
}
