/*
 * Holds the options for a PKCS#7 conversion request and maps them to and from JSON with Gson.
 * There are six fields: an optional key id, two enums for output serialization and target format,
 * two optional Boolean validation flags and an optional nested AlgorithmPolicy. Fluent methods and
 * setters fill the fields, and equals, hashCode and toString cover all six. On reading,
 * CustomTypeAdapterFactory parses the input into a JsonElement, runs validateJsonElement against
 * the static key sets openapiFields and openapiRequiredFields, and only then binds the tree to an
 * object. Writing does no validation.
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Pkcs7ConversionStreamRequest {
  public static final String SERIALIZED_NAME_DECRYPTION_KID = "decryptionKid";
  @SerializedName(SERIALIZED_NAME_DECRYPTION_KID)
  @Nullable
  private String decryptionKid;

  /**
   * Serialization of the final message.
   */
  @JsonAdapter(SerializationEnum.Adapter.class)
  public enum SerializationEnum {
    /**
     * Each constant's wire string is spelled exactly like its name, so getValue and toString both
     * return, for example, "AUTO".
     */
    AUTO("AUTO"),
    
    COMPACT("COMPACT"),
    
    JSON("JSON");

    private String value;

    SerializationEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Scans the constants one by one and compares case-sensitively. "COMPACT" maps to COMPACT, but
     * "compact", an unknown word or a null argument all end in IllegalArgumentException.
     */
    public static SerializationEnum fromValue(String value) {
      for (SerializationEnum b : SerializationEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    public static class Adapter extends TypeAdapter<SerializationEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final SerializationEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public SerializationEnum read(final JsonReader jsonReader) throws IOException {
        // nextString also accepts a JSON number token and returns its text, so 1 becomes "1" and
        // is then rejected by fromValue. A boolean token makes the reader throw instead.
        String value = jsonReader.nextString();
        return SerializationEnum.fromValue(value);
      }
    }

    /**
     * Only checks the value; the constant that fromValue returns is discarded. A JSON number such
     * as 2 is turned into "2" by getAsString and fails the lookup.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        String value = jsonElement.getAsString();
        SerializationEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_SERIALIZATION = "serialization";
  @SerializedName(SERIALIZED_NAME_SERIALIZATION)
  @Nonnull
  private SerializationEnum serialization = SerializationEnum.AUTO;

  /**
   * Type of the final message.
   */
  @JsonAdapter(TargetFormatEnum.Adapter.class)
  public enum TargetFormatEnum {
    /**
     * As with SerializationEnum, each wire value equals the constant name. JWE_JWS_NESTED is sent
     * as that exact underscored string.
     */
    AUTO("AUTO"),
    
    JWS("JWS"),
    
    JWE("JWE"),
    
    JWE_JWS_NESTED("JWE_JWS_NESTED");

    private String value;

    TargetFormatEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    public static TargetFormatEnum fromValue(String value) {
      for (TargetFormatEnum b : TargetFormatEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    public static class Adapter extends TypeAdapter<TargetFormatEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final TargetFormatEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public TargetFormatEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return TargetFormatEnum.fromValue(value);
      }
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        String value = jsonElement.getAsString();
        TargetFormatEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_TARGET_FORMAT = "targetFormat";
  @SerializedName(SERIALIZED_NAME_TARGET_FORMAT)
  @Nonnull
  private TargetFormatEnum targetFormat = TargetFormatEnum.AUTO;

  public static final String SERIALIZED_NAME_VALIDATE_CERTIFICATES = "validateCertificates";
  @SerializedName(SERIALIZED_NAME_VALIDATE_CERTIFICATES)
  @Nullable
  private Boolean validateCertificates = false;

  public static final String SERIALIZED_NAME_VALIDATE_TIMESTAMP = "validateTimestamp";
  @SerializedName(SERIALIZED_NAME_VALIDATE_TIMESTAMP)
  @Nullable
  private Boolean validateTimestamp = false;

  public static final String SERIALIZED_NAME_ALGORITHM_POLICY = "algorithmPolicy";
  @SerializedName(SERIALIZED_NAME_ALGORITHM_POLICY)
  @Nullable
  private AlgorithmPolicy algorithmPolicy;

  public Pkcs7ConversionStreamRequest() {
  }

  /**
   * Returns this so calls can be chained, for example new
   * Pkcs7ConversionStreamRequest().serialization(SerializationEnum.COMPACT).targetFormat(TargetFormatEnum.JWS).
   */
  public Pkcs7ConversionStreamRequest decryptionKid(@Nullable String decryptionKid) {
    
    this.decryptionKid = decryptionKid;
    return this;
  }

   /**
   * Key id used for decryption in case the PKCS#7 message is encrypted. Optional.
   * @return decryptionKid
   */
  @Nullable
  public String getDecryptionKid() {
    return decryptionKid;
  }


  public void setDecryptionKid(@Nullable String decryptionKid) {
    this.decryptionKid = decryptionKid;
  }


  public Pkcs7ConversionStreamRequest serialization(@Nonnull SerializationEnum serialization) {
    
    this.serialization = serialization;
    return this;
  }

   /**
   * Serialization of the final message.
   * @return serialization
   */
  @Nonnull
  public SerializationEnum getSerialization() {
    return serialization;
  }


  public void setSerialization(@Nonnull SerializationEnum serialization) {
    this.serialization = serialization;
  }


  public Pkcs7ConversionStreamRequest targetFormat(@Nonnull TargetFormatEnum targetFormat) {
    
    this.targetFormat = targetFormat;
    return this;
  }

   /**
   * Type of the final message.
   * @return targetFormat
   */
  @Nonnull
  public TargetFormatEnum getTargetFormat() {
    return targetFormat;
  }


  public void setTargetFormat(@Nonnull TargetFormatEnum targetFormat) {
    this.targetFormat = targetFormat;
  }


  public Pkcs7ConversionStreamRequest validateCertificates(@Nullable Boolean validateCertificates) {
    
    this.validateCertificates = validateCertificates;
    return this;
  }

   /**
   * True, if validity of the certificate chain shall be checked. Optional. False by default.
   * @return validateCertificates
   */
  @Nullable
  public Boolean getValidateCertificates() {
    return validateCertificates;
  }


  public void setValidateCertificates(@Nullable Boolean validateCertificates) {
    this.validateCertificates = validateCertificates;
  }


  public Pkcs7ConversionStreamRequest validateTimestamp(@Nullable Boolean validateTimestamp) {
    
    this.validateTimestamp = validateTimestamp;
    return this;
  }

   /**
   * True if validity of the timestamp shall be checked. Optional. False by default.
   * @return validateTimestamp
   */
  @Nullable
  public Boolean getValidateTimestamp() {
    return validateTimestamp;
  }


  public void setValidateTimestamp(@Nullable Boolean validateTimestamp) {
    this.validateTimestamp = validateTimestamp;
  }


  public Pkcs7ConversionStreamRequest algorithmPolicy(@Nullable AlgorithmPolicy algorithmPolicy) {
    
    this.algorithmPolicy = algorithmPolicy;
    return this;
  }

   /**
   * Policy for accepted cryptographic algorithms.
   * @return algorithmPolicy
   */
  @Nullable
  public AlgorithmPolicy getAlgorithmPolicy() {
    return algorithmPolicy;
  }


  public void setAlgorithmPolicy(@Nullable AlgorithmPolicy algorithmPolicy) {
    this.algorithmPolicy = algorithmPolicy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Pkcs7ConversionStreamRequest pkcs7ConversionStreamRequest = (Pkcs7ConversionStreamRequest) o;
    // Two requests are equal only when all six fields match. Objects.equals treats two nulls as
    // equal, and a null flag differs from false.
    return Objects.equals(this.decryptionKid, pkcs7ConversionStreamRequest.decryptionKid) &&
        Objects.equals(this.serialization, pkcs7ConversionStreamRequest.serialization) &&
        Objects.equals(this.targetFormat, pkcs7ConversionStreamRequest.targetFormat) &&
        Objects.equals(this.validateCertificates, pkcs7ConversionStreamRequest.validateCertificates) &&
        Objects.equals(this.validateTimestamp, pkcs7ConversionStreamRequest.validateTimestamp) &&
        Objects.equals(this.algorithmPolicy, pkcs7ConversionStreamRequest.algorithmPolicy);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal requests always give equal hash
    // codes.
    return Objects.hash(decryptionKid, serialization, targetFormat, validateCertificates, validateTimestamp, algorithmPolicy);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Pkcs7ConversionStreamRequest {\n");
    sb.append("    decryptionKid: ").append(toIndentedString(decryptionKid)).append("\n");
    sb.append("    serialization: ").append(toIndentedString(serialization)).append("\n");
    sb.append("    targetFormat: ").append(toIndentedString(targetFormat)).append("\n");
    sb.append("    validateCertificates: ").append(toIndentedString(validateCertificates)).append("\n");
    sb.append("    validateTimestamp: ").append(toIndentedString(validateTimestamp)).append("\n");
    sb.append("    algorithmPolicy: ").append(toIndentedString(algorithmPolicy)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first of a nested value's text by four more spaces. This keeps
    // a multi-line AlgorithmPolicy string lined up under the "algorithmPolicy:" entry.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * These sets are public, static and mutable and are shared by every caller. Adding or removing a
   * key changes what validateJsonElement accepts for all instances.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("decryptionKid");
    openapiFields.add("serialization");
    openapiFields.add("targetFormat");
    openapiFields.add("validateCertificates");
    openapiFields.add("validateTimestamp");
    openapiFields.add("algorithmPolicy");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Only these two keys must appear in incoming JSON. The other four may be left out.
    openapiRequiredFields.add("serialization");
    openapiRequiredFields.add("targetFormat");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to Pkcs7ConversionStreamRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        // The required set is never empty, so a null element always ends here with
        // IllegalArgumentException, and the code below never sees null.
        if (!Pkcs7ConversionStreamRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in Pkcs7ConversionStreamRequest is not found in the empty JSON string", Pkcs7ConversionStreamRequest.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, for
      // example an array or a bare string.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected before required keys are checked.
        // {"serialization":"AUTO","targetFormat":"JWS","extra":1} fails on "extra" even though
        // both required keys are present.
        if (!Pkcs7ConversionStreamRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `Pkcs7ConversionStreamRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : Pkcs7ConversionStreamRequest.openapiRequiredFields) {
        // get returns null only when the key is absent. An explicit "serialization": null gives a
        // JsonNull, passes this check, and then fails the primitive check further down.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // A JSON null or absent key is allowed. Any primitive passes, so a number or boolean for
      // decryptionKid is not rejected here.
      if ((jsonObj.get("decryptionKid") != null && !jsonObj.get("decryptionKid").isJsonNull()) && !jsonObj.get("decryptionKid").isJsonPrimitive())  {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptionKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptionKid").toString()));
      }
      // validate enum field value
      if (!jsonObj.get("serialization").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialization` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialization").toString()));
      }
      // Checks the value against the serialization constants by exact name. For example, "JWE" is
      // a valid targetFormat but throws here.
      SerializationEnum.validateJsonElement(jsonObj.get("serialization"));
      // validate enum field value
      if (!jsonObj.get("targetFormat").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `targetFormat` to be a primitive type in the JSON string but got `%s`", jsonObj.get("targetFormat").toString()));
      }
      TargetFormatEnum.validateJsonElement(jsonObj.get("targetFormat"));
      // validate the optional field `algorithmPolicy`
      if (jsonObj.get("algorithmPolicy") != null && !jsonObj.get("algorithmPolicy").isJsonNull()) {
        // The nested object is checked by AlgorithmPolicy's own validator, and only when the key
        // holds a non-null value.
        AlgorithmPolicy.validateJsonElement(jsonObj.get("algorithmPolicy"));
      }
  }

  /**
   * Gives Gson an adapter that validates before binding. For any type not assignable to this
   * class, create returns null so that Gson moves on to other factories.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!Pkcs7ConversionStreamRequest.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'Pkcs7ConversionStreamRequest' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter returns the next adapter for this type after this factory. The wrapper
       // uses it for the actual field binding, and because it skips this factory it does not call
       // back into itself.
       final TypeAdapter<Pkcs7ConversionStreamRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(Pkcs7ConversionStreamRequest.class));

       // The nullSafe wrapper writes JSON null for a null request and reads JSON null as null, so
       // validateJsonElement is never handed null from this path.
       return (TypeAdapter<T>) new TypeAdapter<Pkcs7ConversionStreamRequest>() {
           @Override
           public void write(JsonWriter out, Pkcs7ConversionStreamRequest value) throws IOException {
             // Converts the object to a tree through the delegate and then writes it out. No field
             // checks run on this path.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public Pkcs7ConversionStreamRequest read(JsonReader in) throws IOException {
             JsonElement jsonElement = elementAdapter.read(in);
             // Validation runs on the whole parsed tree before any object is built. A bad document
             // fails with IllegalArgumentException and no partial instance is returned.
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of Pkcs7ConversionStreamRequest given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of Pkcs7ConversionStreamRequest
  * @throws IOException if the JSON string is invalid with respect to Pkcs7ConversionStreamRequest
  */
  public static Pkcs7ConversionStreamRequest fromJson(String jsonString) throws IOException {
    // Parses through the shared Gson instance from JSON.getGson(). Validation failures surface as
    // IllegalArgumentException, not as the declared IOException, and Gson returns null for a null
    // input string.
    return JSON.getGson().fromJson(jsonString, Pkcs7ConversionStreamRequest.class);
  }

 /**
  * Convert an instance of Pkcs7ConversionStreamRequest to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Uses the same shared Gson instance as fromJson. Enums are written through their Adapter as
    // their wire strings, such as "JWE_JWS_NESTED".
    return JSON.getGson().toJson(this);
  }
}
