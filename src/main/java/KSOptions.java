/*
 * Holds the settings of a command-line key retrieval tool and prints its usage help. ReadConfig
 * reads name=value lines from a config file (pkagent.conf by default) and normalizes the on/off
 * switches. It then calls ReadNAEConfig on the properties file that config named, which fills the
 * public nae fields through java.util.Properties. Until ReadConfig runs, the getters return
 * built-in defaults or null. ShowAllSettings and ShowAllNAESettings echo the values to standard
 * error, each behind its own switch, and the ShowHelp methods print usage lines built from shared
 * argument lists and the revision string.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;

/**
 * One instance carries state shared by all its methods. The ks fields are private and change only
 * through ReadConfig, while the nae fields are public, so outside code can also assign them
 * directly.
 */
public class KSOptions {
	/**
	 * Returned by getversion and copied into VerString once, in the constructor.
	 */
	private static final String vers = "6.1.11";
	/**
	 * After ReadConfig has seen a ksprotocol line, this holds only "ssl", "mtls" or "tcp".
	 */
	private String ksprotocol = "tcp";

	private String kslogfile = "PKKEYLOG";

	/**
	 * Stays null unless the config has a kspropertiesfile line; ReadConfig passes it, null or not,
	 * to ReadNAEConfig.
	 */
	private String kspropertiesfile = null;
	private String ksclientkeyalias = null;
	private String ksclientkeypassword = null;

	/**
	 * These defaults stand when the config lacks the matching line; any replacement is stored as
	 * written, trimmed, and is not checked here against installed providers or cipher names.
	 */
	private String ksprovider = "SunJCE";
	private String ksciphersetting = "AES/CBC/PKCS5Padding";
	private String ksalgorithm = "PBKDF2WithHmacSHA1";
	private String kskeytype = "AES";
	/**
	 * Null keeps ShowSetting silent; a config value of "on" in any letter case turns the output
	 * on.
	 */
	private String ksshowmessages = null;
	/**
	 * After ReadConfig this is exactly "on" or "off"; any other config value becomes "off".
	 */
	private String ksshowdata = "off";
	private String kshsmkeywrap = "off";
	/**
	 * Starts as "on", so ShowAllNAESettings prints unless the config switches it off.
	 */
	private String ksshownaeproperties = "on";
	

	private String kssplitlines = "off";
	/**
	 * Kept as text; this class does not parse it as a number.
	 */
	private String kssplitsize = "1024";
	
	private static final String ibmProviderName = "IBMJCECCA";
	/**
	 * Null until a kswritetofile line is read, then "on" or "off".
	 */
	private String kswritetofile = null;

	/**
	 * Compared with the major number from getJavaVersion, so 7 accepts "1.7.0" and "11.0.2" alike.
	 */
	private int MinJavaVerion = 7;

	/**
	 * Space-separated argument names joined into usage lines; each name has a matching description
	 * printed by a ShowHelp method.
	 */
	private static final String BaseCmds = "userinfo password infile";
	private static final String GetSingleCmds = "keyname file keyLabel";

	private static final String GetAttrCmds = "keyattr keyvalue keypath keyLabel";
	private static final String AttrCmds1 = "keyname attributeID attributeValue";
	/**
	 * Appended only to the usage lines whose key version argument is optional.
	 */
	private static final String KeyVerCmd = "<keyversion>";

	// Some Command Line Help Messages, which are used for the various command line
	// commands
	private String SetAttrCmds = "";
	/**
	 * Set by the constructor to " (Rev. " + version + ")" and used as the tail of every usage
	 * line.
	 */
	private String VerString = "";
	private static final String JCmd = "Usage: java";

	/**
	 * Each nae field holds the raw string of one key read by ReadNAEConfig. It is null when that
	 * key is absent or the method has not run.
	 */
	public String naeVersion = null;
	public String naeNAE_IP_1 = null;
	public String naeNAE_Port = null;
	public String naeKMIP_Port = null;
	public String naeProtocol = null;
	public String naeVerify_SSL_Certificate = null;
	public String naeSSL_Handshake_Timeout = null;
	public String naeUse_Persistent_Connections = null;
	public String naeSize_of_Connection_Pool = null;
	public String naeLoad_Balancing_Algorithm = null;
	public String naeConnection_Idle_Timeout = null;
	public String naeUnreachable_Server_Retry_Period = null;
	public String naeMaximum_Server_Retry_Period = null;
	public String naeConnection_Timeout = null;
	public String naeConnection_Read_Timeout = null;
	public String naeConnection_Retry_Interval = null;
	public String naeClient_Cert_Alias = null;
	public String naeClient_Cert_Passphrase = null;
	public String naeKey_Store_Location = null;
	public String naeKey_Store_Password = null;
	public String naeEdgeSecure_Name = null;
	public String naeCluster_Synchronization_Delay = null;
	public String naeSymmetric_Key_Cache_Enabled = null;
	public String naeAsymmetric_Key_Cache_Enabled = null;
	public String naeSymmetric_Key_Cache_Expiry = null;
	public String naeLocal_Crypto_Provider = null;
	public String naePersistent_Cache_Enabled = null;
	public String naePersistent_Cache_Expiry_Keys = null;
	public String naePersistent_Cache_Directory = null;
	public String naePersistent_Cache_Max_Size = null;
	public String naeFIPS_Mode = null;
	public String naeCA_File = null;
	public String naeCert_File = null;
	public String naeKey_File = null;
	public String naePassphrase = null;
	public String naeLog_Level = null;
	public String naeLog_File = null;
	public String naeLog_Rotation = null;
	public String naeLog_GMT = null;
	public String naeLog_Size_Limit;
	public String naeLog_Config_Advanced = null;
	public String naeSysLog_IP = null;
	public String naeSysLog_Port = null;
	public String naeSysLog_Protocol = null;

	/**
	 * With vers at "6.1.11" this sets VerString to " (Rev. 6.1.11)".
	 */
	public KSOptions() {
		VerString = " (Rev. " + this.getversion() + ")";
	}

	/**
	 * Returns the Java major version from the java.version property, covering both numbering
	 * styles.
	 */
	public int getJavaVersion() {
		String javaVersion = System.getProperty("java.version");
		// Old style: "1.8.0_201" gives substring(2,3) = "8". Only one digit is taken.
		if (javaVersion.startsWith("1.")) {
			return Integer.parseInt(javaVersion.substring(2, 3));
		}
		// Java 9 and later report the major version first, e.g. "11.0.2"
		int end = 0;
		// New style: scans the leading digits, so "11.0.2" gives "11" and "17" gives 17. A string
		// with no leading digit leaves end at 0, and parseInt("") throws NumberFormatException.
		while (end < javaVersion.length() && Character.isDigit(javaVersion.charAt(end))) {
			end++;
		}
		return Integer.parseInt(javaVersion.substring(0, end));

	}

	/**
	 * Returns false and writes a message to standard error when the running major version is below
	 * MinJavaVerion. It does not exit; the caller decides what to do.
	 */
	public boolean CheckVersion() {
		boolean ok = true;
		if (getJavaVersion() < MinJavaVerion) {
			ok = false;
			// The message always prints both versions with a "1." prefix, so Java 6 shows "1.7 or
			// higher is needed. Detected 1.6".
			System.err
					.println("Wrong Java Version.  1." + MinJavaVerion + " or higher is needed. Detected 1." + getJavaVersion());
		}
		return ok;
	}


	public String getversion() {
		return vers;
	}

	public String getksprotocol() {
		return ksprotocol;
	}

	public String getkslogfile() {
		return kslogfile;
	}

	public String getkspropertiesfile() {
		return kspropertiesfile;
	}

	public String getksclientkeyalias() {
		return ksclientkeyalias;
	}

	public String getksclientkeypassword() {
		return ksclientkeypassword;
	}

	public String getksprovider() {
		return ksprovider;
	}

	public String getksciphersetting() {
		return ksciphersetting;
	}

	public String getksalgorithm() {
		return ksalgorithm;
	}

	public String getkskeytype() {
		return kskeytype;
	}

	public String getksshowmessages() {
		return ksshowmessages;
	}

	public String getksshowdata() {
		return ksshowdata;
	}

	public String getkshsmkeywrap() {
		return kshsmkeywrap;
	}
	
	public String getibmProviderName() {
		return ibmProviderName;
	}

	public String getkswritetofile() {
		return kswritetofile;
	}
	public String getkssplitlines() {
		return kssplitlines;
	}
	public String getkssplitsize() {
		return kssplitsize;
	}
	
	
	public String getksshownaeproperties() {
		return ksshownaeproperties;
	}

	
	/**
	 * Like the other nae getters, this returns the raw string, or null if the key was absent or
	 * ReadNAEConfig never ran.
	 */
	public String getnaeVersion() {
		return naeVersion;
	}
	
	public String getnaeNAE_IP_1() {
		return naeNAE_IP_1;
	}
	public String getnaeNAE_Port() {
		return naeNAE_Port;
	}
	public String getnaeKMIP_Port() {
		return naeKMIP_Port;
	}
	public String getnaeProtocol() {
		return naeProtocol;
	}
	public String getnaeVerify_SSL_Certificate() {
		return naeVerify_SSL_Certificate;
	}
	public String getnaeSSL_Handshake_Timeout() {
		return naeSSL_Handshake_Timeout;
	}

	public String getnaeUse_Persistent_Connections() {
		return naeUse_Persistent_Connections;
	}

	public String getnaeSize_of_Connection_Pool() {
		return naeSize_of_Connection_Pool;
	}
	

	public String getnaeLoad_Balancing_Algorithm() {
		return naeLoad_Balancing_Algorithm;
	}

	public String getnaeConnection_Idle_Timeout() {
		return naeConnection_Idle_Timeout;
	}

	public String getnaeUnreachable_Server_Retry_Period() {
		return naeUnreachable_Server_Retry_Period;
	}

	public String getnaeMaximum_Server_Retry_Period() {
		return naeMaximum_Server_Retry_Period;
	}

	public String getnaeConnection_Timeout() {
		return naeConnection_Timeout;
	}

	
	public String getnaeConnection_Read_Timeout() {
		return naeConnection_Read_Timeout;
	}

	public String getnaeConnection_Retry_Interval() {
		return naeConnection_Retry_Interval;
	}
	public String getnaeClient_Cert_Alias() {
		return naeClient_Cert_Alias;
	}
	public String getnaeClient_Cert_Passphrase() {
		return naeClient_Cert_Passphrase;
	}
	public String getnaeKey_Store_Location() {
		return naeKey_Store_Location;
	}
	public String getnaeKey_Store_Password() {
		return naeKey_Store_Password;
	}
	public String getnaeEdgeSecure_Name() {
		return naeEdgeSecure_Name;
	}
	public String getnaeCluster_Synchronization_Delay() {
		return naeCluster_Synchronization_Delay;
	}
	public String getnaeSymmetric_Key_Cache_Enabled() {
		return naeSymmetric_Key_Cache_Enabled;
	}
	public String getnaeAsymmetric_Key_Cache_Enabled() {
		return naeAsymmetric_Key_Cache_Enabled;
	}
	public String getnaeSymmetric_Key_Cache_Expiry() {
		return naeSymmetric_Key_Cache_Expiry;
	}
	public String getnaeLocal_Crypto_Provider() {
		return naeLocal_Crypto_Provider;
	}
	public String getnaePersistent_Cache_Enabled() {
		return naePersistent_Cache_Enabled;
	}
	
	public String getnaePersistent_Cache_Expiry_Keys() {
		return naePersistent_Cache_Expiry_Keys;
	}
	
	public String getnaePersistent_Cache_Directory() {
		return naePersistent_Cache_Directory;
	}
	
	public String getnaePersistent_Cache_Max_Size() {
		return naePersistent_Cache_Max_Size;
	}
	public String getnaeFIPS_Mode() {
		return naeFIPS_Mode;
	}
	public String getnaeCA_File() {
		return naeCA_File;
	}
	
	public String getnaeCert_File() {
		return naeCert_File;
	}
	
	public String getnaeKey_File() {
		return naeKey_File;
	}

	
	public String getnaePassphrase() {
		return naePassphrase;
	}
	public String getnaeLog_Level() {
		return naeLog_Level;
	}
	public String getnaeLog_File() {
		return naeLog_File;
	}
	public String getnaeLog_Rotation() {
		return naeLog_Rotation;
	}
	
	public String getnaeLog_GMT() {
		return naeLog_GMT;
	}
	public String getnaeLog_Size_Limit() {
		return naeLog_Size_Limit;
	}
	
	public String getnaeLog_Config_Advanced() {
		return naeLog_Config_Advanced;
	}
	public String getnaeSysLog_IP()
	{
		return naeSysLog_IP;
	}
	
	public String getnaeSysLog_Port()
	{
		return naeSysLog_Port;
	}
	
	public String getnaeSysLog_Protocol()
	{
		return naeSysLog_Protocol;
	}
	


	/**
	 * All help text goes to standard error. The fixed-width padding lines up the argument names
	 * under each usage line.
	 */
	public void ShowHelpKeyName() {
		System.err.println(
				"            keyname         =SafeNet Key Name label of the private key to retrieve");
	}

	public void ShowHelpAttrCmds() {
		System.err.println(
				"            attributeID     =Name of custom attribute to set/modify (x-ICSFLABEL)");
		System.err.println(
				"            attributeValue  =Value of attribute to set/change (must be consistent with the type of attribute)");
	}

	public void ShowHelpKeyLabel() {
		System.err.println("            keyLabel        =Key encryption key label (null=no encryption)");
	}

	public void ShowHelpKeyVersion1() {
		System.err.println("            keyversion      =Version number of versioned key to extract (optional)");
	}

	/**
	 * Unlike ShowHelpKeyVersion1, this describes keyversion as a 0/1 flag, used only by
	 * GetAllKeysByAttr.
	 */
	public void ShowHelpKeyVersion2() {
		System.err.println("            <keyversion>    =0=extract default key only; 1=extract all versions");
	}
		
	/**
	 * Describes the three BaseCmds arguments, which every usage line starts with.
	 */
	public void ShowHelpBaseCmds() {
		System.err.println(
				"            userinfo        =SafeNet KeySecure UserID");
		System.err.println(
				"            password        =SafeNet KeySecure password for UserID");
		System.err.println(
				"            infile          =Filename of the PKWARE KeyAgent properties file");
	}

	/**
	 * Describes the GetAttrCmds arguments. keyLabel's text comes from ShowHelpKeyLabel so that it
	 * matches the single-key commands.
	 */
	public void ShowHelpGetAttrCmds() {
		System.err.println(
				"            keyattr         =SafeNet Key attribute Name to retrieve");
		System.err.println(
				"            keyvalue        =SafeNet Key attribute Value to retrieve");
		System.err.println(
				"            keypath         =Pathname where the key will be written");
		ShowHelpKeyLabel();
	}

	/**
	 * Describes the GetSingleCmds arguments in order: keyname, file, keyLabel.
	 */
	public void ShowHelpGetSingleCmds() {
		ShowHelpKeyName();
		System.err.println(
				"            file            =Filename for key data output, enter null for buffer output");
		ShowHelpKeyLabel();
	}


	/**
	 * Builds "Usage: java SetPublicKeyAttr userinfo password infile keyname attributeID
	 * attributeValue" followed by " " and VerString, so two spaces come before "(Rev.". It then
	 * lists the descriptions in argument order.
	 */
	public void ShowHelpSetPublicKeyAttr() {
		System.err.println(JCmd + " SetPublicKeyAttr " + BaseCmds + " " + AttrCmds1 + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpKeyName();
		ShowHelpAttrCmds();
	}

	public void ShowHelpSetSecretKeyAttr() {
		System.err.println(JCmd + " SetSecretKeyAttr " + BaseCmds + " " + AttrCmds1 + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpKeyName();
		ShowHelpAttrCmds();
	}

	public void ShowHelpGetAsymKey() {
		System.err.println(JCmd + " GetAsymKey " + BaseCmds + " " + GetSingleCmds + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();

	}

	public void ShowHelpGetKeyPair() {
		System.err.println(JCmd + " GetKeyPair " + BaseCmds + " " + GetSingleCmds + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();

	}

	public void ShowHelpGetPrivateKey() {
		// KeyVerCmd marks the version argument here, and ShowHelpKeyVersion1 explains it as a
		// version number.
		System.err.println(JCmd + " GetPrivateKey " + BaseCmds + " " + GetSingleCmds + " " + KeyVerCmd + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();
		ShowHelpKeyVersion1();

	}

	public void ShowHelpGetPublicKey() {
		System.err.println(JCmd + " GetPublicKey " + BaseCmds + " " + GetSingleCmds + " " + KeyVerCmd + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();
		ShowHelpKeyVersion1();
	}

	public void ShowHelpGetSecretKey() {
		System.err.println(JCmd + " GetSecretKey " + BaseCmds + " " + GetSingleCmds + " " + KeyVerCmd + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();
		ShowHelpKeyVersion1();
	}

	public void ShowHelpGetSecretKeyVers() {
		// This line omits KeyVerCmd, so no keyversion argument is listed for GetSecretKeyVers.
		System.err.println(JCmd + " GetSecretKeyVers " + BaseCmds + " " + GetSingleCmds + "  " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetSingleCmds();
	}

	public void ShowHelpGetKeysByAttr() {
		System.err.println(JCmd + " GetKeysByAttr " + BaseCmds + " " + GetAttrCmds + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetAttrCmds();
	}

	public void ShowHelpGetAllKeysByAttr() {
		// Here the trailing <keyversion> is the 0/1 flag described by ShowHelpKeyVersion2, not a
		// version number.
		System.err.println(JCmd + " GetAllKeysByAttr " + BaseCmds + " " + GetAttrCmds + " " + KeyVerCmd + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetAttrCmds();
		ShowHelpKeyVersion2();
	}
	
	public void ShowHelpGetAsymKeyByAttr() {
		System.err.println(JCmd + " GetAsymKeyByAttr " + BaseCmds + " " + GetAttrCmds + " " + VerString);
		ShowHelpBaseCmds();
		ShowHelpGetAttrCmds();
	}
	
	public void ShowHelpGetKeySecureStatus() {
		// Takes only the base arguments, so only ShowHelpBaseCmds follows.
		System.err.println(JCmd + " GetKeySecureStatus " + BaseCmds + " " + VerString);
		ShowHelpBaseCmds();
	}
	

	/**
	 * Each line goes through ShowSetting, so nothing prints while ksshowmessages is null or not
	 * "on". The nae settings follow through ShowAllNAESettings, behind their own switch.
	 */
	public void ShowAllSettings() {
		ShowSetting("kspropertiesfile", kspropertiesfile);
		ShowSetting("ksprotocol", ksprotocol);
		ShowSetting("kslogfile", kslogfile);
		ShowSetting("ksclientkeyalias", ksclientkeyalias);
		ShowSetting("ksclientkeypassword", ksclientkeypassword);
		ShowSetting("ksprovider", ksprovider);
		ShowSetting("ksciphersetting", ksciphersetting);
		ShowSetting("ksalgorithm", ksalgorithm);
		ShowSetting("kskeytype", kskeytype);
		ShowSetting("ksshowmessages", ksshowmessages);
		ShowSetting("kshsmkeywrap", kshsmkeywrap);
		ShowSetting("kswritetofile", kswritetofile);
		ShowSetting("ksshownaeproperties", ksshownaeproperties);
		ShowSetting("kssplitlines", kssplitlines);
		ShowSetting("kssplitsize", kssplitsize);
		ShowAllNAESettings();
	}

	/**
	 * Prints " INFO!!! name=value" to standard error when ksshowmessages, lowercased, equals "on".
	 * A null value prints as "null".
	 */
	public void ShowSetting(String name, String value) {
		if (ksshowmessages != null && ksshowmessages.toLowerCase().equals("on")) {
			System.err.println(" INFO!!! " + name + "=" + value);
		}

	}

	/**
	 * Prints under the property key names that ReadNAEConfig reads, such as "NAE_IP.1", not under
	 * the field names. All of it is gated by ShowNAESetting. The key store password and the two
	 * passphrases print as ******** when set, never in clear.
	 */
	public void ShowAllNAESettings() {
		ShowNAESetting("Version", naeVersion);
		ShowNAESetting("NAE_IP.1", naeNAE_IP_1);
		ShowNAESetting("NAE_Port", naeNAE_Port);
		ShowNAESetting("KMIP_Port", naeKMIP_Port);
		ShowNAESetting("Protocol", naeProtocol);
		ShowNAESetting("Verify_SSL_Certificate", naeVerify_SSL_Certificate);
		ShowNAESetting("SSL_Handshake_Timeout", naeSSL_Handshake_Timeout);
		ShowNAESetting("Use_Persistent_Connections", naeUse_Persistent_Connections);
		ShowNAESetting("Size_of_Connection_Pool", naeSize_of_Connection_Pool);
		ShowNAESetting("Load_Balancing_Algorithm", naeLoad_Balancing_Algorithm);
		ShowNAESetting("Connection_Idle_Timeout", naeConnection_Idle_Timeout);
		ShowNAESetting("Unreachable_Server_Retry_Period", naeUnreachable_Server_Retry_Period);
		ShowNAESetting("Maximum_Server_Retry_Period", naeMaximum_Server_Retry_Period);
		ShowNAESetting("Connection_Timeout", naeConnection_Timeout);
		ShowNAESetting("Connection_Read_Timeout", naeConnection_Read_Timeout);
		ShowNAESetting("Connection_Retry_Interval", naeConnection_Retry_Interval);
		ShowNAESetting("Client_Cert_Alias", naeClient_Cert_Alias);
		ShowNAESetting("Client_Cert_Passphrase", (naeClient_Cert_Passphrase == null) ? null : "********");
		ShowNAESetting("Key_Store_Location", naeKey_Store_Location);
		ShowNAESetting("Key_Store_Password", (naeKey_Store_Password == null) ? null : "********");
		ShowNAESetting("EdgeSecure_Name", naeEdgeSecure_Name);
		ShowNAESetting("Cluster_Synchronization_Delay", naeCluster_Synchronization_Delay);
		ShowNAESetting("Symmetric_Key_Cache_Enabled", naeSymmetric_Key_Cache_Enabled);
		ShowNAESetting("Asymmetric_Key_Cache_Enabled", naeAsymmetric_Key_Cache_Enabled);
		ShowNAESetting("Symmetric_Key_Cache_Expiry", naeSymmetric_Key_Cache_Expiry);
		ShowNAESetting("Local_Crypto_Provider", naeLocal_Crypto_Provider);
		ShowNAESetting("Persistent_Cache_Enabled", naePersistent_Cache_Enabled);
		ShowNAESetting("Persistent_Cache_Expiry_Keys", naePersistent_Cache_Expiry_Keys);
		ShowNAESetting("Persistent_Cache_Directory", naePersistent_Cache_Directory);
		ShowNAESetting("Persistent_Cache_Max_Size", naePersistent_Cache_Max_Size);
		ShowNAESetting("FIPS_Mode", naeFIPS_Mode);
		ShowNAESetting("CA_File", naeCA_File);
		ShowNAESetting("Cert_File", naeCert_File);
		ShowNAESetting("Key_File", naeKey_File);
		ShowNAESetting("Passphrase", (naePassphrase == null) ? null : "********");
		ShowNAESetting("Log_Level", naeLog_Level);
		ShowNAESetting("Log_File", naeLog_File);
		ShowNAESetting("Log_Rotation", naeLog_Rotation);
		ShowNAESetting("Log_GMT", naeLog_GMT);
		ShowNAESetting("Log_Size_Limit", naeLog_Size_Limit);
		ShowNAESetting("Log_Config_Advanced", naeLog_Config_Advanced);
		ShowNAESetting("SysLog_IP", naeSysLog_IP);
		ShowNAESetting("SysLog_Port", naeSysLog_Port);
		ShowNAESetting("SysLog_Protocol", naeSysLog_Protocol);

	}

	/**
	 * Same format as ShowSetting, but gated by ksshownaeproperties. That field defaults to "on",
	 * so these lines print even before any config is read.
	 */
	public void ShowNAESetting(String name, String value) {
		if (ksshownaeproperties != null && ksshownaeproperties.toLowerCase().equals("on")) {
			System.err.println(" INFO!!! " + name + "=" + value);
		}

	}
	
	
	/**
	 * Returns true when keyName contains '#': "abc#2" gives true and "abc" gives false. A null
	 * keyName throws NullPointerException.
	 */
	public boolean isvkeyName(String keyName) {
		boolean result = false;
		if (keyName.contains("#"))
		{
			result = true;
		}
		return result;
	}

	
	/**
	 * Loads a java.util.Properties file into the nae fields. It returns 0 on success or when there
	 * is nothing to read, and -1 when an exception is caught. The throws clause is never
	 * exercised, because the catch takes every Exception.
	 */
	public int ReadNAEConfig(String fileName) throws Exception {
		int result=0;
		
		try
		{
			// A null fileName, as when no kspropertiesfile line was read, makes the File
			// constructor throw NullPointerException. The catch then returns -1.
			File f = new File(fileName);
	
			// A missing path or a directory is not an error: the method returns 0 and every nae
			// field keeps its previous value.
			if (f.exists() && !f.isDirectory())
			{
				Properties naeProp = new Properties();
				// Properties.load runs before any field is assigned. If it throws, no field
				// changes; if it succeeds, every field below is reassigned, including to null.
				try (FileInputStream naeIn = new FileInputStream(fileName)) {
					naeProp.load(naeIn);
				}
				
				// getProperty is case-sensitive and returns null for an absent key. A file without
				// "Version" therefore clears naeVersion even if it was set before.
				naeVersion = naeProp.getProperty("Version");
				// Only the key "NAE_IP.1" is read; other numbered keys in the file are ignored.
				naeNAE_IP_1 = naeProp.getProperty("NAE_IP.1");
				naeNAE_Port = naeProp.getProperty("NAE_Port");
				naeKMIP_Port = naeProp.getProperty("KMIP_Port");
				naeProtocol = naeProp.getProperty("Protocol");
				naeVerify_SSL_Certificate = naeProp.getProperty("Verify_SSL_Certificate");
				naeSSL_Handshake_Timeout = naeProp.getProperty("SSL_Handshake_Timeout");
				naeUse_Persistent_Connections = naeProp.getProperty("Use_Persistent_Connections");
				naeSize_of_Connection_Pool = naeProp.getProperty("Size_of_Connection_Pool");
				naeLoad_Balancing_Algorithm = naeProp.getProperty("Load_Balancing_Algorithm");
				naeConnection_Idle_Timeout = naeProp.getProperty("Connection_Idle_Timeout");
				naeUnreachable_Server_Retry_Period = naeProp.getProperty("Unreachable_Server_Retry_Period");
				naeMaximum_Server_Retry_Period = naeProp.getProperty("Maximum_Server_Retry_Period");
				naeConnection_Timeout = naeProp.getProperty("Connection_Timeout");
				naeConnection_Read_Timeout = naeProp.getProperty("Connection_Read_Timeout");
				naeConnection_Retry_Interval = naeProp.getProperty("Connection_Retry_Interval");
				naeClient_Cert_Alias = naeProp.getProperty("Client_Cert_Alias");
				naeClient_Cert_Passphrase = naeProp.getProperty("Client_Cert_Passphrase");
				naeKey_Store_Location = naeProp.getProperty("Key_Store_Location");
				naeKey_Store_Password = naeProp.getProperty("Key_Store_Password");
				naeEdgeSecure_Name = naeProp.getProperty("EdgeSecure_Name");
				naeCluster_Synchronization_Delay = naeProp.getProperty("Cluster_Synchronization_Delay"); 
				naeSymmetric_Key_Cache_Enabled = naeProp.getProperty("Symmetric_Key_Cache_Enabled");
				naeAsymmetric_Key_Cache_Enabled = naeProp.getProperty("Asymmetric_Key_Cache_Enabled");
				naeSymmetric_Key_Cache_Expiry = naeProp.getProperty("Symmetric_Key_Cache_Expiry");
				naeLocal_Crypto_Provider = naeProp.getProperty("Local_Crypto_Provider");
				naePersistent_Cache_Enabled = naeProp.getProperty("Persistent_Cache_Enabled");
				naePersistent_Cache_Expiry_Keys = naeProp.getProperty("Persistent_Cache_Expiry_Keys");
				naePersistent_Cache_Directory = naeProp.getProperty("Persistent_Cache_Directory");
				naePersistent_Cache_Max_Size = naeProp.getProperty("Persistent_Cache_Max_Size");
				naeFIPS_Mode = naeProp.getProperty("FIPS_Mode");
				naeCA_File = naeProp.getProperty("CA_File");
				naeCert_File = naeProp.getProperty("Cert_File");
				naeKey_File = naeProp.getProperty("Key_File");
				naePassphrase = naeProp.getProperty("Passphrase");
				naeLog_Level = naeProp.getProperty("Log_Level");
				naeLog_File = naeProp.getProperty("Log_File");
				naeLog_Rotation = naeProp.getProperty("Log_Rotation");
				naeLog_GMT = naeProp.getProperty("Log_GMT");
				naeLog_Size_Limit = naeProp.getProperty("Log_Size_Limit");
				naeLog_Config_Advanced = naeProp.getProperty("Log_Config_Advanced");
				naeSysLog_IP = naeProp.getProperty("SysLog_IP");
				naeSysLog_Port = naeProp.getProperty("SysLog_Port");
				naeSysLog_Protocol = naeProp.getProperty("SysLog_Protocol");
			}
			

		}
		catch (Exception ee )
		{
            // Any exception lands here, whatever its cause, and prints the same message.
            System.err.println("Ingrian Properties: file not found" );
            result = -1;
		}
			
		return result;
		
	}
	
	// Read the pkagent.conf configuration file to get all of the parameters
	public int ReadConfig(String fileName) throws Exception {
	
		// Returns 0 when the config and the properties file both read without a caught exception,
		// otherwise -1. Settings applied before a failure stay in place.
		String tline = "";
		String[] parsedtline;
		int result=0;
		String configFile = "pkagent.conf";
		// With no name given, pkagent.conf is opened relative to the process's working directory.
		if (fileName != null)
		{
			configFile = fileName;
		}
		try (BufferedReader br = new BufferedReader(new FileReader(configFile)))
		{

			tline = br.readLine();

			while (tline != null) {
				// split("=") makes the text between the first and second '=' the value, so "a=b=c"
				// yields "b". Because split drops trailing empty strings, "ksprotocol=" or a line
				// with no '=' leaves one element. Reading parsedtline[1] for a known name then
				// throws ArrayIndexOutOfBoundsException, which ends the whole read at the catch
				// below.
				parsedtline = tline.split("=");
				// Only the name is lowercased and it is never trimmed, so " ksprotocol =tcp"
				// matches no setting. Blank or unknown lines are skipped without error.
				parsedtline[0] = parsedtline[0].toLowerCase();
				
				// Each line has the form name=value; the name is matched case-insensitively

				if (parsedtline[0].equals("kspropertiesfile")) {
					// Values are trimmed, so "kspropertiesfile = nae.props" stores "nae.props".
					kspropertiesfile = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksprotocol")) {
					// "SSL" becomes "ssl" and is kept, while "https" or "TCP" ends up as "tcp".
					ksprotocol = parsedtline[1].trim();
					ksprotocol = ksprotocol.toLowerCase();
					if (ksprotocol.equals("ssl") || ksprotocol.equals("mtls")) {
						// Do nothing, the protocol is what it is
					} else {
						// If the user set the protocol type to something other than ssl or mtls, force ksprotocol to tcp 
						ksprotocol = "tcp";
					}


				}

				if (parsedtline[0].equals("kslogfile")) {
					kslogfile = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksclientkeyalias")) {
					ksclientkeyalias = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksclientkeypassword")) {
					ksclientkeypassword = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksprovider")) {
					ksprovider = parsedtline[1].trim();


				}
				
				if (parsedtline[0].equals("ksciphersetting")) {
					ksciphersetting = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksalgorithm")) {
					ksalgorithm = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksshowmessages")) {
					// Stored lowercased, although ShowSetting also lowercases before comparing.
					ksshowmessages = parsedtline[1].trim();
					ksshowmessages = ksshowmessages.toLowerCase();


				}
				if (parsedtline[0].equals("ksshownaeproperties")) {
					ksshownaeproperties = parsedtline[1].trim();
					ksshownaeproperties = ksshownaeproperties.toLowerCase();


				}
				if (parsedtline[0].equals("kskeytype")) {
					kskeytype = parsedtline[1].trim();


				}
				if (parsedtline[0].equals("ksshowdata")) {
					// "ON" becomes "on" and "yes" becomes "off". kshsmkeywrap, kswritetofile and
					// kssplitlines follow the same rule below.
					ksshowdata = parsedtline[1].trim();
					ksshowdata = ksshowdata.toLowerCase();
					if (ksshowdata.equals("on")) {

					} else {
						ksshowdata = "off";
					}

				}
				
				if (parsedtline[0].equals("kshsmkeywrap")) {
					kshsmkeywrap = parsedtline[1].trim();
					kshsmkeywrap = kshsmkeywrap.toLowerCase();
					if (kshsmkeywrap.equals("on")) {

					} else {
						kshsmkeywrap = "off";
					}

				}
				
				if (parsedtline[0].equals("kswritetofile")) {
					kswritetofile = parsedtline[1].trim();
					kswritetofile = kswritetofile.toLowerCase();
					if (kswritetofile.equals("on")) {

					} else {
						kswritetofile = "off";
					}

				}
				
				if (parsedtline[0].equals("kssplitlines"))
				{
					kssplitlines = parsedtline[1].trim();
					kssplitlines = kssplitlines.toLowerCase();
					if (kssplitlines.equals("on")) {

					} else {
						kssplitlines = "off";
					}
				}
				
				if (parsedtline[0].equals("kssplitsize"))
				{
					// Lowercased but not checked, so "2k" is stored as "2k".
					kssplitsize = parsedtline[1].trim();
					kssplitsize = kssplitsize.toLowerCase();
				}
				

				// The lines are handled in file order, so when a name repeats, the last line wins.
				tline = br.readLine();

			}
			// ReadNAEConfig runs only after the whole file is read, so a kspropertiesfile line
			// anywhere in the file counts. ReadNAEConfig catches its own exceptions, so its 0 or
			// -1 becomes this method's result.
			result = ReadNAEConfig(kspropertiesfile);
		}
		catch (Exception ee )
		{
            // Reached for a missing config and also for malformed lines, so the message does not
            // always mean the file is absent.
            System.err.println("PKAGENT.CONF: file not found" );
            result = -1;
		}
		
		return result;
	}
}
