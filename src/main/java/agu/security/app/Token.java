/*
 * Represents a supported PKCS#11 token type and signs data with the first key found on it. The
 * static block reads the supported list from a bundled resource, and getAvailableTokens and
 * getFirstAvailableToken keep those for which toKeyStore yields a keystore. getCryptoData opens
 * that keystore with the PIN and caches the key, the chain and its encodings, and sign works from
 * the cache. reset clears the cache and logs out, so the next sign loads the token with the PIN
 * again.
 */
package agu.security.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

class Token {
    private static final String RESOURCE_CONFIG_FILE = "/resources/tkcfg.txt";
    private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";

    String nickname;
    String libraryPath;
    String tokenModel;
    HashMap<String,String> configParameters;

    /**
     * Every field starts as "", so parts that were not requested come back empty rather than null.
     */
    public static class SigningResult {
        public String certificateChainBase64 = "";
        public String certificateChainPEM = "";
        public String signatureBase64 = "";
        public String signatureHashBase64 = "";
    }

    /**
     * Filled once by getCryptoData; the PEM and Base64 forms of the chain are computed up front,
     * so every later sign reuses them.
     */
    private static class CryptoData {
        public PrivateKey privateKey;
        public Certificate[] certificateChain;
        public String certificateChainPEM;
        public String certificateChainBase64;
        public Provider provider;

        public CryptoData() {
            this.privateKey = null;
            this.certificateChain = null;
            this.certificateChainPEM = "";
            this.certificateChainBase64 = "";
            this.provider = null;
        }

        public CryptoData(PrivateKey privateKey, Certificate[] certificateChain, Provider provider) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
            this.provider = provider;
            this.certificateChainPEM = "";
            this.certificateChainBase64 = "";
        }
    }

    public Token(String nickname, String libraryPath, String tokenModel) {
        this.nickname = nickname;
        this.libraryPath = libraryPath;
        this.tokenModel = tokenModel;
        this.configParameters = new HashMap<String,String>();
        this.crypto = null;
    }

    /**
     * Parameters are key=value pairs separated by ';': "a=1;b=2" stores a→1 and b→2, pieces such
     * as "c" or "d=e=f" that do not split into exactly two parts are skipped, and a repeated key
     * keeps its last value.
     */
    public Token(String nickname, String libraryPath, String tokenModel, String parameters) {
        this(nickname,libraryPath,tokenModel);
        String aParameters[] = parameters.split(";");
        for (String aParameter : aParameters) {
            String aKeyValue[] = aParameter.split("=");
            if (aKeyValue.length == 2)
                configParameters.put(aKeyValue[0], aKeyValue[1]);
        }
    }

    public String getConfigParamValue(String key) {
        return configParameters.get(key);
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public String getTokenModel() {
        return tokenModel;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Builds the provider configuration text: a name line and a library line, then one key=value
     * line per parameter, in HashMap order, which is not fixed.
     */
    public String toString() {
        String sKeyValue = "name = " + tokenModel + "\n"  +
                           "library = " + libraryPath;
        for (Map.Entry<String, String> entry : configParameters.entrySet())
            sKeyValue += "\n" + entry.getKey() + "=" + entry.getValue();
        return sKeyValue;
    }

    /*
        Criando um keystore P11. Esta implementaçao depende da classe 'sun.security.pkcs11.SunPKCS11' do JDK.
     */
    public KeyStore toKeyStore() {
        // Each call creates a new SunPKCS11 provider from the config and adds it to the security
        // providers. The keystore is that provider's, returned unloaded. Any failure, such as a
        // missing library, returns null, which callers treat as the token being absent.
        try {
            // The leading "--" makes configure read the argument as the configuration text itself
            // instead of as a file name.
            Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + toString());
            Security.addProvider(pkcs11Provider);
            return KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, pkcs11Provider);
        } catch (Exception e) {
            // Do nothing...
        }
        return null;
    }

    /**
     * Once a result is cached, it is returned without checking pinCode until reset clears it.
     */
    private CryptoData getCryptoData(String pinCode) throws Exception {
        if (crypto != null)
            return crypto;

        KeyStore keystore = toKeyStore();
        if (keystore != null) {

            // Abrindo o Token com a senha informada
            try {
                // Loading with the PIN logs in to the token; any IOException,
                // NoSuchAlgorithmException or CertificateException, whatever its cause, is
                // reported as an invalid password.
                keystore.load(null, pinCode.toCharArray());
            } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                throw new Exception("A senha fornecida para o token é inválida.");
            }

            CryptoData cData = null;
            Enumeration<String> aliases;
            try
            {
                // Recuperando a chave privada e a cadeia de certificados do primeiro alias do token.
                aliases = keystore.aliases();
                if (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate chain[] = keystore.getCertificateChain(alias);
                    // Passes no password; a null key from getKey is rejected by the check below.
                    PrivateKey pkey = (PrivateKey) keystore.getKey(alias,null);
                    cData = new CryptoData(pkey, chain, keystore.getProvider());
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                throw new Exception("Erro na recuperação da chave privada e cadeia de certificação.");
            }

            if (cData == null || cData.privateKey == null) {
                throw new Exception("Não foi possível encontrar a chave privada no Token.");
            }

            if (cData.certificateChain == null) {
                throw new Exception("Não foi possível encontrar o certificado no Token.");
            }

            try {
                cData.certificateChainPEM = CertX509Utils.certificateChain2Pem(CertX509Utils.convertToX509Chain(cData.certificateChain));
            } catch (Exception e) {
                throw new Exception("Erro na conversão do formato da cadeia de certificados X509 para PEM.");
            }

            try {
                cData.certificateChainBase64 = Utils.encodeX509CertChainToBase64(cData.certificateChain);
            } catch (Exception e) {
                throw new Exception("Erro na conversão do formato da cadeia de certificados X509 para PkiPath-Base64");
            }

            // Cache o certificado, caso necessário no uso posterior ao signature
            this.crypto = cData;
            return cData;

        }

        throw new Exception("Não foi possível recuperar dados do token instalado.");
    }

    /**
     * Cache for getCryptoData; null means nothing is cached yet.
     */
    private CryptoData crypto;

    /**
     * The cache is cleared before the keystore lookup, so it stays cleared even when the exception
     * is thrown. The logout goes through the provider of a keystore that toKeyStore has just
     * created.
     */
    public void reset() throws Exception {
        crypto = null;
        KeyStore keystore = toKeyStore();
        if (keystore != null) {
            AuthProvider aprov = (AuthProvider) keystore.getProvider();
            aprov.logout();
        } else
            throw new Exception("Não foi possível recuperar dados do token instalado.");

    }

    /**
     * Passes null as fileBase64, so only the hash branch of sign runs.
     */
    public SigningResult sign(String hashHexa, String pinCode) throws Exception {
        return sign(null, hashHexa, pinCode);
    }

    /**
     * The certificate chains are always copied into the result, and each signature is made only
     * when its input is non-null and non-empty, so two empty inputs give a result holding just the
     * chains.
     */
    public SigningResult sign(String fileBase64, String hash256Hexa, String pinCode) throws Exception {

        SigningResult result = new SigningResult();
        CryptoData cData = getCryptoData(pinCode);
        result.certificateChainBase64 = cData.certificateChainBase64;
        result.certificateChainPEM = cData.certificateChainPEM;

        // Realiza a assinatura do hash256Hex.
        if (!(hash256Hexa == null || hash256Hexa.equals(""))) {
            // create DigestInfo - PKCS#1 v1.5 for SHA-256
            byte[] hash = DatatypeConverter.parseHexBinary(hash256Hexa);
            byte[] header = {0x30,0x31,0x30,0xD,0x6,0x9,0x60,-0x7A,0x48,0x1,0x65,0x3,0x4,0x2,0x1,0x5,0x0,0x4,0x20};
            // data is the 19-byte header followed by the hash: 64 hex digits parse to 32 bytes, so
            // data is 51 bytes.
            byte[] data = new byte[header.length + hash.length];
            for(int k=0; k<data.length; k++)
                data[k] = (k<header.length) ? header[k] : hash[k-header.length];

            // RSA with PKCS1Padding
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", cData.provider);
            cipher.init(Cipher.ENCRYPT_MODE, cData.privateKey);
            // PKCS#1 v1.5 encryption with the private key over this prefixed digest produces the
            // same bytes as a SHA256withRSA signature of the data that was hashed.
            byte[] digitalSignature = cipher.doFinal(data);
            result.signatureHashBase64 = Utils.base64Encode(digitalSignature);
        }

        // Realiza a assinatura do fileBase64.
        if (!(fileBase64 == null || fileBase64.equals(""))) {
            // Here the provider itself hashes the decoded file bytes with SHA-256 before signing
            // them.
            Signature signature = Signature.getInstance("SHA256withRSA", cData.provider);
            signature.initSign(cData.privateKey);
            signature.update(Utils.base64Decode(fileBase64));
            byte[] digitalSignature = signature.sign();
            result.signatureBase64 = Utils.base64Encode(digitalSignature);
        }

        return result;
    }

    /**
     * Declared before the static block because static initializers run in textual order; placed
     * after the block, this initializer would replace the list the block had filled.
     */
    private static ArrayList<Token> supportedTokens = new ArrayList<Token>();
    static {
        // Each line is nickname#library#model, with an optional fourth field of parameters. Lines
        // with fewer than 3 fields are skipped, and fields after the fourth are ignored. A missing
        // resource or read error keeps the tokens read so far.
        // Carregando a lista de tokens suportados
        try (InputStream is = Token.class.getResourceAsStream(RESOURCE_CONFIG_FILE);
             InputStreamReader ir = new InputStreamReader(is);
             BufferedReader reader = new BufferedReader(ir)) {

            String line = reader.readLine();
            while (line != null) {
                String config[] = line.split("#");
                if (config.length >= 3)
                    if(config.length == 3)		
                        supportedTokens.add(new Token(config[0], config[1], config[2]));
                    else
                        supportedTokens.add(new Token(config[0], config[1], config[2], config[3]));
                line = reader.readLine();
            }
        } catch (Exception e) {
            // Do nothing...
        }
    }

    /**
     * Builds a new list on every call, keeping in resource-file order each supported token that
     * toKeyStore can configure.
     */
    public static ArrayList<Token> getAvailableTokens() {
        ArrayList<Token> availableTokens = new ArrayList<Token>();
        for (Token token : supportedTokens) {
            if (token.toKeyStore() != null)
                availableTokens.add(token);
        }
        return availableTokens;
    }

    /**
     * Returns the first supported token, in resource-file order, whose keystore can be created, or
     * null when none can be.
     */
    public static Token getFirstAvailableToken() {
        for (Token token : supportedTokens) {
            if (token.toKeyStore() != null)
                return token;
        }
        return null;
    }
}
