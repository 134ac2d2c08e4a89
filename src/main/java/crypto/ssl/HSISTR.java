package crypto.ssl;

import java.lang.reflect.Method;

/**
 * Startup parameters of the cipher.
 */
public class HSISTR {

	public byte[] pCfgDataBuf;

	/**
	 * Every length is stored apart from its buffer and copied with it. The clone does not check
	 * that they match.
	 */
	public int CfgDataLen;

	public byte[] pCfgPwdBuf;

	
	public int CfgPwdLen;

	public int CfgPwdType;

	public byte[] pCertDataBuf;

	public int CertDataLen;

	public byte[] pCertPwdBuf;

	public int CertPwdLen;

	public int CertPwdType;

	public int Entity;
	
	public HSISTR() {
	}

	/**
	 * Returns a shallow copy of this structure; dsc_callback is not copied.
	 * @return the copy
	 */
	public HSISTR m_shallow_clone() {
		// Arrays, the Method and the callback objects are shared with the copy. Writing into
		// pCfgPwdBuf or pCertPwdBuf through either instance changes both.
		HSISTR ref = new HSISTR();
		ref.pCfgDataBuf = this.pCfgDataBuf;
		ref.CfgDataLen = this.CfgDataLen;
		ref.pCfgPwdBuf = this.pCfgPwdBuf;
		ref.CfgPwdLen = this.CfgPwdLen;
		ref.CfgPwdType = this.CfgPwdType;
		ref.pCertDataBuf = this.pCertDataBuf;
		ref.CertDataLen = this.CertDataLen;
		ref.pCertPwdBuf = this.pCertPwdBuf;
		ref.CertPwdLen = this.CertPwdLen;
		ref.CertPwdType = this.CertPwdType;
		ref.Entity = this.Entity;
		ref.Retcode = this.Retcode;
		ref.InitFlags = this.InitFlags;
		ref.Mode = this.Mode;
		ref.pCfgStruc = this.pCfgStruc;
		ref.pAskUserCertsClassObj = this.pAskUserCertsClassObj;
		ref.pAskUserCertsMethName = this.pAskUserCertsMethName;
		ref.pAskUserCertsCb = this.pAskUserCertsCb;

		return ref;
	}
	public int Retcode;

	public int InitFlags;

	public int Mode;
	public Object pCfgStruc;
	public Object pAskUserCertsClassObj;  /* containing the class object, which should be called back */
	public String pAskUserCertsMethName;   /* contains the callback method name, which should be called back */
	public Method pAskUserCertsCb;		/* contains the prepared method for callback */
	public Hssl_cert_callback dsc_callback; /** ask user and show dialog call back */

}
