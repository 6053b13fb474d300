/**
 * Prints usage help for the key-export commands and returns an exit code. With no arguments it
 * lists every command name and returns 0. With exactly one argument it prints that command's
 * detailed help through KSOptions, returning 8 for an unknown name.
 */
public class GetHelp {
	
	public static String wError = null;

	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static String PK_JNI_version =null;
	
	public int Altmain(String [] args) throws Exception {
		
		final int SUCCESS 					= 0;
		final int USERNAME_MISSING 			= 1;
		final int PASSWORD_MISSING 			= 2;
		final int PROPFILENAME_MISSING 		= 3;
		final int CLIENT_KEY_MISSING 		= 4;
		final int CLIENT_KEY_PASSWORD_MISSING = 5;
		final int NO_MATCHING_KEYS 			= 7;
		final int USAGE_ERROR 				= 8;
		final int VERSION_ERROR 			= 9;
		final int CONFIG_ERROR 				= 10;
		final int NO_KEYS 					= 11;
		final int KEYS_NOT_EXPORTED 		= 12;
		final int KEYS_WRONG_TYPES 			= 13;
		final int KEYS_MIXED_TYPES 			= 14;
		final int KEYS_NOT_EXPORTABLE 		= 15;
				
		int retCode = SUCCESS;
		wError = null;

		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		
		// The version string is read once and shown in the usage banner.
		String version=kOpts.getversion();
		PK_JNI_version=kOpts.getversion();
	
		// The version check comes before the argument check, so a failed check returns 9 even when
		// no arguments are given.
		if (!kOpts.CheckVersion() )
		{
			retCode=VERSION_ERROR;
			return retCode;
		}

		// With no arguments only the command list is printed, and this still counts as success.
		if (args.length < 1) {
			System.err.println("Usage: java " + "GetHelp " + "<command>" + " (Rev. "+ version + ")");
			System.err.println("            SetPublicKeyAttr   =Set Public/Private/Cert attribute");
			System.err.println("            SetSecretKeyAttr   =Set Secret key attribute");
			System.err.println("            GetAsymKey         =Export certificate and private key");
			System.err.println("            GetKeyPair         =Export certificate and private key");
			System.err.println("            GetPrivateKey      =Export private key (no certificate)");
			System.err.println("            GetPublicKey       =Export public key (no certificate)");
			System.err.println("            GetSecretKey       =Export versioned/non-versioned Secret key");
			System.err.println("            GetSecretKeyVers   =Export all versions of a Secret key");		
			System.err.println("            GetKeysByAttr      =Export keys by attribute");
			System.err.println("            GetAllKeysByAttr   =Export all keys by attribute");
			System.err.println("            GetAsymKeyByAttr   =Export asymmetric keys by attribute (non-versioned)");
			System.err.println("            GetKeySecureStatus =Test KeySecure connection parameters and status");
			retCode = SUCCESS;
			return retCode;
		}

		// The default "wrong" catches two or more arguments: "GetKeyPair x" leaves command as
		// "wrong", prints "Invalid command wrong" and returns 8.
		String command = "wrong";

		if (args.length == 1) {
			command = args[0];
		}
			
		// Names are compared exactly, case included, so "getkeypair" falls through to the
		// invalid-command branch.
		if (command.equals("SetPublicKeyAttr")) {
			kOpts.ShowHelpSetPublicKeyAttr();
		} else if (command.equals("SetSecretKeyAttr")) {
			kOpts.ShowHelpSetSecretKeyAttr();
		} else if (command.equals("GetAsymKey")) {
			kOpts.ShowHelpGetAsymKey();
		} else if (command.equals("GetKeyPair")) {
			kOpts.ShowHelpGetKeyPair();
		} else if (command.equals("GetPrivateKey")) {
			kOpts.ShowHelpGetPrivateKey();
		} else if (command.equals("GetPublicKey")) {
			kOpts.ShowHelpGetPublicKey();
		} else if (command.equals("GetSecretKey")) {
			kOpts.ShowHelpGetSecretKey();
		} else if (command.equals("GetSecretKeyVers")) {
			kOpts.ShowHelpGetSecretKeyVers();		
		} else if (command.equals("GetKeysByAttr")) {
			kOpts.ShowHelpGetKeysByAttr();
		} else if (command.equals("GetAllKeysByAttr")) {
			kOpts.ShowHelpGetAllKeysByAttr();
		} else if (command.equals("GetAsymKeyByAttr")) {
			kOpts.ShowHelpGetAsymKeyByAttr();
		} else if (command.equals("GetKeySecureStatus")) {
			kOpts.ShowHelpGetKeySecureStatus();		
		} else {	
			System.err.println("PKAGENT: GetHelp - Invalid command "+ command);
			retCode = USAGE_ERROR;
		}		
		
	return retCode;
	}
	
	/**
	 * Altmain's 0, 8 or 9 becomes the process exit status.
	 */
	public static void main(String[] args)  throws Exception {
	
		GetHelp hPK = new GetHelp();  
		System.exit(hPK.Altmain(args));
		
	}
}
