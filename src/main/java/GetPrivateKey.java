/*
 * Exports one private key, given by name and an optional version, from an NAE session, and either
 * writes it to a file or keeps it in memory. Altmain takes six arguments plus an optional seventh
 * version, loads configuration through KSOptions and opens an append-mode log. It then swaps
 * providers through KSCrypto and registers IngrianProvider before opening the session. If the
 * named key is exportable, an optional wrapping key is exported as hex and passed with the private
 * key to KSWriters.GetPrivateKeyData. The filled buffer then goes either to WriteData or to
 * inBuff_str, inBuff_len and ShowBufferData. A non-exportable key returns 4, and exceptions return
 * -1.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
import com.ingrian.security.nae.NAESession;
import com.ingrian.security.nae.SessionLevelConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * It implements the methods for extracting Keys
 * 
 */
public class GetPrivateKey {
	public static boolean WriteToFile = false;
	public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;

	public String inBuff_str = null;
	public int inBuff_len = 0;
	public static String PK_JNI_version = null;

	/**
	 * It implements the execution of the application.
	 */
	public int Altmain(String[] args) throws Exception {
		String username = null;
		String password = null;
		String filename = null;
		String skeyname = null;
		String fname = null;
		String wrapKeyName = null;
		String wrapKeyData = null;
		String version = null;

		int rc = 0;
		NAEPrivateKey versionedKey = null;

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
		// Six arguments are required. With fewer, help is printed and 8 (GETKS_USAGE) is returned.
		if (args.length < 6) {
			kOpts.ShowHelpGetPrivateKey();
			return (GETKS_USAGE);
		}

		username = args[0];
		password = args[1];
		filename = args[2];
		skeyname = args[3];
		fname = args[4];
		wrapKeyName = args[5];
		// A version is read only when there are exactly seven arguments. With eight or more,
		// version stays null and the unversioned path is taken.
		if (args.length == 7)
			version = args[6];

		if (!kOpts.CheckVersion())
			return (GETKS_VERSION);

		// Any nonzero ReadConfig result becomes 10 (GETKS_PROPERTIES_ERROR). On success rc stays
		// 0.
		if ((rc = kOpts.ReadConfig(filename)) != 0) {
			return (GETKS_PROPERTIES_ERROR);
		}
		kOpts.ShowAllSettings();
		/**********************************************************************
		 * INITIALIZE OUTPUT FILES
		 ***********************************************************************/
		if (kOpts.getkswritetofile() != null)
			WriteToFile = kOpts.getkswritetofile().equals("on");

		Date dO = new Date();
		// The log file is created if absent and opened below in append mode. All its lines use the
		// single timestamp captured just above.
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
				// If the alias or its password is missing, the log is closed and 5
				// (GETKS_MISSING_CMD_PARAMS) is returned before any connection.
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
			// Both branches make the same call. The protocol only changes how config was built
			// above.
			if (kOpts.getksprotocol().equals("tcp")) {
				session = NAESession.getSession(username, password.toCharArray(), config);
			} else {
				session = NAESession.getSession(username, password.toCharArray(), config);
			}
			StringBuffer key_buffer = new StringBuffer();
			inBuff_str = null;
			inBuff_len = 0;

			// The key is looked up by its bare name first. Its exportability decides whether
			// anything is exported, including on the versioned path.
			NAEKey privateKey = NAEKey.getPrivateKey(skeyname, session);
			if (privateKey.isExportable()) {
				// Unlike in GetKeysByAttr, a failure fetching or exporting the wrapping key is not
				// handled here. It reaches the outer catch and returns -1.
				if (!wrapKeyName.equals("null")) {
					if ((!kOpts.getksprovider().equals(kOpts.getibmProviderName())) && (kOpts.getkshsmkeywrap().equals("on"))) {
						NAEKey key = NAEKey.getSecretKey(wrapKeyName, session);
						// A wrapping key that is not exportable leaves wrapKeyData null with no
						// error.
						if (key.isExportable()) {
					        byte[] keyBytes = null;
					        keyBytes = key.export();
					        if (keyBytes != null)
					        	wrapKeyData = TTLVUtil.toHexString(keyBytes);
						}
					}
				}

				// The unversioned path is used when the key is not versioned or no version was
				// given. A versioned key with version "2" instead takes the else branch.
				if (!privateKey.isVersioned() || version == null) {
					rc = kWriter.GetPrivateKeyData(privateKey, key_buffer, wrapKeyName, wrapKeyData);
					if (rc == 0) {
						if (WriteToFile)
							rc = kWriter.WriteData(key_buffer, fname);
						else {
							inBuff_len = key_buffer.length();
							inBuff_str = key_buffer.toString();
							kCrypt.ShowBufferData(key_buffer);
						}
					}
					// A nonzero rc from either GetPrivateKeyData or WriteData is logged the same
					// way, as a key-data write error.
					if (rc == 0) {
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " Extracting PKCS#1 private key " + skeyname + "\n");
					} else {
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "\n");
					}
				} else {
					// The versioned key is requested by name, '#' and version; for example, key
					// "pk" and version "3" give "pk#3".
					versionedKey = NAEKey.getPrivateKey(skeyname + "#" + version, session);
					rc = kWriter.GetPrivateKeyData(versionedKey, key_buffer, wrapKeyName, wrapKeyData);
					if (rc == 0) {
						if (WriteToFile)
							rc = kWriter.WriteData(key_buffer, fname);
						else {
							inBuff_len = key_buffer.length();
							inBuff_str = key_buffer.toString();
							kCrypt.ShowBufferData(key_buffer);
						}
					}
					if (rc == 0) {
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " Extracting versioned PKCS#1 private key " + skeyname + "#"
								+ version + "\n");
					} else {
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "\n");
					}
				}

			} else {
				System.err.println("ERROR!!! non-exportable key data " + skeyname + "\n");
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!! non-exportable key data " + skeyname + "\n");
				// This returns 4 (GETKS_UNDETERMINED_ERROR). Nothing is written and no wrapping
				// key is fetched.
				rc = GETKS_UNDETERMINED_ERROR;
			}

			/**********************************************************************
			 * DISCONNECT FROM KEYSECURE
			 **********************************************************************/
			session.closeSession();

		} catch (Exception e) {
			// Any exception after setup, including a failed lookup of the named or versioned key,
			// sets rc to -1.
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

		// main always sets this to true. A direct caller of Altmain keeps false unless the config
		// sets kswritetofile to "on".
		WriteToFile = true;

		rc = new GetPrivateKey().Altmain(args);
		System.exit(rc);
	}

}
