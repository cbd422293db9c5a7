/*
 * Shows a confirmation window that uninstalls the application's shortcuts, service wrapper entry,
 * uninstall registry key and install directory. Clicking Uninstall first checks whether the
 * application is running by connecting to the shutdown port recorded in a lock file. It then
 * deletes Start menu shortcuts for the Windows version reported by UninstallerOSIdentifier and
 * runs two external commands. Last, it removes the parent directory if that directory holds
 * autosend.jar. All work runs on the event thread inside actionPerformed, and every path (Cancel,
 * window close, finish) ends in System.exit. Relative paths resolve against the working directory,
 * so the program must be started from a subdirectory of the install directory.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Uninstall AutoReceive
 * 
 */
public class ARUninstall extends JFrame implements WindowListener, ActionListener
{
	private static Logger logger = null;
	
	static
	{
		try
		{
			// Looks for logging.properties next to this class. Any failure is only printed, and
			// startup continues.
			InputStream is = ARUninstall.class.getResourceAsStream("logging.properties");
			LogManager.getLogManager().readConfiguration( is );
		}
	    catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Created after the configuration is read, so its level and handlers come from the loaded
		// file.
		logger = Logger.getLogger(ARUninstall.class.getName());
	}
	
	/** Default filename for autoreceive shortcut in the startup folder. */
	public static final String AR_STARTUP_SHORTCUT = "\\Startup\\AutoReceive.lnk";
	
	/** Default filename for autoreceive shortcut. */
	public static final String AR_SHORTCUT = "\\AutoReceive\\AutoReceive.lnk";
	
	/** Default filename for the autoreceive user manual shortcut. */
	public static final String AR_MANUAL_SHORTCUT = "\\AutoReceive\\AutoReceive User Manual.pdf.lnk";
	
	public static final String AR_STOP_AND_RESTART_SHORTCUT = "\\AutoReceive\\Stop and Restart AutoReceive.lnk";

	/**
	 * Deleted after the four shortcuts under it, because File.delete removes only empty
	 * directories.
	 */
	public static final String AR_FOLDER = "\\AutoReceive";
	
	/** Start menu programs folder for Windows XP/2003. */
	public static final String SMP_XP = "\\Documents and Settings\\All Users\\Start Menu\\Programs";
	
	/** Start menu programs folder for Windows 2000. */
	public static final String SMP_2000 = "\\Documents and Settings\\All Users.WINNT\\Start Menu\\Programs";
	
	/** Per-user start menu programs folder for Vista and later, relative to the user's home. */
	public static final String SMP1_UAC_OS = "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs";
	
	/** Shared start menu programs folder for Vista and later. */
	public static final String SMP2_UAC_OS = "\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs";
	
	/**
	 * The same label shows the prompt and later the status messages from actionPerformed.
	 */
	private JLabel label = null;
	
	public ARUninstall()
	{
		super("Uninstall AutoReceive");
		logger.info("ARUninstall starting");
		
		try
		{
			// Set before any component is built, so the window's components use the system look
			// and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ex)
		{
			logger.info("Can't set the look and feel.");
		}

		// make the window a reasonable size
		setSize(350,150);
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		// info
		label = new JLabel("<html><center>Please make sure AutoReceive is not running<br>before attempting to uninstall.<br><br>Do you wish to uninstall AutoReceive?");
		JPanel jspan = new JPanel(new FlowLayout(FlowLayout.CENTER));
		jspan.add(label, BorderLayout.CENTER);
		// With no constraint, BorderLayout places this panel in CENTER.
		c.add(jspan);

		// buttons
		jspan = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton jb = new JButton("Uninstall");
		jspan.add(jb);
		// Both buttons share this listener. actionPerformed tells them apart by action command,
		// which defaults to the button text.
		jb.addActionListener(this);

		jspan.add(new JLabel("<html>&nbsp;&nbsp;"));
		
		// cancel button
		jb = new JButton("Cancel");
		jspan.add(jb);
		jb.addActionListener(this);

		c.add(jspan, BorderLayout.SOUTH);

		// window setup
		setResizable(false);
		addWindowListener(this);
		
		// place at the center of the screen
		centerOnScreen();
	}

	/**
	 * Removes one file or one empty directory. A missing or undeletable path is only logged, so a
	 * failed step never stops the uninstall.
	 */
	public void delete(String path)
	{
		File f = new File(path);
		if (f.exists())
		{
			if (!f.delete())
			{
				logger.info("Unable to delete: " + f.getAbsolutePath());
			}
		}
		else
		{
			logger.info("File " + f.getAbsolutePath() + " does not exist.");
		}
	}
    
	public void actionPerformed(ActionEvent ae)
    {
		// Cancel, and any command other than Uninstall, falls straight through to System.exit.
		if(ae.getActionCommand().equalsIgnoreCase("Uninstall"))
		{
			// Check for AutoReceive console running
			if (isAutoReceiveConsoleRunning())
			{
				label.setText("<html><center>AutoReceive is still running.<br>Please terminate AutoReceive before attempting to uninstall.");
				return;
			}
			else
			{
				label.setText("<html><center>Uninstalling, one moment please...");
			}
			
			// Paints the new label text now, because the following work blocks the event thread
			// until this method returns.
			update(getGraphics());
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			boolean found = false;
			
			try
			{
				logger.info("About to detect operating system.");
				// These comparisons must match the exact lowercase strings that findOSName
				// returns.
				String strOSName = UninstallerOSIdentifier.findOSName().toLowerCase();
				logger.info("Detected os:  <" + strOSName + ">");
				if (strOSName.equals("windows vista") || strOSName.equals("windows 7") || strOSName.equals("windows 8") || 
						strOSName.equals("windows 10") || strOSName.equals("windows 8.1") ||
						strOSName.equals("windows server 2008") || strOSName.equals("windows server 2012") || strOSName.equals("windows server 2008 r2"))
				{
					String home = System.getProperty("user.home");
					
					delete(home + SMP1_UAC_OS + AR_STARTUP_SHORTCUT);
					delete(home + SMP1_UAC_OS + AR_SHORTCUT);
					delete(home + SMP1_UAC_OS + AR_MANUAL_SHORTCUT);
					delete(home + SMP1_UAC_OS + AR_STOP_AND_RESTART_SHORTCUT);
					delete(home + SMP1_UAC_OS + AR_FOLDER);
					
					// These paths start with a backslash, so they resolve against the root of the
					// current drive.
					delete(SMP2_UAC_OS + AR_STARTUP_SHORTCUT);
					delete(SMP2_UAC_OS + AR_SHORTCUT);
					delete(SMP2_UAC_OS + AR_MANUAL_SHORTCUT);
					delete(SMP2_UAC_OS + AR_STOP_AND_RESTART_SHORTCUT);
					delete(SMP2_UAC_OS + AR_FOLDER);
				}
				else if (strOSName.equals("windows xp") || strOSName.equals("windows 2003") || strOSName.equals("windows 2000"))
				{
					// Both the XP and the 2000 layouts are tried whichever was detected. Paths
					// that don't exist are just logged.
					delete(SMP_XP + AR_STARTUP_SHORTCUT);
					delete(SMP_XP + AR_SHORTCUT);
					delete(SMP_XP + AR_MANUAL_SHORTCUT);
					delete(SMP_XP + AR_STOP_AND_RESTART_SHORTCUT);
					delete(SMP_XP + AR_FOLDER);
					delete(SMP_2000 + AR_STARTUP_SHORTCUT);
					delete(SMP_2000 + AR_SHORTCUT);
					delete(SMP_2000 + AR_MANUAL_SHORTCUT);
					delete(SMP_2000 + AR_STOP_AND_RESTART_SHORTCUT);
					delete(SMP_2000 + AR_FOLDER);
				}
				else
				{
					logger.info("Unsupported OS");
					label.setText("<html><center>This operating system is not supported.<br>AutoReceive was not uninstalled.");
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				
				// Runs the wrapper one level up with wrapper.conf. Its exit code is returned but
				// ignored here.
				exec("..\\wrapper.exe -r wrapper.conf");
				// The /f switch makes reg.exe delete the key without prompting.
				exec("reg.exe delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\AutoReceive\" /f");

				// delete the installation directory if it contains autosend.jar
				File file = new File("..");
				// If ".." can't be listed this is null, and the resulting exception lands in the
				// catch below, so no directory is deleted.
				String[] strArr = file.list();

				for (int i = 0; i < strArr.length; i++)
				{
					if (strArr[i].equals("autosend.jar"))
					{
						found = true;
						break;
					}
				}
				// The directory is removed only when autosend.jar is found, so starting from some
				// other location never deletes an unrelated parent directory.
				if (found)
				{
					logger.info("Deleting directory...");
					deleteDirectory(file);
					logger.info("Done.");
				}
			}
			catch(Exception e)
			{
				// Any failure is only logged, and the completion dialog is still shown.
				logger.log(Level.SEVERE, "Error: ", e);
			}
			
			JOptionPane.showMessageDialog(this, "Uninstall complete.", "Uninstall AutoReceive", JOptionPane.INFORMATION_MESSAGE);
		}
		
		// cancel or finished
		System.exit(0);
    }

	public static void main(String[] args)
	{
		ARUninstall uni = new ARUninstall();
		uni.setVisible(true);
	}
	
	/**
	 * Deletes depth-first: each child file, then each subdirectory recursively, then the now-empty
	 * directory itself. A failed deletion is logged and the walk continues. A non-directory
	 * argument is only logged.
	 */
	public static void deleteDirectory(File file) throws IOException
	{
		// go through the directory and delete all files
		if(file.isDirectory())
		{
			String[] strArr = file.list();
			for(int i = 0; i < strArr.length; i++)
			{
				File newfile = new File(file.getPath() + File.separatorChar + strArr[i]);
				if(newfile.isDirectory())
					deleteDirectory(newfile);
				else
				{
					if (!newfile.delete())
					{
						logger.info("Unable to delete: " + newfile.getAbsolutePath());
					}
				}
			}
			if (!file.delete())
			{
				logger.info("Unable to delete: " + file.getAbsolutePath());
			}
		}
		else
		{
			logger.info("Unable to delete (not a directory): " + file.getAbsolutePath());
		}
	}

	/**
	 * Starts the command, waits for it to exit, then logs its standard output. It returns the exit
	 * code, or -1 if starting or waiting threw.
	 */
	public static int exec(String command)
	{
		logger.info("exec: " + command);
		
		int res = -1;
		InputStream is = null;
		try
		{
			Process p = Runtime.getRuntime().exec(command);
			res = p.waitFor();
			is = p.getInputStream();
			int by = -1;
			StringBuffer sb = new StringBuffer();
			
			// Each byte is appended as one char, so multi-byte output is not decoded.
			while ((by = is.read()) != -1)
			{
				sb.append((char)by);
			}
			
			is.close();
			is = null;
			String output = sb.toString();
			
			if (output.length() > 0)
			{
				logger.info("Process returned: '" + output + "'");
			}
		}
		catch (Exception ee)
		{
			logger.log(Level.SEVERE, "Error: ", ee);
		}
		finally
		{
			if (is != null)
				try { is.close(); } catch (IOException ee) { }
		}
		
		return res;
	}

	/**
	 * Closing the window exits without uninstalling anything.
	 */
	public void windowClosing(WindowEvent e)
	{
		System.exit(0);
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}
	
	/** Centers the frame on the screen. */
	public void centerOnScreen()
	{
		// place in the center of the screen
		this.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() - getSize().getWidth()) / 2,
				(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() - getSize().getHeight()) / 2);
	}
	
	/** Read the "ar.console.lock" file to determine if AutoReceive is running. */
	private static boolean isAutoReceiveConsoleRunning()
	{
		// Finds the lock file at ../config/ar.console.lock, e.g. working directory C:\AR\bin gives
		// C:\AR\config\ar.console.lock. If the shutdown.port read from it accepts a local
		// connection, the application counts as running. A missing file, a port below 1, a
		// non-numeric port or a refused connection all give false.
		Socket shutdownSock = null;
		
		try
		{
			final File currentWorkingDirectory = new File(".");
			// The path is made canonical first, because new File(".").getParent() would be null.
			final File canonicalDir = new File(currentWorkingDirectory.getCanonicalPath());
			String configPath = canonicalDir.getParent() + File.separator + "config";
			File configDir = new File(configPath);
			String lockFilePath = configDir + File.separator + "ar.console.lock";
			File lockFile = new File(lockFilePath);
			
			// If the shutdown port from the lock file accepts a connection,
			// the application is running.
			if (!lockFile.exists())
			{
				return false;
			}
			else
			{
				Properties p = loadState(lockFile);
				if (p == null)
				{
					return false;
				}
				else
				{
					// A missing shutdown.port defaults to "0", which the check below treats as not
					// running.
					int port = Integer.parseInt(p.getProperty("shutdown.port", "0"));
					
					if (port < 1)
					{
						return false;
					}
					else
					{					
						// Only the connection matters: the socket is closed in finally straight
						// after.
						shutdownSock = new Socket("localhost", port);
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.info("Exception while checking for existence of ar.console.lock file: " + e.getMessage());
			// If there was an error, just proceed as normal.
			return false;
		}
		finally
		{
			if (shutdownSock != null)
			{
				try { shutdownSock.close(); } catch (IOException ioe) {}
			}
		}
	}
	
	/** Load state from a file and return a resulting Properties object.
	 * @param file File from which state will be loaded.
	 * @return Loaded state or an empty Properties object.
	 */
	private static Properties loadState(File file)
	{
		// Returns properties read from the file. If the file is missing or can't be read, the
		// result is empty or partly loaded, and never null.
		InputStream in = null;
		Properties p = new Properties();
		try
		{
			if (file.exists())
			{
				in = new FileInputStream(file);
				p.load(in);
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e) { }
			}
		}
		return p;
	}
}
