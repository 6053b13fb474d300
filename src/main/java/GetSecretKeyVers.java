/*
 * Command-line tool that fetches a secret key by name from the key server through the NAE library
 * and has KSWriters format its data, together with the open session. The result goes to an output
 * file or to an in-memory buffer shown on screen. Altmain loads settings, opens an append-mode
 * log, registers the provider, opens a session, optionally exports a wrapping key as hex, and logs
 * the outcome. main passes the returned code to System.exit.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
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

public class GetSecretKeyVers {
  ///////////////////////////////////////////////////////////////////////
  //this output display to the PP files or directly at a window
  public static boolean WriteToFile = false;
  /**
   * Cleared at each run and passed to the writer and crypto constructors; the "writing key data"
   * error lines of the log show KSWriters.wError, the writer's own text.
   */
  public static  String wError = null;
  	//options and key values sets
  public KSOptions kOpts = null;
	public static KSWriters	kWriter = null;
	public static KSCrypto kCrypt = null;

	/**
	 * Filled only on the screen path and reset once the session opens, so a caller holding the
	 * instance can read the formatted text afterwards.
	 */
	public String inBuff_str = null;
  public int inBuff_len = 0;
  public static String PK_JNI_version = null;


	/**
	* runs the tool and returns its exit code
	*/
  public int Altmain(String[] args) throws Exception {
    int result = 0;

		// Returned as the exit status: 0 success, 4 non-exportable key, 5 missing certificate
		// data, 8 usage, 9 version check, 10 policy file, and -1 any exception inside the session
		// block.
		final int ks_retok = 0;
		final int ks_nonexportablekey = 4;
		final int ks_fail = -1;

		final int ks_caughttypeerr = 1;
		final int ks_caughtexception = 2;
		final int ks_missfileprs = 3;
		final int ks_missingcertinfo = 5;
		final int ks_encryptfailed = 7;
		final int ks_wrongusage = 8;
		final int ks_wrongversion = 9;
		final int ks_missfilesploc = 10;
		final int ks_verisondataerror = 11;

		final int ks_encryptionerr = 12;
		final int ks_decryptionerr = 13;
		final int ks_sha1check = 14;
		final int ks_jniproviderloop = 15;

    wError = null;
    Date dp = null;
    String hswrap = null;

		kOpts = new KSOptions();
    kWriter = new KSWriters(kOpts, wError);
    kCrypt = new  KSCrypto(kOpts, wError);
    PK_JNI_version = kOpts.getversion();

    // Exactly the first six arguments are used: user, password, policy file, key name, output file
    // and wrapping-key name; any further argument is ignored.
    if (args.length < 6) {
      kOpts.ShowHelpGetSecretKeyVers();
			return(ks_wrongusage);
		}
    String username = args[0];
    String userpwd = args[1];
    String dspolicy  = args[2];
    String kname = args[3];
    String dfile = args[4];
    String wname = args[5];

    if (!kOpts.CheckVersion())
			return(ks_wrongversion);

    // check if the parameters are set by the written rules
    result = kOpts.ReadConfig(dspolicy);
    // Settings are usable only after the policy file loads with 0; otherwise the run returns 10
    // before the log exists.
    if (result != ks_retok)
			return(ks_missfilesploc);
		kOpts.ShowAllSettings();
    // Only "on" selects file output; when the setting is absent, the value from main (true) or the
    // default (false) stays.
    if (kOpts.getkswritetofile() != null)
      WriteToFile = kOpts.getkswritetofile().equals("on");

		//open and prepare the log file
		dp = new Date();
		File flog = new File(kOpts.getkslogfile());
		if(!flog.exists())
			flog.createNewFile();
		// The log is appended across runs, and all its lines in one run share the start time held
		// in dp.
		FileWriter fwlw = new FileWriter(flog.getPath(), true);
		BufferedWriter bwl = new BufferedWriter(fwlw);

    /////////////////////////////////////////////////////////
    //swap the crypto providers
    kCrypt.SwapProviders();
    
    
    // use the configured properties file if one is set
    if (kOpts.getkspropertiesfile() != null)
  		System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());

 		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

  		Security.addProvider(new IngrianProvider());
    kCrypt.ShowProviders();
    NAESession m_sess = null;
    /* main try block*/
    try {
      SessionLevelConfig sl = null;
      NAEKey k = null; //generic key
			NAEClientCertificate mycert = null;

            // "tcp" needs only the properties file. Other protocols need a client key alias and
            // password, and without both the run closes the log and returns 5.
            if (kOpts.getksprotocol().equals("tcp")) {
                sl = new SessionLevelConfig(kOpts.getkspropertiesfile());
        } else {
            if((kOpts.getksclientkeyalias() == null) || (kOpts.getksclientkeypassword() == null)) {
					System.err.println("ERROR!!! Missing client key alias or password.\n");
					bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
						+ " ERROR!!! Missing client key alias or password.\n");
					bwl.close();
					return(ks_missingcertinfo);
				}
        mycert = new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray());  // client key alias on the KeySecure server
        sl = new SessionLevelConfig(kOpts.getkspropertiesfile(), mycert);
        }

			m_sess = NAESession.getSession(username, userpwd.toCharArray(), sl);
      StringBuffer data2write = new StringBuffer();
      inBuff_str = null;
      inBuff_len = 0;

		  // The key name is used as given, so a "#" suffix in it selects that version directly.
		  k  = NAEKey.getSecretKey(kname, m_sess);
		  boolean is_Exportable =  k.isExportable();

      if (is_Exportable) {
            //get the wrapping key
			NAEKey wrapkey = null;
            // hswrap is set only when the wrapping-key name is not "null", the provider is not the
            // IBM one, HSM wrapping is "on", and the wrapping key is exportable with non-null
            // export bytes.
            if (!wname.equals("null"))
          	if (!kOpts.getksprovider().equals(kOpts.getibmProviderName()))
              if (kOpts.getkshsmkeywrap().equals("on")) {
                wrapkey = NAEKey.getSecretKey(wname, m_sess);
            		if (wrapkey.isExportable()) {
            			byte[] wrap = null;
                  wrap = wrapkey.export();
                if (wrap != null)
                  hswrap = TTLVUtil.toHexString(wrap);
                }
              }
            // Unlike the single-key formatters, this call receives the open session and a flag of
            // 1, so it must run before the session is closed below.
            result = kWriter.GetAllSecretKeyData(k, data2write, 1, wname, hswrap, m_sess);

            // WriteData runs only after a 0 from formatting, and its result then chooses the
            // success or error log line.
            if (result == ks_retok) {
                if (WriteToFile)
                    result = kWriter.WriteData(data2write, dfile);
                else {
                    inBuff_len = data2write.length();
               inBuff_str = data2write.toString();
               kCrypt.ShowBufferData(data2write);
           }
        }
        // The log wording follows k.isVersioned(), since this tool takes no separate version
        // argument.
        if(k.isVersioned()) {
          if (result == ks_retok)
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))			
							+ " Extracting versioned secret key " + kname + "\n");
        	else
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))			
							+ " ERROR!!! writing key data-" + KSWriters.wError + "\n");
        } else {
          if (result == ks_retok)
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " Extracting non-versioned secret key " + kname + "\n");
        	else
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " ERROR!!! writing key data-" + KSWriters.wError + "\n");
        }

      } else {
		    System.err.println("ERROR!!! non-exportable key data " + kname + "\n");
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))			
					+ " ERROR!!! error non-exportable key data " + kname + "\n");
				result = ks_nonexportablekey;
      }
	  	// On an exception the catch below closes it.
	  	m_sess.closeSession();

		} catch (Exception ex)  {
			// Logs the exception text, prints the stack, and returns -1 as the exit status.
			result = ks_fail;
			bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
				+ " ERROR!!!-" + ex.toString() + "\n");
			ex.printStackTrace();
			if (m_sess != null) m_sess.closeSession();
		}
		bwl.close();
    return(result);
  }

	/**
	* main
	*/
  public static void main(String[] argv) throws Exception {
    int result = 0;
		WriteToFile = true;//write output to file if True; if set to False then to screen
		result = new GetSecretKeyVers().Altmain(argv);
    System.exit(result);
  }
}
