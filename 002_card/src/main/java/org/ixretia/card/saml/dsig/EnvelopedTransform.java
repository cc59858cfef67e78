package org.ixretia.card.saml.dsig;

import org.idoox.xml.security.ReferencedData;
import org.idoox.xml.security.SignatureException;
import org.idoox.xml.security.Transform;

/**
 * Dummy enveloped transform.
 * <p>
 * This class is used only to allow detection of enveloped transform. In fact,
 * we keep same data, if this transform is used for there is calculated digest
 * over final XML string and this one transform would just identify byte array
 * and "resend" it to the next transform. That makes sense in configurable
 * SignatureEngines, but in our case (where we control the types of transforms)
 * we do things better.
 *
 */
public class EnvelopedTransform extends Transform {
    
    /**
     * The algorithm URI for the enveloped-signature transform, passed to the Transform
     * constructor.
     */
    public final static String IDENTIFIER =
        "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    private static EnvelopedTransform singleton = null;
    static {
        registerTransform();
    }

    public static final void registerTransform() {
        if (singleton == null) {
            singleton = new EnvelopedTransform();
        }
    }

    public static final void reregisterTransform() {
        if (singleton == null) {
            singleton = new EnvelopedTransform();
        }
    }

    /**
     * The constructor is private, so the instance held in singleton is the only one.
     */
    private EnvelopedTransform() {
        super(IDENTIFIER);
    }

    /**
     * Returns the given data unchanged.
     *
     * @param values data to be transformed
     * @return the same data
     * @exception SignatureException if the transform fails
     */
    public byte[] transform(byte[] values) throws SignatureException {
        // Identity transform: the digest is computed over the final XML, so the bytes are passed
        // on unchanged.
        return values;
    }

    /**
     * Returns the given data unchanged.
     *
     * @param data data to be transformed
     * @return the same data
     * @exception SignatureException if the transform fails
     */
    public ReferencedData transform(ReferencedData data) throws SignatureException {
        return data;
    }
}
