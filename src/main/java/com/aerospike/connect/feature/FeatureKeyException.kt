package com.aerospike.connect.feature

/**
 * A feature key that cannot be read, parsed or verified; the message is the formatted text.
 */
class FeatureKeyException : RuntimeException {
    constructor(format: String, vararg args: Any?) : super(String.format(format, *args))

    constructor(cause: Throwable, format: String, vararg args: Any?) : super(String.format(format, *args), cause)
}
