/*
 * Exports every symmetric, exportable key whose custom attribute, named on the command line, holds
 * a given value, and counts the keys it skips. Altmain reads seven arguments, loads configuration
 * through KSOptions and opens an append-mode log. It then swaps providers through KSCrypto,
 * registers IngrianProvider and opens an NAE session. When a wrapping key name other than "null"
 * is given and the provider and HSM-wrap settings allow it, that key is exported as hex and passed
 * to KSWriters with each matched key. Depending on WriteToFile, each match is written through
 * WriteDataPath or gathered in one shared buffer, and the final counts choose the return code.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * It implements the methods for extracting Keys
 * 
 */
public class GetKeysByAttr {
	public static boolean WriteToFile = false;
	public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;

	/**
	 * These hold the shared buffer's text and length after the latest successful export when
	 * output is not going to files. They are reset before the key loop.
	 */
	public String inBuff_str = null;
	public int inBuff_len = 0;
	public static String PK_JNI_version = null;

	public int Altmain(String[] args) throws Exception {
		String username = null;
		String password = null;
		String filename = null;
		String attr = null;
		String defval = null;
		String fname = null;
		String wrapKeyName = null;
		int rc = 0;
		CustomAttributes ca =null;

		int GETKS_MISSING_CMD_ARGS = 1;
		int GETKS_CONNECT_FAIL = 2;
		int GETKS_NO_ACTION = 3;
		int GETKS_UNDETERMINED_ERROR = 4;
		int GETKS_MISSING_CMD_PARAMS = 5;
		int GETKS_KEY_PARSE_ERROR = 7;
		int GETKS_USAGE = 8;
		int GETKS_VERSION = 9;
		int GETKS_PROPERTIES_ERROR = 10;
		int GETKS_NO_KEYS = 11;
		int GETKS_NOT_EXPORT = 12;
		int GETKS_WRONG_TYPE = 13;
		int GETKS_NONE_EXPORT = 14;
		int GETKS_ALL_NOT_EXPORT = 15;

		wError = null;
		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);
		PK_JNI_version = kOpts.getversion();
		// All seven arguments are required. With fewer, help is printed and 8 (GETKS_USAGE) is
		// returned.
		if (args.length < 7) {
			kOpts.ShowHelpGetKeysByAttr();
			return (GETKS_USAGE);
		}

		username = args[0];
		password = args[1];
		filename = args[2];
		attr = args[3];
		defval = args[4];
		fname = args[5];
		// The literal string "null" here means no wrapping key. It is compared by value below, not
		// checked for a null reference.
		wrapKeyName = args[6];


		if (!kOpts.CheckVersion())
			return (GETKS_VERSION);

		if ((rc = kOpts.ReadConfig(filename)) != 0) {
			return (GETKS_PROPERTIES_ERROR);
		}
		kOpts.ShowAllSettings();
		/**********************************************************************
		 * INITIALIZE OUTPUTS
		 ***********************************************************************/
		if (kOpts.getkswritetofile() != null)
			WriteToFile = kOpts.getkswritetofile().equals("on");

		Date dO = new Date();
		File file = new File(kOpts.getkslogfile());
		if (!file.exists()) {
			file.createNewFile();
		}
		FileWriter fw = new FileWriter(file.getPath(), true);
		BufferedWriter bw = new BufferedWriter(fw);

		/**********************************************************************
		 * SWAP PROVIDERS AND SETUP ENVIRONMENT
		 **********************************************************************/
		kCrypt.SwapProviders();
		if (kOpts.getkspropertiesfile() != null)
			System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());
		Security.addProvider(new IngrianProvider());

		kCrypt.ShowProviders();
		NAESession session = null;
		try {
			char[] clientKeyPassword = null;

			SessionLevelConfig config = null; // TCP case
			if (kOpts.getksprotocol().equals("tcp")) {
				config = new SessionLevelConfig(kOpts.getkspropertiesfile());
			} else { // HTTPS
				if ((kOpts.getksclientkeyalias() == null) || (kOpts.getksclientkeypassword() == null)) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");
					bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
							+ " ERROR!!! Missing client key alias or password.\n");
					bw.close();
					return (GETKS_MISSING_CMD_PARAMS);
				}
				clientKeyPassword = kOpts.getksclientkeypassword().toCharArray();

				NAEClientCertificate clientCert = new NAEClientCertificate(kOpts.getksclientkeyalias(), clientKeyPassword);
				config = new SessionLevelConfig(kOpts.getkspropertiesfile(), clientCert);
			}

			/**********************************************************************
			 * CONNECT TO KEYSECURE
			 **********************************************************************/
			session = NAESession.getSession(username, password.toCharArray(), config);

			NAEKey[] keys = null;
			StringBuffer key_buffer = new StringBuffer();

			inBuff_str = null;
			inBuff_len = 0;
			// The keys come back as an array. An empty array skips the wrapping step and the loop,
			// and is reported afterwards as 11 (GETKS_NO_KEYS).
			keys = NAEKey.getKeys(session);
			String defKey = null;
			ca = null;
			// The wrapping key is fetched only when at least one key exists and a name was given.
			// The provider must also differ from getibmProviderName() and kshsmkeywrap must equal
			// "on"; otherwise defKey stays null.
			if ((keys.length > 0) && (!wrapKeyName.equals("null"))) {
				if ((!kOpts.getksprovider().equals(kOpts.getibmProviderName())) && (kOpts.getkshsmkeywrap().equals("on"))) {
					try {
						NAEKey key = NAEKey.getSecretKey(wrapKeyName, session);
						// A wrapping key that is not exportable leaves defKey null without an
						// error.
						if (key.isExportable()) {
					        byte[] keyBytes = null;
					        keyBytes = key.export();
					        if (keyBytes != null)
					        	defKey = TTLVUtil.toHexString(keyBytes);
						}
					} catch (Exception e) {
						// A failed lookup or export of the wrapping key closes the session and the
						// log, and returns -1 before any key is processed.
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
								+ " ERROR!!!-" + e.toString() + "\n");
						rc = -1;
						e.printStackTrace();
						session.closeSession();
						bw.close();
						return (rc);
					}
				}
			}

			int count_exported_keys = 0;
			int count_not_exportable_Keys = 0;
			int count_odd_key_type = 0;
			int count_write_failure = 0;
			int count_matched_key = 0;

			// Keys without custom attributes are skipped. Hashtable keys are unique, so each key
			// can match attr at most once and count_matched_key counts keys, not pairs.
			for (int iKeyCount = 0; iKeyCount < keys.length; iKeyCount++) {
				NAEKey key = keys[iKeyCount];
				ca = key.getCustomAttributes();
				if (ca != null) {
					Hashtable attrs = ca.getAttributes();
					Enumeration e = attrs.keys();
					while (e.hasMoreElements()) {
						// get key-value pair
						String attrName = (String) e.nextElement();
						// Values are cast to String. A non-String value throws, which reaches the
						// outer catch and returns -1.
						String attrValue = (String) attrs.get(attrName);

						if ((attrName.equals(attr)) && (attrValue.equals(defval))) {
							count_matched_key++;
							// rc is reset for each match, so after the loop it holds what the last
							// matched key left. That is the writer's result if the key was
							// exported, otherwise 0.
							rc = 0;
							if ((key.isSymmetric()) && (key.isExportable())) {
								// In file mode each key gets a fresh buffer and is written under
								// its own name. Otherwise every key goes through the one
								// key_buffer, which is shown once after the loop.
								if (WriteToFile) {
									StringBuffer file_buffer = new StringBuffer();
									rc = kWriter.GetSecretKeyDataO(key, file_buffer, 0, wrapKeyName, defKey);
									if (rc == 0) {
										rc = kWriter.WriteDataPath(file_buffer, key.getName(), fname);
									}
								} else
									rc = kWriter.GetSecretKeyDataO(key, key_buffer, 0, wrapKeyName, defKey);

								if (rc == 0) {
									count_exported_keys++;
									bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " Extracting secret key by attribute "
											+ key.getName() + "\n");
									// This refreshes after each successful export, so it always
									// reflects the buffer after the latest one.
									if (!WriteToFile) {
										inBuff_len = key_buffer.length();
										inBuff_str = key_buffer.toString();
									}
								} else {
									bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!! writing key data-"
											+ KSWriters.wError + "\n");
									count_write_failure++;
								}
							} else if (key.isSymmetric()) {
								count_not_exportable_Keys++;
								bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " INFO!!! skipping non-exportable key data "
										+ key.getName() + "\n");
							} else {
								count_odd_key_type++;
								bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " INFO!!! skipping non-symmetric key "
										+ key.getName() + "\n");
							}
						} // end of matched attribute
					}
				}

			} // end of for-loop statement
			// The first check that applies wins: no keys (11), then no match (7), then nothing
			// exported (12). For example, 5 keys with 2 matched and 0 exported returns 12.
			if (keys.length <= 0) { // empty list
				rc = GETKS_NO_KEYS;
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
						+ " ERROR!!! extracting keys - no keys found for user\n");
				System.err.println("ERROR!!! extracting keys - no keys found" + "\n");
			} else if (count_matched_key <= 0) {
				rc = GETKS_KEY_PARSE_ERROR;
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
						+ " ERROR!!! extracting keys - no matching keys found for attribute\n");
				System.err.println("ERROR!!! extracting keys - no matching keys found" + "\n");
			} else if (count_exported_keys <= 0) {
				rc = GETKS_NOT_EXPORT;
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
						+ " ERROR!!! extracting keys - no keys exported\n");
				System.err.println("ERROR!!! extracting keys - no keys exported" + "\n");
			} else {
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " INFO!!! Keys: Total=" + keys.length + " Matched Keys="
						+ count_matched_key + " Exported=" + count_exported_keys + " Not Exportable=" + count_not_exportable_Keys
						+ " Wrong Type= " + count_odd_key_type + "\n");
				System.err.println(
						"INFO!!! Keys: Total=" + keys.length + " Matched Keys=" + count_matched_key + " Exported=" + count_exported_keys + " Not Exportable="
								+ count_not_exportable_Keys + " Wrong Type= " + count_odd_key_type + "\n");
				// The skip counts override rc even when some keys were exported. Exported=1, Not
				// Exportable=2, Wrong Type=0 gives 15 (GETKS_ALL_NOT_EXPORT). Only wrong-type
				// skips give 13, and both kinds give 14.
				if ((count_not_exportable_Keys > 0) && (count_odd_key_type == 0))
					rc = GETKS_ALL_NOT_EXPORT;
				else if ((count_not_exportable_Keys <= 0) && (count_odd_key_type > 0))
					rc = GETKS_WRONG_TYPE;
				else if ((count_not_exportable_Keys > 0) && (count_odd_key_type > 0))
					rc = GETKS_NONE_EXPORT;

				// The gathered buffer is shown only when no write failed and output is not going
				// to files.
				if ((count_write_failure == 0) && (!WriteToFile))
					kCrypt.ShowBufferData(key_buffer);

			}

			/**********************************************************************
			 * DISCONNECT FROM KEYSECURE
			 **********************************************************************/
			session.closeSession();

		} catch (Exception e) {
			// Any exception after setup, including a failed getSession, sets rc to -1 and is
			// logged with its text.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!!-" + e.toString() + "\n");
			rc = -1;
			e.printStackTrace();
			if (session != null) session.closeSession();
		}
		bw.close();
		return (rc);
	}

	/**
	 * It implements the main method representing entry main(point) of the application
	 */
	public static void main(String[] args) throws Exception {
		int rc = 0;

		// main always sets this to true. A caller that invokes Altmain directly keeps false unless
		// the config sets kswritetofile to "on".
		WriteToFile = true;

		rc = new GetKeysByAttr().Altmain(args);
		System.exit(rc);
	}

}
