/*
 * Command-line tool that sets one custom attribute on a named secret key and reports through its
 * exit code whether the attribute was added, changed or already had the requested value. Altmain
 * validates the arguments and version, loads the settings, opens the log in append mode, sets the
 * system properties and registers the provider, then opens a session configured for the chosen
 * protocol. It reads the key's existing attributes to choose the result code, then writes the new
 * value. The log is closed before every return that follows its opening.
 */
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

public class SetSecretKeyAttr {
	public static String wError = null;
	public KSOptions kOpts = null;	
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;
	public static String PK_JNI_version = null;

    /**
     * Arguments are username, password, settings file, key name, attribute name and attribute
     * value, in that order, and any extras are ignored. Results: 0 added, 1 replaced a different
     * value, 2 value already equal, 4 non-exportable key, 5 missing client credentials, 8 too few
     * arguments, 9 version mismatch, 10 unreadable settings, and -1 for any exception inside the
     * session block.
     */
    public int Altmain(String[] args) throws Exception {		
        String username = null;
        String password = null;
        String setting_file = null;		
        String kName = null;
        String kAttr = null;
        String kData = null;		
		final int RC_FAILURE = -1;			
		final int RC_ATTR_MODIFIED = 1;  // Attribute Already Exists
		final int RC_ATTR_MATCHED = 2;  // Attribute Already Exists		
		final int RC_SECRET_NONEXPORTABLE = 4;
		final int RC_CREDENTIALS_MISSING = 5;		
		final int RC_USAGE = 8;
		final int RC_VERSIONMISMATCH = 9;
		final int RC_BADPROPERTYSETTING = 10;

        wError = null;
        kOpts = new KSOptions();		
        kWriter = new KSWriters(kOpts, wError);		
        kCrypt = new KSCrypto(kOpts, wError);		
        PK_JNI_version = kOpts.getversion();
		int rc = RC_FAILURE;
		
		if (args.length < 6) {  
			kOpts.ShowHelpSetSecretKeyAttr();
			return RC_USAGE;
		}
		
		username=args[0];
		password=args[1];
		setting_file=args[2];
		kName=args[3];
		kAttr=args[4];
		kData=args[5];
		
		if (!kOpts.CheckVersion()) {	
			return RC_VERSIONMISMATCH;
		}
		
		if (kOpts.ReadConfig(setting_file) != 0) {
			//Could not read properties
			return RC_BADPROPERTYSETTING;
		}
		kOpts.ShowAllSettings();
	  	// Created once, so all log entries of one run share a timestamp.
	  	Date date = new Date();
	  	File logfile=new File(kOpts.getkslogfile());
	  	if (!logfile.exists()) {
	  		logfile.createNewFile();
	  	}		
	  	FileWriter fstream = new FileWriter(logfile.getPath(),true);
	    BufferedWriter tOutput = new BufferedWriter(fstream);	
		if (kOpts.getkspropertiesfile() != null) {  
			System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename",kOpts.getkspropertiesfile());
		}
		System.setProperty("com.ingrian.security.nae.Protocol",kOpts.getksprotocol());

		Security.addProvider(new IngrianProvider());
		kCrypt.ShowProviders();
		
		NAESession session = null;
		try {
	        SessionLevelConfig slc = null;
	        NAEKey secretKey = null;
	
			// Only tcp skips the client certificate. Other protocols need both the alias and the
			// password, or the run logs the problem, closes the log and returns 5.
			if (kOpts.getksprotocol().equals("tcp")) {  
				slc = new SessionLevelConfig(kOpts.getkspropertiesfile());
			} else if (kOpts.getksclientkeyalias() == null || kOpts.getksclientkeypassword() == null) { 
				System.err.println("ERROR!!! Missing client key alias or password.\n");
				tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " ERROR!!! Missing client key alias or password.\n"));
				tOutput.close();
				return RC_CREDENTIALS_MISSING;
			} else {
				slc = new SessionLevelConfig(kOpts.getkspropertiesfile(), new NAEClientCertificate(kOpts.getksclientkeyalias(), kOpts.getksclientkeypassword().toCharArray()));
			}
			session =NAESession.getSession(username, password.toCharArray(), slc);				
			secretKey = NAEKey.getSecretKey(kName, session);

		    // Records whether kAttr exists and whether its value already equals kData. This only
		    // affects the return code, because the update below happens either way.
		    Boolean attrFound = false;
		    Boolean attrMatched = false;		
            CustomAttributes keyAttr = secretKey.getCustomAttributes();		
			if (keyAttr != null) {
				Hashtable attr = keyAttr.getAttributes();
				Enumeration<?> en = attr.keys();
				String mykey ;    
				String myvalue ;
				while (en.hasMoreElements()) {
					mykey=(String)en.nextElement();
					myvalue=(String)attr.get(mykey);
					if (mykey.equals(kAttr)) {
						attrFound=true;
						if (myvalue.equals(kData)) {
							attrMatched=true;				
						}							
					}				
				}
			}

			// A non-exportable key is left untouched and the run returns code 4.
			if (secretKey.isExportable()) {
				CustomAttributes newAttr = new CustomAttributes(kAttr, kData);
				String[] delattr = new String[]{kAttr};
				secretKey.modifyCustomAttributes(false,delattr, newAttr);
				rc=0;			
				if(attrFound){
					rc=RC_ATTR_MODIFIED;
				}				
				// Overrides code 1: stored "x" with kData "x" marks both found and match, so the
				// result is 2.
				if(attrMatched){
					rc=RC_ATTR_MATCHED;
				}		
				if (rc == 0) {
					tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " Inserting secret key attribute " + kName + " Attr:" + kAttr + "\n"));				
				} else {
					tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " Modifying secret key attribute " + kName + " Attr:" + kAttr + "\n"));				
				}
				tOutput.flush();
			} else { 
				System.err.println("ERROR!!! non-exportable key data " + kName + "\n");
				tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " ERROR!!! non-exportable key data " + kName + "\n"));
				rc=RC_SECRET_NONEXPORTABLE;
			}
			session.closeSession();
		} catch ( Exception e) {
			// Any exception from the session, the lookup or the update yields -1, and the log
			// still gets closed afterwards.
			tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " ERROR!!!-" + e.toString() + "\n"));
	        rc=RC_FAILURE;
			e.printStackTrace();
			if (session != null) session.closeSession();
		}
		tOutput.close();
		return rc;
	}

	public static void main(String[] args) throws Exception {
        int returnCode = 0;
        returnCode = (new SetSecretKeyAttr().Altmain(args));
        // The process exits with the code that Altmain returned.
        System.exit(returnCode);
	}
}
