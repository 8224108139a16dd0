/*
 * Holds a response object with nine optional JSON properties and converts it to and from JSON with
 * Gson: a free-form jwsToken, six string properties, a warnings list of strings and a
 * migrationMode flag. Each property has a chaining method that returns this, a getter and a void
 * setter, and equals, hashCode and toString cover all nine fields. On reading, the nested
 * CustomTypeAdapterFactory parses input into a JsonElement tree and runs validateJsonElement. That
 * check rejects unknown keys and wrong shapes before Gson's next adapter binds the tree to fields.
 * openapiRequiredFields stays empty, so no key is mandatory.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.openapitools.jackson.nullable.JsonNullable;

public class ResignJwsResponse {
  public static final String SERIALIZED_NAME_JWS_TOKEN = "jwsToken";
  /**
   * Typed as Object, so Gson binds whatever JSON value appears into a general Java value (a map
   * for an object, a list for an array, or a string, number or boolean). Equality on this field
   * then depends on the equals of those runtime types.
   */
  @SerializedName(SERIALIZED_NAME_JWS_TOKEN)
  @jakarta.annotation.Nullable
  private Object jwsToken;

  public static final String SERIALIZED_NAME_OLD_KEY_REQUESTED = "oldKeyRequested";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_REQUESTED)
  @jakarta.annotation.Nullable
  private String oldKeyRequested;

  public static final String SERIALIZED_NAME_OLD_KEY_USED = "oldKeyUsed";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_USED)
  @jakarta.annotation.Nullable
  private String oldKeyUsed;

  public static final String SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED = "oldKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED)
  @jakarta.annotation.Nullable
  private String oldKeyAlgorithmUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_REQUESTED = "newKeyRequested";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_REQUESTED)
  @jakarta.annotation.Nullable
  private String newKeyRequested;

  public static final String SERIALIZED_NAME_NEW_KEY_USED = "newKeyUsed";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_USED)
  @jakarta.annotation.Nullable
  private String newKeyUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED = "newKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED)
  @jakarta.annotation.Nullable
  private String newKeyAlgorithmUsed;

  /**
   * Starts as an empty list, so a freshly built response returns an empty list from getWarnings
   * rather than null; warnings(null) or setWarnings(null) can still make it null.
   */
  public static final String SERIALIZED_NAME_WARNINGS = "warnings";
  @SerializedName(SERIALIZED_NAME_WARNINGS)
  @jakarta.annotation.Nullable
  private List<String> warnings = new ArrayList<>();

  /**
   * Boxed Boolean keeps three states: true, false, and null when the value is unset.
   */
  public static final String SERIALIZED_NAME_MIGRATION_MODE = "migrationMode";
  @SerializedName(SERIALIZED_NAME_MIGRATION_MODE)
  @jakarta.annotation.Nullable
  private Boolean migrationMode;

  public ResignJwsResponse() {
  }

  /**
   * Any object is accepted and stored as given; when serialized, Gson writes it according to its
   * runtime type.
   */
  public ResignJwsResponse jwsToken(@jakarta.annotation.Nullable Object jwsToken) {
    
    this.jwsToken = jwsToken;
    return this;
  }

   /**
   * Get jwsToken
   * @return jwsToken
  **/
  @jakarta.annotation.Nullable
  public Object getJwsToken() {
    return jwsToken;
  }


  public void setJwsToken(@jakarta.annotation.Nullable Object jwsToken) {
    this.jwsToken = jwsToken;
  }


  /**
   * Each of the six string properties follows this pattern: a chaining method that assigns and
   * returns this, a getter, and a void setter. None of them checks its argument, so null clears
   * the value.
   */
  public ResignJwsResponse oldKeyRequested(@jakarta.annotation.Nullable String oldKeyRequested) {
    
    this.oldKeyRequested = oldKeyRequested;
    return this;
  }

   /**
   * Get oldKeyRequested
   * @return oldKeyRequested
  **/
  @jakarta.annotation.Nullable
  public String getOldKeyRequested() {
    return oldKeyRequested;
  }


  public void setOldKeyRequested(@jakarta.annotation.Nullable String oldKeyRequested) {
    this.oldKeyRequested = oldKeyRequested;
  }


  public ResignJwsResponse oldKeyUsed(@jakarta.annotation.Nullable String oldKeyUsed) {
    
    this.oldKeyUsed = oldKeyUsed;
    return this;
  }

   /**
   * Get oldKeyUsed
   * @return oldKeyUsed
  **/
  @jakarta.annotation.Nullable
  public String getOldKeyUsed() {
    return oldKeyUsed;
  }


  public void setOldKeyUsed(@jakarta.annotation.Nullable String oldKeyUsed) {
    this.oldKeyUsed = oldKeyUsed;
  }


  public ResignJwsResponse oldKeyAlgorithmUsed(@jakarta.annotation.Nullable String oldKeyAlgorithmUsed) {
    
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
    return this;
  }

   /**
   * Get oldKeyAlgorithmUsed
   * @return oldKeyAlgorithmUsed
  **/
  @jakarta.annotation.Nullable
  public String getOldKeyAlgorithmUsed() {
    return oldKeyAlgorithmUsed;
  }


  public void setOldKeyAlgorithmUsed(@jakarta.annotation.Nullable String oldKeyAlgorithmUsed) {
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
  }


  public ResignJwsResponse newKeyRequested(@jakarta.annotation.Nullable String newKeyRequested) {
    
    this.newKeyRequested = newKeyRequested;
    return this;
  }

   /**
   * Get newKeyRequested
   * @return newKeyRequested
  **/
  @jakarta.annotation.Nullable
  public String getNewKeyRequested() {
    return newKeyRequested;
  }


  public void setNewKeyRequested(@jakarta.annotation.Nullable String newKeyRequested) {
    this.newKeyRequested = newKeyRequested;
  }


  public ResignJwsResponse newKeyUsed(@jakarta.annotation.Nullable String newKeyUsed) {
    
    this.newKeyUsed = newKeyUsed;
    return this;
  }

   /**
   * Get newKeyUsed
   * @return newKeyUsed
  **/
  @jakarta.annotation.Nullable
  public String getNewKeyUsed() {
    return newKeyUsed;
  }


  public void setNewKeyUsed(@jakarta.annotation.Nullable String newKeyUsed) {
    this.newKeyUsed = newKeyUsed;
  }


  public ResignJwsResponse newKeyAlgorithmUsed(@jakarta.annotation.Nullable String newKeyAlgorithmUsed) {
    
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
    return this;
  }

   /**
   * Get newKeyAlgorithmUsed
   * @return newKeyAlgorithmUsed
  **/
  @jakarta.annotation.Nullable
  public String getNewKeyAlgorithmUsed() {
    return newKeyAlgorithmUsed;
  }


  public void setNewKeyAlgorithmUsed(@jakarta.annotation.Nullable String newKeyAlgorithmUsed) {
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
  }


  /**
   * Stores the caller's list reference as is, so later changes the caller makes to that list show
   * up in this response.
   */
  public ResignJwsResponse warnings(@jakarta.annotation.Nullable List<String> warnings) {
    
    this.warnings = warnings;
    return this;
  }

  /**
   * Creates a list first when warnings is null, so adding never fails on a null list; e.g.
   * setWarnings(null) followed by addWarningsItem("w") leaves ["w"].
   */
  public ResignJwsResponse addWarningsItem(String warningsItem) {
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
  @jakarta.annotation.Nullable
  public List<String> getWarnings() {
    // Returns the internal list itself, so a caller that modifies it changes this response.
    return warnings;
  }


  public void setWarnings(@jakarta.annotation.Nullable List<String> warnings) {
    this.warnings = warnings;
  }


  public ResignJwsResponse migrationMode(@jakarta.annotation.Nullable Boolean migrationMode) {
    
    this.migrationMode = migrationMode;
    return this;
  }

   /**
   * Get migrationMode
   * @return migrationMode
  **/
  @jakarta.annotation.Nullable
  public Boolean getMigrationMode() {
    return migrationMode;
  }


  public void setMigrationMode(@jakarta.annotation.Nullable Boolean migrationMode) {
    this.migrationMode = migrationMode;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, even when all nine fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResignJwsResponse resignJwsResponse = (ResignJwsResponse) o;
    // warnings is compared with List equality: same elements in the same order. An empty list and
    // null are not equal, so a response with cleared warnings differs from a new one.
    return Objects.equals(this.jwsToken, resignJwsResponse.jwsToken) &&
        Objects.equals(this.oldKeyRequested, resignJwsResponse.oldKeyRequested) &&
        Objects.equals(this.oldKeyUsed, resignJwsResponse.oldKeyUsed) &&
        Objects.equals(this.oldKeyAlgorithmUsed, resignJwsResponse.oldKeyAlgorithmUsed) &&
        Objects.equals(this.newKeyRequested, resignJwsResponse.newKeyRequested) &&
        Objects.equals(this.newKeyUsed, resignJwsResponse.newKeyUsed) &&
        Objects.equals(this.newKeyAlgorithmUsed, resignJwsResponse.newKeyAlgorithmUsed) &&
        Objects.equals(this.warnings, resignJwsResponse.warnings) &&
        Objects.equals(this.migrationMode, resignJwsResponse.migrationMode);
  }

  private static <T> boolean equalsNullable(JsonNullable<T> a, JsonNullable<T> b) {
    return a == b || (a != null && b != null && a.isPresent() && b.isPresent() && Objects.deepEquals(a.get(), b.get()));
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, in a fixed order, so equal responses give
    // equal hashes.
    return Objects.hash(jwsToken, oldKeyRequested, oldKeyUsed, oldKeyAlgorithmUsed, newKeyRequested, newKeyUsed, newKeyAlgorithmUsed, warnings, migrationMode);
  }

  private static <T> int hashCodeNullable(JsonNullable<T> a) {
    if (a == null) {
      return 1;
    }
    return a.isPresent() ? Arrays.deepHashCode(new Object[]{a.get()}) : 31;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ResignJwsResponse {\n");
    sb.append("    jwsToken: ").append(toIndentedString(jwsToken)).append("\n");
    sb.append("    oldKeyRequested: ").append(toIndentedString(oldKeyRequested)).append("\n");
    sb.append("    oldKeyUsed: ").append(toIndentedString(oldKeyUsed)).append("\n");
    sb.append("    oldKeyAlgorithmUsed: ").append(toIndentedString(oldKeyAlgorithmUsed)).append("\n");
    sb.append("    newKeyRequested: ").append(toIndentedString(newKeyRequested)).append("\n");
    sb.append("    newKeyUsed: ").append(toIndentedString(newKeyUsed)).append("\n");
    sb.append("    newKeyAlgorithmUsed: ").append(toIndentedString(newKeyAlgorithmUsed)).append("\n");
    // A list prints through its own toString, e.g. [a, b]; a multi-line element would be indented
    // by toIndentedString.
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("    migrationMode: ").append(toIndentedString(migrationMode)).append("\n");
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
    // Indents every line after the first by four spaces so nested multi-line values stay under
    // their label, e.g. "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Filled once by the static block when the class loads: openapiFields holds the nine accepted
   * keys, and openapiRequiredFields is left empty, so validation imposes no required key.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jwsToken");
    openapiFields.add("oldKeyRequested");
    openapiFields.add("oldKeyUsed");
    openapiFields.add("oldKeyAlgorithmUsed");
    openapiFields.add("newKeyRequested");
    openapiFields.add("newKeyUsed");
    openapiFields.add("newKeyAlgorithmUsed");
    openapiFields.add("warnings");
    openapiFields.add("migrationMode");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to ResignJwsResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!ResignJwsResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ResignJwsResponse is not found in the empty JSON string", ResignJwsResponse.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject requires a JSON object at the top level; an array or primitive throws here
      // before any key is checked.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside the nine in openapiFields is rejected, e.g.
        // {"jwsToken":"t","extra":true} fails on `extra`.
        if (!ResignJwsResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ResignJwsResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Each string property accepts an absent key, a JSON null or any primitive; only an object
      // or array throws. For example "oldKeyUsed": [] fails, while "oldKeyUsed": 7 passes.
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
      // ensure the optional json data is an array if present
      if (jsonObj.get("warnings") != null && !jsonObj.get("warnings").isJsonNull() && !jsonObj.get("warnings").isJsonArray()) {
        // Only the outer shape is checked: "warnings": "w" throws here, while ["w"] or null pass
        // on to binding.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `warnings` to be an array in the JSON string but got `%s`", jsonObj.get("warnings").toString()));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings({ "unchecked" })
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson asks the next
       // registered factory.
       if (!ResignJwsResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'ResignJwsResponse' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter returns the next adapter after this factory, so the wrapper can bind
       // fields without recursing into itself.
       final TypeAdapter<ResignJwsResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(ResignJwsResponse.class));

       // Wrapped with nullSafe, so a Java null is written as JSON null and a JSON null reads back
       // as null without reaching validateJsonElement.
       return (TypeAdapter<T>) new TypeAdapter<ResignJwsResponse>() {
           @Override
           public void write(JsonWriter out, ResignJwsResponse value) throws IOException {
             // Builds a JsonObject tree with the delegate first, then writes that tree with the
             // JsonElement adapter.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public ResignJwsResponse read(JsonReader in) throws IOException {
             // Reads the whole value into a tree so validation sees every key before binding; a
             // failed check leaves read as an IllegalArgumentException.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of ResignJwsResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of ResignJwsResponse
  */
  public static ResignJwsResponse fromJson(String jsonString) throws IOException {
    // Parses with the Gson instance from JSON.getGson(); validateJsonElement runs only if that
    // instance has CustomTypeAdapterFactory registered.
    return JSON.getGson().fromJson(jsonString, ResignJwsResponse.class);
  }

 /**
  * Convert an instance of ResignJwsResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson instance, so jwsToken and the other fields are
    // written by whatever adapters it holds.
    return JSON.getGson().toJson(this);
  }
}
