/*
 * Static helpers that build strings by concatenation, read values out of ASN.1 sequences by index,
 * and register algorithm names with a BouncyCastle ConfigurableProvider. Helpers that take a
 * StringBuilder append to it and leave it changed, then return either its text or a new builder.
 * The registration helpers work in chains: a builder collects a key, the provider records it, and
 * a fresh builder seeded with the next text is returned for the next step. The EC attribute map is
 * filled once when the class loads and is shared by each call to registerEcAlgorithms.
 */
package app.asn1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.util.Arrays;

// Shared string building, ASN.1 and provider registration helpers.
public abstract class Asn1Helpers {
    // The attributes that BouncyCastle's EC registers its algorithms with (EC keeps its own map private).
    private static final Map<String, String> generalEcAttributes = new HashMap<>();

    static {
        // Runs in the static initializer, so both entries exist before any registerEcAlgorithms
        // call can read the map.
        generalEcAttributes.put("SupportedKeyClasses", "java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey");
        generalEcAttributes.put("SupportedKeyFormats", "PKCS#8|X.509");
    }

    /**
     * The caller's builder keeps the appended message after the call, and a null message is
     * appended as the text "null".
     */
    public static String appendExceptionMessage(Exception e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }

    public static String concatStrings(String prefix, String suffix) {
        return new StringBuilder(prefix).append(suffix).toString();
    }

    /**
     * Returns a clone, so changing the result does not touch the array that getOctets handed back,
     * unlike getOctetsAt below; getInstance rejects an element that is not an octet string.
     */
    public static byte[] getOctetsCopyAt(ASN1Sequence sequence, int index) {
        return Arrays.clone(ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets());
    }

    /**
     * Plain int addition wraps on overflow, e.g. Integer.MAX_VALUE plus 1, 0, 0 gives
     * Integer.MIN_VALUE.
     */
    public static int sumFourInts(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * intValueExact throws ArithmeticException instead of truncating when the value does not fit
     * in an int, e.g. 2^31.
     */
    public static int getIntValueAt(ASN1Sequence sequence, int index) {
        return ASN1Integer.getInstance(sequence.getObjectAt(index)).intValueExact();
    }

    /**
     * Multiplication binds first, so (3, 4, 5, 6) gives 12 + 5 + 6 = 23; long overflow wraps
     * silently.
     */
    public static long multiplyAddLongs(long a, long b, long c, long d) {
        return a * b + c + d;
    }

    public static String appendIoMessage(IOException e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }

    /**
     * Unlike appendExceptionMessage, toString puts the exception's class name before the message,
     * e.g. "java.io.IOException: msg".
     */
    public static String appendExceptionString(Exception e, StringBuilder message) {
        message.append(e.toString());
        return message.toString();
    }

    /**
     * getClass() gives the runtime class, so a subclass instance yields the subclass name; nested
     * classes appear with '$'.
     */
    public static String prefixWithClassName(Object object, String prefix) {
        return prefix.concat(object.getClass().getName());
    }

    public static String appendInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendIntBetween(String prefix, int middle, String suffix) {
        return new StringBuilder(prefix).append(middle).append(suffix).toString();
    }

    /**
     * Appending the exception calls its toString, giving the class name followed by the message.
     */
    public static String appendIoException(String prefix, IOException e) {
        return new StringBuilder(prefix).append(e).toString();
    }

    public static String joinStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * The OID is appended through its toString, which gives its dotted form.
     */
    public static String appendOid(String prefix, ASN1ObjectIdentifier oid) {
        return new StringBuilder(prefix).append(oid).toString();
    }

    public static String appendOidWithSuffix(String prefix, ASN1ObjectIdentifier oid, String suffix) {
        return new StringBuilder(prefix).append(oid).append(suffix).toString();
    }

    public static String prefixWithParamsClassName(String prefix, CipherParameters params) {
        return prefix.concat(params.getClass().getName());
    }

    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Appends the element count of the sequence, not its contents.
     */
    public static String appendSequenceSize(ASN1Sequence sequence, StringBuilder builder) {
        builder.append(sequence.size());
        return builder.toString();
    }

    public static StringBuilder newBuilderWith(String first) {
        return new StringBuilder().append(first);
    }

    public static StringBuilder newBuilderWithTwo(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * The key is the builder's existing text followed by the OID, e.g. "P." plus 1.2.3 registers
     * "P.1.2.3"; the old builder is then dropped and a new one starting with nextValue is returned
     * for the next registration.
     */
    public static StringBuilder addOidAlgorithmAndReturnBuilder(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String alias, String nextValue) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), alias);
        return new StringBuilder(nextValue);
    }

    /**
     * Registers name with className, then returns a fresh builder seeded with nextValue.
     */
    public static StringBuilder addAlgorithmAndNewBuilder(ConfigurableProvider provider, String name, String className, String nextValue) {
        provider.addAlgorithm(name, className);
        return new StringBuilder(nextValue);
    }

    /**
     * Both algorithms get the same attribute map, and the shared map itself is returned, so
     * changes a caller makes to it reach later registrations too.
     */
    public static Map registerEcAlgorithms(String first, String firstName, ConfigurableProvider provider, String second, String secondName) {
        provider.addAlgorithm(first, firstName, generalEcAttributes);
        provider.addAlgorithm(second, secondName, generalEcAttributes);
        return generalEcAttributes;
    }

    /**
     * Wraps the collected elements of source as one DER sequence inside target and returns an
     * empty vector for gathering the next sequence's elements.
     */
    public static ASN1EncodableVector addSequenceToVector(ASN1EncodableVector source, ASN1EncodableVector target) {
        target.add(new DERSequence(source));
        return new ASN1EncodableVector();
    }

    /**
     * intern() returns a canonical instance, so repeated parses of the same dotted string share
     * one object; the constructor throws IllegalArgumentException on a malformed string.
     */
    public static ASN1ObjectIdentifier parseInternedOid(String dotted) {
        return new ASN1ObjectIdentifier(dotted).intern();
    }

    /**
     * Same key building as addOidAlgorithmAndReturnBuilder, but the caller keeps using the
     * builder, which now ends with the OID.
     */
    public static void addOidAlgorithm(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String algorithmName) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), algorithmName);
    }

    /**
     * Returns the array from getOctets without copying it.
     */
    public static byte[] getOctetsAt(ASN1Sequence sequence, int index) {
        return ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets();
    }
}
