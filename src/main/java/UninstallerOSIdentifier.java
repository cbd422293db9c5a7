import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;

/**
 * Provides the ability to determine the prevailing Windows operating system. Where the
 * os.name property is not specific enough, the product name is taken from a registry query.
 */
public class UninstallerOSIdentifier
{
	private static Logger logger = Logger.getLogger(UninstallerOSIdentifier.class.getName());
		
	// registry query to find out what windows release the OS is
	private static final String OS_REG_KEY = "\"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\"";
	private static final String OS_NAME_REG_VALUE = "ProductName";
	private static final String REG_QUERY = "reg query";
	private static final String REG_QUERY_OPTIONS = "/v";
	/**
	 * Produces: reg query "HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion" /v ProductName.
	 */
	private static final String OS_NAME_REG_QUERY_CMD = REG_QUERY + " " + OS_REG_KEY + " " + REG_QUERY_OPTIONS + " " + OS_NAME_REG_VALUE;
	private static final String OS_NAME_LEAD = "Windows";
	
	// These are for our exec method
	private static int execExitValue;
	/**
	 * These hold the results of the most recent exec call and must be read before exec runs again.
	 * Empty output is stored as null.
	 */
	private static InputStream execStdout;
	private static InputStream execStderr;

	/** Find the OS name, using the registry product name to deliver finer granularity
	 * where os.name is not one of the known names. */
	public static String findOSName()
	{
		String strOSName = System.getProperty("os.name").toLowerCase();
		// The registry is queried on every call. A failed query gives "", so none of the
		// startsWith tests below can match.
		String regName = queryRegistry(OS_NAME_REG_QUERY_CMD, OS_NAME_REG_VALUE, OS_NAME_LEAD);
		String windowsFriendlyName = regName == null ? "" : regName.toLowerCase();
		logger.fine("os.name = " + strOSName);
		/*
		 * Since many Windows OSes fall under one umbrella, so to speak, we need to break up the friendly name according to what Windows returns (from a registry value).
		 */
		if(strOSName.equals("windows xp") || strOSName.equals("windows vista") || strOSName.equals("windows 7") || strOSName.equals("windows 8") || strOSName.equals("windows 8.1")
				|| strOSName.equals("windows 2000") || strOSName.equals("windows 2003") || strOSName.equals("windows server 2008") || strOSName.equals("windows server 2012")
				|| strOSName.equals("windows server 2008 r2")) {
			// When os.name says server 2008 but the registry product name starts with server 2012,
			// the registry wins.
			if(strOSName.equals("windows server 2008") && (windowsFriendlyName.startsWith("windows server 2012")))
				strOSName = "windows server 2012";
			return strOSName;
		}
		else {
			logger.fine("regName = " + windowsFriendlyName);
			// 8.1 is tested inside this branch because "windows 8.1" also starts with "windows 8".
			if(windowsFriendlyName.startsWith("windows 8"))
			{
				if(windowsFriendlyName.startsWith("windows 8.1"))
					strOSName = "windows 8.1";
				else
					strOSName = "windows 8";
			}
			else if(windowsFriendlyName.startsWith("windows 10"))
			{
				strOSName = "windows 10";
			}
			else if(windowsFriendlyName.startsWith("windows server 2012"))
			{
				strOSName = "windows server 2012";
			}
		}
		// Any other name is returned as the lowercase os.name, unchanged.
		return strOSName;
	}
	
	/** Executes a command and parses its stdout for the first line containing keyName.
	 *
	 * @param command The command to execute.
	 * @param keyName  The key to look for.
	 * @param valueLead The text from whose last occurrence in the line the result starts.
	 * @return The matching line from the last occurrence of valueLead on, or the whole line if valueLead
	 * is not in it. Null if not found.
	 */
	private static String queryRegistry(String command, String keyName, String valueLead)
	{
		String ret = null;
		try
		{
			exec(command);
			
			if (execStdout != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(execStdout));
				String line = null;
				boolean found = false;
				// Stops after the first line containing keyName.
				while((line = br.readLine()) != null && !found)
				{
					if(line.indexOf(keyName) >= 0)
					{
						// The last "Windows" in the line marks where the value starts. For
						// example, "    ProductName    REG_SZ    Windows 10 Pro" gives "Windows 10
						// Pro".
						int index = line.lastIndexOf(valueLead);
						if(index >= 0)
							ret = line.substring(index);
						else
							ret = line;
						
						found = true;
					}
				}
			}
		}
		catch (ExecException ee)
		{
			// Most likely cause is key/value could not be found
			logger.fine("Registry query failed (most likely cause is the key/value couldn't be found, which is NOT necessarily an error):  " + command);
		}
		catch (IOException ee)
		{
			logger.fine("Unable to query registry - IOExeception - " + command);
			ee.printStackTrace();
		}
		finally
		{
			// closeQuietly accepts null, which exec leaves when a stream had no output.
			IOUtils.closeQuietly(execStdout);
			IOUtils.closeQuietly(execStderr);
		}
		return ret;
	}
	
	/** Execute an OS command, waits for the result and sets the exit value and stdout and stderr.
	 * 
	 * @param command The line to be executed, with the program path at the front.
	 *
	 * @throws ExecException There was an error executing the commandline or generic error
	 * */
	public static void exec(String command) throws ExecException
	{
		// set up command execution
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		DefaultExecutor exec = new DefaultExecutor();
		exec.setStreamHandler(new PumpStreamHandler(stdout, stderr));
		// The quotes keep the key as a single argument despite the space in "Windows NT".
		CommandLine cmdl = CommandLine.parse(command);
		
		try
		{
			// DefaultExecutor throws on a non-zero exit code. A registry value that does not exist
			// therefore reaches the caller as an ExecException, not as empty output.
			execExitValue = exec.execute(cmdl);
			execStdout = stdout.size() == 0 ? null : new ByteArrayInputStream(stdout.toByteArray());
			execStderr = stderr.size() == 0 ? null : new ByteArrayInputStream(stderr.toByteArray());
		}
		catch (Exception e)
		{
			throw new ExecException(e);
		}
	}
	
	/** Exception that is used to indicate an error in a Exec operation.
	 *
	 */
	public static class ExecException extends RuntimeException
	{
		/** default ctor */
		public ExecException() { }
		
		/** ctor taking message
		 *
		 * @param msg Message
		 */
		public ExecException(String msg) { super(msg); }
		
		/** ctor taking msg and Throwable
		 *
		 * @param msg Message
		 * @param cause Throwable
		 */
		public ExecException(String msg, Throwable cause) { super(msg, cause); }
		
		/** ctor taking Throwable
		 *
		 * @param cause Throwable
		 */
		public ExecException(Throwable cause) { super(cause); }
	}
}
