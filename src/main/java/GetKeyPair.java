/*
 * Exports one named key pair from the key manager through an NAE session: the public key, the
 * private key and, unless the name passes isvkeyName, its certificate. Altmain checks six
 * arguments, reads the configuration and opens an append-mode log. It then sets the provider
 * properties and opens the session. The pair is formatted by KSWriters.GetAsymKeyData, with an
 * optional wrapping key exported as hex and passed along. The result is written to fspec in file
 * mode or kept in inBuff_str and inBuff_len otherwise. main forces file mode and exits with
 * Altmain's return code.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAECertificate;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
import com.ingrian.security.nae.NAEPublicKey;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetKeyPair {

	/*
	Exports the certificate and private key of a key pair.
	*/
	
	public static boolean WriteToFile = false;
	
	public static String wError = null;

	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;
	/**
	 * Filled only in in-memory mode after successful formatting; they stay null and 0 otherwise.
	 */
	public String inBuff_str = null;
	public int inBuff_len = 0;
	public static String PK_JNI_version =null;
	
	
	public int Altmain(String [] args) throws Exception {

		final int SUCCESS 					=0;
		final int USERNAME_MISSING 			=1;
		final int PASSWORD_MISSING 			=2;
		final int PROPFILENAME_MISSING 		=3;
		final int NON_EXPORTABLE 			=4;
		final int CLIENT_KEY_PASSWORD_MISSING 	=5;
		final int NO_MATCHING_KEYS 			=7;
		final int USAGE_ERROR 				=8;
		final int VERSION_ERROR =9;
		final int CONFIG_ERROR =10;
		final int NO_KEYS =11;
		final int KEYS_NOT_EXPORTED =12;
		final int KEYS_WRONG_TYPES =13;
		final int KEYS_MIXED_TYPES =14;
		final int KEYS_NOT_EXPORTABLE =15;
				
		int retCode = SUCCESS;
		wError = null;
		
		String password = null, username = null, propfilename = null;
		
		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);

		PK_JNI_version=kOpts.getversion();
	
		// Six positional arguments are required: user name, password, config file, key name,
		// output file spec and wrapping key name. Fewer prints help and returns 8.
		if (args.length < 6) {
			kOpts.ShowHelpGetKeyPair();
			retCode=USAGE_ERROR;
			return retCode;
		}

		username=args[0];
		password=args[1];
		propfilename = args[2];

		String keyname = args[3];
		String fspec = args[4];		
		String wkeyname = args[5];

		if (!kOpts.CheckVersion() )
		{
			retCode=VERSION_ERROR;
			return retCode;
		}
		
		
		// Any nonzero configuration result becomes code 10.
		retCode = kOpts.ReadConfig(propfilename);
		if (retCode != 0)
		{
			retCode=CONFIG_ERROR;
			return retCode;
		}
		kOpts.ShowAllSettings();

		if (kOpts.getkswritetofile() != null)
			WriteToFile = (kOpts.getkswritetofile().equals("on"));

		Date d = new Date();
		File fp = new File(kOpts.getkslogfile());

		if (!fp.exists()) {
			fp.createNewFile();
		}

		FileWriter fstream = new FileWriter(fp.getPath(), true);
		BufferedWriter out = new BufferedWriter(fstream);
		
		
		kCrypt.SwapProviders();
		
		if (kOpts.getkspropertiesfile() != null)
		    System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

		Security.addProvider(new IngrianProvider());
		kCrypt.ShowProviders();
		
		NAESession session = null;
		try {
			SessionLevelConfig config = null;
			// Only the exact value "tcp" skips the client certificate. Any other protocol needs
			// both alias and password, or the run logs the error and returns 5.
			if (kOpts.getksprotocol().equals("tcp"))
				config = new SessionLevelConfig(kOpts.getkspropertiesfile());
			else {
				if ((kOpts.getksclientkeyalias() == null) || (kOpts.getksclientkeypassword() == null)) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");

					out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
							.format(new Timestamp(d.getTime()))
							+ " ERROR!!! Missing client key alias or password.\n");
					out.close();
					retCode = CLIENT_KEY_PASSWORD_MISSING;
					return retCode;
				}
				
				config = new SessionLevelConfig(kOpts.getkspropertiesfile(), 
						new NAEClientCertificate( kOpts.getksclientkeyalias(),
						kOpts.getksclientkeypassword().toCharArray()) );
			}
			
			session = NAESession.getSession(username, password
					.toCharArray(), config);

			StringBuffer buffersb = new StringBuffer();
			inBuff_str = null;
			inBuff_len = 0;
			
			NAECertificate pCert = null;
			
			// No certificate is requested for a name that passes isvkeyName, and null is handed to
			// the formatter instead.
			if (!kOpts.isvkeyName(keyname))
				pCert = new NAECertificate(keyname, session);
			
			NAEPublicKey pub = NAEKey.getPublicKey(keyname, session);
			NAEPrivateKey prv = NAEKey.getPrivateKey(keyname, session);

	        byte [] k = null;
	        String wkey = null;
	           
	        // Exportability is judged from the public key alone. If it is not exportable, the
	        // error goes to both stderr and the log, and the run returns 4 after closing the
	        // session.
	        if (pub.isExportable()) {
	            
	            // The wrapping key is used only when its name is not the literal "null", the
	            // provider is not the IBM one and HSM key wrap is "on". A failure fetching it goes
	            // to the outer catch and returns -1. A non-exportable wrapping key, or a null
	            // export, leaves wkey null.
	            if (!wkeyname.equals("null")
	            		&& !kOpts.getksprovider().equals( kOpts.getibmProviderName() ) 
	            		&& kOpts.getkshsmkeywrap().equals("on")) {
    	            //get the key used to wrap the exported key
                	NAEKey wkeyObj = NAEKey.getSecretKey(wkeyname, session);
                	
        			if (wkeyObj.isExportable()) {    			
	                	k = null;
	        			k = wkeyObj.export();

	        			if (k != null) {
							wkey = TTLVUtil.toHexString(k);					
	        			}
        			}									
	            }
	            
	            //if key is to be exported...
            	retCode = kWriter.GetAsymKeyData(pub, buffersb, wkeyname, pub, prv, pCert, wkey);
            	// pub is passed both as the generic key and as the public key. A nonzero
            	// result from formatting skips output and is logged with wError.
            	if (retCode == SUCCESS) {
				
	            	// File mode writes the buffer through WriteData to fspec. In-memory mode saves
	            	// the text and length in the fields and shows the buffer.
	            	if (WriteToFile) {
		                retCode = kWriter.WriteData(buffersb, fspec);
		            } else {
		                inBuff_len = buffersb.length();
		                inBuff_str = buffersb.toString();
						kCrypt.ShowBufferData(buffersb);
		            }
            	}

            	// The log line follows the final retCode, so a write failure after successful
            	// formatting is also logged as an error.
            	if (retCode == SUCCESS) { 
            		out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
            				.format(new Timestamp(d.getTime()))
            				+ " Extracting key pair "
            				+ keyname + "\n");            	
            	}
	            else {
	            	out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
	            			.format(new Timestamp(d.getTime()))
	            			+ " ERROR!!! writing key data-"
	            			+ KSWriters.wError + "\n");
	            }
	                
	        } else { 
	        	System.err.println("ERROR!!! non-exportable key data "+ keyname + "\n");        
	        	out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
    				.format(new Timestamp(d.getTime()))
    				+ " ERROR!!! non-exportable key data "
    				+ keyname + "\n");        
	        	retCode = NON_EXPORTABLE;
	        	
	        } 
        
			// Reached on both the exported and the non-exportable paths; after an exception the
			// catch below closes it.
			session.closeSession();
		
		} catch (Exception e) {

			out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
					.format(new Timestamp(d.getTime()))
					+ " ERROR!!!-" + e.toString() + "\n");

			// Any exception after the log is open is logged with its text, and the run returns -1.
			retCode = -1;
			e.printStackTrace();
			if (session != null) session.closeSession();
		}

		out.close();

		return retCode;

	}
	
	/**
	 * File mode is on for command-line runs unless the configuration's write-to-file setting
	 * replaces it, and Altmain's code becomes the exit status.
	 */
	public static void main(String[] args)  throws Exception {
		
		WriteToFile = true;
		GetKeyPair hAK = new GetKeyPair();
		System.exit(hAK.Altmain(args));
	}	
}
