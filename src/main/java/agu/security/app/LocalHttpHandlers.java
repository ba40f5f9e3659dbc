/*
 * Exposes the token operations as four HTTP endpoints: list token nicknames, sign, read personal
 * data from the signing certificate, and reset the token. createContext registers each path with
 * handler, which wraps a lambda Action: it parses the POST body, passes the JSON object to the
 * action, and serializes whatever comes back with Gson. The three token endpoints go through
 * firstAvailableToken, so they act on the first token Token reports. field turns absent or null
 * members into Java null before they reach sign.
 */
package agu.security.app;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * The service's endpoints. Request fields come as one JSON object in a POST body; every answer is
 * JSON in UTF-8, and an error is status 500 with {"error": message}.
 */
public class LocalHttpHandlers {

    /**
     * One shared instance serializes every answer, including lists, signing results and error
     * objects.
     */
    private static final Gson GSON = new Gson();

    /**
     * Whatever run returns becomes the JSON answer, and any exception it throws becomes a 500
     * answer carrying its message.
     */
    private interface Action {
        Object run(JsonObject request) throws Exception;
    }

    public static void createContext(HttpServer server) {

        // Ignores the request body; with no tokens the answer is the empty array "[]".
        server.createContext("/tokens", handler(request -> {
            ArrayList<String> nicknames = new ArrayList<String>();
            for (Token token : Token.getAvailableTokens())
                nicknames.add(token.getNickname());
            return nicknames;
        }));

        // Members missing from the body reach sign as null.
        server.createContext("/sign", handler(request ->
                firstAvailableToken().sign(field(request, "file"), field(request, "hash"), field(request, "pin"))));

        server.createContext("/certificate", handler(request -> {
            // sign with neither file nor hash signs nothing and returns the chain, first
            // certificate first.
            Token.SigningResult result = firstAvailableToken().sign(null, null, field(request, "pin"));
            // generateCertificate reads only the first certificate in the PEM text, so the
            // personal data comes from the first certificate of the chain.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(result.certificateChainPEM.getBytes(StandardCharsets.US_ASCII)));
            return CertX509Utils.extractPersonalData(cert);
        }));

        // The empty object serializes as "{}", so callers always get a JSON body.
        server.createContext("/reset", handler(request -> {
            firstAvailableToken().reset();
            return new JsonObject();
        }));
    }

    private static Token firstAvailableToken() throws Exception {
        Token token = Token.getFirstAvailableToken();
        // handler turns this into a 500 whose error is this message, the same one TokenTest
        // expects.
        if (token == null)
            throw new Exception("Não foi possível recuperar dados do token instalado.");
        return token;
    }

    private static String field(JsonObject request, String name) {
        JsonElement value = request.get(name);
        // A number such as 1234 comes back as the string "1234"; an object or array member throws,
        // which handler answers with 500.
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    private static HttpHandler handler(Action action) {
        return exchange -> {
            int status = 200;
            Object answer;
            try {
                // An empty body parses to JSON null rather than failing; that and any non-object
                // body are replaced by an empty object, so every field reads as null.
                JsonElement body = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                answer = action.run(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            } catch (Exception e) {
                // Body parse errors land here too, not only failures inside the action.
                status = 500;
                JsonObject error = new JsonObject();
                error.addProperty("error", e.getMessage());
                answer = error;
            }
            // The length comes from the UTF-8 bytes, not the string, so accented error messages
            // still match Content-Length.
            byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // Set on every answer, errors included; ServiceTest asserts it for both 200 and 500.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            // The JSON text is never empty, so the length is always positive and the response is
            // sent with a fixed length.
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body stream finishes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

}
