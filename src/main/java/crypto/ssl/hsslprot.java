package crypto.ssl;

public class hsslprot {

    private static hssldpro protocol = null;

    /**
     * Returns the shared handler as held. Callers must handle null.
     */
    public static hssldpro getProtocol() {
        return protocol;
    }

    /** Set by each hssldpro when it is created. */
    static void setProtocol(hssldpro dsp_protocol) {
        protocol = dsp_protocol;
    }
}
