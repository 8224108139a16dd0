package co.alvovio.ankasecure.sdk.model;

import co.alvovio.secure.client.model.QualifiedTimestamp;

import java.util.Objects;

/**
 * SDK-facing view of a qualified timestamp (QTS).
 *
 * <p>Mirrors the generated REST DTO {@code QualifiedTimestamp} field-by-field
 * but exposes a stable, builder-free shape for SDK consumers. {@code trustStatus}
 * is rendered as its string value rather than the generated enum.</p>
 *
 * <pre>{@code
 * if (result.getQualifiedTimestamp() != null
 *         && result.getQualifiedTimestamp().isPresent()) {
 *     log.info("QTS genTime={} serial={} policy={}",
 *             result.getQualifiedTimestamp().getGenTime(),
 *             result.getQualifiedTimestamp().getSerialNumber(),
 *             result.getQualifiedTimestamp().getPolicyOid());
 * }
 * }</pre>
 */
public final class QualifiedTimestampInfo {

    private final boolean present;
    private final String trustStatus;
    private final String genTime;
    private final String serialNumber;
    private final String policyOid;

    /**
     * Full-fields constructor. Prefer {@link #from(QualifiedTimestamp)}.
     */
    public QualifiedTimestampInfo(final boolean present,
                                  final String trustStatus,
                                  final String genTime,
                                  final String serialNumber,
                                  final String policyOid) {
        this.present = present;
        this.trustStatus = trustStatus;
        this.genTime = genTime;
        this.serialNumber = serialNumber;
        this.policyOid = policyOid;
    }

    /**
     * Bridge the generated REST {@code QualifiedTimestamp} into the SDK-facing
     * shape. Returns {@code null} when the source is {@code null}.
     */
    public static QualifiedTimestampInfo from(final QualifiedTimestamp src) {
        if (src == null) {
            return null;
        }
        // A null getPresent() maps to false, so the primitive field never needs a null check.
        return new QualifiedTimestampInfo(
                Boolean.TRUE.equals(src.getPresent()),
                src.getTrustStatus() != null ? src.getTrustStatus().getValue() : null,
                src.getGenTime(),
                src.getSerialNumber(),
                src.getPolicyOid());
    }

    /** {@code true} when the server successfully stamped the signature. */
    public boolean isPresent() {
        return present;
    }

    /** Trust status value, may be null. */
    public String getTrustStatus() {
        return trustStatus;
    }

    /** RFC 3161 genTime. */
    public String getGenTime() {
        return genTime;
    }

    /** RFC 3161 serial number — may be null. */
    public String getSerialNumber() {
        return serialNumber;
    }

    /** RFC 3161 TSA policy OID. */
    public String getPolicyOid() {
        return policyOid;
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside quotes, so a null and the literal string "null" look
        // the same here.
        return "QualifiedTimestampInfo{present=" + present
                + ", trustStatus='" + trustStatus + '\''
                + ", genTime='" + genTime + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", policyOid='" + policyOid + '\'' + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QualifiedTimestampInfo that)) {
            return false;
        }
        // present is compared by value and the other fields with Objects.equals, so two instances
        // with matching null fields are equal.
        return present == that.present
                && Objects.equals(trustStatus, that.trustStatus)
                && Objects.equals(genTime, that.genTime)
                && Objects.equals(serialNumber, that.serialNumber)
                && Objects.equals(policyOid, that.policyOid);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal instances always hash alike.
        return Objects.hash(present, trustStatus, genTime, serialNumber, policyOid);
    }
}
