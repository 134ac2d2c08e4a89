package crypto.ssl;

import hob.tools.CHM;

import java.io.File;

/** file management, sub part of par = parameter and configuration data */
public class ParFM {

	private static String strcs_extstorepath = null;

	/** ret string representation as bytes... */
	public int getUserHome(byte[][] batyArr, int[] intArr) {

		// Return codes: 0 means the path is in batyArr[0] with its byte length in intArr[0]; -2
		// means an array is null; -3 means no home folder is known.
		int returnCode = 0;

		if ((batyArr != null) && (intArr != null)) {
			// Return string representation as bytes...
			byte[] tmpByteStrArr = null;

			String dcrs2intfPath = m_getextstofolder();
			if (dcrs2intfPath != null) {

				if (dcrs2intfPath.endsWith(File.separator) == false) {
					// the directory has no terminating separator
					dcrs2intfPath += File.separator;
				}

				// getBytes uses the platform default charset, so intArr[0] counts bytes, not
				// characters.
				tmpByteStrArr = dcrs2intfPath.getBytes();
				batyArr[0] = tmpByteStrArr;
				intArr[0] = tmpByteStrArr.length;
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

		File hxmlFile = null;
		String storeFolder = null;

		storeFolder = m_getextstofolder();
		if (storeFolder != null) {
			// Assume a plain dll is present until a check below shows otherwise.
			loadResult = 8;
			hxmlFile = new File(storeFolder, "hobsecjni.hxml");
			// An hxml file forces loading through CHM.loadNative even when the dll is also
			// present.
			if (doFileExistChecking(hxmlFile) == true) {
				loadResult = 0;
			} else {
				hxmlFile = new File(storeFolder, "HOBsecJNI.dll");
				if (doFileExistChecking(hxmlFile) == false) {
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
	private static final boolean doFileExistChecking(File crtTstFileToTest) {

		boolean fileIsReadable = false;
	
		if (crtTstFileToTest != null) {
			try {
		
				if (crtTstFileToTest.isFile() == true) {
					fileIsReadable = true;
				} else if (crtTstFileToTest.exists() == true) {
					fileIsReadable = true;
		
					// a directory is not accepted
					if (crtTstFileToTest.isDirectory() == true) {
						fileIsReadable = false;
					}
		
				} else {
					fileIsReadable = false;
				}
			} catch (Throwable thrToch) {
				// e.g. access denied by a security manager
				fileIsReadable = false;
			}
		}

		return fileIsReadable;
	}
	
	/**
	 * Example: home "/opt/hob" with cpuType 1 gives "/opt/hob/em64t/". Other cpuType values add
	 * only the trailing separator, and a null home returns null.
	 */
	private String m_getextstofolder() {
		String res;
		String OurHome = CHM.m_OurHome;

		if (strcs_extstorepath == null) {
			if (OurHome != null) {
				if (OurHome.endsWith(File.separator) == false) {
					OurHome += File.separator;
				}
				// CPU specific sub folder
				switch (CHM.cpuType) {
				case 1:
					OurHome += "em64t" + File.separator;
					break;
				case 2:
					OurHome += "ipf" + File.separator;
					break;
				case 3:
					OurHome += "arm" + File.separator;
					break;
				default:
					break;
				}
			}
			res = OurHome;
		} else {
			res = strcs_extstorepath;
		}

		return res;
	}
}
