package agu.security.app;

import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 helpers, and the certificate chain in its PkiPath encoding.
 */
class Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    /**
     * The chain as an X.509 CertPath in its "PkiPath" encoding, in Base64.
     */
    public static String encodeX509CertChainToBase64(Certificate[] chain) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return base64Encode(factory.generateCertPath(Arrays.asList(chain)).getEncoded("PkiPath"));
    }

}
