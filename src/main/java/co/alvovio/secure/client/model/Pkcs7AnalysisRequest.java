/*
 * Holds the input of a PKCS#7 analysis call and maps it to and from JSON with Gson. The required
 * pkcs7Data string sits beside an optional decryptionKid and two Boolean validation flags, both
 * false by default. On reading, CustomTypeAdapterFactory parses the input into a JsonElement,
 * checks it against openapiFields and openapiRequiredFields through validateJsonElement, and only
 * then lets Gson's reflective adapter fill the fields. fromJson and toJson both go through
 * JSON.getGson(), so the checks run only if that Gson instance uses this factory.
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

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Pkcs7AnalysisRequest {
    public static final String SERIALIZED_NAME_PKCS7_DATA = "pkcs7Data";
    @SerializedName(SERIALIZED_NAME_PKCS7_DATA)
    @Nonnull
    private String pkcs7Data;
    public static final String SERIALIZED_NAME_DECRYPTION_KID = "decryptionKid";
    @SerializedName(SERIALIZED_NAME_DECRYPTION_KID)
    @Nullable
    private String decryptionKid;
    public static final String SERIALIZED_NAME_VALIDATE_CERTIFICATES = "validateCertificates";
    @SerializedName(SERIALIZED_NAME_VALIDATE_CERTIFICATES)
    @Nullable
    private Boolean validateCertificates = false;
    public static final String SERIALIZED_NAME_VALIDATE_TIMESTAMP = "validateTimestamp";
    @SerializedName(SERIALIZED_NAME_VALIDATE_TIMESTAMP)
    @Nullable
    private Boolean validateTimestamp = false;
    /**
     * Gson's reflective adapter uses this no-argument constructor, so the field initializers run
     * and a key missing from the JSON leaves its field at the default.
     */
    public Pkcs7AnalysisRequest() {
    }
    /**
     * Fluent setter: it returns this so calls can be chained, as in new
     * Pkcs7AnalysisRequest().pkcs7Data(data).validateTimestamp(true).
     */
    public Pkcs7AnalysisRequest pkcs7Data(@Nonnull String pkcs7Data) {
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
    public Pkcs7AnalysisRequest decryptionKid(@Nullable String decryptionKid) {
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
    public Pkcs7AnalysisRequest validateCertificates(@Nullable Boolean validateCertificates) {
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
    public Pkcs7AnalysisRequest validateTimestamp(@Nullable Boolean validateTimestamp) {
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
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so a subclass instance never equals a plain
        // Pkcs7AnalysisRequest even when all four fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pkcs7AnalysisRequest pkcs7AnalysisRequest = (Pkcs7AnalysisRequest) o;
        return Objects.equals(this.pkcs7Data, pkcs7AnalysisRequest.pkcs7Data) &&
                Objects.equals(this.decryptionKid, pkcs7AnalysisRequest.decryptionKid) &&
                Objects.equals(this.validateCertificates, pkcs7AnalysisRequest.validateCertificates) &&
                Objects.equals(this.validateTimestamp, pkcs7AnalysisRequest.validateTimestamp);
    }
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests get equal hash
        // codes.
        return Objects.hash(pkcs7Data, decryptionKid, validateCertificates, validateTimestamp);
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Pkcs7AnalysisRequest {\n");
        sb.append("    pkcs7Data: ").append(toIndentedString(pkcs7Data)).append("\n");
        sb.append("    decryptionKid: ").append(toIndentedString(decryptionKid)).append("\n");
        sb.append("    validateCertificates: ").append(toIndentedString(validateCertificates)).append("\n");
        sb.append("    validateTimestamp: ").append(toIndentedString(validateTimestamp)).append("\n");
        sb.append("}");
        return sb.toString();
    }
    /**
     * Adds four spaces after every newline in a nested value's text, so multi-line values stay
     * indented under their label, and a null field prints as the word null.
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
    /**
     * validateJsonElement reads these sets: a key outside openapiFields is rejected, and each key
     * in openapiRequiredFields must be present.
     */
    public static HashSet<String> openapiFields;
    public static HashSet<String> openapiRequiredFields;
    static {
        openapiFields = new HashSet<String>();
        openapiFields.add("pkcs7Data");
        openapiFields.add("decryptionKid");
        openapiFields.add("validateCertificates");
        openapiFields.add("validateTimestamp");
        openapiRequiredFields = new HashSet<String>();
        openapiRequiredFields.add("pkcs7Data");
    }
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // openapiRequiredFields always holds pkcs7Data, so a null element always ends here with
        // IllegalArgumentException.
        if (jsonElement == null) {
            if (!Pkcs7AnalysisRequest.openapiRequiredFields.isEmpty()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in Pkcs7AnalysisRequest is not found in the empty JSON string", Pkcs7AnalysisRequest.openapiRequiredFields.toString()));
            }
        }
        // Rejects the whole object at the first key it does not know; for example,
        // {"pkcs7Data":"x","extra":1} fails on extra.
        Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            if (!Pkcs7AnalysisRequest.openapiFields.contains(entry.getKey())) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `Pkcs7AnalysisRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
            }
        }
        // Only checks that the key exists; an explicit "pkcs7Data": null passes here because get
        // returns JsonNull, not null.
        for (String requiredField : Pkcs7AnalysisRequest.openapiRequiredFields) {
            if (jsonElement.getAsJsonObject().get(requiredField) == null) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
            }
        }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        // Catches that explicit null and any object or array, since only strings, numbers and
        // booleans count as primitives; a number such as 5 still passes.
        if (!jsonObj.get("pkcs7Data").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `pkcs7Data` to be a primitive type in the JSON string but got `%s`", jsonObj.get("pkcs7Data").toString()));
        }
        // decryptionKid may be absent or JSON null; any other value must be a primitive. The two
        // Boolean flags get no check here and are left to the reflective adapter.
        if ((jsonObj.get("decryptionKid") != null && !jsonObj.get("decryptionKid").isJsonNull()) && !jsonObj.get("decryptionKid").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptionKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptionKid").toString()));
        }
    }
    /**
     * Gives Gson the validating adapter for this class; once registered, it handles every
     * conversion of Pkcs7AnalysisRequest.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           // Returning null for any other type lets Gson ask the next factory.
           if (!Pkcs7AnalysisRequest.class.isAssignableFrom(type.getRawType())) {
               return null;
           }
           final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
           // getDelegateAdapter skips this factory and returns the adapter that would otherwise
           // apply, the reflective one, so reading and writing do not call back into create.
           final TypeAdapter<Pkcs7AnalysisRequest> thisAdapter
                           = gson.getDelegateAdapter(this, TypeToken.get(Pkcs7AnalysisRequest.class));
           // nullSafe writes a null request as JSON null and reads JSON null as null without
           // calling write, read or validateJsonElement.
           return (TypeAdapter<T>) new TypeAdapter<Pkcs7AnalysisRequest>() {
               @Override
               public void write(JsonWriter out, Pkcs7AnalysisRequest value) throws IOException {
                   // Builds the tree with the reflective adapter first, then streams it out;
                   // writing is never validated.
                   JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                   elementAdapter.write(out, obj);
               }
               @Override
               public Pkcs7AnalysisRequest read(JsonReader in) throws IOException {
                   // Reads the whole value as a tree first, so it can be checked before any field
                   // is set.
                   JsonElement jsonElement = elementAdapter.read(in);
                   validateJsonElement(jsonElement);
                   return thisAdapter.fromJsonTree(jsonElement);
               }
           }.nullSafe();
        }
   }
    /**
     * Malformed JSON fails inside Gson, and a failed check from validateJsonElement comes out as
     * IllegalArgumentException.
     */
    public static Pkcs7AnalysisRequest fromJson(String jsonString) throws IOException {
        return JSON.getGson().fromJson(jsonString, Pkcs7AnalysisRequest.class);
    }
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
