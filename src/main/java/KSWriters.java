/*
 * Turns keys fetched from the key server into brace-delimited blocks of quoted "name" : "value"
 * lines, appends them to a caller's StringBuffer, and writes finished buffers to disk. Each key
 * method appends one block for a secret, public, private or combined asymmetric key.
 * GetAllSecretKeyData appends one block per key version. When a wrapping key is named, sensitive
 * values are encrypted through the shared KSCrypto helper before they are hex-encoded. Options,
 * the crypto helper and the last error text are static fields set by the two-argument constructor,
 * so one such instance must exist before any method reads options or wraps data. Methods report
 * failure by returning -1 and leaving the exception text in wError.
 */
import com.ingrian.internal.ttlv.TTLVUtil;
import com.ingrian.security.nae.CustomAttributes;
import com.ingrian.security.nae.NAECertificate;
import com.ingrian.security.nae.NAEException;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAEPrivateKey;
import com.ingrian.security.nae.NAEPublicKey;
import com.ingrian.security.nae.NAESecretKey;
import com.ingrian.security.nae.NAESession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KSWriters {
	
	
	/**
	 * Text of the most recent caught exception. It is shared by every instance and the static
	 * methods, so it only reflects the latest failure.
	 */
	public static String wError = null;
	/**
	 * Options read for split settings and for the provider and algorithm handed to KSCrypto.
	 * WriteData and every wrapping path dereference it, so the two-argument constructor must have
	 * run first.
	 */
	public static KSOptions kOpts = null;
	/**
	 * Crypto helper shared by all instances. It is replaced each time the two-argument constructor
	 * runs.
	 */
	public static KSCrypto kCrypt = null;
	/**
	 * Maximum characters per written line when splitting is on. WriteData overwrites it from the
	 * kssplitsize option before use.
	 */
	private int KSSplit = 1024;
	
	/**
	 * Leaves the static options, crypto helper and error text as an earlier two-argument
	 * construction set them, or null if none has run.
	 */
	public KSWriters() {
	}
	
	/**
	 * Sets the static state every later call depends on; building a second instance replaces it
	 * for all.
	 */
	public KSWriters(KSOptions options, String thisError) {
		kOpts 	= options;
		wError 	= thisError;
		kCrypt 	= new KSCrypto(options, thisError);
	}
	
	
	/**
	 * Writes only when the text is longer than KSSplit; shorter text writes nothing, so callers
	 * must check length first, as WriteData does. For example, with KSSplit 4 and "abcdefghij\n"
	 * (11 chars), it writes "abcd\n", then "efgh\n", and leaves sWrite at 3, so the final piece
	 * "ij\n" is written as is, including the newline the caller appended.
	 */
	private void WriteSplitString(String sData, BufferedWriter output) throws Exception {
		// function to write the data in predefined split size
		try {
			int sLen = sData.length();
			if (sLen > KSSplit){
				int sStart = 0;
				int sEnd = KSSplit;
				int sWrite = sLen;
				// sStart and sEnd advance together by KSSplit while sWrite counts the characters
				// still unwritten; the loop stops once at most KSSplit remain besides the newline.
				while (sWrite > KSSplit + 1) {
					String nWrite = sData.substring(sStart, sEnd);
					output.write(nWrite + "\n");
					sStart += KSSplit;
					sEnd += KSSplit;
					sWrite -= KSSplit;
				}
				String nWrite = sData.substring(sStart);
				output.write(nWrite);
			}
		} catch (Exception e) {
			// errors while writing split lines go to WriteData, which reports them
			throw e;
		}
		
	}
	
	/**
	 * Despite its name, dirName is the complete file path. Returns 0 on success, or -1 with wError
	 * set when any step throws, including a non-numeric kssplitsize.
	 */
	public int WriteData(StringBuffer strData, String dirName) throws Exception {
		int retVal=0;
		BufferedWriter outputFile = null;
		try {
			// dirName already holds the full file path
			String nFile=dirName;
			
			
			// Check if the file exists, if it does then overwrite it. 
			// You need not worry about previous file copies.
			File fp = new File(nFile);
			// Deleting first and then appending to the newly created empty file means the result
			// holds only this buffer.
			if (fp.exists()) fp.delete();
			
			// Get File pointer
			fp.createNewFile();
			
			FileWriter write = new FileWriter(fp.getPath(),true);
			outputFile = new BufferedWriter(write);
			
			
			// Write the data to the file after parsing
			if (kOpts.getkssplitlines().equals("off")) {
				// With splitting off, the buffer is written byte for byte with no added or removed
				// newlines.
				outputFile.write(strData.toString());
			}
			else {
				KSSplit = Integer.parseInt(kOpts.getkssplitsize());
				// split drops trailing empty strings and every kept line gets "\n" re-appended. So
				// "a\nb" and "a\nb\n" both produce "a\nb\n", and blank lines inside the text are
				// kept.
				String[] lineWrite = strData.toString().split("\n");
				for (int writeCount=0; writeCount < lineWrite.length; writeCount++){
					// Only lines longer than KSSplit go through WriteSplitString; a line of
					// exactly KSSplit characters is written whole.
					if (lineWrite[writeCount].length() > KSSplit)
						WriteSplitString(lineWrite[writeCount]+"\n", outputFile);
					else
						outputFile.write(lineWrite[writeCount]+"\n");
				}
			}
			
			
			// Close the file
			outputFile.close();
			
			
			
			
		} catch(Exception e) {
			wError 	= e.toString();
			retVal=-1;
			e.printStackTrace();
			try { if (outputFile != null) outputFile.close(); } catch (Exception c) { }
		} 
		
		return retVal;
	}

	/**
	 * Joins Path and fileName with "/" and delegates to WriteData, returning its 0 or -1.
	 */
	public int WriteDataPath(StringBuffer strData, String fileName, String Path) throws Exception {
		int retVal=0;
		String dirName =Path + "/" + fileName;
		
		retVal = WriteData(strData,dirName);
		
		return retVal;
	}
	
	// Generic Methods for Writing all key interface data to a buffer
	public static int WriteSecretKeyData(NAEKey nKey, StringBuffer sData, int version, String wrapKey, String systemkey,
			String keyDefault, int currKeyVersion) {

		SecretKey sKey = null;
		IvParameterSpec sIV = null;
		byte[] b_iv = new byte[16];

		// Define START and END Constants
		final String STARTQUOTE = "{\n";
		final String ENDQUOTE = "}\n";
		
		int bRet=0;
		
		try {

			/* Show Common Fields for the Symmetric Key */
			sData.append(STARTQUOTE);
			sData.append("\"keyappliance\" : \"KeySecure\",\n");
						
			// Versioned keys requested with a non-zero version are named "name#n", for example
			// "k1#3"; otherwise the bare name is written.
			if (nKey.isVersioned() && version != 0) sData.append("\"keyname\" : \"" + nKey.getName() + "#" + nKey.getKeyVersion() + "\",\n"); 
			else sData.append("\"keyname\" : \"" + nKey.getName() + "\",\n");
			
			/* Fetch the Custom Attributes */
			CustomAttributes keyAttr = nKey.getCustomAttributes();
			// Each custom attribute gets its own "keycustomstring" line in Hashtable enumeration
			// order, which is not predictable. A key without attributes gets a single "none" line.
			if (keyAttr != null) {
				Hashtable keyCustom = keyAttr.getAttributes();
				Enumeration keys = keyCustom.keys();
				while (keys.hasMoreElements()) {
					String customName = (String) keys.nextElement();
					String customValue = (String) keyCustom.get(customName);
					sData.append("\"keycustomstring\" : [\"" + customName + "\", \"" + customValue + "\"],\n");
				}
			} else {
				sData.append("\"keycustomstring\" : \"none\",\n");
			}
					
			// Build the other common items
			sData.append("\"keytype\" : \"" + ((nKey.isSymmetric())?"Symmetric":"other") + "\",\n");
			sData.append("\"keydeletable\" : \"" + ((nKey.isDeletable())?"yes":"no") + "\",\n");
			sData.append("\"keyalgorithm\" : \"" + nKey.getAlgorithm() + "\",\n");
			sData.append("\"keysize\" : \"" + nKey.getKeySize() + "\",\n");
			sData.append("\"keyfingerprint\" : \"" + nKey.getFingerprint() + "\",\n");
			sData.append("\"keydefaultiv\" : \"" + nKey.getDefaultIV() + "\",\n");
			sData.append("\"keyversion\" : \"" + currKeyVersion + "\",\n");
			sData.append("\"keydefault\" : \"" + keyDefault + "\",\n");
			
			sData.append("\"keytotalversions\" : \"" + nKey.getAllKeyVersions() + "\",\n");
			sData.append("\"keyactiveversioncount\" : \"" + nKey.getActiveKeyVersions() + "\",\n");
			sData.append("\"keyrestrictedversioncount\" : \"" + nKey.getRestrictedKeyVersions() + "\",\n");
			sData.append("\"keyretiredversioncount\" : \"" + nKey.getRetiredKeyVersions() + "\",\n");
			
			//Version wise state of the Key 
			if (nKey.isVersioned()) {
				// Key info entries are indexed one below the version number, so version 3 reads
				// entry 2; a version 0 reads entry 0.
				String versionState =  nKey.getKeyInfoData(true)[Math.max(nKey.getKeyVersion()-1, 0)].getKeyVersionState();
				sData.append("\"keySTATE\" : \"" + versionState +" Version="+nKey.getKeyVersion() + "\",\n");
				// Active versions are marked for encrypt and decrypt, Restricted versions for
				// decrypt only, and any other state for neither.
				if (versionState.equals("Active")) {
					sData.append("\"keyencrypt\" : \"yes\",\n");
					sData.append("\"keydecrypt\" : \"yes\",\n");
				} else if (versionState.equals("Restricted")) {
					sData.append("\"keyencrypt\" : \"no\",\n");
					sData.append("\"keydecrypt\" : \"yes\",\n");
				} else {
					sData.append("\"keyencrypt\" : \"no\",\n");
					sData.append("\"keydecrypt\" : \"no\",\n");
				}
			} else {
				// Unversioned keys take the flags from the key itself, which assumes nKey is an
				// NAESecretKey.
				sData.append("\"keyencrypt\" : \""
						+ (((NAESecretKey) nKey).canEncrypt() ? "yes" : "no")
						+ "\",\n");
				sData.append("\"keydecrypt\" : \""
						+ (((NAESecretKey) nKey).canDecrypt() ? "yes" : "no")
						+ "\",\n");
				
			}
			sData.append("\"keycreatedate\" : \"\",\n");
			sData.append("\"keyactivationdate\" : \"\",\n");
			sData.append("\"keydeactivationdate\" : \"\",\n");
			sData.append("\"keycompromisedate\" : \"\",\n");
			
			
			
			/* Now Grab the Symmetric Key Data */
			
			// Determine the Key and IV Data if selected
			if (!wrapKey.equals("null")) {
				// The wrapping key is derived using the key's default IV when it has one and its
				// fingerprint otherwise. The same 16-byte b_iv array is then handed to getIVData,
				// and its contents are what "keywrapiv" records.
				if (nKey.getDefaultIV() != null ) sKey = kCrypt.getKey(wrapKey, nKey.getDefaultIV(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				else sKey = kCrypt.getKey(wrapKey, nKey.getFingerprint(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				kCrypt.ShowKeyData(wrapKey, sKey);
				sIV = kCrypt.getIVData(wrapKey, b_iv,kOpts.getksprovider());
			}
			sData.append("\"keywrapkey\" : \"" + wrapKey + "\",\n");
			// Without wrapping, the IV field is left empty.
			sData.append("\"keywrapiv\" : \"" + ((wrapKey.equals("null"))?"":TTLVUtil.toHexString(b_iv)) + "\",\n");
			
			// Get the Key Data
			try {
				byte[] keyData = nKey.getKeyData();
				if (keyData != null) {
					if (wrapKey.equals("null")) {
						 sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
					} else {
						// The raw key bytes are encrypted with the derived key and IV, and the
						// ciphertext is hex-encoded. ShowDecryptedData is given the plaintext for
						// comparison.
						sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
						kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keydata",kOpts.getksprovider());
					}
				} else {
					sData.append("\"keydata\" : \"\",\n");
				}
			} catch (Exception e) {
				wError 	= e.toString();
				// The key-data error is rebuilt from the second and third colon-separated parts of
				// the exception text. For example, "x.NAEException: Export: denied" gives "ERROR:
				// Export: denied". Text with fewer than two colons gives its last part, so
				// "x.NAEException: denied" gives "ERROR: denied", and the block is still closed.
				String[] splitError = wError.split(":");
				sData.append("\"keydata\" : \"ERROR: " + ((splitError.length > 2) ? splitError[1].trim()  +": "+ splitError[2].trim() : splitError[splitError.length-1].trim()) + "\",\n");
				bRet=-1;
				if (version==0) e.printStackTrace();
			}
			
			sData.append(ENDQUOTE);
		} catch (Exception e) {
			wError 	= e.toString();
			bRet=-1;
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Writes a secret key block with an empty "keydefault" and the key's own version number.
	 */
	public static int GetSecretKeyData(NAEKey nKey, StringBuffer sData, int version, String wrapKey, String systemkey) {
		return WriteSecretKeyData(nKey,sData,version,wrapKey,systemkey,"",nKey.getKeyVersion());
		
	}
	
	/**
	 * Same as GetSecretKeyData but marks the block as the default with "keydefault" "yes"; used by
	 * GetAllSecretKeyData when version is 0.
	 */
	public static int GetSecretKeyDataO(NAEKey nKey, StringBuffer sData, int version, String wrapKey, String systemkey) {
		return WriteSecretKeyData(nKey,sData,version,wrapKey,systemkey,"yes",nKey.getKeyVersion());
	}
	
	/**
	 * A key reporting version 0 keeps the caller's currKeyVersion and is marked default "yes". Any
	 * other key reports its own version with an empty default. For example, version 0 with
	 * currKeyVersion 5 writes "keyversion" "5" and "keydefault" "yes".
	 */
	public int GetSecretKeyDataV(NAEKey nKey, StringBuffer sData, int version , String wrapKey, String systemkey, int currKeyVersion) {
		String keyDefault="yes";
		
		if (nKey.getKeyVersion() != 0) {
			currKeyVersion =  nKey.getKeyVersion(); 
			keyDefault = "";
		}
		
		return WriteSecretKeyData(nKey,sData,version,wrapKey,systemkey,keyDefault,currKeyVersion);
	}
	
	/**
	 * Appends one block per version, newest first, or a single block when the key is unversioned,
	 * has at most one version, or version is 0. Only the last block's status is returned, because
	 * each pass overwrites retVal.
	 */
	public int GetAllSecretKeyData(NAEKey nKey, StringBuffer sData, int version, String wrapKey, String systemkey, NAESession nSession) {
		int loopStart=0;
		int retVal=0;
				
		try {
			int currKeyVersion = nKey.getKeyVersion();
			NAEKey versionKey = nKey;
			// loopStart becomes the smaller of the total version count and the key's version,
			// minus one. For example, 5 versions at version 3 gives 2, which means three passes.
			if (nKey.isVersioned() && version != 0){
				// Start from the current version, capped at the number of versions
				if (nKey.getAllKeyVersions() >1){
					loopStart=nKey.getAllKeyVersions();
					if (loopStart>nKey.getKeyVersion()) loopStart=nKey.getKeyVersion();
					loopStart--;//array is one place low to version number...so whatever version  e.g. 10, index will be 9
				}
			}
			
			// cVer only counts passes; which version gets written comes from versionKey.
			for (int cVer=loopStart; cVer >=0; cVer--) {
				
				// Every block is passed the currKeyVersion captured from nKey before the loop.
				if (version == 0) retVal=GetSecretKeyDataO(versionKey, sData, version , wrapKey, systemkey);
				else retVal=GetSecretKeyDataV(versionKey, sData, version , wrapKey, systemkey, currKeyVersion);
				
				// The current version is written first; each later pass requests the version
				// below it. With nKey at version 3, the passes write 3, then "name#2", then
				// "name#1".
				if (versionKey.isVersioned() && version != 0 && cVer > 0) {
					// step down to the previous key version
					if (versionKey.getAllKeyVersions()>1) versionKey=NAEKey.getSecretKey(versionKey.getName()+"#"+(versionKey.getKeyVersion()-1),nSession);
				}
			}
		} catch (Exception e) {
			wError 	= e.toString();
			retVal=-1;
			e.printStackTrace();
		}
		
		return retVal;
	}

	
	/**
	 * Appends one block for a public key. The key is cast to NAEPublicKey for its flags and JCE
	 * export, and the JCE key must be RSA for the modulus and exponent. Returns 0, or -1 if export
	 * or any later step failed.
	 */
	public int GetPublicKeyData(NAEKey nKey, StringBuffer sData, String wrapKey, String systemkey) {
		SecretKey sKey = null;
		IvParameterSpec sIV = null;
		byte[] b_iv = new byte[16];
		byte[] keyData = null;
		
		RSAPublicKey rsaPubKey = null;
		PublicKey jcePub = null;
    	
		// Define START and END Constants
		final String STARTQUOTE = "{\n";
		final String ENDQUOTE = "}\n";
		
		int bRet=0;
		
		
		try {

			/* Show Common Fields for the Key */
			sData.append(STARTQUOTE);
			sData.append("\"keyappliance\" : \"KeySecure\",\n");
			sData.append("\"keyname\" : \"" + nKey.getName() + "\",\n");
			
			/* Fetch the Custom Attributes */
			CustomAttributes keyAttr = nKey.getCustomAttributes();
			if (keyAttr != null) {
				Hashtable keyCustom = keyAttr.getAttributes();
				Enumeration keys = keyCustom.keys();
				while (keys.hasMoreElements()) {
					String customName = (String) keys.nextElement();
					String customValue = (String) keyCustom.get(customName);
					sData.append("\"keycustomstring\" : [\"" + customName + "\", \"" + customValue + "\"],\n");
				}
			} else {
				sData.append("\"keycustomstring\" : \"none\",\n");
			}
					
			// Build the other common items
			sData.append("\"keytype\" : \"" + ((nKey.isSymmetric())?"Symmetric":"Public") + "\",\n");
			sData.append("\"keydeletable\" : \"" + ((nKey.isDeletable())?"yes":"no") + "\",\n");
			sData.append("\"keyalgorithm\" : \"" + nKey.getAlgorithm() + "\",\n");
			sData.append("\"keysize\" : \"" + nKey.getKeySize() + "\",\n");
			sData.append("\"keyfingerprint\" : \"" + nKey.getFingerprint() + "\",\n");
			sData.append("\"keydefaultiv\" : \"" + nKey.getDefaultIV() + "\",\n");
			sData.append("\"keyversion\" : \"" + nKey.getKeyVersion() + "\",\n");
			sData.append("\"keydefault\" : \"" + "" + "\",\n");
			
			sData.append("\"keytotalversions\" : \"" + nKey.getAllKeyVersions() + "\",\n");
			sData.append("\"keyactiveversioncount\" : \"" + nKey.getActiveKeyVersions() + "\",\n");
			sData.append("\"keyrestrictedversioncount\" : \"" + nKey.getRestrictedKeyVersions() + "\",\n");
			sData.append("\"keyretiredversioncount\" : \"" + nKey.getRetiredKeyVersions() + "\",\n");
			

			// Public keys can only be marked for encryption; "keydecrypt" is always written as
			// "no".
			sData.append("\"keyencrypt\" : \""
					+ (((NAEPublicKey) nKey).canUsePublic() ? "yes" : "no")
					+ "\",\n");
			sData.append("\"keydecrypt\" : \"" + "no" + "\",\n");
			sData.append("\"keycreatedate\" : \"\",\n");
			sData.append("\"keyactivationdate\" : \"\",\n");
			sData.append("\"keydeactivationdate\" : \"\",\n");
			sData.append("\"keycompromisedate\" : \"\",\n");
			
			/* Now Grab the Public Key Data */
						
			// Determine the Key and IV Data if selected
			if (!wrapKey.equals("null")) {
				if (nKey.getDefaultIV() != null ) sKey = kCrypt.getKey(wrapKey, nKey.getDefaultIV(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				else sKey = kCrypt.getKey(wrapKey, nKey.getFingerprint(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				kCrypt.ShowKeyData(wrapKey, sKey);
				sIV = kCrypt.getIVData(wrapKey, b_iv,kOpts.getksprovider());
			}
			sData.append("\"keywrapkey\" : \"" + wrapKey + "\",\n");
			sData.append("\"keywrapiv\" : \"" + ((wrapKey.equals("null"))?"":TTLVUtil.toHexString(b_iv)) + "\",\n");

			// Get the Key Data
			try {
				// An export failure sets -1 but does not stop the block; keydata is then written
				// empty and the modulus is still attempted.
				keyData = nKey.export();
			} catch (Exception e) {
				e.printStackTrace();
				wError = e.toString();
				bRet=-1;
			}
			if (keyData != null)
					
			{
				if (wrapKey.equals("null")) {
					sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
				} else {
					sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
					kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keydata",kOpts.getksprovider());
				}
			} else sData.append("\"keydata\" : \"\",\n");
			
			// Get the modulus and exponent
			jcePub = ((NAEPublicKey) nKey).exportJCEKey();
	    	rsaPubKey =((RSAPublicKey) jcePub);
	    	//Give the Modulus in HEX format.
	    	String modStr = rsaPubKey.getModulus().toString(16); //Convert to HEX
	    	if (wrapKey.equals("null")) {
	    		sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(modStr.getBytes()) + "\",\n");
			} else {
				sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(modStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
				kCrypt.ShowDecryptedData(wrapKey, modStr.getBytes(), sKey, sIV, "keypublicmodulus",kOpts.getksprovider());
			}
			// The public exponent is written in decimal and never wrapped, for example "65537".
			sData.append("\"keypublicexponent\" : \"" + rsaPubKey.getPublicExponent() + "\",\n");
	    	
			sData.append(ENDQUOTE);
		} catch (Exception e) {
			e.printStackTrace();
			wError 	= e.toString();
			bRet=-1;
		}
		return bRet;
	}
	

	/**
	 * Appends one block for a private key, which must be an NAEPrivateKey whose JCE form is RSA.
	 * If the JCE export throws NAEException, it returns -1 before anything is appended, so no
	 * partial block remains.
	 */
	public int GetPrivateKeyData(NAEKey nKey, StringBuffer sData, String wrapKey, String systemkey) {
		SecretKey sKey = null;
		IvParameterSpec sIV = null;
		byte[] b_iv = new byte[16];
		byte[] keyData = null;
		
		boolean expAllowed = true;
		
		RSAPrivateKey rsaPrivKey = null;
		PrivateKey jcePriv = null;
    	
		// Define START and END Constants
		final String STARTQUOTE = "{\n";
		final String ENDQUOTE = "}\n";
		
		int bRet=0;
		
		
		try {

			// Stop here if the private key cannot be exported
			try {
		    	// A successful export is the only way past this point, so expAllowed is always
		    	// true for the rest of the method.
		    	jcePriv = ((NAEPrivateKey) nKey).exportJCEKey();
		    	expAllowed = true;
		    } catch (NAEException ne) {
		    	expAllowed = false;
		    	ne.printStackTrace();
		    	wError 	= ne.toString();
				return -1;
		    }

			/* Show Common Fields for the Key */
			sData.append(STARTQUOTE);
			sData.append("\"keyappliance\" : \"KeySecure\",\n");
			sData.append("\"keyname\" : \"" + nKey.getName() + "\",\n");
			
			/* Fetch the Custom Attributes */
			CustomAttributes keyAttr = nKey.getCustomAttributes();
			if (keyAttr != null) {
				Hashtable keyCustom = keyAttr.getAttributes();
				Enumeration keys = keyCustom.keys();
				while (keys.hasMoreElements()) {
					String customName = (String) keys.nextElement();
					String customValue = (String) keyCustom.get(customName);
					sData.append("\"keycustomstring\" : [\"" + customName + "\", \"" + customValue + "\"],\n");
				}
			} else {
				sData.append("\"keycustomstring\" : \"none\",\n");
			}
					
			// Build the other common items
			sData.append("\"keytype\" : \"" + ((nKey.isSymmetric())?"Symmetric":"Private") + "\",\n");
			sData.append("\"keydeletable\" : \"" + ((nKey.isDeletable())?"yes":"no") + "\",\n");
			sData.append("\"keyalgorithm\" : \"" + nKey.getAlgorithm() + "\",\n");
			sData.append("\"keysize\" : \"" + nKey.getKeySize() + "\",\n");
			sData.append("\"keyfingerprint\" : \"" + nKey.getFingerprint() + "\",\n");
			sData.append("\"keydefaultiv\" : \"" + nKey.getDefaultIV() + "\",\n");
			sData.append("\"keyversion\" : \"" + nKey.getKeyVersion() + "\",\n");
			sData.append("\"keydefault\" : \"" + "" + "\",\n");
			sData.append("\"keytotalversions\" : \"" + nKey.getAllKeyVersions() + "\",\n");
			sData.append("\"keyactiveversioncount\" : \"" + nKey.getActiveKeyVersions() + "\",\n");
			sData.append("\"keyrestrictedversioncount\" : \"" + nKey.getRestrictedKeyVersions() + "\",\n");
			sData.append("\"keyretiredversioncount\" : \"" + nKey.getRetiredKeyVersions() + "\",\n");
			
			// No "keyencrypt" line is written for private keys; only decrypt capability is
			// reported.
			sData.append("\"keydecrypt\" : \""
					+ (((NAEPrivateKey) nKey).canUsePrivate() ? "yes" : "no")
					+ "\",\n");
			sData.append("\"keycreatedate\" : \"\",\n");
			sData.append("\"keyactivationdate\" : \"\",\n");
			sData.append("\"keydeactivationdate\" : \"\",\n");
			sData.append("\"keycompromisedate\" : \"\",\n");
			
			/* Now Grab the Private Key Data */
			
			// Determine the Key and IV Data if selected
			if (!wrapKey.equals("null")) {
				if (nKey.getDefaultIV() != null ) sKey = kCrypt.getKey(wrapKey, nKey.getDefaultIV(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				else sKey = kCrypt.getKey(wrapKey, nKey.getFingerprint(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				kCrypt.ShowKeyData(wrapKey, sKey);
				sIV = kCrypt.getIVData(wrapKey, b_iv,kOpts.getksprovider());
			}
			sData.append("\"keywrapkey\" : \"" + wrapKey + "\",\n");
			sData.append("\"keywrapiv\" : \"" + ((wrapKey.equals("null"))?"":TTLVUtil.toHexString(b_iv)) + "\",\n");
			
			// Get the Private Key data from the NAEKey Object
			try {
				// An export failure sets -1 but the block continues with an empty keydata.
				if (expAllowed) keyData = nKey.export();
			} catch (Exception e) {
				e.printStackTrace();
				wError = e.toString();
				bRet=-1;
			}

			if (keyData != null) 
			{
				if (wrapKey.equals("null")) {
					sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
				} else {
					sData.append("\"keydata\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
					kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keydata",kOpts.getksprovider());
				}
			} else sData.append("\"keydata\" : \"\",\n");
			
			// Get the modulus and exponent
			jcePriv = ((NAEPrivateKey) nKey).exportJCEKey();
	    	rsaPrivKey = ((RSAPrivateKey)jcePriv);
	    	BigInteger bigPubModulus = rsaPrivKey.getModulus();
	    	BigInteger bigPrivExponent =  rsaPrivKey.getPrivateExponent();
	    	
	    	//Give It in HEX format
	    	String pubModStr = bigPubModulus.toString(16);
	    	String privExpStr = bigPrivExponent.toString(16); 
	    	
	    	//Encrypt Data and add to json
	    	if (wrapKey.equals("null")) {
	    		sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(pubModStr.getBytes()) + "\",\n");
			} else {
				sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(pubModStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
				kCrypt.ShowDecryptedData(wrapKey, pubModStr.getBytes(), sKey, sIV, "keypublicmodulus",kOpts.getksprovider());
			}
	    	//Encrypt Data and add to json
	    	if (wrapKey.equals("null")) {
	    		sData.append("\"keyprivateexponent\" : \"" + TTLVUtil.toHexString(privExpStr.getBytes()) + "\",\n");
			} else {
				sData.append("\"keyprivateexponent\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(privExpStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
				kCrypt.ShowDecryptedData(wrapKey, privExpStr.getBytes(), sKey, sIV, "keyprivateexponent",kOpts.getksprovider());
			}
			
	    	
			sData.append(ENDQUOTE);
		} catch (Exception e) {
			e.printStackTrace();
			wError 	= e.toString();
			bRet=-1;
		}
		return bRet;
	}
	
	/**
	 * Appends one block combining public key, private key and certificate material. nPubK and
	 * nPrivK are used unconditionally, while nCert may be null. Any NAEException code other than
	 * the three handled ones returns -1 before anything is appended.
	 */
	public int GetAsymKeyData(NAEKey nKey, StringBuffer sData, String wrapKey, NAEPublicKey nPubK, NAEPrivateKey nPrivK, NAECertificate nCert, String systemkey) {
			
		SecretKey sKey = null;
		IvParameterSpec sIV = null;
		byte[] b_iv = new byte[16];
		
		
		PrivateKey jcePriv = null;
		PublicKey jcePub = null;
		
		boolean bPubKey = false;
		boolean expAllowed = false;
		boolean bCertKey = false;
		
		
		byte[] pubKeyData = null;
		byte[] keyData = null;
		
		// Define START and END Constants
		final String STARTQUOTE = "{\n";
		final String ENDQUOTE = "}\n";
		
		int bRet=0;
		
		
		try {

			/* Depending on the settings Lets check the type of Key it is before we process and assign appropriate values*/
			try {
		    	jcePriv = nPrivK.exportJCEKey();
		    	expAllowed = true;
		    } catch (NAEException ne) {
		    	// Error code 1552 clears expAllowed and processing continues without private
		    	// material.
		    	if (ne.getErrorCode() == 1552) expAllowed = false;
		    	else {
		    		ne.printStackTrace();
			    	wError 	= ne.toString();
					return -1;
		    	}
		    }

			// First Verify the type of key	    
			    try {
			    	// A certificate takes precedence as the public-key source; otherwise nPubK's
			    	// JCE key is used. With neither present, bPubKey stays false.
			    	if (nCert != null) {
						jcePub = nCert.getPublicKey();
	    				bPubKey = true;
	    				bCertKey = true;
			    	} 
			    	else if (nPubK != null) {
			    		jcePub = nPubK.exportJCEKey();
	    				bPubKey = true;
	    				bCertKey = false;
			    	}
			    } catch (NAEException ne) {
			    	// Error code 1548 falls back to nPubK's JCE key and clears the certificate
			    	// flag.
			    	if (ne.getErrorCode() == 1548) { 
			    		bCertKey = false;
			    		jcePub = nPubK.exportJCEKey();
	    				bPubKey = true;
			    	}
			    	else {
			    		ne.printStackTrace();
				    	wError 	= ne.toString();
						return -1;
			    	}
			    }
			    
			    // Determine whether the key can be exported
			    try {
			    	// Error code 1551 from exporting nKey sets the certificate flag.
			    	if (expAllowed) keyData = nKey.export();
			    } catch (NAEException ne) {
			    	if (ne.getErrorCode() == 1551) {
			    		bCertKey = true;
			    	} else {
			    		ne.printStackTrace();
				    	wError 	= ne.toString();
						return -1;
			    	}
			    }
			    
			    
			/* Show Common Fields for the Key */
			sData.append(STARTQUOTE);
			sData.append("\"keyappliance\" : \"KeySecure\",\n");
			sData.append("\"keyname\" : \"" + nKey.getName() + "\",\n");
			
			/* Fetch the Custom Attributes */
			CustomAttributes keyAttr = nKey.getCustomAttributes();
			if (keyAttr != null) {
				Hashtable keyCustom = keyAttr.getAttributes();
				Enumeration keys = keyCustom.keys();
				while (keys.hasMoreElements()) {
					String customName = (String) keys.nextElement();
					String customValue = (String) keyCustom.get(customName);
					sData.append("\"keycustomstring\" : [\"" + customName + "\", \"" + customValue + "\"],\n");
				}
			} else {
				sData.append("\"keycustomstring\" : \"none\",\n");
			}
					
			// Build the other common items
			sData.append("\"keytype\" : [");
			if (bPubKey) sData.append("\"Public\",");
			else sData.append("\"\",");
			if (expAllowed) sData.append("\"Private\",");
			else sData.append("\"\",");
			if (bCertKey) sData.append("\"Certificate\"");
			else sData.append("\"\"");
			sData.append("],\n");
			
			sData.append("\"keydeletable\" : \"" + ((nKey.isDeletable())?"yes":"no") + "\",\n");
			sData.append("\"keyalgorithm\" : \"" + nKey.getAlgorithm() + "\",\n");
			sData.append("\"keysize\" : \"" + nKey.getKeySize() + "\",\n");
			sData.append("\"keyfingerprint\" : \"" + nKey.getFingerprint() + "\",\n");
			sData.append("\"keydefaultiv\" : \"" + nKey.getDefaultIV() + "\",\n");
			sData.append("\"keyversion\" : \"" + nKey.getKeyVersion() + "\",\n");
			sData.append("\"keydefault\" : \"" + "" + "\",\n");
			sData.append("\"keytotalversions\" : \"" + nKey.getAllKeyVersions() + "\",\n");
			sData.append("\"keyactiveversioncount\" : \"" + nKey.getActiveKeyVersions() + "\",\n");
			sData.append("\"keyrestrictedversioncount\" : \"" + nKey.getRestrictedKeyVersions() + "\",\n");
			sData.append("\"keyretiredversioncount\" : \"" + nKey.getRetiredKeyVersions() + "\",\n");
			
			sData.append("\"keyencrypt\" : \"" + ((nPubK.canUsePublic())?"yes":"no") + "\",\n");
			sData.append("\"keydecrypt\" : \"" + (nPrivK.canUsePrivate() ? "yes" : "no") + "\",\n");
			
			sData.append("\"keycreatedate\" : \"\",\n");
			sData.append("\"keyactivationdate\" : \"\",\n");
			sData.append("\"keydeactivationdate\" : \"\",\n");
			sData.append("\"keycompromisedate\" : \"\",\n");
			
			/* Now Grab the Asymmetric Key Data */
			
			// Determine the Key and IV Data if selected
			if (!wrapKey.equals("null")) {
				if (nKey.getDefaultIV() != null ) sKey = kCrypt.getKey(wrapKey, nKey.getDefaultIV(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				else sKey = kCrypt.getKey(wrapKey, nKey.getFingerprint(),kOpts.getksprovider(),kOpts.getksalgorithm(),systemkey);
				kCrypt.ShowKeyData(wrapKey, sKey);
				sIV = kCrypt.getIVData(wrapKey, b_iv,kOpts.getksprovider());
			}
			sData.append("\"keywrapkey\" : \"" + wrapKey + "\",\n");
			sData.append("\"keywrapiv\" : \"" + ((wrapKey.equals("null"))?"":TTLVUtil.toHexString(b_iv)) + "\",\n");

			// Get the Public Key Data
			if (bPubKey){
				// When the public key comes from a certificate, no public-key bytes are exported,
				// so "keypublicdata" is written empty.
				if (!bCertKey) pubKeyData = nPubK.export();
				if (pubKeyData != null) {
					if (wrapKey.equals("null")) {
						sData.append("\"keypublicdata\" : \"" + TTLVUtil.toHexString(pubKeyData) + "\",\n");
					} else {
						sData.append("\"keypublicdata\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(pubKeyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
						kCrypt.ShowDecryptedData(wrapKey, pubKeyData, sKey, sIV, "keypublicdata",kOpts.getksprovider());
					}
				} else {
					sData.append("\"keypublicdata\" : \"\",\n");
				}
				
				String pubModStr = ((RSAPublicKey) jcePub).getModulus().toString(16);
				if (wrapKey.equals("null")) {
					sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(pubModStr.getBytes()) + "\",\n");
				} else {
					sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(pubModStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
					kCrypt.ShowDecryptedData(wrapKey, pubModStr.getBytes(), sKey, sIV, "keypublicmodulus",kOpts.getksprovider());
				}
				sData.append("\"keypublicexponent\" : \"" + ((RSAPublicKey) jcePub).getPublicExponent() + "\",\n");
			}
			
			// Private key data, modulus and exponent
			if (expAllowed){
				// The private key's own export replaces any bytes exported from nKey earlier.
				keyData = nPrivK.export();
				if (keyData != null) {
					if (wrapKey.equals("null")) {
						 sData.append("\"keyprivatedata\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
					} else {
						sData.append("\"keyprivatedata\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
						kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keyprivatedata",kOpts.getksprovider());
					}
				} else {
					sData.append("\"keyprivatedata\" : \"\",\n");
				}
				
				BigInteger bigPubModulus = ((RSAPrivateKey)jcePriv).getModulus();
		    	BigInteger bigPrivExponent =  ((RSAPrivateKey)jcePriv).getPrivateExponent();
		    	
		    	String pubModStr = bigPubModulus.toString(16);
		    	String privExpStr = bigPrivExponent.toString(16);
		    	
		    	// The modulus is only written here when no public key provided it
		    	if (!bPubKey){
		    		if (wrapKey.equals("null")) {
		    			sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(pubModStr.getBytes()) + "\",\n");
					} else {
						sData.append("\"keypublicmodulus\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(pubModStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
						kCrypt.ShowDecryptedData(wrapKey, pubModStr.getBytes(), sKey, sIV, "keypublicmodulus",kOpts.getksprovider());
					}    			
		    	}
		    	
		    	if (wrapKey.equals("null")) {
		    		sData.append("\"keyprivateexponent\" : \"" + TTLVUtil.toHexString(privExpStr.getBytes()) + "\",\n");
				} else {
					sData.append("\"keyprivateexponent\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(privExpStr.getBytes(), sKey, sIV,kOpts.getksprovider())) + "\",\n");
					kCrypt.ShowDecryptedData(wrapKey, privExpStr.getBytes(), sKey, sIV, "keyprivateexponent",kOpts.getksprovider());
				}
			}
			
			// Certificate data
			if (bCertKey){
				// The certificate export is always written when bCertKey is set. The PEM-PKCS#1
				// export, which may carry the private key, is added only when private export is
				// allowed.
				keyData = nCert.certificateExport();
				if (wrapKey.equals("null")) {
					 sData.append("\"keydatacertwithpub\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
				} else {
					sData.append("\"keydatacertwithpub\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
					kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keydatacertwithpub",kOpts.getksprovider());
				}
				
				if (expAllowed){
					keyData = nCert.export("PEM-PKCS#1",null);
					if (wrapKey.equals("null")) {
						 sData.append("\"keydatacertwithpvt\" : \"" + TTLVUtil.toHexString(keyData) + "\",\n");
					} else {
						sData.append("\"keydatacertwithpvt\" : \"" + TTLVUtil.toHexString(kCrypt.EncryptField(keyData, sKey, sIV,kOpts.getksprovider())) + "\",\n");
						kCrypt.ShowDecryptedData(wrapKey, keyData, sKey, sIV, "keydatacertwithpvt",kOpts.getksprovider());
					}
				}
			}
									
			sData.append(ENDQUOTE);
		} catch (Exception e) {
			e.printStackTrace();
			wError 	= e.toString();
			bRet=-1;
		}
		return bRet;
	}
	
	
	
}
