/*
 * Models a JSON object with ten optional properties and maps it to and from JSON through Gson. The
 * properties are a token value, requested and used key identifiers and algorithms for an old and a
 * new key, a warnings list, an error message and a mode flag. Each property has a fluent setter
 * returning this, a getter and a plain setter, and equals, hashCode and toString all cover the
 * same ten fields. When CustomTypeAdapterFactory is registered with the Gson instance, reading
 * first parses input into a JsonElement tree. It then checks the tree with validateJsonElement
 * against the openapiFields key set and per-field shape rules, and only then binds it to an
 * instance through Gson's next adapter.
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

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * ReencryptJweResponse
 */
public class ReencryptJweResponse {

  public static final String SERIALIZED_NAME_JWE_TOKEN = "jweToken";
  /**
   * jweToken is typed Object, so any JSON value is accepted and bound through Gson's generic
   * object handling; validateJsonElement applies no shape rule to it.
   */
  @SerializedName(SERIALIZED_NAME_JWE_TOKEN)
  @Nullable
  private Object jweToken = null;

  public static final String SERIALIZED_NAME_OLD_KEY_REQUESTED = "oldKeyRequested";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_REQUESTED)
  @Nullable
  private String oldKeyRequested;

  public static final String SERIALIZED_NAME_OLD_KEY_USED = "oldKeyUsed";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_USED)
  @Nullable
  private String oldKeyUsed;

  public static final String SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED = "oldKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED)
  @Nullable
  private String oldKeyAlgorithmUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_REQUESTED = "newKeyRequested";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_REQUESTED)
  @Nullable
  private String newKeyRequested;

  public static final String SERIALIZED_NAME_NEW_KEY_USED = "newKeyUsed";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_USED)
  @Nullable
  private String newKeyUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED = "newKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED)
  @Nullable
  private String newKeyAlgorithmUsed;

  public static final String SERIALIZED_NAME_WARNINGS = "warnings";
  /**
   * warnings starts as an empty list, so a newly constructed instance reports [] rather than null;
   * it can still become null through warnings(null) or setWarnings(null).
   */
  @SerializedName(SERIALIZED_NAME_WARNINGS)
  @Nullable
  private List<String> warnings = new ArrayList<>();

  public static final String SERIALIZED_NAME_ERROR_MESSAGE = "errorMessage";
  @SerializedName(SERIALIZED_NAME_ERROR_MESSAGE)
  @Nullable
  private String errorMessage;

  public static final String SERIALIZED_NAME_MIGRATION_MODE = "migrationMode";
  /**
   * migrationMode is a boxed Boolean, so null means the value was never set and is distinct from
   * false.
   */
  @SerializedName(SERIALIZED_NAME_MIGRATION_MODE)
  @Nullable
  private Boolean migrationMode;

  /**
   * Leaves every field at its initializer: jweToken null, warnings an empty ArrayList, all other
   * fields null.
   */
  public ReencryptJweResponse() { 
  }

  /**
   * Like the other fluent setters, this assigns the field and returns this, so calls chain, for
   * example new ReencryptJweResponse().oldKeyUsed("a").addWarningsItem("w") yields one object with
   * both values set.
   */
  public ReencryptJweResponse jweToken(@Nullable Object jweToken) {
    this.jweToken = jweToken;
    return this;
  }

   /**
   * Get jweToken
   * @return jweToken
  **/
  @Nullable
  public Object getJweToken() {
    return jweToken;
  }

  public void setJweToken(@Nullable Object jweToken) {
    this.jweToken = jweToken;
  }


  public ReencryptJweResponse oldKeyRequested(@Nullable String oldKeyRequested) {
    this.oldKeyRequested = oldKeyRequested;
    return this;
  }

   /**
   * Old key the caller requested.
   * @return oldKeyRequested
  **/
  @Nullable
  public String getOldKeyRequested() {
    return oldKeyRequested;
  }

  public void setOldKeyRequested(@Nullable String oldKeyRequested) {
    this.oldKeyRequested = oldKeyRequested;
  }


  public ReencryptJweResponse oldKeyUsed(@Nullable String oldKeyUsed) {
    this.oldKeyUsed = oldKeyUsed;
    return this;
  }

   /**
   * Old key that was actually used.
   * @return oldKeyUsed
  **/
  @Nullable
  public String getOldKeyUsed() {
    return oldKeyUsed;
  }

  public void setOldKeyUsed(@Nullable String oldKeyUsed) {
    this.oldKeyUsed = oldKeyUsed;
  }


  public ReencryptJweResponse oldKeyAlgorithmUsed(@Nullable String oldKeyAlgorithmUsed) {
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
    return this;
  }

   /**
   * Algorithm of the old key used.
   * @return oldKeyAlgorithmUsed
  **/
  @Nullable
  public String getOldKeyAlgorithmUsed() {
    return oldKeyAlgorithmUsed;
  }

  public void setOldKeyAlgorithmUsed(@Nullable String oldKeyAlgorithmUsed) {
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
  }


  public ReencryptJweResponse newKeyRequested(@Nullable String newKeyRequested) {
    this.newKeyRequested = newKeyRequested;
    return this;
  }

   /**
   * New key the caller requested.
   * @return newKeyRequested
  **/
  @Nullable
  public String getNewKeyRequested() {
    return newKeyRequested;
  }

  public void setNewKeyRequested(@Nullable String newKeyRequested) {
    this.newKeyRequested = newKeyRequested;
  }


  public ReencryptJweResponse newKeyUsed(@Nullable String newKeyUsed) {
    this.newKeyUsed = newKeyUsed;
    return this;
  }

   /**
   * New key that was actually used.
   * @return newKeyUsed
  **/
  @Nullable
  public String getNewKeyUsed() {
    return newKeyUsed;
  }

  public void setNewKeyUsed(@Nullable String newKeyUsed) {
    this.newKeyUsed = newKeyUsed;
  }


  public ReencryptJweResponse newKeyAlgorithmUsed(@Nullable String newKeyAlgorithmUsed) {
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
    return this;
  }

   /**
   * Algorithm of the new key used.
   * @return newKeyAlgorithmUsed
  **/
  @Nullable
  public String getNewKeyAlgorithmUsed() {
    return newKeyAlgorithmUsed;
  }

  public void setNewKeyAlgorithmUsed(@Nullable String newKeyAlgorithmUsed) {
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
  }


  /**
   * Stores the given list reference itself, so changes made later through the caller's reference
   * and through addWarningsItem land in the same list.
   */
  public ReencryptJweResponse warnings(@Nullable List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  /**
   * The null check re-creates the list when warnings was set to null, so appending works after
   * warnings(null); duplicates are kept and items stay in insertion order.
   */
  public ReencryptJweResponse addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

   /**
   * Get warnings
   * @return warnings
  **/
  @Nullable
  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(@Nullable List<String> warnings) {
    this.warnings = warnings;
  }


  public ReencryptJweResponse errorMessage(@Nullable String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

   /**
   * Error message, if any.
   * @return errorMessage
  **/
  @Nullable
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(@Nullable String errorMessage) {
    this.errorMessage = errorMessage;
  }


  public ReencryptJweResponse migrationMode(@Nullable Boolean migrationMode) {
    this.migrationMode = migrationMode;
    return this;
  }

   /**
   * Migration mode of this call.
   * @return migrationMode
  **/
  @Nullable
  public Boolean getMigrationMode() {
    return migrationMode;
  }

  public void setMigrationMode(@Nullable Boolean migrationMode) {
    this.migrationMode = migrationMode;
  }


  /**
   * All ten fields are compared with Objects.equals, so two nulls match; the getClass test means
   * an instance of a subclass never equals a plain ReencryptJweResponse.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReencryptJweResponse reencryptJweResponse = (ReencryptJweResponse) o;
    // warnings is compared with List.equals, which is order-sensitive: ["a","b"] and ["b","a"]
    // make two objects unequal.
    return Objects.equals(this.jweToken, reencryptJweResponse.jweToken) &&
        Objects.equals(this.oldKeyRequested, reencryptJweResponse.oldKeyRequested) &&
        Objects.equals(this.oldKeyUsed, reencryptJweResponse.oldKeyUsed) &&
        Objects.equals(this.oldKeyAlgorithmUsed, reencryptJweResponse.oldKeyAlgorithmUsed) &&
        Objects.equals(this.newKeyRequested, reencryptJweResponse.newKeyRequested) &&
        Objects.equals(this.newKeyUsed, reencryptJweResponse.newKeyUsed) &&
        Objects.equals(this.newKeyAlgorithmUsed, reencryptJweResponse.newKeyAlgorithmUsed) &&
        Objects.equals(this.warnings, reencryptJweResponse.warnings) &&
        Objects.equals(this.errorMessage, reencryptJweResponse.errorMessage) &&
        Objects.equals(this.migrationMode, reencryptJweResponse.migrationMode);
  }

  private static <T> boolean equalsNullable(JsonNullable<T> a, JsonNullable<T> b) {
    return a == b || (a != null && b != null && a.isPresent() && b.isPresent() && Objects.deepEquals(a.get(), b.get()));
  }

  /**
   * Hashes exactly the fields equals compares, which keeps equal objects at equal hash codes; a
   * field added to equals must be added here as well.
   */
  @Override
  public int hashCode() {
    return Objects.hash(jweToken, oldKeyRequested, oldKeyUsed, oldKeyAlgorithmUsed, newKeyRequested, newKeyUsed, newKeyAlgorithmUsed, warnings, errorMessage, migrationMode);
  }

  private static <T> int hashCodeNullable(JsonNullable<T> a) {
    if (a == null) {
      return 1;
    }
    return a.isPresent() ? Arrays.deepHashCode(new Object[]{a.get()}) : 31;
  }

  /**
   * Prints each field on its own line, indented four spaces under the class header, with null
   * fields shown as the word null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ReencryptJweResponse {\n");
    sb.append("    jweToken: ").append(toIndentedString(jweToken)).append("\n");
    sb.append("    oldKeyRequested: ").append(toIndentedString(oldKeyRequested)).append("\n");
    sb.append("    oldKeyUsed: ").append(toIndentedString(oldKeyUsed)).append("\n");
    sb.append("    oldKeyAlgorithmUsed: ").append(toIndentedString(oldKeyAlgorithmUsed)).append("\n");
    sb.append("    newKeyRequested: ").append(toIndentedString(newKeyRequested)).append("\n");
    sb.append("    newKeyUsed: ").append(toIndentedString(newKeyUsed)).append("\n");
    sb.append("    newKeyAlgorithmUsed: ").append(toIndentedString(newKeyAlgorithmUsed)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("    errorMessage: ").append(toIndentedString(errorMessage)).append("\n");
    sb.append("    migrationMode: ").append(toIndentedString(migrationMode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null is handled here because toString is called on every field, and most fields default to
    // null.
    if (o == null) {
      return "null";
    }
    // Indents continuation lines so multi-line values stay under their key; for example a value
    // whose toString is "x\ny" is appended as "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * openapiFields is the key whitelist that validateJsonElement checks every incoming key against;
   * openapiRequiredFields is left empty by the static block, so no key is mandatory.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jweToken");
    openapiFields.add("oldKeyRequested");
    openapiFields.add("oldKeyUsed");
    openapiFields.add("oldKeyAlgorithmUsed");
    openapiFields.add("newKeyRequested");
    openapiFields.add("newKeyUsed");
    openapiFields.add("newKeyAlgorithmUsed");
    openapiFields.add("warnings");
    openapiFields.add("errorMessage");
    openapiFields.add("migrationMode");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to ReencryptJweResponse
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because openapiRequiredFields is empty, this branch never throws; the required-field
      // message only matters if keys are added to that set.
      if (jsonElement == null) {
        if (!ReencryptJweResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ReencryptJweResponse is not found in the empty JSON string", ReencryptJweResponse.openapiRequiredFields.toString()));
        }
      }

      // Every key in the object must appear in openapiFields; for example
      // {"jweToken":"x","extra":1} throws IllegalArgumentException naming extra and echoing the
      // whole JSON. getAsJsonObject throws IllegalStateException if the element is not a JSON
      // object.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        if (!ReencryptJweResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ReencryptJweResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // For each string-typed field, an absent key or a JSON null passes; otherwise the value must
      // be a JSON primitive. Numbers and booleans are primitives too, so {"oldKeyUsed":5} passes
      // this check while {"oldKeyUsed":{}} throws.
      if ((jsonObj.get("oldKeyRequested") != null && !jsonObj.get("oldKeyRequested").isJsonNull()) && !jsonObj.get("oldKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldKeyRequested").toString()));
      }
      if ((jsonObj.get("oldKeyUsed") != null && !jsonObj.get("oldKeyUsed").isJsonNull()) && !jsonObj.get("oldKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldKeyUsed").toString()));
      }
      if ((jsonObj.get("oldKeyAlgorithmUsed") != null && !jsonObj.get("oldKeyAlgorithmUsed").isJsonNull()) && !jsonObj.get("oldKeyAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldKeyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldKeyAlgorithmUsed").toString()));
      }
      if ((jsonObj.get("newKeyRequested") != null && !jsonObj.get("newKeyRequested").isJsonNull()) && !jsonObj.get("newKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKeyRequested").toString()));
      }
      if ((jsonObj.get("newKeyUsed") != null && !jsonObj.get("newKeyUsed").isJsonNull()) && !jsonObj.get("newKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKeyUsed").toString()));
      }
      if ((jsonObj.get("newKeyAlgorithmUsed") != null && !jsonObj.get("newKeyAlgorithmUsed").isJsonNull()) && !jsonObj.get("newKeyAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKeyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKeyAlgorithmUsed").toString()));
      }
      // ensure the json data is an array
      if ((jsonObj.get("warnings") != null && !jsonObj.get("warnings").isJsonNull()) && !jsonObj.get("warnings").isJsonArray()) {
        // warnings only has to be a JSON array at this point; the types of its elements are not
        // checked here and are left to the binding step in read.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `warnings` to be an array in the JSON string but got `%s`", jsonObj.get("warnings").toString()));
      }
      if ((jsonObj.get("errorMessage") != null && !jsonObj.get("errorMessage").isJsonNull()) && !jsonObj.get("errorMessage").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `errorMessage` to be a primitive type in the JSON string but got `%s`", jsonObj.get("errorMessage").toString()));
      }
  }

 /**
  * Create an instance of ReencryptJweResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of ReencryptJweResponse
  * @throws IllegalArgumentException if the JSON string is invalid with respect to ReencryptJweResponse
  */
  public static ReencryptJweResponse fromJson(String jsonString) throws IOException {
    // Parses with the shared Gson from JSON.getGson(). The validation and IllegalArgumentException
    // described above happen only if that instance has CustomTypeAdapterFactory registered;
    // malformed JSON text fails inside Gson's own parsing.
    return JSON.getGson().fromJson(jsonString, ReencryptJweResponse.class);
  }

 /**
  * Convert an instance of ReencryptJweResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson instance, so output keys are the @SerializedName
    // values; writing performs no validation.
    return JSON.getGson().toJson(this);
  }

  /**
   * Gson factory that puts validateJsonElement in front of normal reflective binding for
   * ReencryptJweResponse, so unknown keys and wrongly shaped values are rejected while reading.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the requested type, so Gson goes
       // on to its later factories.
       if (!ReencryptJweResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'ReencryptJweResponse' and its subtypes
       }
       // getDelegateAdapter(this, ...) returns the adapter Gson would use if this factory were
       // absent, so read and write below do not recurse back into this adapter.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<ReencryptJweResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(ReencryptJweResponse.class));

       // nullSafe wraps the adapter so that a JSON null reads as a null instance and a null value
       // writes JSON null, without either reaching read or write.
       return (TypeAdapter<T>) new TypeAdapter<ReencryptJweResponse>() {
           @Override
           public void write(JsonWriter out, ReencryptJweResponse value) throws IOException {
             // Writing converts the object to a tree with the delegate, then emits that tree
             // unchanged through the JsonElement adapter.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public ReencryptJweResponse read(JsonReader in) throws IOException {
             // The whole value is buffered as a tree first, so validation sees every key; it must
             // run before fromJsonTree, so that a bad key is rejected before any instance is
             // built.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }
}
