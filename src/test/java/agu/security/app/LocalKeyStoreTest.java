/*
 * Loads the program's bundled server.jks through LocalKeyStore and checks the key entry and the
 * choice of key, then a path that finds no keystore.
 */
package agu.security.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class LocalKeyStoreTest {

    @Test
    public void readsTheServerKeyAndChoosesIt() throws Exception {
        LocalKeyStore ks = new LocalKeyStore("/resources/server.jks");
        assertEquals(1, ks.getItems().size());
        LocalKeyStore.KeyStoreItem item = ks.getItem(0);
        assertNotNull(item.priv);
        // The public key kept with the item must be the certificate's own.
        assertEquals(item.publ, item.cert.getPublicKey());
        // With one item, choose returns it, and getChoosed then returns that same object.
        assertSame(item, ks.choose());
        assertSame(item, ks.getChoosed());

        // The server certificate has a subjectAltName with neither CPF nor e-mail.
        CertX509Utils.PersonalData pd = CertX509Utils.extractPersonalData((X509Certificate) item.cert);
        assertEquals("", pd.cpf);
        assertEquals("", pd.email);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingKeystoreHasNothingToChoose() {
        // A missing keystore gives an empty item list instead of failing here; the assertion must
        // pass before choose throws the expected exception.
        LocalKeyStore ks = new LocalKeyStore("/resources/missing.jks");
        assertTrue(ks.getItems().isEmpty());
        ks.choose();
    }

}
