package co.alvovio.ankasecure.sdk.model;

import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;

import java.io.File;

/**
 * Container for the PKCS#7 analysis and the written JOSE output location,
 * with a guard for missing key blobs.
 */
public final class MigrationWorkflowResult {

    /**
     * Both fields may be null. The no-arg constructor leaves them unset until the setters run.
     */
    private Pkcs7AnalysisResponse analysis;
    private File joseOutput;

    public MigrationWorkflowResult() {}

    public MigrationWorkflowResult(Pkcs7AnalysisResponse analysis, File joseOutput) {
        this.analysis = analysis;
        this.joseOutput = joseOutput;
    }

    public Pkcs7AnalysisResponse getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Pkcs7AnalysisResponse analysis) {
        this.analysis = analysis;
    }

    public File getJoseOutput() {
        return joseOutput;
    }

    public void setJoseOutput(File joseOutput) {
        this.joseOutput = joseOutput;
    }


    /**
     * Whether the analysed PKCS#7 lists signers or recipients whose keys
     * must be imported before conversion.
     *
     * <p>CMS signatures/encryption do not carry key material: signers and
     * recipients are described only by identifiers (issuer DN, serial,
     * subject key identifier, or certificates if explicitly included).
     * The corresponding certificate/key therefore has to be imported into
     * the AnkaSecure key store.</p>
     *
     * <p><b>Typical workflow:</b>
     * <pre>{@code
     * MigrationWorkflowResult result = ...;
     *
     * if (result.requiresKeyImport()) {
     *     System.out.println(
     *         "This PKCS#7 contained signers/recipients but did not include key material.\n" +
     *         "Please import the corresponding certificate/key into AnkaSecure Key Management."
     *     );
     *     return;
     * }
     * }</pre>
     *
     * @return false when there is no analysis, true when any signers or recipients are listed
     */
    public boolean requiresKeyImport() {
        // With no analysis there is nothing to import, so this returns false rather than failing.
        if (analysis == null) return false;

        // A null list and an empty list both count as none. A single signer or a single recipient
        // is enough to return true.
        if (analysis.getSigners() != null && !analysis.getSigners().isEmpty()) {
            return true;
        }
        if (analysis.getRecipients() != null && !analysis.getRecipients().isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MigrationWorkflowResult{");
        // Format and structure are printed only when both the analysis and its detected format
        // exist.
        if (analysis != null && analysis.getDetectedFormat() != null) {
            sb.append("format=").append(analysis.getDetectedFormat().getStandard());
            sb.append(", structure=").append(analysis.getDetectedFormat().getStructure());
        }
        if (analysis != null) {

            // A null list prints as 0.
            int signers = analysis.getSigners() != null ? analysis.getSigners().size() : 0;
            int recipients = analysis.getRecipients() != null ? analysis.getRecipients().size() : 0;

            sb.append(", signers=").append(signers);
            sb.append(", recipients=").append(recipients);
        }
        if (joseOutput != null) {
            sb.append(", outputFile=").append(joseOutput.getName());
            // File.length() reads the file system on every call and returns 0 for a missing file.
            // The printed size is therefore the current one, not the size at write time.
            sb.append(", outputSize=").append(joseOutput.length()).append("bytes");
        }
        sb.append('}');
        return sb.toString();
    }
}
