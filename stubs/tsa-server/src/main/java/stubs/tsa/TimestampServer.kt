/*
 * STAND-IN: replaces a public timestamping authority (such as http://timestamp.digicert.com, the default of
 * `app.windows.timestamping-server`), which can't be reached here. On one local port it answers both kinds of request
 * Authenticode signers send: RFC 3161 requests (`application/timestamp-query`) and legacy Authenticode ones (a base64
 * PKCS#7 request whose content is the signature to countersign, as jsign sends by default). Answers are signed with a
 * key and a self-signed timestamping certificate made at start, so only a verifier that trusts [certificate] accepts
 * them.
 */
package stubs.tsa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.SignerInfoGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator
import org.bouncycastle.util.encoders.Base64

class TimestampServer(port: Int = 0) : AutoCloseable {
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val digests = JcaDigestCalculatorProviderBuilder().build()

    /** The certificate the answers are signed with; a verifier must trust it. */
    val certificate: X509Certificate = run {
        val name = X500Name("CN=Stand-in Timestamping Authority")
        val now = Instant.now()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(now - Duration.ofDays(1)),
            Date.from(now + Duration.ofDays(365)), name, key.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))
    }

    /**
     * Bound to loopback only, so unlike a public authority it answers only clients on this
     * machine.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /**
     * Serial numbers restart at 1 with each server, whereas RFC 3161 requires a real authority to
     * keep them unique across all its tokens.
     */
    private val serial = AtomicLong()

    /** The value for `app.windows.timestamping-server`. */
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    /** Signs with the default signed attributes: content type, signing time and message digest. */
    private fun signerInfo(): SignerInfoGenerator = JcaSignerInfoGeneratorBuilder(digests)
        .build(JcaContentSignerBuilder("SHA256withRSA").build(key.private), certificate)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val (type, answer) = if (exchange.requestHeaders.getFirst("Content-Type") == "application/timestamp-query")
            "application/timestamp-reply" to rfc3161(TimeStampRequest(body))
        else
            "application/octet-stream" to Base64.encode(authenticode(body))
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private fun rfc3161(request: TimeStampRequest): ByteArray {
        val sha256 = digests.get(DefaultDigestAlgorithmIdentifierFinder().find("SHA-256"))
        val tokens = TimeStampTokenGenerator(signerInfo(), sha256, ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"))
        tokens.addCertificates(JcaCertStore(listOf(certificate)))
        return TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
            .generate(request, BigInteger.valueOf(serial.incrementAndGet()), Date()).encoded
    }

    /** The request's last field holds the signature to countersign; the answer is signed data over it, with the time. */
    private fun authenticode(request: ByteArray): ByteArray {
        val fields = ASN1Sequence.getInstance(Base64.decode(request))
        val signature = ASN1OctetString.getInstance(ContentInfo.getInstance(fields.getObjectAt(fields.size() - 1)).content).octets
        return CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo())
            addCertificates(JcaCertStore(listOf(certificate)))
        }.generate(CMSProcessableByteArray(signature), true).encoded
    }

    override fun close() = server.stop(0)
}
