/*
 * Loads a JKS keystore from a classpath resource and exposes it together with key and trust
 * manager factories and one item per alias, each holding the certificate, the RSA private key and
 * the RSA public key. Everything is read once in the constructor, and the getters return the
 * shared objects as they are. choose picks an item at random and remembers it for getChoosed.
 */
package agu.security.app;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class LocalKeyStore {

    private KeyStore ks;

    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;

    private char[] password;

    private ArrayList<KeyStoreItem> items;
    private KeyStoreItem choosed;

    public class KeyStoreItem {
        public String alias;
        public Certificate cert;
        public RSAPrivateKey priv;
        public RSAPublicKey publ;
    }

    /**
     * On a listed exception the item list is left empty, while ks, kmf and tmf keep whatever was
     * assigned before the failure; a failed load leaves kmf and tmf null.
     */
    public LocalKeyStore(String jksFile) {
        try {
            items = new ArrayList<KeyStoreItem>();
            choosed = null;
            password = "<KEYSTORE_PASSWORD>".toCharArray();

            ks = KeyStore.getInstance("JKS");
            ks.load(LocalKeyStore.class.getResourceAsStream(jksFile), password);

            kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);

            tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);

            Enumeration<String> enumeration = ks.aliases();
            while(enumeration.hasMoreElements()) {
                KeyStoreItem item = new KeyStoreItem();
                item.alias = enumeration.nextElement();
                item.cert = ks.getCertificate(item.alias);
                // Each alias is read with the store password and its entry is expected to hold RSA
                // keys; for an alias with no key entry, getKey returns null and priv stays null.
                item.priv = (RSAPrivateKey)ks.getKey(item.alias, password);
                item.publ = (RSAPublicKey)item.cert.getPublicKey();
                items.add(item);
            }

            choosed = null;
        } catch(KeyStoreException |IOException |NoSuchAlgorithmException |CertificateException |UnrecoverableKeyException e) {
            items = new ArrayList<KeyStoreItem>();
            choosed = null;
        }
    }

    public KeyStore getKeyStore() {

        return ks;
    }

    public KeyManagerFactory getKeyManagerFactory() {

        return kmf;
    }

    public TrustManagerFactory getTrustManagerFactory() {

        return tmf;
    }

    public ArrayList<KeyStoreItem> getItems() {

        return items;
    }

    public KeyStoreItem getItem(int i) {

        return items.get(i);
    }

    public KeyStoreItem getChoosed() {

        return choosed;
    }

    /**
     * Picks uniformly from all items, so with 3 items the index is 0 to 2; an empty list makes
     * nextInt(0) throw IllegalArgumentException. The pick is stored before it is returned.
     */
    public KeyStoreItem choose() {

        Random random = new Random();
        return (choosed = items.get(random.nextInt(items.size())));
    }

}
