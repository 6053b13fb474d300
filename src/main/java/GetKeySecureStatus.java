/*
 * Checks whether a user can open an NAE session with the configured server, and appends a
 * timestamped pass or fail line to a log file. main sets WriteToFile and hands the arguments to
 * Altmain. Altmain reads a username, a password and a config file name, and checks the version and
 * config through KSOptions. It then opens the log in append mode, sets the system properties and
 * registers IngrianProvider, and only after that builds the session config and connects. The
 * result is 0 on success, -1 if building or connecting throws, or a GETKS_ code when the run stops
 * early.
 */
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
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
 * 
 * It checks the connection status to KeySecure and logs the result
 * 
 */
public class GetKeySecureStatus {
	/**
	 * main sets this to true. Altmain replaces it with whether the config value equals "on", and
	 * leaves it unchanged when that value is null.
	 */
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
		int rc = 0;
		NAESession session = null;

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
		// With fewer than three arguments, help is printed and 8 (GETKS_USAGE) is returned before
		// any file or session is touched. Arguments after the third are ignored.
		if (args.length < 3) {
			kOpts.ShowHelpGetKeySecureStatus();
			return (GETKS_USAGE);
		}

		username = args[0];
		password = args[1];
		filename = args[2];

		if (!kOpts.CheckVersion())
			return (GETKS_VERSION);

		// Any nonzero ReadConfig result becomes 10 (GETKS_PROPERTIES_ERROR). On success rc stays
		// 0, which is the default return value.
		if ((rc = kOpts.ReadConfig(filename)) != 0) {
			return (GETKS_PROPERTIES_ERROR);
		}
		kOpts.ShowAllSettings();
		/**********************************************************************
		 * INITIALIZE LOG FILES
		 ***********************************************************************/
		if (kOpts.getkswritetofile() != null) {
			WriteToFile = kOpts.getkswritetofile().equals("on");
		}

		// The time is taken once, so every log line from this run carries the same timestamp.
		Date dO = new Date();
		File file = new File(kOpts.getkslogfile());
		if (!file.exists()) {
			file.createNewFile();
		}
		// The second argument opens the log in append mode, so entries from earlier runs are kept.
		FileWriter fw = new FileWriter(file.getPath(), true);
		BufferedWriter bw = new BufferedWriter(fw);

		/**********************************************************************
		 * SETUP ENVIRONMENT
		 **********************************************************************/
		if (kOpts.getkspropertiesfile() != null)
			System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());
		Security.addProvider(new IngrianProvider());

		try {
			char[] clientKeyPassword = null;

			SessionLevelConfig config = null; // TCP case
			// Only the exact string "tcp" builds a plain config. Any other protocol value requires
			// a client certificate.
			if (kOpts.getksprotocol().equals("tcp")) {
				config = new SessionLevelConfig(kOpts.getkspropertiesfile());
			} else { // HTTPS
				// If the alias or its password is missing, the log is closed and 5
				// (GETKS_MISSING_CMD_PARAMS) is returned without any connection attempt.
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
			// This is reached only when getSession did not throw, so the pass line is logged
			// before the session is closed.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime()))
					+ " INFO!!!-Connection status check passed.\n");
			session.closeSession();
		} catch (Exception e) {
			// Failures in certificate setup, in getSession or in closeSession all land here and
			// turn rc into -1.
			bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dO.getTime())) + " ERROR!!!-Connection status check failed: "
					+ e.toString() + "\n");
			rc = -1;
			e.printStackTrace();
		}
		bw.close();
		return (rc);
	}

	/**
	 * It implements the main method representing entry main(point) of the application
	 */
	public static void main(String[] args) throws Exception {
		int rc = 0;

		WriteToFile = true;

		rc = new GetKeySecureStatus().Altmain(args);
		// Altmain's code becomes the process exit status.
		System.exit(rc);
	}

}// END
