import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * The fake machine that the tests run on: the AutoReceive installation, whose uninstall folder is the
 * working directory, the registry of the reg stand-in, and the user's home, all under target/fake.
 */
class FakeInstallation
{
	/**
	 * The working directory is the uninstall folder. Its parent is the installation and the
	 * grandparent is the machine.
	 */
	static final File INSTALLATION = new File(System.getProperty("user.dir")).getParentFile();
	static final File MACHINE = INSTALLATION.getParentFile();
	/**
	 * REGISTRY must be set in the environment, or new File(null) throws NullPointerException.
	 */
	static final File REGISTRY = new File(System.getenv("REGISTRY"));
	static final File PRODUCT_NAME = new File(REGISTRY, "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows NT/CurrentVersion/ProductName");
	static final File UNINSTALL_KEY = new File(REGISTRY, "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/AutoReceive");
	static final File SERVICE_KEY = new File(REGISTRY, "HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Services/AutoReceive");

	/** The message of the last dialog that start() closed. */
	static Object dialogMessage;

	/** Thrown in place of System.exit. */
	static class Exit extends SecurityException
	{
		final int status;
		Exit(int status) { this.status = status; }
	}

	/** Empties the machine but for the working directory's folders, and points user.home at it. */
	static void reset() throws IOException
	{
		FileUtils.cleanDirectory(new File(System.getProperty("user.dir")));
		for (File dir : new File[] { INSTALLATION, MACHINE })
			for (File f : dir.listFiles())
				if (!System.getProperty("user.dir").startsWith(f.getPath()))
					FileUtils.forceDelete(f);
		// Set after the cleanup so the home start menu entries that install() makes land inside
		// MACHINE and show in snapshots.
		System.setProperty("user.home", new File(MACHINE, "home/user").getPath());
	}

	/** A full installation: autosend.jar, wrapper.conf, its registry keys and every start menu entry of each Windows version. */
	static void install() throws IOException
	{
		reset();
		write(new File(INSTALLATION, "autosend.jar"), "");
		write(new File("wrapper.conf"), "wrapper.ntservice.name=AutoReceive\n");
		write(new File(UNINSTALL_KEY, "DisplayName"), "AutoReceive");
		write(new File(SERVICE_KEY, "ImagePath"), "wrapper.exe");
		for (String programs : new String[] { System.getProperty("user.home") + ARUninstall.SMP1_UAC_OS,
				ARUninstall.SMP2_UAC_OS, ARUninstall.SMP_XP, ARUninstall.SMP_2000 })
			for (File f : startMenu(programs))
				if (f.getName().endsWith(".lnk")) write(f, ""); else f.mkdir();
	}

	/** The AutoReceive shortcuts and folder in a start menu programs folder: on Linux, files whose names hold backslashes. */
	static List<File> startMenu(String programs)
	{
		List<File> files = new ArrayList<>();
		for (String entry : new String[] { ARUninstall.AR_STARTUP_SHORTCUT, ARUninstall.AR_SHORTCUT, ARUninstall.AR_MANUAL_SHORTCUT,
				ARUninstall.AR_STOP_AND_RESTART_SHORTCUT, ARUninstall.AR_FOLDER })
			files.add(new File(programs + entry));
		return files;
	}

	static void write(File file, String data) throws IOException
	{
		FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
	}

	/** Every file and folder on the machine. */
	static Set<File> snapshot()
	{
		// A TreeSet, so two snapshots compare equal whatever order the files were listed in.
		// MACHINE itself is included.
		return new TreeSet<>(FileUtils.listFilesAndDirs(MACHINE, TrueFileFilter.TRUE, TrueFileFilter.TRUE));
	}

	/** Starts the program as its users do, returns its window and closes each message dialog it shows. */
	static ARUninstall start()
	{
		ARUninstall.main(new String[0]);
		// Polls every 100 ms on the event thread so that modal dialogs never block a test. The
		// timer is never stopped, and each start() adds another.
		new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
				{
					// A dialog whose first content pane component is not a JOptionPane throws
					// ClassCastException inside the timer.
					dialogMessage = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
				}
		}).start();
		Frame[] frames = Frame.getFrames();
		// Relies on the frame just made by main being the last one returned.
		return (ARUninstall) frames[frames.length - 1];
	}

	static AbstractButton button(Container c, String text)
	{
		return (AbstractButton) find(c, b -> b instanceof AbstractButton && ((AbstractButton) b).getText().equals(text));
	}

	/** The text of the window's message label. */
	static String label(Container c)
	{
		return ((JLabel) find(c, l -> l instanceof JLabel && ((JLabel) l).getText().startsWith("<html><center>"))).getText();
	}

	static Component find(Container c, Predicate<Component> test)
	{
		for (Component child : c.getComponents())
		{
			// Depth first. Returns the first match in component order, or null when none matches.
			Component found = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the action and returns the status it exits with, or null if it does not exit. */
	static Integer exitStatus(Runnable action)
	{
		System.setSecurityManager(new SecurityManager()
		{
			// Permits everything else, including setSecurityManager(null) in the finally block
			// below.
			@Override public void checkPermission(Permission perm) { }
			// System.exit unwinds as Exit instead of stopping the JVM. This only holds when exit
			// is called on this thread.
			@Override public void checkExit(int status) { throw new Exit(status); }
		});
		try
		{
			action.run();
			return null;
		}
		catch (Exit e)
		{
			return e.status;
		}
		finally
		{
			System.setSecurityManager(null);
		}
	}
}
