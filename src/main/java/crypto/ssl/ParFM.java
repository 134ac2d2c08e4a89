package crypto.ssl;

import hob.tools.CHM;

import java.io.File;

/** file management, sub part of par = parameter and configuration data */
public class ParFM {

	private static String strcs_extstorepath = null;

	/** ret string representation as bytes... */
	public int getUserHome(byte[][] pathOut, int[] pathLenOut) {

		// Return codes: 0 means the path is in pathOut[0] with its byte length in pathLenOut[0]; -2
		// means an array is null; -3 means no home folder is known.
		int returnCode = 0;

		if ((pathOut != null) && (pathLenOut != null)) {
			// Return string representation as bytes...
			byte[] pathBytes = null;

			String storePath = m_getextstofolder();
			if (storePath != null) {

				if (storePath.endsWith(File.separator) == false) {
					// the directory has no terminating separator
					storePath += File.separator;
				}

				// getBytes uses the platform default charset, so pathLenOut[0] counts bytes, not
				// characters.
				pathBytes = storePath.getBytes();
				pathOut[0] = pathBytes;
				pathLenOut[0] = pathBytes.length;
			} else {
				returnCode = -3;
			}
		} else {
			returnCode = -2;
		}

		return returnCode;
	}

	
	/**
	 * Returns 8 when HOBsecJNI.dll exists without hobsecjni.hxml. In every other case it returns
	 * the result of CHM.loadNative.
	 */
	public int loadJNIntfNat(Class clInfThis) {

		int loadResult = 0;

		File nativeFile = null;
		String storeFolder = null;

		storeFolder = m_getextstofolder();
		if (storeFolder != null) {
			// Assume a plain dll is present until a check below shows otherwise.
			loadResult = 8;
			nativeFile = new File(storeFolder, "hobsecjni.hxml");
			// An hxml file forces loading through CHM.loadNative even when the dll is also
			// present.
			if (doFileExistChecking(nativeFile) == true) {
				loadResult = 0;
			} else {
				nativeFile = new File(storeFolder, "HOBsecJNI.dll");
				if (doFileExistChecking(nativeFile) == false) {
					loadResult = 0;
				}
			}
		}

		// Also reached when no store folder is known.
		if (loadResult == 0) {
			// hxml file exists or no dll file exists
			// do attempt to locate
			loadResult = CHM.loadNative(clInfThis, "hobsecjni", 5);
			System.out.println("ParFM - loadJNIntfNat: CHM.loadNative returns: "
					+ loadResult + ".");
		} else {
			System.out
					.println("ParFM - loadJNIntfNat: existing files found, returns: "
							+ loadResult + ".");
		}

		return loadResult;
	}

	/**
	 * True only for an existing entry that is not a directory. A null file or any Throwable yields
	 * false.
	 */
	private static final boolean doFileExistChecking(File file) {

		boolean fileExists = false;
	
		if (file != null) {
			try {
		
				if (file.isFile() == true) {
					fileExists = true;
				} else if (file.exists() == true) {
					fileExists = true;
		
					// a directory is not accepted
					if (file.isDirectory() == true) {
						fileExists = false;
					}
		
				} else {
					fileExists = false;
				}
			} catch (Throwable t) {
				// e.g. access denied by a security manager
				fileExists = false;
			}
		}

		return fileExists;
	}
	
	/**
	 * Example: home "/opt/hob" with cpuType 1 gives "/opt/hob/em64t/". Other cpuType values add
	 * only the trailing separator, and a null home returns null.
	 */
	private String m_getextstofolder() {
		String res;
		String home = CHM.m_OurHome;

		if (strcs_extstorepath == null) {
			if (home != null) {
				if (home.endsWith(File.separator) == false) {
					home += File.separator;
				}
				// CPU specific sub folder
				switch (CHM.cpuType) {
				case 1:
					home += "em64t" + File.separator;
					break;
				case 2:
					home += "ipf" + File.separator;
					break;
				case 3:
					home += "arm" + File.separator;
					break;
				default:
					break;
				}
			}
			res = home;
		} else {
			res = strcs_extstorepath;
		}

		return res;
	}
}
