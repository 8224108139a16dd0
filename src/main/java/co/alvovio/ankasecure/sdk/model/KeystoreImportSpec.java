package co.alvovio.ankasecure.sdk.model;

import java.util.Map;

/**
 * Keystore to import (PKCS#12), with the options for naming and validating its keys.
 *
 * <p>The setters return {@code this}, so a spec can be built in one chain:</p>
 * <pre>
 * new KeystoreImportSpec()
 *         .setKid("legacy-rsa")
 *         .setPassword("secret")
 *         .setKeystoreContent(Base64.getEncoder().encodeToString(p12Bytes));
 * </pre>
 */
public final class KeystoreImportSpec {

    private String kid;
    private String password;
    private String keystoreContent;           // standard Base64 of the raw keystore bytes
    private String kidStrategy;               // USE_PROVIDED | USE_ALIAS | GENERATE
    private String validationMode;            // STRICT | LENIENT
    private Map<String, String> kidMappings;  // keystore alias -> kid

    public KeystoreImportSpec() {
    }

    public String getKid() {
        return kid;
    }

    public KeystoreImportSpec setKid(String kid) {
        this.kid = kid;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public KeystoreImportSpec setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getKeystoreContent() {
        return keystoreContent;
    }

    public KeystoreImportSpec setKeystoreContent(String keystoreContent) {
        this.keystoreContent = keystoreContent;
        return this;
    }

    public String getKidStrategy() {
        return kidStrategy;
    }

    public KeystoreImportSpec setKidStrategy(String kidStrategy) {
        this.kidStrategy = kidStrategy;
        return this;
    }

    public String getValidationMode() {
        return validationMode;
    }

    public KeystoreImportSpec setValidationMode(String validationMode) {
        this.validationMode = validationMode;
        return this;
    }

    public Map<String, String> getKidMappings() {
        return kidMappings;
    }

    public KeystoreImportSpec setKidMappings(Map<String, String> kidMappings) {
        this.kidMappings = kidMappings;
        return this;
    }
}
