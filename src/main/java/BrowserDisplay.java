/**
 * Opens a local file in an external program picked from the operating system name: "open" on
 * macOS, the rundll32 URL handler on Windows, and otherwise the first entry of browsers that
 * "which" finds. All state is static, so every instance shares UrlString and CurrShowURL. Only the
 * list branch records CurrShowURL, and a later request for that same URL returns without launching
 * anything.
 */
public class BrowserDisplay
{
	static final String browsers[] = {"firefox", "opera","konqueror", "epiphany","seamonkey","galeon","kazehakase","mozilla", "netscape"};
	static String UrlString = "";
	static String CurrShowURL = "";
		
	void setURLString(String url)
	{
		UrlString = url;
	}

	public static void displayPage (String page)
	{
		
		String url = "file:////" + page;
		if(CurrShowURL.equalsIgnoreCase(url))
		{
			LogMgr.log(LogMgr.LogInfo,"Displaying same URL. No need to refresh.\n                            URL: "+CurrShowURL);
			return;
		}
		String osName = System.getProperty("os.name");
		try
		{
			if(osName.startsWith("Mac OS"))
			{
				Runtime.getRuntime().exec(new String[] {"open", url });
				return;
			} 
			else if(osName.startsWith("Windows"))
			{
				Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
				return;
			}
			else
			{
				boolean found = false;
				for(int count = 0; count < browsers.length && !found; count++)
				{
					found = Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0;
					if(found)
					{						
						Runtime.getRuntime().exec(new String[] { browsers[count], url });
						CurrShowURL = url;
						LogMgr.log(LogMgr.LogInfo,"Displaying: \n                            URL: "+CurrShowURL);
						break;
					}
				}
		
				if(!found)
				{
					LogMgr.log(LogMgr.LogError, "No Browser Found");
	    	    }
				return;
			}
		}
		catch(Exception e)
		{ 
			LogMgr.log(LogMgr.LogError, " "+url);
			LogMgr.log(LogMgr.LogError,"[Exception---] "+e);
			// Clearing it lets the next request for this URL try again instead of being skipped.
			CurrShowURL = "";
		}
	}
	
}
