/*
 * Exports, from the key manager, every asymmetric key whose custom attribute matches a given name
 * and value. Altmain checks its arguments and the version, then reads the configuration and opens
 * an append-mode log. It sets the provider properties and opens an NAE session. If a wrapping key
 * is configured, that key is exported first. Each matching key's public key, private key and
 * optional certificate are then handed to KSWriters. The counts gathered in the scan are reduced
 * to one exit code. The static WriteToFile, kWriter, kCrypt and wError are shared by every call in
 * one JVM, while inBuff_str and inBuff_len keep the in-memory result for callers of Altmain.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.CustomAttributes;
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
import java.util.Enumeration;
import java.util.Hashtable;

public class GetAsymKeyByAttr {

	/**
	 * Static, so it keeps its value between calls in one JVM. main sets it to true, and Altmain
	 * replaces it only when the configuration has a write-to-file setting, where exactly "on"
	 * turns it on.
	 */
	public static boolean WriteToFile = false;

	/**
	 * Reset to null at the start of each run; the "writing key data" log line written when a key
	 * fails to export shows KSWriters.wError, the writer's own text.
	 */
	public static String wError = null;

	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;
	
	/**
	 * Hold the text and length of the shared buffer after the last successful in-memory export;
	 * both are reset to null and zero once the session is open.
	 */
	public String inBuff_str = null;
	public int inBuff_len = 0;
	public static String PK_JNI_version =null;
	
	/**
	 * Returns the process exit code: 0 on success, one of the positive codes below for a specific
	 * failure, or -1 for any exception raised after the log is open.
	 */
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
		
		String password = null, username = null, propfilename = null;
		
		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);
		
		PK_JNI_version=kOpts.getversion();
	
		// Seven positional arguments are required: user name, password, config file, attribute
		// name, attribute value, output file spec and wrapping key name. Extra arguments are
		// ignored, and fewer prints help and returns 8.
		if (args.length < 7) {
			kOpts.ShowHelpGetAsymKeyByAttr();
			retCode=USAGE_ERROR;
			return retCode;
		}
		
		username=args[0];
		password=args[1];
		propfilename = args[2];

		String attrname = args[3];
		String attrvalue = args[4];
		String fspec = args[5];		
		String vkeyname = args[6];

		if (!kOpts.CheckVersion() )
		{
			retCode=VERSION_ERROR;
			return retCode;
		}

		// Any nonzero result from reading the configuration becomes code 10.
		retCode = kOpts.ReadConfig(propfilename);
		if (retCode != 0)
		{
			retCode=CONFIG_ERROR;
			return retCode;
		}
		kOpts.ShowAllSettings();
		if (kOpts.getkswritetofile() != null)
			WriteToFile = (kOpts.getkswritetofile().equals("on"));

		// The date is taken once, so every log line of this run carries the same timestamp, not
		// the time of the event it records.
		Date d = new Date();
		File fp = new File(kOpts.getkslogfile());

		if (!fp.exists()) {
			fp.createNewFile();
		}

		// The true flag opens the log for appending, so successive runs add to one file instead of
		// replacing it.
		FileWriter fstream = new FileWriter(fp.getPath(), true);
		BufferedWriter out = new BufferedWriter(fstream);
		
		
		kCrypt.SwapProviders();
		
		// Both properties are set before the provider is registered and the session opened, so
		// they are already in place when those steps run.
		if (kOpts.getkspropertiesfile() != null)
		    System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

		Security.addProvider(new IngrianProvider());
		kCrypt.ShowProviders();
		
		NAESession session = null;
		try {
			SessionLevelConfig config = null;
			// Only the exact protocol value "tcp" uses the plain configuration. Any other value
			// needs a client key alias and password to build a client certificate, and if either
			// is missing the run logs the error and returns 5.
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
			
			String prevKey = "";
			
			NAECertificate pCert = null;
			NAEPrivateKey pPvt = null;
			NAEPublicKey pPub = null;
			byte [] k = null;
				
			NAEKey[] keylist = NAEKey.getKeys(session);
			
			int matchingKeys = 0;
			int exportedKeys = 0;
			int nonExportableKeys = 0;
			int wrongTypeKeys = 0;
			int errorKeys = 0;
		
			NAEKey wkeyObj = null;
			String wkey = null;
			
			//if there are keys and a wrapping key is named, export the wrapping key
			if (keylist.length > 0 ) {
			
				// The wrapping key is fetched only when its name is not the literal string "null",
				// the provider is not the IBM provider name and HSM key wrap is exactly "on". If
				// it is not exportable or its export returns null, wkey stays null and the keys
				// are exported without it.
				if (!vkeyname.equals("null") 
						&& !kOpts.getksprovider().equals( kOpts.getibmProviderName() ) 
						&& kOpts.getkshsmkeywrap().equals("on")) {
					try {   	
						//get the key used to wrap the exported keys
						wkeyObj = NAEKey.getSecretKey(vkeyname, session);
						
						if (wkeyObj.isExportable()) {    			
							k = null;
							k = wkeyObj.export();
							if (k != null) {
								wkey = TTLVUtil.toHexString(k);					
							}
						}									
					} catch (Exception e) {

						// A failure here ends the whole run with -1 after closing the session and
						// the log, before any key is examined.
						out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
								.format(new Timestamp(d.getTime()))
								+ " ERROR!!!-" + e.toString() + "\n");

						retCode = -1;
						e.printStackTrace();
						session.closeSession();
						out.close();
						return retCode;
					}
				}
			} //if (keylist.length > 0)
				
				
				
			Hashtable<String, String> selectattribs = null;
			Enumeration<String> keys = null;
			String key = null, value = null;
			CustomAttributes ca = null;
			
			//export the asymmetric keys whose custom attribute matches
			//note that only keys with custom attributes will be exported 
			for (int i=0; i<keylist.length; i++) {
				
				// Symmetric entries are always examined. An asymmetric entry is skipped when its
				// name equals that of the entry examined just before it, so for names A, A, B each
				// key is handled once, while A, B, A examines A twice.
				if (keylist[i].isSymmetric() || !prevKey.equals(keylist[i].getName())) {
			
					prevKey = keylist[i].getName();
					ca = keylist[i].getCustomAttributes();
					// Keys without custom attributes can never match and pass without being
					// counted.
					if (ca != null)
					{
						selectattribs = ca.getAttributes();
						keys = selectattribs.keys();
						while (keys.hasMoreElements()) {
							key = keys.nextElement();
							value = selectattribs.get(key);
				
							// Name and value must both match exactly, case included. A Hashtable
							// holds each attribute name once, so a key matches at most once.
							if (key.equals(attrname) && value.equals(attrvalue)) {
								++matchingKeys;
								// Resetting to 0 on each match keeps an earlier key's export error
								// from deciding this key's outcome.
								retCode = SUCCESS;
		            
								//if key is to be exported...
								if (keylist[i].isExportable() && !keylist[i].isSymmetric()) {
									pPub = NAEKey.getPublicKey( keylist[i].getName() , session);
									pPvt = NAEKey.getPrivateKey( keylist[i].getName() , session);
									pCert = null;
									// When the name passes isvkeyName no certificate is requested,
									// and null is passed on.
									if (!kOpts.isvkeyName(keylist[i].getName())) 
										pCert = new NAECertificate(keylist[i].getName(), session);

									// In file mode each key gets a fresh buffer that WriteDataPath
									// writes under fspec. Otherwise the same buffer object is
									// passed for every key and shown only after the loop.
									if (WriteToFile) {
										buffersb = new StringBuffer();
										retCode = kWriter.GetAsymKeyData(keylist[i], buffersb, vkeyname, pPub, pPvt, pCert, wkey);
										if (retCode == SUCCESS)
											retCode = kWriter.WriteDataPath(buffersb, keylist[i].getName(), fspec);
									} else {
										retCode = kWriter.GetAsymKeyData(keylist[i], buffersb, vkeyname, pPub, pPvt, pCert, wkey);
									}
								
									if (retCode == SUCCESS) {
										exportedKeys+=1;

										out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
												.format(new Timestamp(d.getTime()))
												+ " Extracting Pub/Pvt key by attribute "
												+ keylist[i].getName() + "\n");						
									
										// Overwritten on each successful export, so the fields end
										// up holding the shared buffer as it stood after the last
										// one.
										if (!WriteToFile) {
											inBuff_len = buffersb.length();
											inBuff_str = buffersb.toString();
										}
									} else {
										out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
												.format(new Timestamp(d.getTime()))
												+ " ERROR!!! writing key data-"
												+ KSWriters.wError + "\n");
										errorKeys+=1;
									}
								} else {
									if (keylist[i].isSymmetric()) {
										wrongTypeKeys+=1;
										out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
											.format(new Timestamp(d.getTime()))
											+ " INFO!!! skipping symmetric key "
											+ keylist[i].getName() + "\n");
									} else {
										nonExportableKeys+=1;
										out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
											.format(new Timestamp(d.getTime()))
											+ " INFO!!! skipping non-exportable key data "
											+ keylist[i].getName() + "\n");
									}
								}
							}
						} //while(keys)
					} //if (ca != null)
				} //if (keylist[i].isSymmetric() || !prevKey.equals(keylist[i].getName()))
			
			} //for ()
			
			// Outcomes are checked in order: no keys at all gives 11, no attribute match gives 7,
			// matches but no exports gives 12, and only then are the skip counts weighed.
			if (keylist.length <= 0) {
				retCode=NO_KEYS;
				out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new Timestamp(d.getTime()))
						+ " ERROR!!! extracting keys - no keys found for user\n");
				System.err.println("ERROR!!! extracting keys - no keys found\n");
			} else if (matchingKeys <= 0) {
				retCode=NO_MATCHING_KEYS;
				out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new Timestamp(d.getTime()))
						+ " ERROR!!! extracting keys - no matching keys found for attribute\n");
				System.err.println("ERROR!!! extracting keys - no matching keys found\n");
			} else if (exportedKeys <= 0) {
				retCode=KEYS_NOT_EXPORTED;
				out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new Timestamp(d.getTime()))
						+ " ERROR!!! extracting keys - no keys exported\n");
				System.err.println("ERROR!!! extracting keys - no keys exported\n");
			} else {
				out.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
						.format(new Timestamp(d.getTime()))
						+ " INFO!!! Keys: Total="+keylist.length+" Matched Keys="+matchingKeys+" Exported="+exportedKeys
						+" Not Exportable="+nonExportableKeys
	    	    		+" Wrong Type= "+wrongTypeKeys + "\n");
				
				System.err.println("INFO!!! Keys: Total="+keylist.length+" Matched Keys="+matchingKeys+" Exported="+exportedKeys
						+" Not Exportable="+nonExportableKeys
	    	    		+" Wrong Type= "+wrongTypeKeys + "\n");
				
				// For example, 1 exported, 2 non-exportable and 0 wrong type gives 15, and skips
				// of both kinds give 14. With no skips, retCode keeps the result of the last
				// matched key, either 0 or the writer's error code.
				if ((nonExportableKeys > 0) && (wrongTypeKeys <= 0)) 
					retCode = KEYS_NOT_EXPORTABLE;
				else if ((nonExportableKeys <= 0) && (wrongTypeKeys > 0))
					retCode = KEYS_WRONG_TYPES;
				else if ((nonExportableKeys > 0) && (wrongTypeKeys > 0))
					retCode = KEYS_MIXED_TYPES;
				
				// The collected buffer is shown only in in-memory mode, and only when no key
				// failed to export.
				if (errorKeys == 0 && (!WriteToFile)) {
					kCrypt.ShowBufferData(buffersb);
				}
			}
			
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
	 * Forcing file mode before Altmain means a command-line run writes files unless the
	 * configuration says otherwise. Altmain's result becomes the JVM exit status.
	 */
	public static void main(String[] args)  throws Exception {
		
		WriteToFile = true;
		GetAsymKeyByAttr hAK = new GetAsymKeyByAttr();
		System.exit(hAK.Altmain(args));
	}	
}
