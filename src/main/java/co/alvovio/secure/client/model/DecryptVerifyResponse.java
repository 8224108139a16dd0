/*
 * Holds the result of a combined decrypt-and-verify call as a JSON model with nine fields: a
 * required data string, plus, for each of the decrypt and verify steps, the requested key, the key
 * actually used, the algorithm used and a list of warnings. Values are set through fluent methods
 * that return the instance, or through plain setters, and read back through getters. Reading JSON
 * through the nested adapter factory parses the input into a tree, checks it with
 * validateJsonElement against the two static key sets, and only then binds the tree to fields;
 * writing skips validation. equals, hashCode and toString all cover the same nine fields.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DecryptVerifyResponse {
    public static final String SERIALIZED_NAME_DATA = "data";
    @SerializedName(SERIALIZED_NAME_DATA)
    @jakarta.annotation.Nonnull
    private String data;

    /**
     * Nullable fields may be absent from the JSON; validateJsonElement accepts them missing or as
     * JSON null.
     */
    public static final String SERIALIZED_NAME_DECRYPT_KEY_REQUESTED = "decryptKeyRequested";
    @SerializedName(SERIALIZED_NAME_DECRYPT_KEY_REQUESTED)
    @jakarta.annotation.Nullable
    private String decryptKeyRequested;

    public static final String SERIALIZED_NAME_ACTUAL_DECRYPT_KEY_USED = "actualDecryptKeyUsed";
    @SerializedName(SERIALIZED_NAME_ACTUAL_DECRYPT_KEY_USED)
    @jakarta.annotation.Nullable
    private String actualDecryptKeyUsed;

    public static final String SERIALIZED_NAME_DECRYPT_ALGORITHM_USED = "decryptAlgorithmUsed";
    @SerializedName(SERIALIZED_NAME_DECRYPT_ALGORITHM_USED)
    @jakarta.annotation.Nullable
    private String decryptAlgorithmUsed;

    /**
     * Starts as an empty list, so a freshly constructed instance returns an empty list from the
     * getter; passing null to the setter or fluent method replaces it with null.
     */
    public static final String SERIALIZED_NAME_DECRYPT_WARNINGS = "decryptWarnings";
    @SerializedName(SERIALIZED_NAME_DECRYPT_WARNINGS)
    @jakarta.annotation.Nullable
    private List<String> decryptWarnings = new ArrayList<>();

    public static final String SERIALIZED_NAME_VERIFY_KEY_REQUESTED = "verifyKeyRequested";
    @SerializedName(SERIALIZED_NAME_VERIFY_KEY_REQUESTED)
    @jakarta.annotation.Nullable
    private String verifyKeyRequested;

    public static final String SERIALIZED_NAME_ACTUAL_VERIFY_KEY_USED = "actualVerifyKeyUsed";
    @SerializedName(SERIALIZED_NAME_ACTUAL_VERIFY_KEY_USED)
    @jakarta.annotation.Nullable
    private String actualVerifyKeyUsed;

    public static final String SERIALIZED_NAME_VERIFY_ALGORITHM_USED = "verifyAlgorithmUsed";
    @SerializedName(SERIALIZED_NAME_VERIFY_ALGORITHM_USED)
    @jakarta.annotation.Nullable
    private String verifyAlgorithmUsed;

    public static final String SERIALIZED_NAME_VERIFY_WARNINGS = "verifyWarnings";
    @SerializedName(SERIALIZED_NAME_VERIFY_WARNINGS)
    @jakarta.annotation.Nullable
    private List<String> verifyWarnings = new ArrayList<>();


    /**
     * Fluent setter: assigns and returns this so calls chain, e.g. new
     * DecryptVerifyResponse().data("x").addDecryptWarningsItem("w"); the Nonnull annotation is not
     * enforced here and a null is stored as given.
     */
    public DecryptVerifyResponse data(@jakarta.annotation.Nonnull String data) {

        this.data = data;
        return this;
    }

    /**
     * Get data
     * @return data
     */
    @jakarta.annotation.Nonnull
    public String getData() {
        return data;
    }


    public void setData(@jakarta.annotation.Nonnull String data) {
        this.data = data;
    }


    public DecryptVerifyResponse decryptKeyRequested(@jakarta.annotation.Nullable String decryptKeyRequested) {

        this.decryptKeyRequested = decryptKeyRequested;
        return this;
    }

    /**
     * Get decryptKeyRequested
     * @return decryptKeyRequested
     */
    @jakarta.annotation.Nullable
    public String getDecryptKeyRequested() {
        return decryptKeyRequested;
    }


    public void setDecryptKeyRequested(@jakarta.annotation.Nullable String decryptKeyRequested) {
        this.decryptKeyRequested = decryptKeyRequested;
    }


    public DecryptVerifyResponse actualDecryptKeyUsed(@jakarta.annotation.Nullable String actualDecryptKeyUsed) {

        this.actualDecryptKeyUsed = actualDecryptKeyUsed;
        return this;
    }

    /**
     * Get actualDecryptKeyUsed
     * @return actualDecryptKeyUsed
     */
    @jakarta.annotation.Nullable
    public String getActualDecryptKeyUsed() {
        return actualDecryptKeyUsed;
    }


    public void setActualDecryptKeyUsed(@jakarta.annotation.Nullable String actualDecryptKeyUsed) {
        this.actualDecryptKeyUsed = actualDecryptKeyUsed;
    }


    public DecryptVerifyResponse decryptAlgorithmUsed(@jakarta.annotation.Nullable String decryptAlgorithmUsed) {

        this.decryptAlgorithmUsed = decryptAlgorithmUsed;
        return this;
    }

    /**
     * Get decryptAlgorithmUsed
     * @return decryptAlgorithmUsed
     */
    @jakarta.annotation.Nullable
    public String getDecryptAlgorithmUsed() {
        return decryptAlgorithmUsed;
    }


    public void setDecryptAlgorithmUsed(@jakarta.annotation.Nullable String decryptAlgorithmUsed) {
        this.decryptAlgorithmUsed = decryptAlgorithmUsed;
    }


    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show up
     * here and in equals and hashCode.
     */
    public DecryptVerifyResponse decryptWarnings(@jakarta.annotation.Nullable List<String> decryptWarnings) {

        this.decryptWarnings = decryptWarnings;
        return this;
    }

    /**
     * Creates the list first when it is null, which is the state after decryptWarnings(null) or
     * setDecryptWarnings(null); otherwise the item goes into whatever list is held, so a
     * caller-supplied unmodifiable list makes add throw UnsupportedOperationException.
     */
    public DecryptVerifyResponse addDecryptWarningsItem(String decryptWarningsItem) {
        if (this.decryptWarnings == null) {
            this.decryptWarnings = new ArrayList<>();
        }
        this.decryptWarnings.add(decryptWarningsItem);
        return this;
    }

    /**
     * Get decryptWarnings
     * @return decryptWarnings
     */
    @jakarta.annotation.Nullable
    public List<String> getDecryptWarnings() {
        return decryptWarnings;
    }


    /**
     * Same assignment as decryptWarnings(...) without returning this; a null here makes the getter
     * return null until addDecryptWarningsItem recreates the list.
     */
    public void setDecryptWarnings(@jakarta.annotation.Nullable List<String> decryptWarnings) {
        this.decryptWarnings = decryptWarnings;
    }


    public DecryptVerifyResponse verifyKeyRequested(@jakarta.annotation.Nullable String verifyKeyRequested) {

        this.verifyKeyRequested = verifyKeyRequested;
        return this;
    }

    /**
     * Get verifyKeyRequested
     * @return verifyKeyRequested
     */
    @jakarta.annotation.Nullable
    public String getVerifyKeyRequested() {
        return verifyKeyRequested;
    }


    public void setVerifyKeyRequested(@jakarta.annotation.Nullable String verifyKeyRequested) {
        this.verifyKeyRequested = verifyKeyRequested;
    }


    public DecryptVerifyResponse actualVerifyKeyUsed(@jakarta.annotation.Nullable String actualVerifyKeyUsed) {

        this.actualVerifyKeyUsed = actualVerifyKeyUsed;
        return this;
    }

    /**
     * Get actualVerifyKeyUsed
     * @return actualVerifyKeyUsed
     */
    @jakarta.annotation.Nullable
    public String getActualVerifyKeyUsed() {
        return actualVerifyKeyUsed;
    }


    public void setActualVerifyKeyUsed(@jakarta.annotation.Nullable String actualVerifyKeyUsed) {
        this.actualVerifyKeyUsed = actualVerifyKeyUsed;
    }


    public DecryptVerifyResponse verifyAlgorithmUsed(@jakarta.annotation.Nullable String verifyAlgorithmUsed) {

        this.verifyAlgorithmUsed = verifyAlgorithmUsed;
        return this;
    }

    /**
     * Get verifyAlgorithmUsed
     * @return verifyAlgorithmUsed
     */
    @jakarta.annotation.Nullable
    public String getVerifyAlgorithmUsed() {
        return verifyAlgorithmUsed;
    }


    public void setVerifyAlgorithmUsed(@jakarta.annotation.Nullable String verifyAlgorithmUsed) {
        this.verifyAlgorithmUsed = verifyAlgorithmUsed;
    }


    public DecryptVerifyResponse verifyWarnings(@jakarta.annotation.Nullable List<String> verifyWarnings) {

        this.verifyWarnings = verifyWarnings;
        return this;
    }

    /**
     * Mirrors addDecryptWarningsItem for the verify list: a null list is replaced by a new
     * ArrayList before the item is appended.
     */
    public DecryptVerifyResponse addVerifyWarningsItem(String verifyWarningsItem) {
        if (this.verifyWarnings == null) {
            this.verifyWarnings = new ArrayList<>();
        }
        this.verifyWarnings.add(verifyWarningsItem);
        return this;
    }

    /**
     * Get verifyWarnings
     * @return verifyWarnings
     */
    @jakarta.annotation.Nullable
    public List<String> getVerifyWarnings() {
        return verifyWarnings;
    }


    public void setVerifyWarnings(@jakarta.annotation.Nullable List<String> verifyWarnings) {
        this.verifyWarnings = verifyWarnings;
    }


    /**
     * Equality needs exactly the same class, so a subclass instance never equals a base instance;
     * Objects.equals treats two nulls as equal, and lists compare element by element in order, so
     * ["a","b"] differs from ["b","a"].
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DecryptVerifyResponse decryptVerifyResponse = (DecryptVerifyResponse) o;
        return Objects.equals(this.data, decryptVerifyResponse.data) &&
                Objects.equals(this.decryptKeyRequested, decryptVerifyResponse.decryptKeyRequested) &&
                Objects.equals(this.actualDecryptKeyUsed, decryptVerifyResponse.actualDecryptKeyUsed) &&
                Objects.equals(this.decryptAlgorithmUsed, decryptVerifyResponse.decryptAlgorithmUsed) &&
                Objects.equals(this.decryptWarnings, decryptVerifyResponse.decryptWarnings) &&
                Objects.equals(this.verifyKeyRequested, decryptVerifyResponse.verifyKeyRequested) &&
                Objects.equals(this.actualVerifyKeyUsed, decryptVerifyResponse.actualVerifyKeyUsed) &&
                Objects.equals(this.verifyAlgorithmUsed, decryptVerifyResponse.verifyAlgorithmUsed) &&
                Objects.equals(this.verifyWarnings, decryptVerifyResponse.verifyWarnings);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal objects get equal hashes; lists
     * hash by content, so changing a warnings list after storing the object in a HashSet changes
     * its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(data, decryptKeyRequested, actualDecryptKeyUsed, decryptAlgorithmUsed, decryptWarnings, verifyKeyRequested, actualVerifyKeyUsed, verifyAlgorithmUsed, verifyWarnings);
    }

    /**
     * Builds one line per field under a class header; every value goes through toIndentedString so
     * multi-line values stay indented beneath their field name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DecryptVerifyResponse {\n");
        sb.append("    data: ").append(toIndentedString(data)).append("\n");
        sb.append("    decryptKeyRequested: ").append(toIndentedString(decryptKeyRequested)).append("\n");
        sb.append("    actualDecryptKeyUsed: ").append(toIndentedString(actualDecryptKeyUsed)).append("\n");
        sb.append("    decryptAlgorithmUsed: ").append(toIndentedString(decryptAlgorithmUsed)).append("\n");
        sb.append("    decryptWarnings: ").append(toIndentedString(decryptWarnings)).append("\n");
        sb.append("    verifyKeyRequested: ").append(toIndentedString(verifyKeyRequested)).append("\n");
        sb.append("    actualVerifyKeyUsed: ").append(toIndentedString(actualVerifyKeyUsed)).append("\n");
        sb.append("    verifyAlgorithmUsed: ").append(toIndentedString(verifyAlgorithmUsed)).append("\n");
        sb.append("    verifyWarnings: ").append(toIndentedString(verifyWarnings)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the text null for a null value; otherwise indents every line after the first by four
     * spaces, so a value printing as a, newline, b becomes a, newline, four spaces, b.
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


  /**
   * Names of every JSON key the model accepts; validateJsonElement rejects any other key. Both
   * sets are public, mutable and read on each validation, so changing them changes what later
   * reads accept.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    openapiFields = new HashSet<String>();
    openapiFields.add("data");
    openapiFields.add("decryptKeyRequested");
    openapiFields.add("actualDecryptKeyUsed");
    openapiFields.add("decryptAlgorithmUsed");
    openapiFields.add("decryptWarnings");
    openapiFields.add("verifyKeyRequested");
    openapiFields.add("actualVerifyKeyUsed");
    openapiFields.add("verifyAlgorithmUsed");
    openapiFields.add("verifyWarnings");

    // Only data is required; every other key may be missing from the JSON.
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("data");
  }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IllegalArgumentException if the JSON Element is invalid with respect to DecryptVerifyResponse
     */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The static block always puts data into openapiRequiredFields, so a null element always
      // throws here and the code below never runs with null.
      if (jsonElement == null) {
        if (!DecryptVerifyResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in DecryptVerifyResponse is not found in the empty JSON string", DecryptVerifyResponse.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws if the element is an array or a primitive, so a top-level JSON
      // array or string fails before any field check.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Strict check: a single unknown key, e.g. {"data":"x","extra":1}, rejects the whole
        // object until that key is added to openapiFields.
        if (!DecryptVerifyResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `DecryptVerifyResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : DecryptVerifyResponse.openapiRequiredFields) {
        // get returns Java null only when the key is missing; a key present with the value JSON
        // null passes here and is caught by the primitive check on data below.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // No null check is needed on get("data") because the loop above proved the key exists.
      // JsonNull is not a primitive, so {"data":null} throws here, while numbers and booleans are
      // primitives and pass, e.g. {"data":5}.
      if (!jsonObj.get("data").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `data` to be a primitive type in the JSON string but got `%s`", jsonObj.get("data").toString()));
      }
      // Optional string fields: a missing key or JSON null is accepted and any primitive passes;
      // only an object or array value throws, e.g. {"decryptKeyRequested":{}}.
      if ((jsonObj.get("decryptKeyRequested") != null && !jsonObj.get("decryptKeyRequested").isJsonNull()) && !jsonObj.get("decryptKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptKeyRequested").toString()));
      }
      if ((jsonObj.get("actualDecryptKeyUsed") != null && !jsonObj.get("actualDecryptKeyUsed").isJsonNull()) && !jsonObj.get("actualDecryptKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `actualDecryptKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("actualDecryptKeyUsed").toString()));
      }
      if ((jsonObj.get("decryptAlgorithmUsed") != null && !jsonObj.get("decryptAlgorithmUsed").isJsonNull()) && !jsonObj.get("decryptAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("decryptWarnings") != null && !jsonObj.get("decryptWarnings").isJsonNull() && !jsonObj.get("decryptWarnings").isJsonArray()) {
        // Only the container type is checked; the elements are not inspected here, so ["w",1,true]
        // passes validation and element conversion is left to the delegate adapter.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("decryptWarnings").toString()));
      }
      if ((jsonObj.get("verifyKeyRequested") != null && !jsonObj.get("verifyKeyRequested").isJsonNull()) && !jsonObj.get("verifyKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `verifyKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("verifyKeyRequested").toString()));
      }
      if ((jsonObj.get("actualVerifyKeyUsed") != null && !jsonObj.get("actualVerifyKeyUsed").isJsonNull()) && !jsonObj.get("actualVerifyKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `actualVerifyKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("actualVerifyKeyUsed").toString()));
      }
      if ((jsonObj.get("verifyAlgorithmUsed") != null && !jsonObj.get("verifyAlgorithmUsed").isJsonNull()) && !jsonObj.get("verifyAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `verifyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("verifyAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("verifyWarnings") != null && !jsonObj.get("verifyWarnings").isJsonNull() && !jsonObj.get("verifyWarnings").isJsonArray()) {
        // Same rule as decryptWarnings: missing, JSON null or any array is accepted, and an object
        // or primitive such as {"verifyWarnings":"w"} throws.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `verifyWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("verifyWarnings").toString()));
      }
  }

    /**
     * Once registered with a Gson builder, makes every read of this type validate first; it
     * returns null for unrelated types so Gson goes on to the next factory.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           if (!DecryptVerifyResponse.class.isAssignableFrom(type.getRawType())) {
               return null; // this class only serializes 'DecryptVerifyResponse' and its subtypes
           }
           // getDelegateAdapter(this, ...) returns the adapter Gson would pick if this factory
           // were skipped, so the returned adapter can bind fields without looking itself up again
           // and recursing forever.
           final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
           final TypeAdapter<DecryptVerifyResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(DecryptVerifyResponse.class));

           // nullSafe wrapping means a JSON null value reads as a null instance and a null
           // instance writes as JSON null, both without reaching the code inside.
           return (TypeAdapter<T>) new TypeAdapter<DecryptVerifyResponse>() {
               @Override
               public void write(JsonWriter out, DecryptVerifyResponse value) throws IOException {
                   // Writing goes through a tree with no validation, so an instance whose required
                   // data is null is still written without error.
                   JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                   elementAdapter.write(out, obj);
               }

               @Override
               public DecryptVerifyResponse read(JsonReader in) throws IOException {
                   // The whole value is buffered as a tree first so validateJsonElement can
                   // inspect every key before any field is bound; a rejected input leaves this
                   // read as an IllegalArgumentException.
                   JsonElement jsonElement = elementAdapter.read(in);
                   validateJsonElement(jsonElement);
                   return thisAdapter.fromJsonTree(jsonElement);
               }

           }.nullSafe();
        }
    }

    /**
     * Create an instance of DecryptVerifyResponse given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of DecryptVerifyResponse
     */
    public static DecryptVerifyResponse fromJson(String jsonString) throws IOException {
        // Parses through the shared Gson returned by JSON.getGson(); validation runs here only if
        // that Gson has CustomTypeAdapterFactory registered, and malformed JSON text fails inside
        // Gson itself.
        return JSON.getGson().fromJson(jsonString, DecryptVerifyResponse.class);
    }

    /**
     * Convert an instance of DecryptVerifyResponse to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // Serializes through the same shared Gson, so the key names in the output come from the
        // SERIALIZED_NAME constants via @SerializedName.
        return JSON.getGson().toJson(this);
    }
}
