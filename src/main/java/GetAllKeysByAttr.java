/*
 * Exports every secret key that carries a given custom attribute name and value, either into one
 * file per key or into one shared buffer that is shown at the end. Altmain checks the arguments,
 * reads configuration through KSOptions and opens an append-mode log. It then sets up providers
 * and system properties and opens an NAESession, with a client certificate unless the protocol is
 * tcp. Next it may export a wrapping key, scans every key the session returns, and turns the
 * tallies into a numeric status. The static WriteToFile flag, kWriter and kCrypt are shared for
 * the run; main sets the flag before the call, and configuration can replace it.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.CustomAttributes;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class GetAllKeysByAttr {
	/**
	 * Chooses per-key files over the shared buffer. main sets it true, but inside Altmain a
	 * kswritetofile setting, when present, replaces it.
	 */
	public static boolean WriteToFile = false;
	public static String wError = null;
	public KSOptions kOpts= null ;
	public static KSWriters kWriter = null ;
	public static KSCrypto kCrypt =null ;
	/**
	 * In buffer mode, holds a snapshot of the shared export buffer and its length after the latest
	 * successful export. It stays null and 0 in file mode or when nothing is exported.
	 */
	public String inBuff_str= null;
	public int inBuff_len= 0;

	public static String PK_JNI_version = null ;

	public int Altmain(String[] args) throws Exception {

		// Status codes returned to the caller, which main passes straight to System.exit.
		int  SUCCESS=0,ERROR_BAD_DATA=1,ERROR_GENERATION_FAILED=2,
			ERROR_NON_EXPORTABLE_DATA=3,ERROR_NOT_ENOUGH_ARGS=8,ERROR_VERSION_CHECK=9,
			ERROR_CONFIG_CHECK=10,ERROR_NO_KEYS=11,ERROR_NO_KEY_EXPORTED=12,ERROR_MISSING_PARAMS=5,
			ERROR_WRONG_KEY_TYPE=13, ERROR_NO_MATCHING_KEYS=7,ERROR_NON_EXPORTABLE_ERR=4,
			ERROR_BOTH=14,ERROR_NON_EXPORTABLE_ONLY=15 ;

		int rv = SUCCESS;
		wError=null;
		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);
		PK_JNI_version = kOpts.getversion();

		// Fewer than seven arguments prints help and returns 8 before any configuration or session
		// work.
		if (args.length < 7) {
			kOpts.ShowHelpGetAllKeysByAttr();
			return (ERROR_NOT_ENOUGH_ARGS);
		}

		final String username = args[0];
		final String password = args[1];
		final String propertiesFile = args[2];
		final String attribute_key = args[3];
		final String attribute_val = args[4];
		final String filenameBase = args[5];
		final String importKeyName = args[6];
		int secretKeyFmt =0;
		// The format is read only when there are exactly eight arguments, so with nine or more it
		// stays 0. A non-numeric value throws NumberFormatException out of Altmain.
		if (args.length == 8) secretKeyFmt= Integer.parseInt(args[7]);

		// Check version and read configuration
		if (kOpts.CheckVersion() != true ) return (ERROR_VERSION_CHECK);
		// ReadConfig must succeed before any getter below is used, because the log path, protocol
		// and provider settings all come from it. Any nonzero result maps to 10.
		if ((rv=kOpts.ReadConfig(propertiesFile)) != 0) return (ERROR_CONFIG_CHECK);
		kOpts.ShowAllSettings();
		// Destination File
		if (kOpts.getkswritetofile() != null) WriteToFile= kOpts.getkswritetofile().equals("on");
		// Taken once, so every log line written in this run carries this same timestamp.
		Date date= new java.util.Date();

		// Open or create the log file
		File logfile = new File(kOpts.getkslogfile());
		if (!logfile.exists()) logfile.createNewFile();

		// Opened in append mode so entries from earlier runs are kept. Each early return below
		// closes bw itself.
		FileWriter fw = new FileWriter(logfile.getPath(), true);
		BufferedWriter bw = new BufferedWriter(fw);

		// SwapProviders runs before IngrianProvider is registered and before any session is
		// created.
		kCrypt.SwapProviders();

		// Initialize session data
		if (kOpts.getkspropertiesfile() != null)
		  System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

		// Add the ingrian provider. You may need to do this if you are using the
		// IngrianProvider implementation.
		Security.addProvider(new IngrianProvider());
		kCrypt.ShowProviders();
		NAESession sess = null;
		try {
			SessionLevelConfig slconfig = null;
			NAEClientCertificate naecc = null;
			// Plain tcp needs only the properties file. Any other protocol needs a client key
			// alias and password from configuration to build an NAEClientCertificate; without them
			// it logs and returns 5 before a session exists.
			if (kOpts.getksprotocol().equals("tcp")){
				 slconfig = new SessionLevelConfig(kOpts.getkspropertiesfile());
			} else {
				if (kOpts.getksclientkeyalias() == null || kOpts.getksclientkeypassword() == null) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! Missing client key alias or password.\n");
					bw.close();
					return ERROR_MISSING_PARAMS;
				}
				naecc= new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray());
				slconfig = new SessionLevelConfig(kOpts.getkspropertiesfile(), naecc);
			}
			sess =NAESession.getSession(username, password.toCharArray(), slconfig);

			java.lang.StringBuffer export=  new java.lang.StringBuffer();
			inBuff_str= null;
			inBuff_len= 0;
			String importkey= null;
			NAEKey[] keys = NAEKey.getKeys(sess);
			// The literal string null as the seventh argument means no wrapping key. The wrapping
			// key is exported only when keys exist, the configured provider differs from
			// getibmProviderName and hsm key wrap is on. If that key is not exportable, importkey
			// stays null.
			if ((keys.length > 0 ) && (!importKeyName.equals("null")) ) {
					if (!kOpts.getksprovider().equals(kOpts.getibmProviderName()) && kOpts.getkshsmkeywrap().equals("on")) {
						try {
							NAEKey nsk = NAEKey.getSecretKey(importKeyName, sess);
							if (nsk.isExportable()) {
								byte[] k = null;
							  		k =	nsk.export();
									if (k != null) importkey= TTLVUtil.toHexString(k);
							}
						} catch (Exception e) {
							// A failure while fetching the wrapping key closes the session and the
							// log and returns -1 at once. Later failures fall to the outer handler
							// instead.
							bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!!-" + e.toString() + "\n");
							rv = -1;
							e.printStackTrace();
							sess.closeSession();
							bw.close();
							return rv;
						}
					}
			}
			// Summary counters. Each matched key adds to exactly one of exported, writeKeyError,
			// nonexportable or wrongKeyType.
			int exported=0,nonexportable=0, matched=0;
			int wrongKeyType=0,writeKeyError=0;
			for (int i = 0; i < keys.length; ++ i) {
				NAEKey key = keys[i];
				// test for attribute and value
				CustomAttributes custom_attr = key.getCustomAttributes();
				if (custom_attr != null) {
					// Hashtable keys are unique, so at most one entry can equal attribute_key, and
					// each key is matched at most once.
					Hashtable attrs=custom_attr.getAttributes();
					Enumeration<String> names;
							names = attrs.keys();
					String cmp_str = null;
					while(names.hasMoreElements()) {
						String str = names.nextElement();
						cmp_str= (String) attrs.get(str);
						if ( str.equals(attribute_key) && cmp_str.equals(attribute_val) ) {
							matched++;
							rv = SUCCESS;
							if (key.isSymmetric()) {
								if (key.isExportable()) {
									StringBuffer kData= new StringBuffer();
									// In file mode each key gets its own buffer, written under
									// filenameBase with the key name. Otherwise every key's data
									// is appended to the one shared export buffer.
									if (WriteToFile) {
										rv=kWriter.GetAllSecretKeyData(key, kData, secretKeyFmt, importKeyName, importkey, sess);
										if (rv == SUCCESS ) rv=kWriter.WriteDataPath(kData, key.getName(), filenameBase);
									} else {
										rv=kWriter.GetAllSecretKeyData(key, export, secretKeyFmt, importKeyName, importkey, sess);
									}
									if (rv == SUCCESS) {
										exported++;
										bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " Extracting secret key by attribute " + key.getName() + "\n");
										if (!WriteToFile) {
											// Refreshed after each success, so it ends up holding
											// everything appended so far.
											inBuff_len=export.length() ;
											inBuff_str = export.toString();
										}
									} else {
										bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) +  " ERROR!!! writing key data -" + KSWriters.wError + "\n");
										writeKeyError++;
									}
								} else {
									nonexportable++;
									bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) +  " INFO!!! skipping non-exportable key data " + key.getName() + "\n");
								}
							} else {
								wrongKeyType++;
								bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) +  " INFO!!! skipping non-symmetric key " + key.getName() + "\n");
							}
						}
					}
				}
			}
			// Status is chosen in order: no keys gives 11, no matches gives 7, and nothing
			// exported gives 12. Otherwise both skip kinds give 14, only non-exportable gives 15
			// and only wrong type gives 13. With neither, rv keeps the value from the last matched
			// key. Example: 5 keys, 3 matched, 2 exported, 1 non-exportable and 0 wrong type gives
			// 15.
			if (keys.length <= 0 ) {
				rv=ERROR_NO_KEYS;
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! extracting keys - no keys found for user" +  "\n");
				System.err.println("ERROR!!! extracting keys - no keys found\n");
			} else {
				if (matched <= 0) {
					rv=ERROR_NO_MATCHING_KEYS;
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! extracting keys - no matching keys found for attribute" +  "\n");
					System.err.println("ERROR!!! extracting keys - no matching keys found\n");
				} else if (exported <= 0) {
					rv=ERROR_NO_KEY_EXPORTED;
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! extracting keys - no keys exported" +  "\n");
					System.err.println("ERROR!!! extracting keys - no keys exported\n");
				} else {
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) +  " INFO!!! Keys: Total=" + keys.length + " Matched Keys=" + matched  + " Exported=" + exported + " Not Exportable=" + nonexportable  + " Wrong Type= " + wrongKeyType + "\n");
					System.err.println("INFO!!! Keys: Total=" + keys.length + " Matched Keys=" + matched  + " Exported=" + exported + " Not Exportable=" + nonexportable  + " Wrong Type= " + wrongKeyType +"\n");
					if (nonexportable > 0 && wrongKeyType == 0) rv=ERROR_NON_EXPORTABLE_ONLY;
					else if (nonexportable <= 0 && wrongKeyType > 0) rv=ERROR_WRONG_KEY_TYPE;
					else if (nonexportable > 0 && wrongKeyType > 0) rv=ERROR_BOTH;
					// The shared buffer is shown only in buffer mode, and only when no matched key
					// failed to write.
					if (writeKeyError == 0) {
						if (!WriteToFile) {
							kCrypt.ShowBufferData(export);
						}
					}
				}
			}
			sess.closeSession();

		} catch (Exception e) {
			// Any exception after the log is open, including a failure to create the session, is
			// logged and returns -1.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!!-" + e.toString() + "\n");
			rv = -1;
			e.printStackTrace();
			if (sess != null) sess.closeSession();
		}
		bw.close();
		return rv;
	}

	public static void main(String[] args) throws Exception{
		int rv ;
		rv=0;
		// Command-line runs default to file output; a kswritetofile setting still overrides this
		// inside Altmain.
		WriteToFile=true;
		GetAllKeysByAttr mainfunc = new GetAllKeysByAttr();
		rv=mainfunc.Altmain(args);
		System.exit(rv);
	}
}
