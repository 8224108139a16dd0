/*
 * Holds a cryptographic key policy as eleven nullable properties: details for a current key and a
 * new key, plus a migration flag. Each property is mapped to a snake_case JSON key through its
 * SERIALIZED_NAME constant. When Gson reads JSON through the nested factory, it parses the input
 * into a tree and checks it with validateJsonElement. That check uses the static key sets filled
 * in the static block. Only then is the tree bound to an instance by Gson's delegate adapter.
 * fromJson and toJson route through the shared Gson from JSON.getGson(), and the properties can be
 * set either by chained fluent calls or by plain setters.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Cryptographic key policy information.
 */
public class CryptoPolicyInfo {
  public static final String SERIALIZED_NAME_CURRENT_KEY_REQUESTED = "current_key_requested";
  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_REQUESTED)
  @jakarta.annotation.Nullable
  private String currentKeyRequested;

  public static final String SERIALIZED_NAME_CURRENT_KEY_USED = "current_key_used";
  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_USED)
  @jakarta.annotation.Nullable
  private String currentKeyUsed;

  public static final String SERIALIZED_NAME_CURRENT_KEY_ALGORITHM = "current_key_algorithm";
  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_ALGORITHM)
  @jakarta.annotation.Nullable
  private String currentKeyAlgorithm;

  /**
   * Boxed Integer, so a key missing from the JSON leaves null here rather than 0.
   */
  public static final String SERIALIZED_NAME_CURRENT_KEY_EXP_WARN_DAYS = "current_key_exp_warn_days";
  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_EXP_WARN_DAYS)
  @jakarta.annotation.Nullable
  private Integer currentKeyExpWarnDays;

  public static final String SERIALIZED_NAME_CURRENT_KEY_USAGE_WARN = "current_key_usage_warn";
  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_USAGE_WARN)
  @jakarta.annotation.Nullable
  private Integer currentKeyUsageWarn;

  public static final String SERIALIZED_NAME_NEW_KEY_REQUESTED = "new_key_requested";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_REQUESTED)
  @jakarta.annotation.Nullable
  private String newKeyRequested;

  public static final String SERIALIZED_NAME_NEW_KEY_USED = "new_key_used";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_USED)
  @jakarta.annotation.Nullable
  private String newKeyUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_ALGORITHM = "new_key_algorithm";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_ALGORITHM)
  @jakarta.annotation.Nullable
  private String newKeyAlgorithm;

  public static final String SERIALIZED_NAME_NEW_KEY_EXP_WARN_DAYS = "new_key_exp_warn_days";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_EXP_WARN_DAYS)
  @jakarta.annotation.Nullable
  private Integer newKeyExpWarnDays;

  public static final String SERIALIZED_NAME_NEW_KEY_USAGE_WARN = "new_key_usage_warn";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_USAGE_WARN)
  @jakarta.annotation.Nullable
  private Integer newKeyUsageWarn;

  /**
   * Boxed Boolean, so the flag has three states: true, false, and null when the key is absent.
   */
  public static final String SERIALIZED_NAME_MIGRATION_MODE = "migration_mode";
  @SerializedName(SERIALIZED_NAME_MIGRATION_MODE)
  @jakarta.annotation.Nullable
  private Boolean migrationMode;

  /**
   * Gson's reflective delegate adapter can build instances through this no-arg constructor, and
   * every field starts null until JSON values are assigned.
   */
  public CryptoPolicyInfo() {
  }

  /**
   * Fluent setter that stores the value and returns this, so calls chain, e.g. new
   * CryptoPolicyInfo().currentKeyRequested(a).migrationMode(true). No validation is done, and
   * passing null clears the field.
   */
  public CryptoPolicyInfo currentKeyRequested(@jakarta.annotation.Nullable String currentKeyRequested) {
    
    
    
    
    
    
    this.currentKeyRequested = currentKeyRequested;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getCurrentKeyRequested() {
    return currentKeyRequested;
  }


  /**
   * Void counterpart of the fluent method above; it writes the same field with the same lack of
   * checks.
   */
  public void setCurrentKeyRequested(@jakarta.annotation.Nullable String currentKeyRequested) {
    
    
    
    
    
    
    this.currentKeyRequested = currentKeyRequested;
  }


  public CryptoPolicyInfo currentKeyUsed(@jakarta.annotation.Nullable String currentKeyUsed) {
    
    
    
    this.currentKeyUsed = currentKeyUsed;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getCurrentKeyUsed() {
    return currentKeyUsed;
  }


  public void setCurrentKeyUsed(@jakarta.annotation.Nullable String currentKeyUsed) {
    
    
    
    this.currentKeyUsed = currentKeyUsed;
  }


  public CryptoPolicyInfo currentKeyAlgorithm(@jakarta.annotation.Nullable String currentKeyAlgorithm) {
    
    
    
    
    
    
    
    this.currentKeyAlgorithm = currentKeyAlgorithm;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getCurrentKeyAlgorithm() {
    return currentKeyAlgorithm;
  }


  public void setCurrentKeyAlgorithm(@jakarta.annotation.Nullable String currentKeyAlgorithm) {
    
    
    
    
    
    
    
    this.currentKeyAlgorithm = currentKeyAlgorithm;
  }


  /**
   * No range check is made here, so zero or negative day counts are stored exactly as given.
   */
  public CryptoPolicyInfo currentKeyExpWarnDays(@jakarta.annotation.Nullable Integer currentKeyExpWarnDays) {
    
    
    
    this.currentKeyExpWarnDays = currentKeyExpWarnDays;
    return this;
  }

  @jakarta.annotation.Nullable
  public Integer getCurrentKeyExpWarnDays() {
    return currentKeyExpWarnDays;
  }


  public void setCurrentKeyExpWarnDays(@jakarta.annotation.Nullable Integer currentKeyExpWarnDays) {
    
    
    
    this.currentKeyExpWarnDays = currentKeyExpWarnDays;
  }


  /**
   * Like the other Integer properties, any value including null is stored unchanged.
   */
  public CryptoPolicyInfo currentKeyUsageWarn(@jakarta.annotation.Nullable Integer currentKeyUsageWarn) {
    
    
    
    this.currentKeyUsageWarn = currentKeyUsageWarn;
    return this;
  }

  @jakarta.annotation.Nullable
  public Integer getCurrentKeyUsageWarn() {
    return currentKeyUsageWarn;
  }


  public void setCurrentKeyUsageWarn(@jakarta.annotation.Nullable Integer currentKeyUsageWarn) {
    
    
    
    this.currentKeyUsageWarn = currentKeyUsageWarn;
  }


  public CryptoPolicyInfo newKeyRequested(@jakarta.annotation.Nullable String newKeyRequested) {
    
    
    
    
    
    
    this.newKeyRequested = newKeyRequested;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getNewKeyRequested() {
    return newKeyRequested;
  }


  public void setNewKeyRequested(@jakarta.annotation.Nullable String newKeyRequested) {
    
    
    
    
    
    
    this.newKeyRequested = newKeyRequested;
  }


  public CryptoPolicyInfo newKeyUsed(@jakarta.annotation.Nullable String newKeyUsed) {
    
    
    
    this.newKeyUsed = newKeyUsed;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getNewKeyUsed() {
    return newKeyUsed;
  }


  public void setNewKeyUsed(@jakarta.annotation.Nullable String newKeyUsed) {
    
    
    
    this.newKeyUsed = newKeyUsed;
  }


  public CryptoPolicyInfo newKeyAlgorithm(@jakarta.annotation.Nullable String newKeyAlgorithm) {
    
    
    
    
    
    
    
    this.newKeyAlgorithm = newKeyAlgorithm;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getNewKeyAlgorithm() {
    return newKeyAlgorithm;
  }


  public void setNewKeyAlgorithm(@jakarta.annotation.Nullable String newKeyAlgorithm) {
    
    
    
    
    
    
    
    this.newKeyAlgorithm = newKeyAlgorithm;
  }


  public CryptoPolicyInfo newKeyExpWarnDays(@jakarta.annotation.Nullable Integer newKeyExpWarnDays) {
    
    
    
    this.newKeyExpWarnDays = newKeyExpWarnDays;
    return this;
  }

  @jakarta.annotation.Nullable
  public Integer getNewKeyExpWarnDays() {
    return newKeyExpWarnDays;
  }


  public void setNewKeyExpWarnDays(@jakarta.annotation.Nullable Integer newKeyExpWarnDays) {
    
    
    
    this.newKeyExpWarnDays = newKeyExpWarnDays;
  }


  public CryptoPolicyInfo newKeyUsageWarn(@jakarta.annotation.Nullable Integer newKeyUsageWarn) {
    
    
    
    this.newKeyUsageWarn = newKeyUsageWarn;
    return this;
  }

  @jakarta.annotation.Nullable
  public Integer getNewKeyUsageWarn() {
    return newKeyUsageWarn;
  }


  public void setNewKeyUsageWarn(@jakarta.annotation.Nullable Integer newKeyUsageWarn) {
    
    
    
    this.newKeyUsageWarn = newKeyUsageWarn;
  }


  /**
   * Passing null resets the flag to the unset third state, which equals and hashCode treat as
   * distinct from false.
   */
  public CryptoPolicyInfo migrationMode(@jakarta.annotation.Nullable Boolean migrationMode) {
    
    
    
    this.migrationMode = migrationMode;
    return this;
  }

  @jakarta.annotation.Nullable
  public Boolean getMigrationMode() {
    return migrationMode;
  }


  public void setMigrationMode(@jakarta.annotation.Nullable Boolean migrationMode) {
    
    
    
    this.migrationMode = migrationMode;
  }


  @Override
  public boolean equals(Object o) {
    // Identity shortcut; skips the field comparison when both references are the same object.
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, even when every field matches. This keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CryptoPolicyInfo cryptoPolicyInfo = (CryptoPolicyInfo) o;
    // Compares all eleven fields with Objects.equals, so two null fields count as equal, and a
    // null on one side only counts as a difference.
    return Objects.equals(this.currentKeyRequested, cryptoPolicyInfo.currentKeyRequested) &&
        Objects.equals(this.currentKeyUsed, cryptoPolicyInfo.currentKeyUsed) &&
        Objects.equals(this.currentKeyAlgorithm, cryptoPolicyInfo.currentKeyAlgorithm) &&
        Objects.equals(this.currentKeyExpWarnDays, cryptoPolicyInfo.currentKeyExpWarnDays) &&
        Objects.equals(this.currentKeyUsageWarn, cryptoPolicyInfo.currentKeyUsageWarn) &&
        Objects.equals(this.newKeyRequested, cryptoPolicyInfo.newKeyRequested) &&
        Objects.equals(this.newKeyUsed, cryptoPolicyInfo.newKeyUsed) &&
        Objects.equals(this.newKeyAlgorithm, cryptoPolicyInfo.newKeyAlgorithm) &&
        Objects.equals(this.newKeyExpWarnDays, cryptoPolicyInfo.newKeyExpWarnDays) &&
        Objects.equals(this.newKeyUsageWarn, cryptoPolicyInfo.newKeyUsageWarn) &&
        Objects.equals(this.migrationMode, cryptoPolicyInfo.migrationMode);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields that equals compares, so equal objects get equal hashes. A new
    // field must be added here and in equals together.
    return Objects.hash(currentKeyRequested, currentKeyUsed, currentKeyAlgorithm, currentKeyExpWarnDays, currentKeyUsageWarn, newKeyRequested, newKeyUsed, newKeyAlgorithm, newKeyExpWarnDays, newKeyUsageWarn, migrationMode);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one property per line. For example, with only migrationMode
    // set to true, the body shows "migrationMode: true" and "null" for the other ten properties.
    StringBuilder sb = new StringBuilder();
    sb.append("class CryptoPolicyInfo {\n");
    sb.append("    currentKeyRequested: ").append(toIndentedString(currentKeyRequested)).append("\n");
    sb.append("    currentKeyUsed: ").append(toIndentedString(currentKeyUsed)).append("\n");
    sb.append("    currentKeyAlgorithm: ").append(toIndentedString(currentKeyAlgorithm)).append("\n");
    sb.append("    currentKeyExpWarnDays: ").append(toIndentedString(currentKeyExpWarnDays)).append("\n");
    sb.append("    currentKeyUsageWarn: ").append(toIndentedString(currentKeyUsageWarn)).append("\n");
    sb.append("    newKeyRequested: ").append(toIndentedString(newKeyRequested)).append("\n");
    sb.append("    newKeyUsed: ").append(toIndentedString(newKeyUsed)).append("\n");
    sb.append("    newKeyAlgorithm: ").append(toIndentedString(newKeyAlgorithm)).append("\n");
    sb.append("    newKeyExpWarnDays: ").append(toIndentedString(newKeyExpWarnDays)).append("\n");
    sb.append("    newKeyUsageWarn: ").append(toIndentedString(newKeyUsageWarn)).append("\n");
    sb.append("    migrationMode: ").append(toIndentedString(migrationMode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the text null instead of throwing from toString.
    if (o == null) {
      return "null";
    }
    // Indents any embedded newline by four spaces so multi-line values stay aligned under their
    // label, e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Public, static and mutable sets. validateJsonElement reads them on every call, so changing
   * their contents at runtime changes which JSON is accepted.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These literals must match the SERIALIZED_NAME constants. A key left out here makes
    // validateJsonElement reject any JSON that contains it, even though the field exists.
    openapiFields.add("current_key_requested");
    openapiFields.add("current_key_used");
    openapiFields.add("current_key_algorithm");
    openapiFields.add("current_key_exp_warn_days");
    openapiFields.add("current_key_usage_warn");
    openapiFields.add("new_key_requested");
    openapiFields.add("new_key_used");
    openapiFields.add("new_key_algorithm");
    openapiFields.add("new_key_exp_warn_days");
    openapiFields.add("new_key_usage_warn");
    openapiFields.add("migration_mode");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>(0);
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to CryptoPolicyInfo
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!CryptoPolicyInfo.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in CryptoPolicyInfo is not found in the empty JSON string", CryptoPolicyInfo.openapiRequiredFields.toString()));
        }
      }

      // A JSON array or primitive here makes getAsJsonObject throw IllegalStateException rather
      // than the IllegalArgumentException thrown by the checks below.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Strict key check: the first key not in openapiFields rejects the whole document. For
        // example, {"current_key_used":"k","extra":1} fails on "extra", and the message includes
        // the full JSON.
        if (!CryptoPolicyInfo.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `CryptoPolicyInfo` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        // Only the six String properties are type-checked below. The Integer and Boolean
        // properties are left to the delegate adapter when the tree is bound.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Passes when the key is missing or holds JSON null, and throws only when the value is an
      // object or array, e.g. {"current_key_requested":{}}. A primitive such as a number or
      // boolean passes this check.
      if ((jsonObj.get("current_key_requested") != null && !jsonObj.get("current_key_requested").isJsonNull()) && !jsonObj.get("current_key_requested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `current_key_requested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("current_key_requested").toString()));
      }
      if ((jsonObj.get("current_key_used") != null && !jsonObj.get("current_key_used").isJsonNull()) && !jsonObj.get("current_key_used").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `current_key_used` to be a primitive type in the JSON string but got `%s`", jsonObj.get("current_key_used").toString()));
      }
      if ((jsonObj.get("current_key_algorithm") != null && !jsonObj.get("current_key_algorithm").isJsonNull()) && !jsonObj.get("current_key_algorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `current_key_algorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("current_key_algorithm").toString()));
      }
      if ((jsonObj.get("new_key_requested") != null && !jsonObj.get("new_key_requested").isJsonNull()) && !jsonObj.get("new_key_requested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `new_key_requested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("new_key_requested").toString()));
      }
      if ((jsonObj.get("new_key_used") != null && !jsonObj.get("new_key_used").isJsonNull()) && !jsonObj.get("new_key_used").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `new_key_used` to be a primitive type in the JSON string but got `%s`", jsonObj.get("new_key_used").toString()));
      }
      if ((jsonObj.get("new_key_algorithm") != null && !jsonObj.get("new_key_algorithm").isJsonNull()) && !jsonObj.get("new_key_algorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `new_key_algorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("new_key_algorithm").toString()));
      }
  }

  /**
   * Registered with Gson so that reading a CryptoPolicyInfo goes through validation before
   * binding; writing goes through the delegate without checks.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson tries its next
       // factory.
       if (!CryptoPolicyInfo.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'CryptoPolicyInfo' and its subtypes
       }
       // elementAdapter parses raw input into a JsonElement tree. The delegate obtained next is
       // the adapter Gson would use without this factory, which avoids recursing back into it.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<CryptoPolicyInfo> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(CryptoPolicyInfo.class));

       // nullSafe makes JSON null read as a null reference and a null value write as JSON null,
       // without calling the read or write methods below.
       return (TypeAdapter<T>) new TypeAdapter<CryptoPolicyInfo>() {
           @Override
           public void write(JsonWriter out, CryptoPolicyInfo value) throws IOException {
             // Serializes through the delegate into a tree and then writes that tree; no
             // validation runs on output.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public CryptoPolicyInfo read(JsonReader in) throws IOException {
             // The whole value is parsed into a tree first, so validation can inspect every key
             // before any object is created.
             JsonElement jsonElement = elementAdapter.read(in);
             // Must run before fromJsonTree: a rejected document throws here and never yields a
             // partially bound instance.
             validateJsonElement(jsonElement);
             // Binds the already validated tree with the reflective delegate, filling fields by
             // their SerializedName keys.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  /**
   * Create an instance of CryptoPolicyInfo given a JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CryptoPolicyInfo
   */
  public static CryptoPolicyInfo fromJson(String jsonString) throws IOException {
    // Uses the shared Gson instance from JSON.getGson(), so validation runs only if that instance
    // has this class's factory registered.
    return JSON.getGson().fromJson(jsonString, CryptoPolicyInfo.class);
  }

  /**
   * Convert an instance of CryptoPolicyInfo to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serializes this instance with the same shared Gson instance used by fromJson.
    return JSON.getGson().toJson(this);
  }
}
