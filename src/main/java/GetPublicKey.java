/*
 * Command-line tool that fetches one public key by name from the key server through the NAE
 * library and hands its formatted data either to an output file or to an in-memory buffer shown on
 * screen. Altmain reads the arguments, loads settings through KSOptions, opens an append-mode log,
 * registers the provider, opens a session and, for an exportable key, asks KSWriters to format it,
 * optionally with a hex-encoded wrapping key. Each outcome is appended to the log, and main turns
 * the returned code into the process exit status.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEKey;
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

public class GetPublicKey {
  ///////////////////////////////////////////////////////////////////////
  //this output display to the PP files or directly at a window
  public static boolean WriteToFile = false;
  /**
   * Reset to null at the start of each run and handed to the KSWriters and KSCrypto constructors;
   * the "writing key data" error lines in the log show KSWriters.wError, the writer's own text.
   */
  public static  String wError = null;
  	//options and key values sets
  public KSOptions kOpts = null;
	public static KSWriters	kWriter = null;
	public static KSCrypto kCrypt = null;

	/**
	 * Filled only when WriteToFile is false, and cleared to null and 0 once the session is open,
	 * so a caller holding this instance can read the formatted key text after Altmain returns.
	 */
	public String inBuff_str = null;
  public int inBuff_len = 0;
  /**
   * Set from kOpts.getversion() on every run, before the arguments are checked.
   */
  public static String PK_JNI_version = null;


	/**
	* runs the tool and returns its exit code
	*/
  public int Altmain(String[] args) throws Exception {
    int result = 0;

		// Codes returned to main as the exit status: 0 is success, 4 a non-exportable key, and -1
		// any exception thrown inside the session block.
		final int ks_retok = 0;
		final int ks_nonexportablekey = 4;
		final int ks_fail = -1;

		final int ks_caughttypeerr = 1;
		final int ks_caughtexception = 2;
		final int ks_unused = 3;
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
    // The writer and crypto helpers are static and rebuilt on each call, so a second Altmain in
    // the same process replaces the ones built by the first.
    kWriter= new KSWriters(kOpts, wError);
    kCrypt = new  KSCrypto(kOpts, wError);
    PK_JNI_version = kOpts.getversion();

    // Fewer than six arguments prints usage and returns 8 before any file or network work. The
    // order is user, password, policy file, key name, output file and wrapping-key name; a version
    // is taken only when exactly seven are given, so with eight or more it stays null.
    if (args.length < 6) {
      kOpts.ShowHelpGetPublicKey();
			return(ks_wrongusage);
		}
    String username = args[0];
    String userpwd = args[1];
    String dspolicy  = args[2];
    String kname = args[3];
    String dfile = args[4];
    String wname = args[5];
    String vname = null;
    if (args.length==7)
      vname = args[6];

    // check if the parameters are set by the written rules
    if (!kOpts.CheckVersion())
			return(ks_wrongversion);
    // The policy file must load with result 0 before any setting below is read; otherwise the run
    // ends with 10 and no log is opened.
    result = kOpts.ReadConfig(dspolicy);
    if (result != ks_retok)
			return(ks_missfilesploc);
		kOpts.ShowAllSettings();
    // When the setting is absent, WriteToFile keeps its earlier value: true when started through
    // main, false when Altmain is called directly. "on" selects the file, and any other value
    // selects the screen buffer.
    if (kOpts.getkswritetofile() != null)
      WriteToFile = kOpts.getkswritetofile().equals("on");

		//open and prepare the log file
		dp = new Date();
		File flog = new File(kOpts.getkslogfile());
		if(!flog.exists())
			flog.createNewFile();
		// Opened in append mode, so runs pile up in one log. From here on each return path must
		// close bwl, which is why the certificate check closes it before returning.
		FileWriter fwlw = new FileWriter(flog.getPath(), true);
		BufferedWriter bwl = new BufferedWriter(fwlw);

    /////////////////////////////////////////////////////////
    //swap the crypto providers
    kCrypt.SwapProviders();
    
    
    // use the configured properties file if one is set
    if (kOpts.getkspropertiesfile() != null)
  		System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());

 		// Set on every run; the same value also chooses below which kind of session config is
 		// built.
 		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

  		Security.addProvider(new IngrianProvider());
    kCrypt.ShowProviders();

    NAESession m_sess = null;
    /* main try block*/
    try {
      SessionLevelConfig sl = null;
      NAEKey k = null;
			NAEClientCertificate mycert = null;

      // "tcp" builds the config from the properties file alone. Any other protocol needs both a
      // client key alias and a password; if either is missing, the run logs it, closes the log and
      // returns 5.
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

			// A failed login throws, and the catch below turns it into -1.
			m_sess = NAESession.getSession(username, userpwd.toCharArray(), sl);

      StringBuffer data2write = new StringBuffer();
      inBuff_str = null;
      inBuff_len = 0;

			k = NAEKey.getPublicKey(kname, m_sess);
      // A key that is not exportable is neither formatted nor written; the run logs it and returns
      // 4.
      boolean isExportable =  k.isExportable();

      if (isExportable) {
        //get the wrapping key
      	if (!wname.equals("null"))
        	if (!kOpts.getksprovider().equals(kOpts.getibmProviderName()))
            if (kOpts.getkshsmkeywrap().equals("on")) {
              // The wrapping key is looked up only when its name is not the literal "null", the
              // provider differs from the IBM provider name, and the HSM wrap setting is "on".
              // hswrap then holds the hex of its export; otherwise it stays null for the writer.
              NAEKey wrapkey = NAEKey.getSecretKey(wname, m_sess);
              if (wrapkey.isExportable()) {
          			byte[] wrap = null;
                wrap = wrapkey.export();
                if (wrap != null)
                  hswrap = TTLVUtil.toHexString(wrap);
              }
            }
        // is it versioned public key
        if(k.isVersioned() && vname != null) {
          // Used only when the key is versioned and a version argument was given: key "rsa1" with
          // version "2" fetches "rsa1#2". In every other case the version argument is ignored and
          // k itself is formatted.
          NAEPublicKey kv = NAEKey.getPublicKey(kname + "#" + vname, m_sess);
          result = kWriter.GetPublicKeyData(kv, data2write, wname, hswrap);
          // WriteData runs only after formatting returned 0, and its own result then picks the
          // success or error log line.
          if (result == ks_retok ) {
            if (WriteToFile)
              result = kWriter.WriteData(data2write, dfile);
            else {
              inBuff_len = data2write.length();
              inBuff_str = data2write.toString();
              kCrypt.ShowBufferData(data2write);
            }
          }
          if (result == ks_retok)
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " Extracting versioned public key " + kname + "#" + vname + "\n");
        	else
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " ERROR!!! writing key data-" + KSWriters.wError + "\n");
        } else {
          result = kWriter.GetPublicKeyData(k, data2write, wname, hswrap);
          if (result == ks_retok) {
            if (WriteToFile)
              result = kWriter.WriteData(data2write, dfile);
            else {
              inBuff_len = data2write.length();
              inBuff_str = data2write.toString();
              kCrypt.ShowBufferData(data2write);
            }
          }
          if (result == ks_retok)
    				bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " Extracting public key " + kname + "\n");
        	else
    				bwl.write( new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
							+ " ERROR!!! writing key data-" + KSWriters.wError + "\n");

        }
      } else {
		    System.err.println("ERROR!!! non-exportable key data " + kname + "\n");
				bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
					+ " ERROR!!! non-exportable key data " + kname + "\n");
				result = ks_nonexportablekey;
      }
	  	// On an exception the catch below closes it.
	  	m_sess.closeSession();

		} catch (Exception ex)  {
			// Any exception raised inside the block is logged with its text and gives -1, which
			// main passes to System.exit.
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
		// Forces file output before Altmain runs, although the writetofile setting can still
		// switch it back to the screen.
		WriteToFile = true;//write output to file if True; if set to False then to screen
		result = new GetPublicKey().Altmain(argv);
    System.exit(result);
  }
}
