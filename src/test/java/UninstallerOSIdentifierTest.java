/*
 * Checks that findOSName turns the registry ProductName into a lower-case name without its
 * edition, and falls back to the lower-cased os.name once ProductName is gone.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class UninstallerOSIdentifierTest extends FakeInstallation
{
	@Test
	public void theRegistryProductNameRefinesAnUnknownOsName() throws IOException
	{
		reset();
		String[][] names = { { "Windows 8.1 Pro", "windows 8.1" }, { "Windows 8 Enterprise", "windows 8" },
				{ "Windows 10 Pro", "windows 10" }, { "Windows Server 2012 R2 Standard", "windows server 2012" } };
		for (String[] name : names)
		{
			write(PRODUCT_NAME, name[0]);
			assertEquals(name[0], name[1], UninstallerOSIdentifier.findOSName());
		}
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows Server 2008");
		try
		{
			// The registry name wins even over a different Windows os.name.
			assertEquals("windows server 2012", UninstallerOSIdentifier.findOSName());
		}
		finally
		{
			System.setProperty("os.name", osName);
		}
		PRODUCT_NAME.delete();
		// With no ProductName, only the lower-cased os.name is left.
		assertEquals(osName.toLowerCase(), UninstallerOSIdentifier.findOSName());
	}
}
