package org.evvaza.evvaza.ble

/** ATT / GATT status codes and the kind of access each one means. */
object GattStatus {
    /** What a test's status says: allowed unpaired, a security requirement, not permitted, or another error. */
    enum class Access { OPEN, AUTH, ENC, AUTHZ, KEY, DENY, ERR }

    private val codes = mapOf(
        0x00 to ("SUCCESS" to Access.OPEN),
        0x01 to ("INVALID_HANDLE" to Access.ERR),
        0x02 to ("READ_NOT_PERMITTED" to Access.DENY),
        0x03 to ("WRITE_NOT_PERMITTED" to Access.DENY),
        0x05 to ("INSUFFICIENT_AUTHENTICATION" to Access.AUTH),
        0x06 to ("REQUEST_NOT_SUPPORTED" to Access.DENY),
        0x07 to ("INVALID_OFFSET" to Access.ERR),
        0x08 to ("INSUFFICIENT_AUTHORIZATION" to Access.AUTHZ),
        0x0C to ("INSUFFICIENT_ENCRYPTION_KEY_SIZE" to Access.KEY),
        0x0D to ("INVALID_ATTRIBUTE_LENGTH" to Access.ERR),
        0x0F to ("INSUFFICIENT_ENCRYPTION" to Access.ENC),
        0x85 to ("GATT_ERROR" to Access.ERR),
        0x89 to ("AUTH_FAIL" to Access.AUTH),
        0x101 to ("FAILURE" to Access.ERR),
    )

    fun access(code: Int): Access = codes[code]?.second ?: Access.ERR

    fun name(code: Int): String = "${codes[code]?.first ?: "UNKNOWN"} (0x%02X)".format(code)
}
