/*
 * Each test writes text to features.conf in a temporary folder and expects the FeatureKey
 * constructor to throw FeatureKeyException. The assertions then check the message to see which
 * rule refused the key: a bad signature, or a malformed key-value line.
 */
package com.aerospike.connect.feature

import java.io.File
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FeatureKeyTest {
    @TempDir
    lateinit var dir: File

    /**
     * Returns the thrown exception, so each test can check its message.
     */
    private fun read(text: String) = assertThrows<FeatureKeyException> {
        FeatureKey(File(dir, "features.conf").apply { writeText(text) })
    }

    @Test
    fun `a key not signed with the production key is refused`() {
        // The text goes through a real Base64 encoder, so the signature block is well formed and
        // the refusal has to come from signature checking.
        val signature = Base64.getEncoder().encodeToString("MEUCIQCnotasignature\$trailer".toByteArray())
        val e = read(
            "feature-key-version 1\nserial-number 42\nasdb-cluster-nodes-limit 0 # a comment\n" +
                "----- SIGNATURE ------------------------------------------------\n$signature\n" +
                "----- END OF SIGNATURE -----------------------------------------\n"
        )
        // The message is also passed as the assertion's text, so a failure shows what was actually
        // thrown.
        assertTrue(e.message!!.contains("signature"), e.message)
    }

    @Test
    fun `a line that is not one key and one value is refused`() {
        val e = read("feature-key-version 1\nserial-number 4 2\n")
        assertTrue(e.message!!.startsWith("invalid key value pair") && e.message!!.endsWith("line 2"), e.message)
    }
}
