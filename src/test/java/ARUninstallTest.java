/*
 * Drives the uninstaller's window on the fake machine: each test resets or installs it, starts the
 * program, presses buttons inside exitStatus so System.exit becomes a returned status, and
 * compares file snapshots or start menu entries. The cases are the opening prompt, Cancel or
 * closing the window, a live or dead console port in the lock file, and an uninstall on Windows
 * XP.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.junit.Test;

public class ARUninstallTest extends FakeInstallation
{
	@Test
	public void startAsksWhetherToUninstall() throws IOException
	{
		reset();
		ARUninstall frame = start();
		assertTrue(frame.isVisible());
		assertEquals("Uninstall AutoReceive", frame.getTitle());
		assertTrue(label(frame).endsWith("Do you wish to uninstall AutoReceive?"));
		assertNotNull(button(frame, "Uninstall"));
		assertNotNull(button(frame, "Cancel"));
		// Starting the program leaves a console handler on the root logger.
		assertTrue(Arrays.stream(Logger.getLogger("").getHandlers()).anyMatch(h -> h instanceof ConsoleHandler));
	}

	@Test
	public void cancelOrClosingTheWindowExitsAndRemovesNothing() throws IOException
	{
		install();
		ARUninstall frame = start();
		Set<File> before = snapshot();
		assertEquals(Integer.valueOf(0), exitStatus(() -> button(frame, "Cancel").doClick()));
		// Since exitStatus throws Exit in place of exiting, the frame survives the Cancel click
		// and can take the close event too.
		assertEquals(Integer.valueOf(0), exitStatus(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
		assertEquals(before, snapshot());
	}

	@Test
	public void aRunningConsoleStopsTheUninstallAndAStaleLockDoesNot() throws IOException
	{
		install();
		ARUninstall frame = start();
		Set<File> before;
		// Port 0 lets the system choose a free port; the lock file names it, so the uninstaller
		// finds a console listening there.
		try (ServerSocket console = new ServerSocket(0))
		{
			write(new File("../config/ar.console.lock"), "shutdown.port=" + console.getLocalPort() + "\n");
			before = snapshot();
			// A null status means the uninstaller did not exit but stopped and reported the
			// running console.
			assertNull(exitStatus(() -> button(frame, "Uninstall").doClick()));
			assertTrue(label(frame).contains("AutoReceive is still running."));
			assertEquals(before, snapshot());
		}
		// nobody listens on the port now; with no ProductName in the registry the OS is unsupported
		assertNull(exitStatus(() -> button(frame, "Uninstall").doClick()));
		assertTrue(label(frame).contains("This operating system is not supported."));
		assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
		assertEquals(before, snapshot());
	}

	@Test
	public void windowsXpRemovesItsStartMenuEntriesAndKeepsAnInstallationWithoutAutosendJar() throws IOException
	{
		install();
		new File(INSTALLATION, "autosend.jar").delete();
		ARUninstall frame = start();
		UninstallerOSIdentifier.findOSName(); // a first process, so that the JDK has read the real os.name
		String osName = System.getProperty("os.name");
		// The real name is put back in the finally block, so later tests see it.
		System.setProperty("os.name", "Windows XP");
		try
		{
			assertEquals(Integer.valueOf(0), exitStatus(() -> button(frame, "Uninstall").doClick()));
		}
		finally
		{
			System.setProperty("os.name", osName);
		}
		for (File f : startMenu(ARUninstall.SMP_XP))
			assertFalse(f.getPath(), f.exists());
		for (File f : startMenu(ARUninstall.SMP_2000))
			assertFalse(f.getPath(), f.exists());
		assertTrue(new File("wrapper.conf").exists());
	}
}
