/*
 * Command-line tool that fetches one secret key, optionally a given version, from the key server
 * through the NAE library and writes its formatted data to a file or to an in-memory buffer shown
 * on screen. Altmain loads settings through KSOptions, opens an append-mode log, registers the
 * provider and opens a session. It then resolves the key name, optionally exports a wrapping key
 * as hex, and uses getDefaultVersion to choose between the two KSWriters formatters. Each outcome
 * is appended to the log, and main uses the returned code as the exit status.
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

public class GetSecretKey {
  ///////////////////////////////////////////////////////////////////////
  //this output display to the PP files or directly at a window
  public static boolean WriteToFile = false;
	/**
	 * Reset to null at the start of each run and passed to the writer and crypto constructors; the
	 * "writing key data" error lines in the log show KSWriters.wError, the writer's own text.
	 */
	public static String			wError = null; 
	//options and key values sets
  public KSOptions kOpts = null;
  public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;

  /**
   * Set only on the screen path and cleared once the session is open, so a caller can read the
   * formatted text from the instance after Altmain returns.
   */
  public String inBuff_str = null;
  public int inBuff_len = 0;
  public static String PK_JNI_version = null;

  public GetSecretKey() {}

  /**
   * Strips any "#" suffix, so "aes1#3" becomes "aes1", fetches that bare name in the given session
   * and returns the key's version. Any exception is printed and the result stays -1, so the caller
   * then compares the fetched key's version against -1.
   */
  private int getDefaultVersion(String key_name, NAESession session) throws Exception
	{
		NAEKey key = null; //generic key
		final int default_version = -1;
		int keyversion = default_version;
		String k_name = key_name;
		if (key_name.indexOf('#') != -1)
			k_name=key_name.split("#")[0].trim();

		try {
			key = NAEKey.getSecretKey(k_name, session);
			keyversion = key.getKeyVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyversion;
	}

	/**
	* runs the tool and returns its exit code
	*/
  public int Altmain(String[] args) throws Exception {
    int result = 0;

		// Codes returned as the exit status: 0 success, 4 non-exportable key, 5 missing
		// certificate data, 8 usage, 9 version check, 10 policy file, 11 version argument out of
		// range, and -1 any exception inside the session block.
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

    // Arguments are user, password, policy file, key name, output file and wrapping-key name. A
    // seventh is read as the version only when exactly seven are given; fewer than six prints
    // usage and returns 8.
    if (args.length < 6) {
      kOpts.ShowHelpGetSecretKey();
			return(ks_wrongusage);
		}

    String username = args[0];
    String userpwd = args[1];
    String dspolicy  = args[2];
    String kname = args[3];
    String dfile = args[4];
    String wrname = args[5];
    String kversion = null; // current or version number
    if (args.length==7)
      kversion = args[6];

    if (!kOpts.CheckVersion())
			return(ks_wrongversion);

    // check if the parameters are set by the written rules
    result = kOpts.ReadConfig(dspolicy);
    // The policy file must load with result 0 before any getter below is used; otherwise the run
    // returns 10 without opening a log.
    if (result != ks_retok)
			return(ks_missfilesploc);
		kOpts.ShowAllSettings();
    // With no setting, WriteToFile keeps the true set by main, or false when Altmain is called
    // directly; only "on" selects the output file.
    if (kOpts.getkswritetofile() != null)
      WriteToFile = kOpts.getkswritetofile().equals("on");

		//prepare the log file
		dp = new Date();
		// One timestamp is taken for the whole run, and the log is opened for appending. Each
		// later return must close bwl, as the certificate branch does.
		File flog = new File(kOpts.getkslogfile());
		if(!flog.exists())
			flog.createNewFile();
		FileWriter fwlw = new FileWriter(flog.getPath(), true);
		BufferedWriter bwl = new BufferedWriter(fwlw);

    kCrypt.SwapProviders();
    
		// use the configured properties file if one is set
    if (kOpts.getkspropertiesfile() != null)
		  System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename", kOpts.getkspropertiesfile());
 		System.setProperty("com.ingrian.security.nae.Protocol", kOpts.getksprotocol());

    	Security.addProvider(new IngrianProvider());

    kCrypt.ShowProviders();

		NAESession session = null;
		try {
			SessionLevelConfig sl = null;
			NAEClientCertificate mycert = null;
      NAEKey k = null; //to read the keys
      NAEKey wrapkey = null;

      // "tcp" needs only the properties file. Any other protocol requires a client key alias and
      // password, and returns 5 after logging when either is null.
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

			// A failed login throws and ends in the catch below with -1.
			session = NAESession.getSession(username, userpwd.toCharArray(), sl);

      StringBuffer data2write = new StringBuffer();
      inBuff_str = null;
      inBuff_len = 0;

			//Check for a version parameter in the key name and in the command parameters
      if ((kname.indexOf('#') == -1) && (kversion != null)) {
        int vers = Integer.parseInt(kversion);
        if (vers < 0 || vers > 4000) {
          bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
            + " ERROR!!! "
						+ kname + " verion parameter is out of range-" + vers + "\n");
          session.closeSession();
          bwl.close();
          return(ks_verisondataerror);
      	} else
					kname += "#" + kversion;
      }
			//try to get the key by the name
			k  = NAEKey.getSecretKey(kname, session);
		  boolean isExportable =  k.isExportable();

      if (isExportable) {
        // Wrap data is exported only when the wrapping-key name is not the literal "null", the
        // provider differs from the IBM provider name, and HSM wrapping is "on". A null setting
        // among these throws and is caught as -1.
        if (!wrname.equals("null"))
        	if (!kOpts.getksprovider().equals(kOpts.getibmProviderName()))
            if (kOpts.getkshsmkeywrap().equals("on")) {
              wrapkey = NAEKey.getSecretKey(wrname, session);
          		if (wrapkey.isExportable()) {
          			byte[] wrap = null;
                wrap = wrapkey.export();
                if (wrap != null)
                  hswrap = TTLVUtil.toHexString(wrap);
              }
            }
        // A versioned key whose version equals the version of the bare name goes to
        // GetSecretKeyDataO, and an older one goes to GetSecretKeyData. For example, "aes1#2" when
        // "aes1" reports 3 takes GetSecretKeyData. A non-versioned key always uses
        // GetSecretKeyDataO.
        if(k.isVersioned()) {
            //compare with the key's default version
            if (getDefaultVersion(kname, session) == k.getKeyVersion()) {
              result = kWriter.GetSecretKeyDataO(k, data2write, 0, wrname, hswrap);
            } else {
              result = kWriter.GetSecretKeyData(k, data2write, 0, wrname, hswrap);             
            }
        } else
          result = kWriter.GetSecretKeyDataO(k, data2write, 0, wrname, hswrap);             

        // Output runs only after formatting returned 0, and WriteData's result then decides which
        // log line follows.
        if (result == ks_retok) {
          if (WriteToFile)
            result = kWriter.WriteData(data2write, dfile);
          else {
           inBuff_len = data2write.length();
           inBuff_str = data2write.toString();
           kCrypt.ShowBufferData(data2write);
          }
        }
        // The "versioned" wording is used only when the key is versioned and a version argument
        // was given; otherwise the line says non-versioned.
        if((k.isVersioned()) && (kversion != null)) {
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
				bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))	
					+ " ERROR!!! non-exportable key data " + kname + "\n");
				result = ks_nonexportablekey;
      }
	  	// On an exception the catch below closes it.
	  	session.closeSession();

		} catch (Exception ex)  {
			// The exception text is logged and its stack printed, and -1 becomes the exit status.
			result = ks_fail;
			bwl.write(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(dp.getTime()))
				+ " ERROR!!!-" + ex.toString() + "\n");
			ex.printStackTrace();
			if (session != null) session.closeSession();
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
		result = new GetSecretKey().Altmain(argv);
    System.exit(result);
  }

}
