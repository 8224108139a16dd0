/*
 * Holds the input of a call that converts PKCS#7 data into a JOSE-style result and maps it to and
 * from JSON with Gson. Besides the required pkcs7Data it has an optional decryptionKid, two nested
 * enums for the output serialization and the target format (both AUTO by default), two Boolean
 * validation flags (false by default), and an AlgorithmPolicy. Reading follows the same path as
 * the analysis request: CustomTypeAdapterFactory parses a tree, validateJsonElement checks keys,
 * types and enum values, and the reflective adapter then binds the fields. Each enum has its own
 * Gson adapter that writes and reads its string value.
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

public class Pkcs7ConversionRequest {
    /**
     * openapiFields repeats this key as a literal, so a rename must update both places or the new
     * key will be rejected as unknown.
     */
    public static final String SERIALIZED_NAME_PKCS7_DATA = "pkcs7Data";
    @SerializedName(SERIALIZED_NAME_PKCS7_DATA)
    @Nonnull
    private String pkcs7Data;
    public static final String SERIALIZED_NAME_DECRYPTION_KID = "decryptionKid";
    @SerializedName(SERIALIZED_NAME_DECRYPTION_KID)
    @Nullable
    private String decryptionKid;
    /**
     * Desired serialization: AUTO (default), COMPACT or JSON.
     */
    @JsonAdapter(SerializationEnum.Adapter.class)
    public enum SerializationEnum {
        AUTO("AUTO"),
        COMPACT("COMPACT"),
        JSON("JSON");
        /**
         * The wire string is held separately from the constant name. The adapter and fromValue use
         * only this value, so renaming a constant leaves the JSON unchanged as long as this string
         * is kept.
         */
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
         * Scans the constants in order and matches case-sensitively with equals, so "COMPACT" maps
         * to COMPACT while "compact" or null throws IllegalArgumentException naming the rejected
         * value.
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
                // nextString also accepts a JSON number and returns its text, so 1 becomes "1" and
                // is then rejected by fromValue rather than by the reader.
                String value = jsonReader.nextString();
                return SerializationEnum.fromValue(value);
            }
        }
        /**
         * Runs only after the caller has confirmed a non-null primitive. getAsString turns true
         * into "true", which fromValue then rejects, so any value that is not an exact constant
         * string fails.
         */
        public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            String value = jsonElement.getAsString();
            SerializationEnum.fromValue(value);
        }
    }
    public static final String SERIALIZED_NAME_SERIALIZATION = "serialization";
    @SerializedName(SERIALIZED_NAME_SERIALIZATION)
    @Nullable
    private SerializationEnum serialization = SerializationEnum.AUTO;
    /**
     * Target format: AUTO (default), JWS, JWE or JWE_JWS_NESTED.
     */
    @JsonAdapter(TargetFormatEnum.Adapter.class)
    public enum TargetFormatEnum {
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
        /**
         * Same exact, case-sensitive lookup as SerializationEnum.fromValue. For example,
         * "JWE_JWS_NESTED" matches, but "JWE-JWS-NESTED" throws.
         */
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
                // As with the serialization adapter, a numeric token is read as its text and then
                // fails the value lookup.
                String value = jsonReader.nextString();
                return TargetFormatEnum.fromValue(value);
            }
        }
        /**
         * Called only after the primitive check, so getAsString never meets an object or array
         * here.
         */
        public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            String value = jsonElement.getAsString();
            TargetFormatEnum.fromValue(value);
        }
    }
    public static final String SERIALIZED_NAME_TARGET_FORMAT = "targetFormat";
    @SerializedName(SERIALIZED_NAME_TARGET_FORMAT)
    @Nullable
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
    public Pkcs7ConversionRequest() {
    }
    /**
     * Fluent setter that returns this, so a request can be built in one expression such as new
     * Pkcs7ConversionRequest().pkcs7Data(d).targetFormat(TargetFormatEnum.JWS).
     */
    public Pkcs7ConversionRequest pkcs7Data(@Nonnull String pkcs7Data) {
        this.pkcs7Data = pkcs7Data;
        return this;
    }
    @Nonnull
    public String getPkcs7Data() {
        return pkcs7Data;
    }
    public void setPkcs7Data(@Nonnull String pkcs7Data) {
        this.pkcs7Data = pkcs7Data;
    }
    public Pkcs7ConversionRequest decryptionKid(@Nullable String decryptionKid) {
        this.decryptionKid = decryptionKid;
        return this;
    }
    @Nullable
    public String getDecryptionKid() {
        return decryptionKid;
    }
    public void setDecryptionKid(@Nullable String decryptionKid) {
        this.decryptionKid = decryptionKid;
    }
    public Pkcs7ConversionRequest serialization(@Nullable SerializationEnum serialization) {
        this.serialization = serialization;
        return this;
    }
    @Nullable
    public SerializationEnum getSerialization() {
        return serialization;
    }
    public void setSerialization(@Nullable SerializationEnum serialization) {
        this.serialization = serialization;
    }
    public Pkcs7ConversionRequest targetFormat(@Nullable TargetFormatEnum targetFormat) {
        this.targetFormat = targetFormat;
        return this;
    }
    @Nullable
    public TargetFormatEnum getTargetFormat() {
        return targetFormat;
    }
    public void setTargetFormat(@Nullable TargetFormatEnum targetFormat) {
        this.targetFormat = targetFormat;
    }
    public Pkcs7ConversionRequest validateCertificates(@Nullable Boolean validateCertificates) {
        this.validateCertificates = validateCertificates;
        return this;
    }
    @Nullable
    public Boolean getValidateCertificates() {
        return validateCertificates;
    }
    public void setValidateCertificates(@Nullable Boolean validateCertificates) {
        this.validateCertificates = validateCertificates;
    }
    public Pkcs7ConversionRequest validateTimestamp(@Nullable Boolean validateTimestamp) {
        this.validateTimestamp = validateTimestamp;
        return this;
    }
    @Nullable
    public Boolean getValidateTimestamp() {
        return validateTimestamp;
    }
    public void setValidateTimestamp(@Nullable Boolean validateTimestamp) {
        this.validateTimestamp = validateTimestamp;
    }
    public Pkcs7ConversionRequest algorithmPolicy(@Nullable AlgorithmPolicy algorithmPolicy) {
        this.algorithmPolicy = algorithmPolicy;
        return this;
    }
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
        // Requires the exact same runtime class, so subclasses never compare equal to this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pkcs7ConversionRequest pkcs7ConversionRequest = (Pkcs7ConversionRequest) o;
        return Objects.equals(this.pkcs7Data, pkcs7ConversionRequest.pkcs7Data) &&
                Objects.equals(this.decryptionKid, pkcs7ConversionRequest.decryptionKid) &&
                Objects.equals(this.serialization, pkcs7ConversionRequest.serialization) &&
                Objects.equals(this.targetFormat, pkcs7ConversionRequest.targetFormat) &&
                Objects.equals(this.validateCertificates, pkcs7ConversionRequest.validateCertificates) &&
                Objects.equals(this.validateTimestamp, pkcs7ConversionRequest.validateTimestamp) &&
                Objects.equals(this.algorithmPolicy, pkcs7ConversionRequest.algorithmPolicy);
    }
    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, in the same order, so equal requests always hash
        // alike.
        return Objects.hash(pkcs7Data, decryptionKid, serialization, targetFormat, validateCertificates, validateTimestamp, algorithmPolicy);
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Pkcs7ConversionRequest {\n");
        sb.append("    pkcs7Data: ").append(toIndentedString(pkcs7Data)).append("\n");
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
     * Indents every line after the first of a nested value, such as a multi-line AlgorithmPolicy
     * toString, by four spaces to fit the enclosing block, and prints null fields as the word
     * null.
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
    /**
     * validateJsonElement treats these as the full list of allowed keys and the keys that must be
     * present; a field added to the class needs its JSON name added here too.
     */
    public static HashSet<String> openapiFields;
    public static HashSet<String> openapiRequiredFields;
    static {
        openapiFields = new HashSet<String>();
        openapiFields.add("pkcs7Data");
        openapiFields.add("decryptionKid");
        openapiFields.add("serialization");
        openapiFields.add("targetFormat");
        openapiFields.add("validateCertificates");
        openapiFields.add("validateTimestamp");
        openapiFields.add("algorithmPolicy");
        openapiRequiredFields = new HashSet<String>();
        openapiRequiredFields.add("pkcs7Data");
    }
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // pkcs7Data is always required, so a null element always throws here.
        if (jsonElement == null) {
            if (!Pkcs7ConversionRequest.openapiRequiredFields.isEmpty()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in Pkcs7ConversionRequest is not found in the empty JSON string", Pkcs7ConversionRequest.openapiRequiredFields.toString()));
            }
        }
        // Any key not listed in openapiFields fails the whole request; for example,
        // {"pkcs7Data":"x","format":"JWS"} is rejected because of format.
        Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            if (!Pkcs7ConversionRequest.openapiFields.contains(entry.getKey())) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `Pkcs7ConversionRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
            }
        }
        // Presence only: "pkcs7Data": null counts as present here and is caught by the primitive
        // check below.
        for (String requiredField : Pkcs7ConversionRequest.openapiRequiredFields) {
            if (jsonElement.getAsJsonObject().get(requiredField) == null) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
            }
        }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        // JsonNull, objects and arrays are not primitives and fail here; numbers and booleans are
        // primitives and pass.
        if (!jsonObj.get("pkcs7Data").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `pkcs7Data` to be a primitive type in the JSON string but got `%s`", jsonObj.get("pkcs7Data").toString()));
        }
        if ((jsonObj.get("decryptionKid") != null && !jsonObj.get("decryptionKid").isJsonNull()) && !jsonObj.get("decryptionKid").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptionKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptionKid").toString()));
        }
        // Each enum key gets a shape check first and then a value check. For example,
        // "serialization": ["JSON"] fails on shape, while "serialization": "json" passes the shape
        // check and then fails in SerializationEnum.fromValue.
        if ((jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) && !jsonObj.get("serialization").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialization` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialization").toString()));
        }
        if ((jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) ) {
            SerializationEnum.validateJsonElement(jsonObj.get("serialization"));
        }
        // Same two-step check for targetFormat, so an array value is reported as a type error
        // before any lookup.
        if ((jsonObj.get("targetFormat") != null && !jsonObj.get("targetFormat").isJsonNull()) && !jsonObj.get("targetFormat").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `targetFormat` to be a primitive type in the JSON string but got `%s`", jsonObj.get("targetFormat").toString()));
        }
        if ((jsonObj.get("targetFormat") != null && !jsonObj.get("targetFormat").isJsonNull()) ) {
            TargetFormatEnum.validateJsonElement(jsonObj.get("targetFormat"));
        }
        // Hands the nested object to AlgorithmPolicy's own validator; whether the value is an
        // object is left to that call.
        if ((jsonObj.get("algorithmPolicy") != null && !jsonObj.get("algorithmPolicy").isJsonNull()) ) {
            AlgorithmPolicy.validateJsonElement(jsonObj.get("algorithmPolicy"));
        }
    }
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           // Declines every other type by returning null, so Gson moves on to its other factories.
           if (!Pkcs7ConversionRequest.class.isAssignableFrom(type.getRawType())) {
               return null;
           }
           final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
           // The delegate is the adapter Gson would use if this factory were absent, so read and
           // write can use it without looping back into create.
           final TypeAdapter<Pkcs7ConversionRequest> thisAdapter
                           = gson.getDelegateAdapter(this, TypeToken.get(Pkcs7ConversionRequest.class));
           // nullSafe passes null straight through in both directions, so a JSON null never
           // reaches validateJsonElement.
           return (TypeAdapter<T>) new TypeAdapter<Pkcs7ConversionRequest>() {
               @Override
               public void write(JsonWriter out, Pkcs7ConversionRequest value) throws IOException {
                   // Output goes through the reflective adapter into a tree and then to the
                   // writer, and it is not validated. Enum fields are written by their own
                   // adapters as strings such as "AUTO".
                   JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                   elementAdapter.write(out, obj);
               }
               @Override
               public Pkcs7ConversionRequest read(JsonReader in) throws IOException {
                   // Parsing the whole tree first lets validation see every key before any field
                   // is bound; an exception from validateJsonElement stops the read with nothing
                   // returned.
                   JsonElement jsonElement = elementAdapter.read(in);
                   validateJsonElement(jsonElement);
                   return thisAdapter.fromJsonTree(jsonElement);
               }
           }.nullSafe();
        }
   }
    /**
     * Uses whatever Gson instance JSON.getGson() returns, so the checks in validateJsonElement
     * apply only if that instance uses CustomTypeAdapterFactory.
     */
    public static Pkcs7ConversionRequest fromJson(String jsonString) throws IOException {
        return JSON.getGson().fromJson(jsonString, Pkcs7ConversionRequest.class);
    }
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
