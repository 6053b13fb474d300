/*
 * Exports one asymmetric key pair, named on the command line, either to a file or to the buffer
 * display. Altmain uses the same setup as the attribute export: argument check, KSOptions
 * configuration, an append-mode log, provider setup and an NAESession with a client certificate
 * unless the protocol is tcp. It then loads the certificate, public key and private key and may
 * export a wrapping key. Everything is passed to KSWriters.GetAsymKeyData before the result is
 * written or shown and the outcome is logged.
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
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetAsymKey {
	public static boolean WriteToFile = false;
	public static String wError = null;
	public KSOptions kOpts= null ;
	public static KSWriters kWriter = null ;
	public static KSCrypto kCrypt =null ;
	public String inBuff_str= null;
	public int inBuff_len= 0;

	public static String PK_JNI_version = null ;

	public int Altmain(String[] args) throws Exception {

		int  SUCCESS=0,ERROR_BAD_DATA=1,ERROR_GENERATION_FAILED=2,
			ERROR_NON_EXPORTABLE_DATA=3,ERROR_NOT_ENOUGH_ARGS=8,ERROR_VERSION_CHECK=9,
			ERROR_CONFIG_CHECK=10,ERROR_NO_KEYS=11,ERROR_NO_KEY_EXPORTED=12,ERROR_MISSING_PARAMS=5,
			ERROR_WRONG_KEY_TYPE=13, ERROR_NO_MATCHING_KEYS=7,ERROR_NON_EXPORTABLE_ERR=4,
			ERROR_BOTH=14,ERROR_NON_EXPORTABLE_ONLY=15 ;

		int rv = SUCCESS;
		wError=null;
		String importkey= null;
		kOpts = new KSOptions();
		kWriter = new KSWriters(kOpts, wError);
		kCrypt = new KSCrypto(kOpts, wError);
		PK_JNI_version = kOpts.getversion();

		// Fewer than six arguments prints help and returns 8; arguments past the sixth are never
		// read.
		if (args.length < 6) {
			kOpts.ShowHelpGetAsymKey();
			return (ERROR_NOT_ENOUGH_ARGS);
		}

		final String username = args[0];
		final String password = args[1];
		final String propertiesFile = args[2];
		final String keyName = args[3];
		final String filename = args[4];
		final String importKeyName= args[5];

		// Check version and read configuration
		if (kOpts.CheckVersion() != true ) return (ERROR_VERSION_CHECK);
		// Configuration must be read before the log path, protocol or provider getters are used.
		// Any nonzero ReadConfig result maps to 10.
		if ((rv=kOpts.ReadConfig(propertiesFile)) != 0) return (ERROR_CONFIG_CHECK);
		kOpts.ShowAllSettings();
		// Destination File
		if (kOpts.getkswritetofile() != null) WriteToFile= kOpts.getkswritetofile().equals("on");
		// Taken once, so all log lines of this run share one timestamp.
		Date date= new java.util.Date();
		// Open or create the log file
		File logfile = new File(kOpts.getkslogfile());
		if (!logfile.exists()) logfile.createNewFile();

		FileWriter fw = new FileWriter(logfile.getPath(), true);
		BufferedWriter bw = new BufferedWriter(fw);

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
			// Non-tcp protocols need a client key alias and password to build the client
			// certificate. Without them the run logs and returns 5 before a session is opened.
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
			// Stays null when isvkeyName accepts keyName, and is passed to GetAsymKeyData either
			// way.
			NAECertificate cert =null;
			// Fetch the certificate from the session unless the name is a vkey name
			if (!kOpts.isvkeyName(keyName)) cert = new NAECertificate(keyName,sess);
			// Both halves are looked up under the same name. A failed lookup goes to the outer
			// handler and returns -1.
			NAEPublicKey pub = NAEKey.getPublicKey(keyName, sess);
			NAEPrivateKey priv= NAEKey.getPrivateKey(keyName, sess);

			// Only the public key's exportable flag controls the export; when it is false nothing
			// is written and the result is 4.
			if (pub.isExportable()) {
					// The literal string null means no wrapping key. Otherwise a wrapping key is
					// exported under the same provider and key-wrap conditions as the attribute
					// export. A failure here goes to the outer handler rather than returning
					// early.
					if (!importKeyName.equals("null")) {
						if (!kOpts.getksprovider().equals(kOpts.getibmProviderName()) && kOpts.getkshsmkeywrap().equals("on")) {
							NAEKey nsk = NAEKey.getSecretKey(importKeyName, sess);
							if (nsk.isExportable()) {
								byte[] k = null;
							  		k =	nsk.export();
									if (k != null) importkey= TTLVUtil.toHexString(k);
							}
						}
					}
					// A nonzero result skips the write and is logged as a write error.
					rv = kWriter.GetAsymKeyData(pub, export, importKeyName, pub, priv, cert, importkey );
					if (rv == SUCCESS ) {
						// File mode writes the whole buffer to the given filename. Buffer mode
						// records the data in inBuff_str and inBuff_len and shows it.
						if (WriteToFile) {
							rv= kWriter.WriteData(export,  filename);
						} else {
							inBuff_len=export.length() ;
							inBuff_str = export.toString();
							kCrypt.ShowBufferData(export);
						}
					}
					if (rv == SUCCESS)
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " Extracting key pair " + keyName + "\n");
					else
						bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! writing key data-" + KSWriters.wError + "\n");
			} else {
				System.err.println("ERROR!!! non-exportable key data " + keyName + "\n");
				bw.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.sql.Timestamp(date.getTime())) + " ERROR!!! non-exportable key data " + keyName + "\n");
				rv=ERROR_NON_EXPORTABLE_ERR;
			}
			sess.closeSession();

		} catch (Exception e) {
			// Any exception from session setup through export is logged and yields -1.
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
		// Command-line runs default to file output unless the kswritetofile setting says
		// otherwise. The returned status becomes the exit code.
		WriteToFile=true;
		GetAsymKey mainfunc = new GetAsymKey();
		rv=mainfunc.Altmain(args);
		System.exit(rv);
	}
}
