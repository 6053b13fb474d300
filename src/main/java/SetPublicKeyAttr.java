/*
 * Command-line tool that sets one custom attribute on a named public key and reports through its
 * exit code whether the attribute was new, changed or already held that value. Altmain checks the
 * arguments and version, reads the settings file, opens the log in append mode, sets the system
 * properties, registers the provider, then opens a session whose configuration depends on the
 * protocol. It reads the key's current attributes before writing the new one. Every return after
 * the log is opened closes it first.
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

public class SetPublicKeyAttr {
	public static String wError = null;
	public KSOptions kOpts = null;
	public static KSWriters kWriter = null;
	public static KSCrypto kCrypt = null;		
	public static String PK_JNI_version = null;
	
    /**
     * Expects username, password, settings file, key name, attribute name and value, in that
     * order, and ignores any further arguments. Return codes: 0 when the attribute was added, 1
     * when it existed with another value, 2 when it already equalled kData, 4 for a non-exportable
     * key, 5 for missing client credentials, 8 for too few arguments, 9 for a version mismatch, 10
     * for a bad settings file, and -1 when any exception occurs inside the session block.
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
		final int RC_PUBLIC_NONEXPORTABLE = 4;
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
			kOpts.ShowHelpSetPublicKeyAttr();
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
	  	// Taken once, so every log line from a run carries the same timestamp.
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
	        NAEKey publicKey = null;
	
			// Plain tcp needs only the properties file. Any other protocol uses a client
			// certificate, so a missing alias or password is logged and ends the run with code 5.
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
			publicKey = NAEKey.getPublicKey(kName, session);

		    // The scan only sets the return code; the update below runs whether or not the
		    // attribute already exists.
		    Boolean attrFound = false;
		    Boolean attrMatched = false;		
            CustomAttributes keyAttr = publicKey.getCustomAttributes();		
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

			// A non-exportable key is left unchanged and the run returns code 4.
			if (publicKey.isExportable()) {
				CustomAttributes newAttr = new CustomAttributes(kAttr, kData);
				String[] delattr = new String[]{kAttr};
				publicKey.modifyCustomAttributes(false,delattr, newAttr);
				rc=0;			
				if(attrFound){
					rc=RC_ATTR_MODIFIED;
				}				
				// Tested after attrFound so that an unchanged value wins. Example: stored "x"
				// with kData "x" sets both flags, and rc ends at 2, not 1.
				if(attrMatched){
					rc=RC_ATTR_MATCHED;
				}		
				if (rc == 0) {
					tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " Inserting public key attribute " + kName + " Attr:" + kAttr + "\n"));				
				} else {
					tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " Modifying public key attribute " + kName + " Attr:" + kAttr + "\n"));				
				}
				tOutput.flush();
			} else { 
				rc=RC_PUBLIC_NONEXPORTABLE;
				System.err.println("ERROR!!! non-exportable key data " + kName + "\n");
				tOutput.write((new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Timestamp(date.getTime())) + " ERROR!!! non-exportable key data " + kName + "\n"));
			}
			session.closeSession();
		} catch ( Exception e) {
			// A failure in the session, the lookup or the update reports -1, and the log is still
			// closed below.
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
        returnCode = (new SetPublicKeyAttr().Altmain(args));
        // Altmain's return code becomes the process exit status.
        System.exit(returnCode);
	}
}
