package hydraulic.cryptography

import java.util.Base64

/** [data] in PEM armour under [label]: `-----BEGIN label-----`, Base64 in lines of 64 characters, `-----END label-----`. */
class DelimitedBase64(val label: String, val data: ByteArray) {
    fun toASCII(): String =
        "-----BEGIN $label-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(data) + "\n-----END $label-----\n"
}
