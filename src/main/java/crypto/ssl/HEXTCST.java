package crypto.ssl;

/** cip context extensions */
public class HEXTCST {
	/**
	 * Held as Object, so the JNI wrapper is reached only through a cast.
	 */
	public Object claHobSecJni;
	public int IntfLoadedFlag;
	public int MaxCCAllocLen;
}
