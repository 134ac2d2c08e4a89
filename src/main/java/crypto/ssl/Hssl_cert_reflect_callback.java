/*
 * Adapts a reflected Method to Hssl_cert_callback: each call boxes the int arguments, invokes the
 * method on the stored object and unboxes the result. Reflection failures are rethrown as
 * UnsupportedOperationException.
 */
package crypto.ssl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Hssl_cert_reflect_callback implements Hssl_cert_callback {
			final Method amc_callback;
			final Object voc_user_obj;

			public Hssl_cert_reflect_callback(final Method amc_callback, final Object voc_user_obj) {
				this.amc_callback = amc_callback;
				this.voc_user_obj = voc_user_obj;
			}

			@Override
			public int m_ask_user_show_dialog(int dialogType, Object certChain,
					int bufLen, byte[] dataBuf) {
				try {
					// A non-Integer result throws ClassCastException, and a null result, as from a
					// void method, throws NullPointerException on unboxing; neither is caught.
					return (Integer) amc_callback.invoke(voc_user_obj, Integer.valueOf(dialogType), certChain, Integer.valueOf(bufLen), dataBuf);
				} catch (IllegalAccessException e) {
					throw new UnsupportedOperationException("askUserShowDialog failed", e);
				} catch (IllegalArgumentException e) {
					throw new UnsupportedOperationException("askUserShowDialog failed", e);
				} catch (InvocationTargetException e) {
					throw new UnsupportedOperationException("askUserShowDialog failed", e);
				}
			}
	}
