package crypto.ssl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * RSA key generation with progress reports to a callback method.
*/

public final class RsaKeyGen
{

  /**
   * Execute the callback.
   *   
   * @param obj                 The object to execute callback upon.
   * @param callback            The callback method.
   * @param procedure           The progress code passed to the callback.
   * @return                    0 if success and -1 if error.
   */
    
    private static int DoCallback(Object obj,Method callback,int procedure)
    {
    // A null method means no callback and counts as success.
    if (callback!=null)
        {
        // Only these four exceptions map to -1. Any other throwable from invoke reaches the
        // caller.
        try {
            callback.invoke(obj,Integer.valueOf(procedure));
            }
        catch(NullPointerException ex)
            {return -1;  /* -1 error */}
        catch(IllegalAccessException ex)
            {return -1;  /* -1 error */}
        catch(IllegalArgumentException ex)
            {return -1;  /* -1 error */}
        catch(InvocationTargetException ex)
            {return -1;  /* -1 error */}
        }
    return 0;  /* 0 success */
    }

  /**
   * Look up a public method with the given name that takes an int, and probe it with -1.
   *   
   * @param obj Object to be searched for the method.
   * @param name Name of the method.
   * @return The method if it was found and the probe call succeeded, or null.
   */
    
    private static Method GetCallbackMethodPtr(Object obj,String name)
    {
    // A null obj or name gives null, so no progress is reported.
    if ((obj!=null)&&(name!=null))
        {
        try{
            Method result=obj.getClass().getMethod(name,Integer.TYPE);
            // The probe calls the method once with -1 before generation starts. A method failing
            // the probe gets no progress reports.
            int ret=DoCallback(obj,result,-1);
            if (ret==0)
                return result;
           }
        catch(NoSuchMethodException ex)
            {}
        }
    return null;
    }

  /**
   * Generate an RSA key with two primes of about half the key size each,
   * reporting progress to the named callback method.
   *   
 * @param key_bits Number of bits.
 * @param pubExpo Public exponent.
 * @param obj Object that holds the callback method.
 * @param callbackName Name of the callback method.
 * @return The generated key, or null on error.
   */
    
    public static RsaKey generateWithCallback(int key_bits,int pubExpo,Object obj,String callbackName)
    {
    
    RsaKey key=null;
    int         ret=0;

    /* register the callback info */
    Method callback=GetCallbackMethodPtr(obj,callbackName);

    /* word count of the work numbers */
    int siLen1=((key_bits+1)/2+32-1)/32+1;

    /* allocate temporaries */
    BigNum kl=lnum32.allocNum(siLen1);
    BigNum kl1=lnum32.allocNum(siLen1);
    BigNum klq1=lnum32.allocNum(siLen1);

    int   siHalfKSize, siXSize;  
    
    if ((kl!=null)&&(kl1!=null)&&(klq1!=null))
        { 
        // p gets the rounded-up half and q the rest. For 2047 bits that is 1024 and 1023.
        siHalfKSize=(key_bits+1)/2;   
        siXSize=key_bits-siHalfKSize;

        /* word counts of the areas related to p and q */
        int siLen2=((siHalfKSize+1)/2+32-1)/32+1;     
        int siLen3=((siXSize+1)/2+32-1)/32+1;   

        // p and q must differ somewhere above their lowest siShift bits, so p-q must be at least
        // 2^siShift. For a 2048-bit key siShift is 1024-100=924. With halves under 100 bits the
        // shift is 0, and any difference passes.
        int siShift=siHalfKSize-100;
        if (siShift<0) siShift=0;       
                      
        // The private exponent must have at least half the key's bits, 1024 for a 2048-bit key.
        final int minphinbits=(key_bits+1)/2;   

        /* create an info for the key */
        key=RsaPkcs1.createKey(siLen1,4,siLen1,siLen2,siLen3);
        if (key!=null)
            {
            /* set the public exponent */
            key.publicExponent.values[0]=pubExpo;  
            // pubExpo fills a single 32-bit word, so a negative int stands for its unsigned bit
            // pattern.
            key.publicExponent.used=1;

            nextP:
            for (;;) {
             /* get a prime p of about half the key size; it is accepted when gcd(p-1,pubExpo) is 1 */
             ret=lnum32.generatePrime(key.prime1,siHalfKSize,null,null,1,null,obj,callbackName);
             // Entered on any failure or when gcd(p-1,e) is 1. Otherwise code 3 is reported and a
             // new p is drawn.
             if ((ret!=0)||((ret=lnum32.copyNum(klq1,key.prime1))!=0)||((ret=lnum32.subSmall(klq1,1))!=0)||
                 ((ret=lnum32.gcdNum(kl1,klq1,key.publicExponent))!=0)||(lnum32.isOne(kl1)!=0))
                 {
                 if (ret==0)
                     {
                     // Progress codes: 3 means a candidate was rejected, 4 that p was accepted, 5
                     // that q was accepted, and 6 that the pair was rejected and p is drawn again.
                     // The callback's own return value is ignored.
                     if (callback!=null) DoCallback(obj,callback,4);

                     for (;;) {
                         /* get the other prime q; it is accepted when gcd(q-1,pubExpo) is 1 and q differs from p */
                         ret=lnum32.generatePrime(key.prime2,siXSize,null,null,1,null,obj,callbackName);
                         // Entered on failure, or when gcd(q-1,e) is 1 and q differs from p. Any
                         // other q reports code 3 and a new q is drawn.
                         if ((ret!=0)||((ret=lnum32.copyNum(klq1,key.prime2))!=0)||((ret=lnum32.subSmall(klq1,1))!=0)||
                             ((ret=lnum32.gcdNum(kl1,klq1,key.publicExponent))!=0)||
                             ((lnum32.isOne(kl1)!=0)&&(lnum32.compareNum(key.prime1,key.prime2)!=0)))
                             {
                             // A failed step leaves the q loop with ret set. The CRT step below
                             // then sees ret and leaves the outer loop.
                             if (ret!=0) break;
                             if (callback!=null) DoCallback(obj,callback,5);

                             /* order the prime numbers so that p is the larger one */
                             if ((lnum32.compareNum(key.prime1,key.prime2))==-1)
                                 {
                                 // After this swap p may be the prime that was drawn with siXSize
                                 // bits.
                                 BigNum p1=key.prime1;
                                 key.prime1=key.prime2;
                                 key.prime2=p1;
                                 }

                             /* p and q must differ above the lower siShift bits */
                             if (((ret=lnum32.subNum(kl,key.prime1,key.prime2))!=0)||
                                 ((ret=lnum32.shiftRightNum(kl1,kl,siShift))!=0)) break;                          
                             if (lnum32.isZero(kl1)!=0)  {
                                 if (callback!=null) DoCallback(obj,callback,6);
                                 // Restarting at nextP draws both primes again.
                                 continue nextP;
                                }

                             /* modulus n=p*q, phi(n)=(p-1)(q-1) and the inverse of the exponent mod phi(n) */
                             if (((ret=lnum32.mul(key.modulus,key.prime1,key.prime2))!=0)||
                                 ((ret=lnum32.copyNum(kl1,key.prime1))!=0)||
                                 ((ret=lnum32.subSmall(kl1,1))!=0)||
                                 ((ret=lnum32.copyNum(klq1,key.prime2))!=0)||
                                 ((ret=lnum32.subSmall(klq1,1))!=0)||
                                 ((ret=lnum32.mul(kl,kl1,klq1))!=0)||
                                 ((ret=lnum32.modInverse(key.privateExponent,key.publicExponent,kl,null))!=0)) break;

                             /* the private exponent must not be too small */
                             if ((lnum32.bitLength(key.privateExponent))<minphinbits)  {
                                 if (callback!=null) DoCallback(obj,callback,6);
                                 continue nextP;
                               }  

                             /* lcm(p-1,q-1) */
                             if ((ret=lnum32.m_lcm_wlnum(kl1,klq1,kl))!= 0) break;

                             // d must be below lcm(p-1,q-1). A larger d is not reduced; the whole
                             // pair is drawn again.
                             if (lnum32.compareNum(key.privateExponent,kl)!= -1)  {
                                 if (callback!=null) DoCallback(obj,callback,6);
                                 continue nextP;
                                }

                             /* the key is accepted when exponent*private exponent is 1 mod lcm(p-1,q-1) */
                             if (((ret=lnum32.mulMod(kl1,key.publicExponent,key.privateExponent,kl,null))!=0)||
                                 (lnum32.isOne(kl1)!=0)) break;
                             // Reached only when e*d mod lcm is not 1. A passing check has already
                             // left the loop with ret 0.
                             if (callback!=null) DoCallback(obj,callback,6);
                             continue nextP;
                             }
                         if (callback!=null) DoCallback(obj,callback,3);
                         }
                     }

                 /* calculate the two pre-calculated CRT values */
                 if ((ret!=0)||((ret=lnum32.copyNum(kl1,key.prime1))!=0)||
                     ((ret=lnum32.subSmall(kl1,1))!=0)||
                     ((ret=lnum32.divRem(null,key.exponent1,key.privateExponent,kl1,null))!=0)||
                     ((ret=lnum32.divRem(null,key.exponent2,key.privateExponent,klq1,null))!=0)) break;

                 /* save the inverse of q mod p for CRT use */
                 ret=lnum32.modInverse(key.coefficient,key.prime2,key.prime1,null);
                 // The key is finished here whatever modInverse returned. A non-zero ret frees it
                 // below.
                 break;
                 }
             if (callback!=null) DoCallback(obj,callback,3);
             }
            }
        else ret=-601;
        }
    else ret=-601;

        /* cleanup and return */           
        if (ret!=0) {
            // Any non-zero ret, including -601 from failed allocation or createKey, frees the key
            // and returns null.
            RsaPkcs1.freeKey(key);
            key=null;
          } 

	   return key;         
	   }

}
