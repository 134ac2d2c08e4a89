// Stand-in for hob.tools.CHM, outside code that cannot be had here: a small working replacement
// holding only what crypto.ssl.ParFM uses. The home folder comes from the setting hob.home
// (a system property); the CPU type from os.arch.
package hob.tools;

public class CHM {

	/** the home folder, from the system property hob.home (null when not set) */
	public static String m_OurHome = System.getProperty("hob.home");

	/** CPU type: 1 x86-64 (em64t), 2 Itanium (ipf), 3 ARM (arm), 0 other */
	public static int cpuType = cpuTypeOf(System.getProperty("os.arch", ""));

	private static int cpuTypeOf(String arch) {
		if (arch.equals("amd64") || arch.equals("x86_64"))
			return 1;
		if (arch.equals("ia64"))
			return 2;
		if (arch.startsWith("arm") || arch.equals("aarch64"))
			return 3;
		return 0;
	}

	/**
	 * Loads the native library name (e.g. "hobsecjni") from java.library.path. Returns 0 when
	 * loaded, -1 when not found, -2 when loading was denied; cl and flags are unused.
	 */
	public static int loadNative(Class cl, String name, int flags) {
		try {
			System.loadLibrary(name);
			return 0;
		} catch (SecurityException e) {
			return -2;
		} catch (UnsatisfiedLinkError e) {
			return -1;
		}
	}
}
