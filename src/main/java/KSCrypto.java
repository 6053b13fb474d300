/*
 * Supplies the cipher plumbing for the command-line tools: random IVs, secret keys built in one of
 * three ways, encryption and decryption with the transformation named in the options, diagnostic
 * dumps and reordering of registered JCE providers. Every method reads the static kOpts, so the
 * two-argument constructor must run first, and because kOpts and wError are static the most
 * recently built instance sets them for all. EncryptField and DecryptField take the key and IV
 * that getKey and getIVData produce plus a provider name, and signal failure by returning null
 * with the exception text left in wError.
 */
import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;
import com.ibm.crypto.hdwrCCA.provider.KeyLabelKeySpec;
import com.ingrian.internal.ttlv.TTLVUtil;

import java.io.BufferedWriter;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KSCrypto {	
	/**
	 * Text of the last exception caught by EncryptField or DecryptField, shared by every instance
	 * and reset by each constructor call.
	 */
	public static String wError = null;
	public static KSOptions kOpts = null;
	
	/**
	 * Leaves kOpts as it is, so the methods here work only after a two-argument construction has
	 * set it.
	 */
	public KSCrypto() {
	}
	
	public KSCrypto(KSOptions options, String Error) {
		kOpts = options;
		wError = Error;
	}
	
	/**
	 * Returns null when soption is the literal "null", meaning no IV. Otherwise it fills the
	 * caller's iv array in place with random bytes, so that array's length sets the IV length. The
	 * generator comes from the configured hardware provider when currentprovider names it, and is
	 * SHA1PRNG otherwise.
	 */
	public IvParameterSpec getIVData(String soption, byte[] iv, String currentprovider) throws Exception {	
		IvParameterSpec  newIV = null;
		SecureRandom randomSecureRandom;
		
		if (soption.equals("null")){
			return newIV;
		}
		if (currentprovider.equals(kOpts.getibmProviderName())) {
			randomSecureRandom= SecureRandom.getInstance("IBMSecureRandom",kOpts.getibmProviderName());
		} else {
			randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		}
		randomSecureRandom.nextBytes(iv);
		newIV = new IvParameterSpec(iv);
		return newIV;
	}
	
	/**
	 * The key is built by the first matching rule. If currentprovider is the hardware provider,
	 * koption is a key label that provider's factory resolves. If key wrapping is "off", koption
	 * is a password derived with PBE from the hex salt. Otherwise systemkey is decoded from hex as
	 * the raw key. Returns null when koption is "null", or when no rule applies because systemkey
	 * is null.
	 */
	public SecretKey getKey(String koption, String hexsalt, String currentprovider, String algorithm, String systemkey) throws Exception {
		SecretKey thisaeskey = null;
		
		if (koption.equals("null")){
			return thisaeskey;
		}
		if (currentprovider.equals(kOpts.getibmProviderName())) {
			KeySpec thisspec = new KeyLabelKeySpec(koption);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm,kOpts.getibmProviderName());
			thisaeskey = factory.generateSecret(thisspec);
		} else if (kOpts.getkshsmkeywrap().equals("off")) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm,currentprovider);
			// 65536 iterations and a 128-bit output always give a 16-byte key, whatever the salt
			// length.
			PBEKeySpec spec = new PBEKeySpec(koption.toCharArray(), hexStringToByteArray(hexsalt),65536,128); 
			SecretKey tmp  = factory.generateSecret(spec);
			// Rewraps the derived bytes under the configured key type, because the factory's key
			// carries the derivation algorithm's name.
			thisaeskey = new SecretKeySpec(tmp.getEncoded(), kOpts.getkskeytype());
		} else if (systemkey != null) {
			thisaeskey = new SecretKeySpec(hexStringToByteArray(systemkey), kOpts.getkskeytype());
		}
		return thisaeskey;
	}
	
	/**
	 * Decodes hex two digits per byte, high digit first, and an empty string gives an empty array.
	 * Example: "0aff" gives {0x0a, 0xff}.
	 */
	public byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    
	    if (len == 0) {
	    	return new byte[0];
	    } else if (len % 2 != 0) {
	    	// odd length: the first digit stands alone as a low nibble
	    	byte[] data = new byte[len / 2 + 1];
	    	data[0] = (byte) Character.digit(s.charAt(0), 16);
	        for (int i = 1; i < len; i += 2) {
		        // The pair at odd index i goes to slot (i + 1) / 2, one past data[0]. For "abc",
		        // data[0] = 0x0a and i = 1 writes 0xbc to slot 1.
		        data[(i + 1) / 2]  = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i + 1), 16));
	        }
	        return data;
	    } else {
	        byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
		        data[i / 2]  = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i + 1), 16));
	        }
	        return data;
	    }
	}
	
	/**
	 * One doFinal with the ksciphersetting transformation on the named provider. Any failure, such
	 * as a bad key, IV or padding, is caught, stored and printed, so the method returns null
	 * instead of throwing.
	 */
	public byte[] EncryptField( byte[] FieldData, SecretKey aesKey, IvParameterSpec IV, String currentprovider) throws Exception {
		byte[] output = null;
		try {
	        Cipher cipher = Cipher.getInstance(kOpts.getksciphersetting(), currentprovider);
	        cipher.init(Cipher.ENCRYPT_MODE, aesKey, IV);
	        output = cipher.doFinal(FieldData);
		} catch (Exception e) {
		    wError = e.toString();
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Decrypt mode of the same step: the key, IV and provider must match those used to encrypt,
	 * and a failure returns null.
	 */
	public byte[] DecryptField(byte[] FieldData, SecretKey aesKey, IvParameterSpec IV, String currentprovider) throws Exception {
		byte[] output = null;
		try {
	        Cipher cipher = Cipher.getInstance(kOpts.getksciphersetting(), currentprovider);
	        cipher.init(Cipher.DECRYPT_MODE, aesKey, IV);
	        output = cipher.doFinal(FieldData);
		} catch (Exception e) {
		    wError = e.toString();
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Acts only when ksshowdata is "on" in any case and switchko is not "null". A key in "RAW"
	 * format prints as hex of its bytes, while any other format prints only its name.
	 */
	public void ShowKeyData(String switchko, SecretKey aesKey, BufferedWriter tOutput) throws Exception {
        String aeskeyas = aesKey.getFormat();
        if (kOpts.getksshowdata().toLowerCase().equals("on") && !switchko.equals("null")) {
            if (aeskeyas.toLowerCase().equals("raw")) {
            	System.err.println("\"aeskey\" : \"" + TTLVUtil.toHexString(aesKey.getEncoded()) + "\",\n");
                tOutput.write("\"aeskey\" : \"" + TTLVUtil.toHexString(aesKey.getEncoded()) + "\",\n");
            } else {
            	System.err.println("\"aeskey\" : \"" + aeskeyas + "\",\n");
                tOutput.write("\"aeskey\" : \"" + aeskeyas + "\",\n");
            }
        }
	}
	
	public void ShowKeyData(String switchko, SecretKey aesKey) throws Exception {
        String aeskeyas = aesKey.getFormat();
        if (kOpts.getksshowdata().toLowerCase().equals("on") && !switchko.equals("null")) {
            if (aeskeyas.toLowerCase().equals("raw")) {
            	System.err.println("\"aeskey\" : \"" + TTLVUtil.toHexString(aesKey.getEncoded()) + "\",\n");
            } else {
            	System.err.println("\"aeskey\" : \"" + aeskeyas + "\",\n");
            }
        }
	}
	
	public void ShowBufferData(StringBuffer modeloutput) throws Exception {
		if (kOpts.getksshowdata().toLowerCase().equals("on")) {
        	System.err.println(" INFO!!! Buffer length=" + modeloutput.length());
        	System.err.println(" INFO!!! Buffer data=\n" + modeloutput.toString());
		}
	}

	/**
	 * Round-trip check. It logs the input as O+tag, the ciphertext as E+tag and the decrypted
	 * result as D+tag, so matching O and D lines show the key and IV work. Each stage runs only if
	 * the one before gave a non-null result, so a null input or a cipher failure stops the chain.
	 */
	public void ShowDecryptedData(String switchko,byte[] FieldData,SecretKey aesKey, IvParameterSpec IV, BufferedWriter tOutput, String tag, String currentprovider) throws Exception {
		byte[] cipherSeg = null;
		byte[] plainSeg = null;
		
		if (kOpts.getksshowdata().toLowerCase().equals("on") && !switchko.equals("null")) {
			if (FieldData != null) {
				System.err.println("\"O" + tag + "\" : \"" + TTLVUtil.toHexString(FieldData) + "\",\n");
				tOutput.write("\"O" + tag + "\" : \"" + TTLVUtil.toHexString(FieldData) + "\",\n");
				cipherSeg = EncryptField(FieldData, aesKey, IV, currentprovider);
			}
			if (cipherSeg != null) {
				System.err.println("\"E" + tag + "\" : \"" + TTLVUtil.toHexString(EncryptField(FieldData, aesKey, IV, currentprovider)) + "\",\n");
				tOutput.write("\"E" + tag + "\" : \"" + TTLVUtil.toHexString(EncryptField(FieldData, aesKey, IV, currentprovider)) + "\",\n");
				plainSeg = DecryptField(cipherSeg, aesKey, IV, currentprovider);
			}
			if (plainSeg != null) {
				System.err.println("\"D" + tag + "\" : \"" + TTLVUtil.toHexString(plainSeg) + "\",\n");
				tOutput.write("\"D" + tag + "\" : \"" + TTLVUtil.toHexString(plainSeg) + "\",\n");
			}
		}
	}

	public void ShowDecryptedData(String switchko, byte[] FieldData,SecretKey aesKey, IvParameterSpec IV, String tag, String currentprovider) throws Exception {
		byte[] cipherSeg = null;
		byte[] plainSeg = null;
		
		if (kOpts.getksshowdata().toLowerCase().equals("on") && !switchko.equals("null")) {
			if (FieldData != null) {
				System.err.println("\"O" + tag + "\" : \"" + TTLVUtil.toHexString(FieldData) + "\",\n");
				cipherSeg = EncryptField(FieldData, aesKey, IV, currentprovider);
			}
			if (cipherSeg != null) {
				System.err.println("\"E" + tag + "\" : \"" + TTLVUtil.toHexString(EncryptField(FieldData, aesKey, IV, currentprovider)) + "\",\n");
				plainSeg = DecryptField(cipherSeg, aesKey, IV, currentprovider);
			}
			if (plainSeg != null) {
				System.err.println("\"D" + tag + "\" : \"" + TTLVUtil.toHexString(plainSeg) + "\",\n");
			}
		}
	}

	/**
	 * Runs only when ksshowmessages is set and "on". It lists each provider's description, then
	 * every Cipher algorithm across all of them.
	 */
	public void ShowProviders() {
		if (kOpts.getksshowmessages() != null && kOpts.getksshowmessages().toLowerCase().equals("on")) {
			Provider[] providers = Security.getProviders();
			for (Provider p : providers) {
			    System.err.println(p.getInfo());
			}
			Set<String> set = Security.getAlgorithms("Cipher");
			for (String algorithm : set) {
				System.err.println(algorithm);
			}
		}
	}

    // Moves the IBMJCECCA provider to the IBMJCE position when it is registered ahead of IBMJCE
    public void SwapProviders() {
        Provider[] providers;
        String providername1 = "IBMJCE";
        int ibm_provider=0;
        String providername2 = "IBMJCECCA";
        int hdwr_provider=0;
        // Starts at 1 to match the one-based positions that insertProviderAt uses. The ==0 tests
        // below keep the first match if a name repeats.
        int count = 1;
        
        providers = Security.getProviders();
        for (Provider provider : providers) {
        	String providerName=provider.getName();
        	if (providerName.equals(providername1) && (ibm_provider==0)) {
        		ibm_provider=count;
        	}
        	if (providerName.equals(providername2) && (hdwr_provider==0)) {
        		hdwr_provider=count;
        	}
        	count++;
        }
        // Example: for [A, IBMJCECCA, B, IBMJCE], hdwr is 2 and ibm is 4. The removal shifts
        // IBMJCE to 3, so inserting at 4 puts the new IBMJCECCA right after it.
        if (ibm_provider > 0 && hdwr_provider > 0 && hdwr_provider < ibm_provider) {
        	Security.removeProvider(providername2);
        	Security.insertProviderAt(new IBMJCECCA(), ibm_provider);
        }
    }

}
