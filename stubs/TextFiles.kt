// Reading the stand-ins' text files (devices.txt, gatt.txt).
package stubs

import java.io.File

/** The lines of the file named by [property] (else [default]) as trimmed comma-separated fields, skipping blanks and # comments. */
fun fields(property: String, default: String): List<List<String>> =
    File(System.getProperty(property, default)).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split(",").map { it.trim() } }

/** Hex text as bytes; "-" stands for none. */
fun hexBytes(hex: String): ByteArray = if (hex == "-") ByteArray(0) else hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
