/*
 * Checks Token without a real signature: the provider configuration it builds, the error when its
 * driver library is missing, and that each token gets a keystore from its own provider.
 */
package agu.security.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyStore;

import org.junit.Test;

public class TokenTest {

    private static final String NO_TOKEN = "Não foi possível recuperar dados do token instalado.";

    @Test
    public void configKeepsOnlyKeyValuePairs() {
        Token token = new Token("Apelido", "/lib/p11.so", "Modelo", "a=1;b;c=2=3");
        // Of "a=1;b;c=2=3", only "a=1" survives: "b" has no '=' and "c=2=3" has two.
        assertEquals("name = Modelo\nlibrary = /lib/p11.so\na=1", token.toString());
    }

    @Test
    public void aTokenWhoseDriverIsAbsentCannotSignOrReset() throws Exception {
        // Both sign and reset must fail with the same message.
        Token token = new Token("Ausente", "/nonexistent/libpkcs11.so", "Ausente");
        try {
            token.sign(null, null, "1234");
            fail();
        } catch (Exception e) {
            assertEquals(NO_TOKEN, e.getMessage());
        }
        try {
            token.reset();
            fail();
        } catch (Exception e) {
            assertEquals(NO_TOKEN, e.getMessage());
        }
    }

    @Test
    public void eachTokenGetsTheKeystoreOfItsOwnProvider() {
        // Needs the SoftHSM2 token to be installed. other reuses its library under another model
        // name, so the two keystores come from differently named providers.
        Token softHsm = Token.getFirstAvailableToken();
        Token other = new Token("Outro", softHsm.getLibraryPath(), "Outro");
        for (Token token : new Token[] {softHsm, other}) {
            KeyStore keystore = token.toKeyStore();
            assertEquals("SunPKCS11-" + token.getTokenModel(), keystore.getProvider().getName());
        }
    }

}
