/*
 * Installs the fake machine as Windows 10, runs the uninstall, and checks that the start menu
 * entries, both registry keys and the whole installation are gone while ProductName stays.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Uninstalls the whole installation, working directory included: it runs in a JVM of its own. */
public class UninstallTest extends FakeInstallation
{
	@Test
	public void windows10RemovesStartMenuEntriesServiceRegistryKeyAndInstallation() throws IOException
	{
		install();
		write(PRODUCT_NAME, "Windows 10 Pro");
		List<File> entries = new ArrayList<>(startMenu(System.getProperty("user.home") + ARUninstall.SMP1_UAC_OS));
		// Made absolute now, while the working directory still exists.
		entries.addAll(startMenu(new File(ARUninstall.SMP2_UAC_OS).getAbsolutePath()));
		ARUninstall frame = start();
		assertEquals(Integer.valueOf(0), exitStatus(() -> button(frame, "Uninstall").doClick()));
		// The Timer set up by start() recorded this dialog's message before closing it.
		assertEquals("Uninstall complete.", dialogMessage);
		for (File f : entries)
			assertFalse(f.getPath(), f.exists());
		assertFalse(SERVICE_KEY.exists());
		assertFalse(UNINSTALL_KEY.exists());
		assertTrue(PRODUCT_NAME.exists());
		assertArrayEquals(new String[0], INSTALLATION.list());
	}
}
