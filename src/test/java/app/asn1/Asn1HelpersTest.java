/*
 * Checks two helpers: one reads an integer and octet strings out of a DER sequence by index, and
 * the other registers EC key-factory and key-pair-generator services on a provider under a new
 * name.
 */
package app.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyFactory;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class Asn1HelpersTest {
    @Test public void readsIntegersAndOctetsFromASequence() {
        DERSequence sequence = new DERSequence(new ASN1Encodable[] {new ASN1Integer(42), new DEROctetString(new byte[] {1, 2, 3})});
        assertEquals(42, Asn1Helpers.getIntValueAt(sequence, 0));
        byte[] copy = Asn1Helpers.getOctetsCopyAt(sequence, 1);
        // Changing the returned copy must leave the sequence untouched, so getOctetsCopyAt cannot
        // hand back the stored array.
        copy[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, Asn1Helpers.getOctetsAt(sequence, 1));
    }

    @Test public void registersEcAlgorithmsWithTheAttributesOfBouncyCastlesEc() throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // TESTEC is registered with the BouncyCastle EC SPI class names. The returned map and the
        // provider's services must both carry the copied attributes.
        Map<?, ?> attributes = Asn1Helpers.registerEcAlgorithms(
                "KeyFactory.TESTEC", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi$EC", provider,
                "KeyPairGenerator.TESTEC", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi$EC");
        assertEquals("PKCS#8|X.509", attributes.get("SupportedKeyFormats"));
        assertEquals("PKCS#8|X.509", provider.getService("KeyFactory", "TESTEC").getAttribute("SupportedKeyFormats"));
        assertEquals("java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey",
                provider.getService("KeyPairGenerator", "TESTEC").getAttribute("SupportedKeyClasses"));
        // Resolving the new name through the JCA shows the registration works end to end.
        assertEquals("TESTEC", KeyFactory.getInstance("TESTEC", provider).getAlgorithm());
    }
}
