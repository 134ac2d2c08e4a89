package crypto.ssl;

import java.io.File;

/** Wrapper around the native HOBsecJNI library. */
public class HOBsecJNI {

	/**
	 * Per-instance flag that starts false for every new object.
	 */
	private boolean bDllLoaded = false;

	/**
	 * Loads HOBsecJNI.dll from crtHomeDir and reports the result in returnStatusArr[0]: 0 loaded,
	 * -1 not loadable, -2 loading denied. crtHomeDir must not be null, and returnStatusArr needs
	 * at least one element.
	 */
	public HOBsecJNI(String crtHomeDir, int[] returnStatusArr) {
		// Load the DLL

		if (bDllLoaded == false) {
			
			if (!crtHomeDir.endsWith(File.separator)) {
				// the directory has no terminating separator
				crtHomeDir += File.separator;
			}
			
			// Example: "/opt/hob" becomes "/opt/hob/HOBsecJNI.dll".
			String dllPath = crtHomeDir + "HOBsecJNI.dll"; 

			try {
				// System.load needs an absolute path. A relative crtHomeDir ends in
				// UnsatisfiedLinkError and status -1.
				System.load(dllPath);
				bDllLoaded = true;
				returnStatusArr[0] = 0;
			} catch (SecurityException secEx) {
				// loading was denied
				returnStatusArr[0] = -2;
			} catch (UnsatisfiedLinkError unlEr) {
				// the library could not be loaded
				returnStatusArr[0] = -1;
			}
		}

		else {
			returnStatusArr[0] = 0;
		}
	}
	
	
	/** Initializes the native crypto API library. */
	public native int InitCryptoApiDll(int NYI_CAO_IF_VER,
									byte[] crtHomeDir1stIn, 
									int homeDirLen1stIn,
									int NYI_nativeSystemCertsForSrvrAuthent,
									byte[] appSpecificData, 
									int appSpecificDataLen,
									int NYI_nativeSystemCertsForSrvrAuthent2,
									int[] status);

	/** Gets the certificate chain for the verification of a server certificate. */
	public native int GetCChainForSrvrVerify(byte[] serverCert,
								int serverCertLen, int serverCertId,
               					int flags,
               					byte[][] chainOut,
               					int[] chainProofLen,
               					int[] status);

	
	/** Gets the client certificate chain for client authentication. */
     public native int GetClntCChainForAuthent(
     							byte[] caNameList,
     							int caNameListLen,
     							int caNameListId,
     							byte[] serverName,
     							int serverNameLen,
     							int serverNameId,
 								byte[] acceptableTLSSignAlgos,
 								int acceptableTLSSignAlgosLen,
 								int hashMethodInt,
 								int goLevel,
 								int[] algorithmIds,
 								int[] algorithmCount,
            					//(in+out)
            					byte[][] chainProofOut,
            					int[] chainProofLen,
            					int[] status);

		/** Signs data with the private key of the client certificate. */
		public native int SignDataWithCPrivKey(byte[] message,
							int messageLen, int messageId,
           					byte[] correspondingHash,
           					int hashSize, int digestId,
 							int signAlgorithm,
           					//(in+out)
           					byte[][] signatureOut,
           					int[] signatureLen);
							
						/** Extracts the public key from a binary X.509 certificate. */
						public native int GetPubKeyFromBinX509(
							byte[] certBuf,
					        int certLen, 
					        int certFormat,
					        int flags,
					        int[] type,
					        //(in+out)
        				    byte[][] keyOut,
							int[] keyLen);

						public native int ForgetCertIniEntry (int deletionFlags);
}
