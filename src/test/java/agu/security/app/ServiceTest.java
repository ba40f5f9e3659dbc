/*
 * Starts the HTTPS and plain HTTP servers on loopback ports and exercises each endpoint with real
 * POST requests, checking the status, the CORS header and the JSON answer. startServers runs once
 * for the class; call is the shared request helper, and sign wraps it for /sign. Signatures and
 * certificate data are checked against the certificate the token returns.
 */
package agu.security.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service as a web page calls it, against the SoftHSM2 token that stubs/softhsm-token.sh makes
 * (user PIN 1234).
 */
public class ServiceTest {

    /**
     * The user PIN of the SoftHSM2 token.
     */
    private static final String PIN = "1234";
    /**
     * The error expected when the token rejects the PIN.
     */
    private static final String WRONG_PIN = "A senha fornecida para o token é inválida.";

    /**
     * These three are set once in startServers and read by every test.
     */
    private static String https;
    private static String http;
    private static SSLContext client;

    @BeforeClass
    public static void startServers() throws Exception {
        // Binding port 0 lets the system pick each free port, and the socket is closed before the
        // server is started on it.
        int httpsPort = freePort(), httpPort = freePort();
        LocalHttpsServer.startServer("127.0.0.1", httpsPort);
        LocalHttpServer.startServer("127.0.0.1", httpPort);
        https = "https://127.0.0.1:" + httpsPort;
        http = "http://127.0.0.1:" + httpPort;
        // The client trusts only the certificate in the program's own server.jks.
        client = SSLContext.getInstance("TLS");
        // Null key managers and random source select the defaults; only the trust managers are
        // set.
        client.init(null, new LocalKeyStore("/resources/server.jks").getTrustManagerFactory().getTrustManagers(), null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Always POSTs, even with an empty body, then checks the expected status and the CORS header
     * before parsing the answer.
     */
    private static JsonElement call(String url, String body, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the client context; plain HTTP ones are left as they are.
        if (connection instanceof HttpsURLConnection)
            ((HttpsURLConnection) connection).setSSLSocketFactory(client.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, connection.getResponseCode());
        assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
        // For error statuses getInputStream throws, so the body is read from the error stream.
        InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static String sign(String pin, int status) throws Exception {
        // The hash "00" is a single hex byte. Returns the error message on failure, or the empty
        // string on success.
        JsonElement answer = call(https + "/sign", "{\"pin\":\"" + pin + "\",\"hash\":\"00\"}", status);
        return status == 200 ? "" : answer.getAsJsonObject().get("error").getAsString();
    }

    @Test
    public void listsTheAvailableTokensOverHttpsAndPlainHttp() throws Exception {
        // Both servers must report exactly one token, nicknamed SoftHSM2.
        assertEquals("[\"SoftHSM2\"]", call(https + "/tokens", "", 200).toString());
        assertEquals("[\"SoftHSM2\"]", call(http + "/tokens", "", 200).toString());
    }

    @Test
    public void signsAFileAndAHashWithTheTokensKey() throws Exception {
        byte[] file = "conteudo do documento".getBytes(StandardCharsets.UTF_8);
        byte[] data = "dados assinados pelo hash".getBytes(StandardCharsets.UTF_8);
        // The hash sent is the hex SHA-256 of data, so checking signatureHashBase64 with
        // SHA256withRSA over data itself shows the token signed that digest.
        String hash = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(data));
        JsonObject result = call(https + "/sign", "{\"pin\":\"" + PIN + "\",\"hash\":\"" + hash
                + "\",\"file\":\"" + Base64.getEncoder().encodeToString(file) + "\"}", 200).getAsJsonObject();

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(
                result.get("certificateChainPEM").getAsString().getBytes(StandardCharsets.US_ASCII)));
        byte[] pkiPath = Base64.getDecoder().decode(result.get("certificateChainBase64").getAsString());
        // The first certificate of the PkiPath chain must equal the PEM certificate.
        assertEquals(cert, factory.generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath").getCertificates().get(0));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(file);
        assertTrue(verifier.verify(Base64.getDecoder().decode(result.get("signatureBase64").getAsString())));
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(result.get("signatureHashBase64").getAsString())));
    }

    @Test
    public void readsCpfAndEmailOfTheTokensCertificate() throws Exception {
        JsonObject personal = call(https + "/certificate", "{\"pin\":\"" + PIN + "\"}", 200).getAsJsonObject();
        assertEquals("12345678909", personal.get("cpf").getAsString());
        assertEquals("titular@example.com", personal.get("email").getAsString());
    }

    @Test
    public void resetAsksForThePinAgain() throws Exception {
        // Resetting first clears any login left by other tests, so the wrong PIN fails. After one
        // correct PIN, even "0000" signs, because the login is kept until the next reset, here
        // sent over plain HTTP.
        assertEquals("{}", call(https + "/reset", "", 200).toString());
        assertEquals(WRONG_PIN, sign("0000", 500));
        sign(PIN, 200);
        assertEquals("", sign("0000", 200));
        call(http + "/reset", "", 200);
        assertEquals(WRONG_PIN, sign("0000", 500));
    }

    @Test
    public void answersABadRequestWithAnError() throws Exception {
        // "#" is not valid Base64, and the error message must say so.
        JsonElement answer = call(https + "/sign", "{\"pin\":\"" + PIN + "\",\"file\":\"#\"}", 500);
        assertTrue(answer.getAsJsonObject().get("error").getAsString().contains("base64"));
    }

}
