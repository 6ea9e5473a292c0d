package com.aerospike.connect.feature

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.Reader
import java.io.StringReader
import java.net.URL
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Base64
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Loads and validates feature keys. { @link FeatureKey} instances represent signed feature keys. After construction of
 * the object, the feature key file will be read and checked. Getting the set of available features is possible once
 * the key is loaded.
 */
class FeatureKey {
    /**
     * Get the feature key file path.
     */
    val path: String
    /**
     * Get the feature key version.
     */
    var featureKeyVersion: Int = 0
        private set
    var serialNumber: Int = 0
        private set
    var validUntil: Date? = null
        private set

    private val features = HashMap<String, String>()
    private val sigVerifier: Signature
    private val signedContent = StringBuffer()
    private val signature = StringBuffer()
    private val keyVersion: Int
    private val lines: LineNumberReader

    /**
     * Creates a feature key instance after reading the feature key properties from the supplied URL.
     *
     * The feature key properties file is parsed and its signature verified. The validity of the feature key is
     * checked after reading all the properties.
     *
     * The list of enabled features can be queried using the { @link #featureEnabled} method.
     *
     * @param url the URL to load the feature key properties from
     * @throws FeatureKeyException on any error while reading, parsing or verifying the feature key properties.
     */
    constructor(url: URL) :
            this(InputStreamReader(url.openStream()),
                    url.toString(),
                    PROD_KEY,
                    PROD_KEY_VERSION)

    /**
     * Creates a feature key instance after reading the feature key properties from the supplied file.
     *
     * The feature key properties file is parsed and its signature verified. The validity of the feature key is
     * checked after reading all the properties.
     *
     * The list of enabled features can be queried using the { @link #featureEnabled} method.
     *
     * @param file the file to load the feature key properties from
     * @throws FeatureKeyException on any error while reading, parsing or verifying the feature key properties.
     */
    constructor(file: File) :
            this(FileReader(file), file.path, PROD_KEY, PROD_KEY_VERSION)

    /**
     * @suppress Constructor for testing purposes only.
     */
    constructor(contents: String, pubKeyBase64: String) :
            this(StringReader(contents), "<String contents>", pubKeyBase64, TEST_KEY_VERSION)

    /**
     * Reads and checks the feature key from the given reader, verifying it with the given public key.
     */
    private constructor(input: Reader, path: String, keyBase64: String, keyVersion: Int) {
        this.path = path
        this.keyVersion = keyVersion
        this.lines = LineNumberReader(input)
        // The verifier must exist before process(), which checks the signature.
        this.sigVerifier = initSignatureVerifier(keyBase64)

        try {
            process(lines)
        } catch (e: IOException) {
            // Only read errors are wrapped here. A FeatureKeyException raised while parsing
            // propagates unchanged.
            throw FeatureKeyException(e, "unable to read feature key from %s", this.path)
        }

    }

    /**
     * Checks whether the given feature is enabled in this feature key.
     */
    fun featureEnabled(feature: String): Boolean {
        // Only presence is checked; the feature's value is ignored.
        return this.features.containsKey(feature)
    }

    /**
     * Creates an ECDSA signature engine using @keyBase64 as the DER encoded public key
     * in Base64.
     */
    private fun initSignatureVerifier(keyBase64: String): Signature {
        try {
            val factory = KeyFactory.getInstance("ECDSA", "BC")
            val pubKeyBytes = Base64.getDecoder().decode(keyBase64)
            val spec = X509EncodedKeySpec(pubKeyBytes)
            val pubKey = factory.generatePublic(spec)
            val ecdsaSign = Signature.getInstance("SHA256withECDSA", "BC")
            ecdsaSign.initVerify(pubKey)
            return ecdsaSign
        } catch (e: NoSuchAlgorithmException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: NoSuchProviderException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: InvalidKeySpecException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: InvalidKeyException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        }

    }

    /**
     * The signature is verified before the mandatory and expiry checks, so those checks only run
     * on content whose signature matched.
     */
    private fun process(contents: BufferedReader) {
        parse(contents)
        verifySignature()
        checkMandatory()
        checkExpiration()
    }

    @Throws(IOException::class)
    private fun parse(contents: BufferedReader) {
        parseFeatureKeys(contents)
        parseSignature(contents)
    }

    @Throws(IOException::class)
    private fun parseFeatureKeys(reader: BufferedReader) {
        var line: String?
        while (true) {
            line = reader.readLine()
            if (line == null) {
                return
            }
            // The marker is compared before trimming, so it must match exactly, with no
            // surrounding whitespace or trailing comment. Without it, parseSignature hits end of
            // input and reports a malformed signature.
            if (line == SIGNATURE_START) {
                return
            }
            line = trim(line)
            if (line.length == 0) {
                continue
            }
            parseKeyValue(line)
        }
    }

    @Throws(IOException::class)
    private fun parseSignature(reader: BufferedReader) {
        var line: String
        while (true) {
            line = reader.readLine() ?: throw FeatureKeyException("malformed signature in %s, line %d", path, lineNumber())
            if (line == SIGNATURE_END) {
                return
            }
            line = trim(line)
            if (line.length == 0) {
                continue
            }
            // Signature lines are joined without separators, so the Base64 text may be wrapped
            // over several lines.
            signature.append(line)
        }
    }

    private fun parseKeyValue(line: String) {
        val kv = SPACE.split(line)
        // Exactly two tokens are allowed, so a value cannot contain spaces or tabs.
        if (kv.size != 2) {
            throw FeatureKeyException("invalid key value pair in %s, line %d", path, lineNumber())
        }
        val key = kv[0]
        val value = kv[1]
        processFeature(key, value)
        addToContents(key, value)
    }

    private fun processFeature(key: String, value: String) {
        try {
            when (key) {
                "serial-number" -> serialNumber = Integer.parseInt(value)
                "feature-key-version" -> {
                    featureKeyVersion = Integer.parseInt(value)
                    // Checked as soon as the line is read. Test keys must declare -99 and
                    // production keys 1, so neither is accepted under the other's public key.
                    if (featureKeyVersion != keyVersion) {
                        throw FeatureKeyException("Invalid feature key version in %s: expected %d, found %d",
                                path, keyVersion, featureKeyVersion)
                    }
                }
                "valid-until-date" -> validUntil = DATE_FORMAT.parse(value)
                "valid-until-version" -> {
                    // ignored
                }
                else -> features[key] = value
            }
        } catch (e: NumberFormatException) {
            throw FeatureKeyException(e, "invalid value %s for feature %s in %s, line %d",
                    value, key, path, lineNumber())
        } catch (e: ParseException) {
            throw FeatureKeyException(e, "invalid value %s for feature %s in %s, line %d",
                    value, key, path, lineNumber())
        }

    }

    private fun trim(line: String): String {
        // Everything from the first '#' is dropped, then characters <= ' ' at both ends. For
        // example, "  foo bar # note" becomes "foo bar".
        val text = COMMENT.matcher(line).replaceFirst("")
        var startIndex = 0
        var endIndex = text.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val ch = text[index]
            val match = ch <= ' '
            if (!startFound) {
                if (!match) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (!match) {
                    break
                }
                endIndex--
            }
        }
        return text.subSequence(startIndex, endIndex + 1).toString()
    }

    private fun addToContents(key: String, value: String) {
        // Each key/value line becomes "key$value$" in file order, so "serial-number 42" adds
        // "serial-number$42$". Comments, blank lines and extra whitespace between key and value do
        // not affect the signed text.
        signedContent.append(key).append('$').append(value).append('$')
    }

    private fun verifySignature() {
        val s = signedContent.toString()
        val s1 = signature.toString()
        if (!verifySignature(s, s1)) {
            throw FeatureKeyException("invalid feature key signature in %s", path)
        }
    }

    /**
     * The decoded bytes carry a trailer after the last '$'; only the bytes before it are the
     * signature. An index of 0 or -1 means the signature part is empty or no '$' exists.
     */
    private fun decodeSig(sigBase64: String): ByteArray {
        val sig = Base64.getDecoder().decode(sigBase64)
        var idx = sig.size - 1
        while (idx >= 0) {
            if (sig[idx] == '$'.toByte()) {
                break
            }
            idx--
        }
        if (idx <= 0) {
            throw FeatureKeyException("invalid signature format in %s", path)
        }

        return Arrays.copyOfRange(sig, 0, idx)
    }

    private fun checkMandatory() {
        // Zero means the key was never set, so an explicit value of 0 is rejected as missing too.
        if (featureKeyVersion == 0) {
            throw FeatureKeyException("missing feature key version in %s", path)
        }
        if (serialNumber == 0) {
            throw FeatureKeyException("missing serial number in %s", path)
        }
    }

    private fun checkExpiration() {
        // Without a valid-until-date the key never expires.
        if (validUntil == null) {
            return
        }
        val now = System.currentTimeMillis()
        // the key counts as expired once less than 24 hours remain before the valid-until-date
        if (validUntil!!.before(Date(now + 24 * 60 * 60 * 1000))) {
            throw FeatureKeyException("feature key expired in %s", path)
        }
    }

    private fun lineNumber(): Int {
        // The reader counts lines read so far, so this is the number of the line just read.
        return lines.lineNumber
    }

    /**
     * @suppress
     */
    internal fun verifySignature(text: String, sigBase64: String): Boolean {
        val plain = text.toByteArray(Charsets.UTF_8)

        val signature = decodeSig(sigBase64)

        try {
            sigVerifier.update(plain)
            return sigVerifier.verify(signature)
        } catch (e: SignatureException) {
            throw FeatureKeyException(e, "unable to verify signature in %s", path)
        }

    }

    /**
     * @suppress
     */
    internal fun getSignedContent(): String {
        return signedContent.toString()
    }

    companion object {

        /**
         * Base64 of a DER X.509 public key, as decoded by initSignatureVerifier.
         */
        private val PROD_KEY = "MIH1MIGuBgcqhkjOPQIBMIGiAgEBMCwGByqGSM49AQECIQD////////////////////////////////////+///8LzAGBAEABAEHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABLX27tWRnj30mLpNc7kzfu5vzHI9NbZBoIRn4m3vFx3upT4MKwVKi+qX5x8i6l7HISTZPxPMDxY8oyiQJXXWs4A="
        private val PROD_KEY_VERSION = 1
        private val TEST_KEY_VERSION = -99

        private val SPACE = Pattern.compile("[ \\t\\f\\v]+")
        private val COMMENT = Pattern.compile("#.*")
        private val SIGNATURE_START = "----- SIGNATURE ------------------------------------------------"
        private val SIGNATURE_END = "----- END OF SIGNATURE -----------------------------------------"
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")

        /**
         * Registers Bouncy Castle before any instance is built. The "BC" lookups in
         * initSignatureVerifier depend on it.
         */
        init {
            Security.addProvider(BouncyCastleProvider())
        }
    }

}
