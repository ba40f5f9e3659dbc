/*
 * Reads identity fields from an X.509 certificate's subject alternative names and turns
 * certificates and chains into PEM text. extractPersonalData walks each SAN entry and hands
 * otherName entries to getOtherName, which parses their DER bytes into an OID and a string value;
 * rfc822Name entries become the e-mail. certificate2Pem writes one certificate as a CERTIFICATE
 * PEM block, and certificateChain2Pem concatenates such blocks, typically after convertToX509Chain
 * has cast a generic chain. No state is shared between calls.
 */
package agu.security.app;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertX509Utils {

    static class Pair<T, U> {
        public T first;
        public U second;

        public Pair(T t, U u) {
            this.first = t;
            this.second = u;
        }
    }

    /**
     * Both fields start as empty strings, so a certificate without the matching entries yields ""
     * rather than null.
     */
    static class PersonalData {
        String cpf    = "";
        String email = "";
    }

    /**
     * Expects a DER SEQUENCE whose first element is the OID and whose second is a tagged object
     * wrapping another tagged object; any other layout throws ClassCastException. A value that is
     * neither an ASN1String nor an octet string leaves the returned string empty.
     */
    private static Pair<ASN1ObjectIdentifier, String> getOtherName(byte[] encoded) throws IOException {
        ASN1InputStream ins = new ASN1InputStream(encoded);

        ASN1ObjectIdentifier oid = null;
        ASN1Sequence seq = (ASN1Sequence)ins.readObject();
        String conteudo = "";
        // The sequence is already fully read into memory, so the stream can be closed before
        // enumerating it.
        ins.close();

        Enumeration en = seq.getObjects();
        oid =  (ASN1ObjectIdentifier)en.nextElement();
        
        ASN1Primitive obj = ((ASN1TaggedObject)((ASN1TaggedObject)en.nextElement()).getObject()).getObject();        
        if(obj instanceof ASN1String){
            conteudo = ((ASN1String)obj).getString();
        }else if(obj instanceof DEROctetString){
            conteudo = new String(((DEROctetString)obj).getOctets(), "ISO-8859-1");
        }

        return new Pair<>(oid, conteudo);
    }

    public static PersonalData extractPersonalData(X509Certificate cert) throws Exception {

        PersonalData pd = new PersonalData();

        Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
        if (subjectAlternativeNames == null) {
            return pd;
        }

        // Each entry is a two-element list: an Integer tag, then the value (byte[] for otherName,
        // String for rfc822Name). Other tags fall through the switch, and for a repeated tag the
        // last entry wins.
        for (List<?> next : subjectAlternativeNames) {
            int generalName = ((Number) next.get(0)).intValue();

            switch (generalName) {
                
                case GeneralName.otherName: {
                    // otherName: o CPF e extraido do conteudo associado ao OID 2.16.76.1.3.1
                    Pair<ASN1ObjectIdentifier, String> otherName = getOtherName((byte[])next.get(1));
                    if (otherName.first.toString().equals("2.16.76.1.3.1")){
                        // Takes characters 8 through 18, eleven in all; a value shorter than 19
                        // characters throws StringIndexOutOfBoundsException.
                        pd.cpf = otherName.second.substring(8,19);
                    }

                    break;
                }

                case GeneralName.rfc822Name: {
                    pd.email = (String)next.get(1);
                    break;
                }
                
            }

        }
        
        return pd;

    }

    /**
     * Casts element by element into a new array of the same length and order; an element that is
     * not an X509Certificate throws ClassCastException, and an empty chain gives an empty array.
     */
    public static X509Certificate[] convertToX509Chain(Certificate[] chain) throws ClassCastException
    {
        X509Certificate[] ret = new X509Certificate[chain.length];
        for (int i=0; i < chain.length; i++)
            ret[i] = (X509Certificate) chain[i];
        return ret;
    }

    public static String certificate2Pem(X509Certificate cert) throws Exception
    {
        final byte[] binary = cert.getEncoded();
        StringWriter strWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(strWriter);
        pemWriter.writeObject(new PemObjectGenerator()
        {
            @Override
            public PemObject generate() throws PemGenerationException
            {
                return new PemObject("CERTIFICATE", binary);
            }
        });

        pemWriter.flush();
        // Flushing before closing pushes the buffered PEM text into the StringWriter, whose
        // content is read afterwards.
        pemWriter.close();

        return strWriter.toString();
    }

    public static String certificateChain2Pem(X509Certificate[] chain) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Blocks appear in chain order, each ending with its own END line; an empty chain returns
        // "".
        for (int i=0; i < chain.length; i++)
            sb.append(certificate2Pem(chain[i]));
        return sb.toString();
    }

}
