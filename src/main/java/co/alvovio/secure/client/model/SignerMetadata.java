/*
 * A mutable holder for fourteen optional JSON properties that Gson maps to and from JSON, with
 * chainable setters, plain getters and setters, and value-based equals, hashCode and toString.
 * When CustomTypeAdapterFactory is registered, reading first buffers the whole JSON value into a
 * tree. validateJsonElement then rejects unknown keys and wrongly shaped values. Only after that
 * does Gson's delegate adapter bind the tree to fields. Writing goes through the same delegate
 * without validation. fromJson and toJson use the shared Gson from JSON.getGson(), so they
 * validate only when that instance has the factory registered.
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SignerMetadata {
  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  @Nullable
  private Integer index;

  public static final String SERIALIZED_NAME_ISSUER_D_N = "issuerDN";
  @SerializedName(SERIALIZED_NAME_ISSUER_D_N)
  @Nullable
  private String issuerDN;

  public static final String SERIALIZED_NAME_SERIAL_NUMBER = "serialNumber";
  @SerializedName(SERIALIZED_NAME_SERIAL_NUMBER)
  @Nullable
  private String serialNumber;

  public static final String SERIALIZED_NAME_SIGNATURE_ALGORITHM_O_I_D = "signatureAlgorithmOID";
  @SerializedName(SERIALIZED_NAME_SIGNATURE_ALGORITHM_O_I_D)
  @Nullable
  private String signatureAlgorithmOID;

  public static final String SERIALIZED_NAME_SIGNATURE_ALGORITHM = "signatureAlgorithm";
  @SerializedName(SERIALIZED_NAME_SIGNATURE_ALGORITHM)
  @Nullable
  private String signatureAlgorithm;

  public static final String SERIALIZED_NAME_DIGEST_ALGORITHM_O_I_D = "digestAlgorithmOID";
  @SerializedName(SERIALIZED_NAME_DIGEST_ALGORITHM_O_I_D)
  @Nullable
  private String digestAlgorithmOID;

  public static final String SERIALIZED_NAME_DIGEST_ALGORITHM = "digestAlgorithm";
  @SerializedName(SERIALIZED_NAME_DIGEST_ALGORITHM)
  @Nullable
  private String digestAlgorithm;

  public static final String SERIALIZED_NAME_CERTIFICATE_PRESENT = "certificatePresent";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_PRESENT)
  @Nullable
  private Boolean certificatePresent;

  public static final String SERIALIZED_NAME_CERTIFICATE_P_E_M = "certificatePEM";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_P_E_M)
  @Nullable
  private String certificatePEM;

  public static final String SERIALIZED_NAME_CERTIFICATE_CHAIN_LENGTH = "certificateChainLength";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_CHAIN_LENGTH)
  @Nullable
  private Integer certificateChainLength;

  /**
   * Unlike every other field, keyUsage starts as an empty list rather than null. A fresh instance
   * therefore serializes it as [] and absent input keeps it empty. An explicit JSON null can still
   * leave it null, and equals treats null and an empty list as different.
   */
  public static final String SERIALIZED_NAME_KEY_USAGE = "keyUsage";
  @SerializedName(SERIALIZED_NAME_KEY_USAGE)
  @Nullable
  private List<String> keyUsage = new ArrayList<>();

  public static final String SERIALIZED_NAME_TIMESTAMP_PRESENT = "timestampPresent";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_PRESENT)
  @Nullable
  private Boolean timestampPresent;

  public static final String SERIALIZED_NAME_TIMESTAMP_T_S_A = "timestampTSA";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_T_S_A)
  @Nullable
  private String timestampTSA;

  public static final String SERIALIZED_NAME_TIMESTAMP_GEN_TIME = "timestampGenTime";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_GEN_TIME)
  @Nullable
  private String timestampGenTime;

  /**
   * Gson's reflective binding can use this no-argument constructor, so field initializers such as
   * the empty keyUsage list also apply to deserialized objects.
   */
  public SignerMetadata() {
  }

  /**
   * Fluent setter that returns this so calls chain, e.g. new
   * SignerMetadata().index(0).issuerDN("x"). The same pattern repeats for every property below.
   */
  public SignerMetadata index(@Nullable Integer index) {
    this.index = index;
    return this;
  }

  /**
   * Index of the signer
   * @return index
   */
  @Nullable
  public Integer getIndex() {
    return index;
  }

  /**
   * Plain setter with the same effect as the fluent form but no return value; null is accepted and
   * clears the property.
   */
  public void setIndex(@Nullable Integer index) {
    this.index = index;
  }


  public SignerMetadata issuerDN(@Nullable String issuerDN) {
    this.issuerDN = issuerDN;
    return this;
  }

  /**
   * Issuer Distinguished Name
   * @return issuerDN
   */
  @Nullable
  public String getIssuerDN() {
    return issuerDN;
  }

  public void setIssuerDN(@Nullable String issuerDN) {
    this.issuerDN = issuerDN;
  }


  public SignerMetadata serialNumber(@Nullable String serialNumber) {
    this.serialNumber = serialNumber;
    return this;
  }

  /**
   * Certificate serial number
   * @return serialNumber
   */
  @Nullable
  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(@Nullable String serialNumber) {
    this.serialNumber = serialNumber;
  }


  public SignerMetadata signatureAlgorithmOID(@Nullable String signatureAlgorithmOID) {
    this.signatureAlgorithmOID = signatureAlgorithmOID;
    return this;
  }

  /**
   * Signature algorithm OID
   * @return signatureAlgorithmOID
   */
  @Nullable
  public String getSignatureAlgorithmOID() {
    return signatureAlgorithmOID;
  }

  public void setSignatureAlgorithmOID(@Nullable String signatureAlgorithmOID) {
    this.signatureAlgorithmOID = signatureAlgorithmOID;
  }


  public SignerMetadata signatureAlgorithm(@Nullable String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
    return this;
  }

  /**
   * Signature algorithm name
   * @return signatureAlgorithm
   */
  @Nullable
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(@Nullable String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }


  public SignerMetadata digestAlgorithmOID(@Nullable String digestAlgorithmOID) {
    this.digestAlgorithmOID = digestAlgorithmOID;
    return this;
  }

  /**
   * Digest algorithm OID
   * @return digestAlgorithmOID
   */
  @Nullable
  public String getDigestAlgorithmOID() {
    return digestAlgorithmOID;
  }

  public void setDigestAlgorithmOID(@Nullable String digestAlgorithmOID) {
    this.digestAlgorithmOID = digestAlgorithmOID;
  }


  public SignerMetadata digestAlgorithm(@Nullable String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
    return this;
  }

  /**
   * Digest algorithm name
   * @return digestAlgorithm
   */
  @Nullable
  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(@Nullable String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }


  public SignerMetadata certificatePresent(@Nullable Boolean certificatePresent) {
    this.certificatePresent = certificatePresent;
    return this;
  }

  /**
   * Certificate present
   * @return certificatePresent
   */
  @Nullable
  public Boolean getCertificatePresent() {
    return certificatePresent;
  }

  public void setCertificatePresent(@Nullable Boolean certificatePresent) {
    this.certificatePresent = certificatePresent;
  }


  public SignerMetadata certificatePEM(@Nullable String certificatePEM) {
    this.certificatePEM = certificatePEM;
    return this;
  }

  /**
   * PEM-encoded certificate
   * @return certificatePEM
   */
  @Nullable
  public String getCertificatePEM() {
    return certificatePEM;
  }

  public void setCertificatePEM(@Nullable String certificatePEM) {
    this.certificatePEM = certificatePEM;
  }


  public SignerMetadata certificateChainLength(@Nullable Integer certificateChainLength) {
    this.certificateChainLength = certificateChainLength;
    return this;
  }

  /**
   * Number of certificates in the chain
   * @return certificateChainLength
   */
  @Nullable
  public Integer getCertificateChainLength() {
    return certificateChainLength;
  }

  public void setCertificateChainLength(@Nullable Integer certificateChainLength) {
    this.certificateChainLength = certificateChainLength;
  }


  /**
   * Stores the caller's list reference itself, so later changes the caller makes to that list show
   * up in this object and in its equals and hashCode.
   */
  public SignerMetadata keyUsage(@Nullable List<String> keyUsage) {
    this.keyUsage = keyUsage;
    return this;
  }

  /**
   * Creates a list on demand when keyUsage is null, which happens after keyUsage(null),
   * setKeyUsage(null) or a JSON null, then appends. Duplicates and null items are kept. If the
   * stored list is fixed-size or immutable, such as one from Arrays.asList or List.of, add throws
   * UnsupportedOperationException.
   */
  public SignerMetadata addKeyUsageItem(String keyUsageItem) {
    if (this.keyUsage == null) {
      this.keyUsage = new ArrayList<>();
    }
    this.keyUsage.add(keyUsageItem);
    return this;
  }

  /**
   * Key usage flags
   * @return keyUsage
   */
  @Nullable
  public List<String> getKeyUsage() {
    // Returns the live list, not a copy; mutating it changes this object's state.
    return keyUsage;
  }

  public void setKeyUsage(@Nullable List<String> keyUsage) {
    this.keyUsage = keyUsage;
  }


  public SignerMetadata timestampPresent(@Nullable Boolean timestampPresent) {
    this.timestampPresent = timestampPresent;
    return this;
  }

  /**
   * Timestamp present
   * @return timestampPresent
   */
  @Nullable
  public Boolean getTimestampPresent() {
    return timestampPresent;
  }

  public void setTimestampPresent(@Nullable Boolean timestampPresent) {
    this.timestampPresent = timestampPresent;
  }


  public SignerMetadata timestampTSA(@Nullable String timestampTSA) {
    this.timestampTSA = timestampTSA;
    return this;
  }

  /**
   * Timestamp Authority
   * @return timestampTSA
   */
  @Nullable
  public String getTimestampTSA() {
    return timestampTSA;
  }

  public void setTimestampTSA(@Nullable String timestampTSA) {
    this.timestampTSA = timestampTSA;
  }


  public SignerMetadata timestampGenTime(@Nullable String timestampGenTime) {
    this.timestampGenTime = timestampGenTime;
    return this;
  }

  /**
   * Timestamp generation time
   * @return timestampGenTime
   */
  @Nullable
  public String getTimestampGenTime() {
    return timestampGenTime;
  }

  public void setTimestampGenTime(@Nullable String timestampGenTime) {
    this.timestampGenTime = timestampGenTime;
  }


  /**
   * Requires the exact same runtime class, so a subclass instance never equals a plain
   * SignerMetadata. All fourteen fields are then compared with Objects.equals, where two nulls
   * count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignerMetadata signerMetadata = (SignerMetadata) o;
    return Objects.equals(this.index, signerMetadata.index) &&
        Objects.equals(this.issuerDN, signerMetadata.issuerDN) &&
        Objects.equals(this.serialNumber, signerMetadata.serialNumber) &&
        Objects.equals(this.signatureAlgorithmOID, signerMetadata.signatureAlgorithmOID) &&
        Objects.equals(this.signatureAlgorithm, signerMetadata.signatureAlgorithm) &&
        Objects.equals(this.digestAlgorithmOID, signerMetadata.digestAlgorithmOID) &&
        Objects.equals(this.digestAlgorithm, signerMetadata.digestAlgorithm) &&
        Objects.equals(this.certificatePresent, signerMetadata.certificatePresent) &&
        Objects.equals(this.certificatePEM, signerMetadata.certificatePEM) &&
        Objects.equals(this.certificateChainLength, signerMetadata.certificateChainLength) &&
        Objects.equals(this.keyUsage, signerMetadata.keyUsage) &&
        Objects.equals(this.timestampPresent, signerMetadata.timestampPresent) &&
        Objects.equals(this.timestampTSA, signerMetadata.timestampTSA) &&
        Objects.equals(this.timestampGenTime, signerMetadata.timestampGenTime);
  }

  @Override
  public int hashCode() {
    // Hashes the same fourteen fields that equals compares, keeping the two consistent. Because
    // every field is mutable, changing one after the object is stored in a HashSet or used as a
    // HashMap key makes it unfindable there.
    return Objects.hash(index, issuerDN, serialNumber, signatureAlgorithmOID, signatureAlgorithm, digestAlgorithmOID, digestAlgorithm, certificatePresent, certificatePEM, certificateChainLength, keyUsage, timestampPresent, timestampTSA, timestampGenTime);
  }

  @Override
  public String toString() {
    // Emits one line per field in declaration order, wrapped in a class header and closing brace.
    // The full certificatePEM text is printed, not abbreviated.
    StringBuilder sb = new StringBuilder();
    sb.append("class SignerMetadata {\n");
    sb.append("    index: ").append(toIndentedString(index)).append("\n");
    sb.append("    issuerDN: ").append(toIndentedString(issuerDN)).append("\n");
    sb.append("    serialNumber: ").append(toIndentedString(serialNumber)).append("\n");
    sb.append("    signatureAlgorithmOID: ").append(toIndentedString(signatureAlgorithmOID)).append("\n");
    sb.append("    signatureAlgorithm: ").append(toIndentedString(signatureAlgorithm)).append("\n");
    sb.append("    digestAlgorithmOID: ").append(toIndentedString(digestAlgorithmOID)).append("\n");
    sb.append("    digestAlgorithm: ").append(toIndentedString(digestAlgorithm)).append("\n");
    sb.append("    certificatePresent: ").append(toIndentedString(certificatePresent)).append("\n");
    sb.append("    certificatePEM: ").append(toIndentedString(certificatePEM)).append("\n");
    sb.append("    certificateChainLength: ").append(toIndentedString(certificateChainLength)).append("\n");
    sb.append("    keyUsage: ").append(toIndentedString(keyUsage)).append("\n");
    sb.append("    timestampPresent: ").append(toIndentedString(timestampPresent)).append("\n");
    sb.append("    timestampTSA: ").append(toIndentedString(timestampTSA)).append("\n");
    sb.append("    timestampGenTime: ").append(toIndentedString(timestampGenTime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the literal text "null" for a missing value rather than letting the StringBuilder
    // print it.
    if (o == null) {
      return "null";
    }
    // Shifts continuation lines right so multi-line values, such as PEM text or a nested object's
    // toString, stay under their label. For example, "A\nB" becomes "A\n    B".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Public, mutable static sets read on every validateJsonElement call, so changing them at
   * runtime changes what input is accepted for all callers.
   */
  public static HashSet<String> openapiFields;
  /**
   * The required set is built empty, so the required-field branch in validateJsonElement never
   * throws and no property is mandatory.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>(Arrays.asList("index", "issuerDN", "serialNumber", "signatureAlgorithmOID",
        "signatureAlgorithm", "digestAlgorithmOID", "digestAlgorithm", "certificatePresent", "certificatePEM",
        "certificateChainLength", "keyUsage", "timestampPresent", "timestampTSA", "timestampGenTime"));

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>(0);
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to SignerMetadata
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The null check only throws when some required field is declared; with an empty required
      // set this branch does not throw.
      if (jsonElement == null) {
        if (!SignerMetadata.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignerMetadata is not found in the empty JSON string", SignerMetadata.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, e.g.
      // an array or a bare string.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields fails the whole read. For example, {"index":1,"extra":2}
        // is rejected on "extra". The message embeds the entire JSON text, including any
        // certificatePEM value. These checks throw IllegalArgumentException, which is unchecked,
        // rather than the declared IOException.
        if (!SignerMetadata.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignerMetadata` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // A string property passes when it is absent, JSON null or any primitive. Numbers and
      // booleans pass too, so {"issuerDN":5} gets through this check, while objects and arrays are
      // rejected. index, certificatePresent, certificateChainLength and timestampPresent get no
      // check here. A wrong type in those fields surfaces only when the delegate adapter binds the
      // tree.
      if ((jsonObj.get("issuerDN") != null && !jsonObj.get("issuerDN").isJsonNull()) && !jsonObj.get("issuerDN").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `issuerDN` to be a primitive type in the JSON string but got `%s`", jsonObj.get("issuerDN").toString()));
      }
      if ((jsonObj.get("serialNumber") != null && !jsonObj.get("serialNumber").isJsonNull()) && !jsonObj.get("serialNumber").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialNumber` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialNumber").toString()));
      }
      if ((jsonObj.get("signatureAlgorithmOID") != null && !jsonObj.get("signatureAlgorithmOID").isJsonNull()) && !jsonObj.get("signatureAlgorithmOID").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signatureAlgorithmOID` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signatureAlgorithmOID").toString()));
      }
      if ((jsonObj.get("signatureAlgorithm") != null && !jsonObj.get("signatureAlgorithm").isJsonNull()) && !jsonObj.get("signatureAlgorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signatureAlgorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signatureAlgorithm").toString()));
      }
      if ((jsonObj.get("digestAlgorithmOID") != null && !jsonObj.get("digestAlgorithmOID").isJsonNull()) && !jsonObj.get("digestAlgorithmOID").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `digestAlgorithmOID` to be a primitive type in the JSON string but got `%s`", jsonObj.get("digestAlgorithmOID").toString()));
      }
      if ((jsonObj.get("digestAlgorithm") != null && !jsonObj.get("digestAlgorithm").isJsonNull()) && !jsonObj.get("digestAlgorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `digestAlgorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("digestAlgorithm").toString()));
      }
      if ((jsonObj.get("certificatePEM") != null && !jsonObj.get("certificatePEM").isJsonNull()) && !jsonObj.get("certificatePEM").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `certificatePEM` to be a primitive type in the JSON string but got `%s`", jsonObj.get("certificatePEM").toString()));
      }
      // ensure the json data is an array
      if (jsonObj.get("keyUsage") != null && !jsonObj.get("keyUsage").isJsonNull() && !jsonObj.get("keyUsage").isJsonArray()) {
        // Only the outer shape is checked: keyUsage must be an array when present and non-null.
        // The element types are left to the delegate adapter.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `keyUsage` to be an array in the JSON string but got `%s`", jsonObj.get("keyUsage").toString()));
      }
      if ((jsonObj.get("timestampTSA") != null && !jsonObj.get("timestampTSA").isJsonNull()) && !jsonObj.get("timestampTSA").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `timestampTSA` to be a primitive type in the JSON string but got `%s`", jsonObj.get("timestampTSA").toString()));
      }
      if ((jsonObj.get("timestampGenTime") != null && !jsonObj.get("timestampGenTime").isJsonNull()) && !jsonObj.get("timestampGenTime").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `timestampGenTime` to be a primitive type in the JSON string but got `%s`", jsonObj.get("timestampGenTime").toString()));
      }
  }


  /**
   * Registered with Gson to add validation on read around the normal reflective mapping of
   * SignerMetadata.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
       // other factories. isAssignableFrom also matches subclasses, but the delegate is always
       // fetched for SignerMetadata itself.
       if (!SignerMetadata.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'SignerMetadata' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use.
       // Calling gson.getAdapter here would return this factory's adapter again and recurse
       // without end.
       final TypeAdapter<SignerMetadata> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignerMetadata.class));

       // The nullSafe wrapper writes JSON null for a null value and returns null for a JSON null.
       // Through this adapter, read and write therefore never receive a null SignerMetadata or a
       // JsonNull element.
       return (TypeAdapter<T>) new TypeAdapter<SignerMetadata>() {
           @Override
           public void write(JsonWriter out, SignerMetadata value) throws IOException {
             // Converts the object to a tree with the delegate and then writes it. No validation
             // happens on output, so fields set to any value are emitted as they are.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignerMetadata read(JsonReader in) throws IOException {
             // Reads the complete value into a tree before binding, so every key can be checked
             // before any field is set. A rejected input therefore produces no partially filled
             // object.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of SignerMetadata given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of SignerMetadata
  * @throws IOException if the JSON string is invalid with respect to SignerMetadata
  */
  public static SignerMetadata fromJson(String jsonString) throws IOException {
    // Delegates to the shared Gson instance, so validation and error types depend on which
    // adapters that instance has registered.
    return JSON.getGson().fromJson(jsonString, SignerMetadata.class);
  }

 /**
  * Convert an instance of SignerMetadata to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the shared Gson instance, including the keyUsage list and any null fields
    // according to that instance's null-handling settings.
    return JSON.getGson().toJson(this);
  }
}
