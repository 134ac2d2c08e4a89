/*
 * Logs through whichever logger class reflection can load: an SLF4J-backed class if the SLF4J API
 * is present, otherwise a Log14 class initialised with its own log home. The constructor resolves
 * m_info and m_log once; m_info and m_warning call them and print to standard output when a method
 * is missing or the call throws.
 */
package crypto.ssl;

import java.lang.reflect.Method;

public class Log {
	Method m_info = null;
	Method m_log = null;
	Method m_init = null;
	Method m_home = null;

	Object ds_log_inst = null;
	Class<?> ds_log_cl = null;

	public Log() {
		try {
			// These lookups only test that SLF4J is on the class path; a missing class sends
			// control to the Log14 fallback.
			Class.forName("org.slf4j.Logger");
			Class.forName("org.slf4j.LoggerFactory");
			ds_log_cl = Class.forName("hob.tools.logging.LogSlf4j");
			ds_log_inst = ds_log_cl.newInstance();
		} catch (Exception e) {
			// SLF4J is not available, fall back to the Log14 logger
			try {
				ds_log_cl = Class.forName("hob.tools.logging.Log14");
				ds_log_inst = ds_log_cl.newInstance();
				m_init = ds_log_cl.getMethod("m_init_logging", String.class);
				m_home = ds_log_cl.getMethod("m_get_loghome");
				String logHome = (String) m_home.invoke(ds_log_inst);
				m_init.invoke(ds_log_inst, logHome);
			} catch (Exception e1) {
				System.out.println("No log facility detected");
				// Returning here leaves m_info and m_log null, so every later message goes to the
				// console.
				return;
			}
		}
		try {
			m_info = ds_log_cl.getMethod("m_info", String.class);
			m_log = ds_log_cl.getMethod("m_log", Object.class, int.class, String.class, Object.class, Throwable.class);
		} catch (Exception e) {
			// Either method may already be set when this fails, so m_info and m_warning check each
			// one separately.
			System.out.println("No log facility detected");
		}
	}

	public void m_info(String text) {
		try {
			if (m_info != null) {
				m_info.invoke(ds_log_inst, text);
				return;
			}
		} catch (Exception e) {
		}
		// no logger or logging failed: write to the console
		System.out.println(text);
	}

	public void m_warning(String text) {
		try {
			if (m_log != null) {
				m_log.invoke(ds_log_inst, null, 900, text, null, null);
				return;
			}
		} catch (Exception e) {
		}
		// no logger or logging failed: write to the console
		System.out.println(text);
	}
}
