/*---------------------------------------------------------------------------

	main
	
---------------------------------------------------------------------------*/
public class Client
{
	/**********************************************************************/
	/**                                                                  **/
	/**                          Public Methods                           **/
	/**                                                                  **/
	/**********************************************************************/
	
	public static void main(String args[]) 
	{
		System.out.println("Starting Web Client");
		System.out.println();

		StartupMod StartupMod = new StartupMod();
		if(StartupMod.Initialize() == 1)
		{
			System.out.println("Terminating...!");
			return;
		}
		
		while (true)
		{
			StartupMod.StartProc();
		}
	}
}

	
/*---------- eof ----------*/
