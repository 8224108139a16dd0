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

/**
 * Response from EcnryptDataJWE request
 */
@jakarta.annotation.Generated(value = "org.openapitools.codegen.languages.JavaClientCodegen")
public class EncryptJweResponse {
  public static final String SERIALIZED_NAME_JWE_TOKEN = "jweToken";
  @SerializedName(SERIALIZED_NAME_JWE_TOKEN)
  @jakarta.annotation.Nullable
  private Object jweToken = null;

  public static final String SERIALIZED_NAME_KEY_REQUESTED = "keyRequested";
  @SerializedName(SERIALIZED_NAME_KEY_REQUESTED)
  @jakarta.annotation.Nonnull
  private String keyRequested;

  public static final String SERIALIZED_NAME_ACTUAL_KEY_USED = "actualKeyUsed";
  @SerializedName(SERIALIZED_NAME_ACTUAL_KEY_USED)
  @jakarta.annotation.Nonnull
  private String actualKeyUsed;

  public static final String SERIALIZED_NAME_ALGORITHM_USED = "algorithmUsed";
  @SerializedName(SERIALIZED_NAME_ALGORITHM_USED)
  @jakarta.annotation.Nonnull
  private String algorithmUsed;

  public static final String SERIALIZED_NAME_WARNINGS = "warnings";
  @SerializedName(SERIALIZED_NAME_WARNINGS)
  @jakarta.annotation.Nonnull
  private List<String> warnings = new ArrayList<>();

  public EncryptJweResponse() {
  }

  public EncryptJweResponse jweToken(@jakarta.annotation.Nullable Object jweToken) {
    this.jweToken = jweToken;
    return this;
  }

  /**
   * Encrypted data token
   * @return jweToken
   */
  @jakarta.annotation.Nullable
  public Object getJweToken() {
    return jweToken;
  }

  public void setJweToken(@jakarta.annotation.Nullable Object jweToken) {
    this.jweToken = jweToken;
  }


  public EncryptJweResponse keyRequested(@jakarta.annotation.Nonnull String keyRequested) {
    this.keyRequested = keyRequested;
    return this;
  }

  /**
   * The public key ID requested
   * @return keyRequested
   */
  @jakarta.annotation.Nonnull
  public String getKeyRequested() {
    return keyRequested;
  }

  public void setKeyRequested(@jakarta.annotation.Nonnull String keyRequested) {
    this.keyRequested = keyRequested;
  }


  public EncryptJweResponse actualKeyUsed(@jakarta.annotation.Nonnull String actualKeyUsed) {
    this.actualKeyUsed = actualKeyUsed;
    return this;
  }

  /**
   * Detail which key was used to encrypt
   * @return actualKeyUsed
   */
  @jakarta.annotation.Nonnull
  public String getActualKeyUsed() {
    return actualKeyUsed;
  }

  public void setActualKeyUsed(@jakarta.annotation.Nonnull String actualKeyUsed) {
    this.actualKeyUsed = actualKeyUsed;
  }


  public EncryptJweResponse algorithmUsed(@jakarta.annotation.Nonnull String algorithmUsed) {
    this.algorithmUsed = algorithmUsed;
    return this;
  }

  /**
   * Algorithm used
   * @return algorithmUsed
   */
  @jakarta.annotation.Nonnull
  public String getAlgorithmUsed() {
    return algorithmUsed;
  }

  public void setAlgorithmUsed(@jakarta.annotation.Nonnull String algorithmUsed) {
    this.algorithmUsed = algorithmUsed;
  }


  public EncryptJweResponse warnings(@jakarta.annotation.Nonnull List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  public EncryptJweResponse addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

  /**
   * Any warnings
   * @return warnings
   */
  @jakarta.annotation.Nonnull
  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(@jakarta.annotation.Nonnull List<String> warnings) {
    this.warnings = warnings;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EncryptJweResponse encryptJweResponse = (EncryptJweResponse) o;
    return Objects.equals(this.jweToken, encryptJweResponse.jweToken) &&
        Objects.equals(this.keyRequested, encryptJweResponse.keyRequested) &&
        Objects.equals(this.actualKeyUsed, encryptJweResponse.actualKeyUsed) &&
        Objects.equals(this.algorithmUsed, encryptJweResponse.algorithmUsed) &&
        Objects.equals(this.warnings, encryptJweResponse.warnings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jweToken, keyRequested, actualKeyUsed, algorithmUsed, warnings);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EncryptJweResponse {\n");
    sb.append("    jweToken: ").append(toIndentedString(jweToken)).append("\n");
    sb.append("    keyRequested: ").append(toIndentedString(keyRequested)).append("\n");
    sb.append("    actualKeyUsed: ").append(toIndentedString(actualKeyUsed)).append("\n");
    sb.append("    algorithmUsed: ").append(toIndentedString(algorithmUsed)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }


  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jweToken");
    openapiFields.add("keyRequested");
    openapiFields.add("actualKeyUsed");
    openapiFields.add("algorithmUsed");
    openapiFields.add("warnings");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("jweToken");
    openapiRequiredFields.add("keyRequested");
    openapiRequiredFields.add("actualKeyUsed");
    openapiRequiredFields.add("algorithmUsed");
    openapiRequiredFields.add("warnings");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to EncryptJweResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!EncryptJweResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in EncryptJweResponse is not found in the empty JSON string", EncryptJweResponse.openapiRequiredFields.toString()));
        }
      }

      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        if (!EncryptJweResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `EncryptJweResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : EncryptJweResponse.openapiRequiredFields) {
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      if (!jsonObj.get("keyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `keyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("keyRequested").toString()));
      }
      if (!jsonObj.get("actualKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `actualKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("actualKeyUsed").toString()));
      }
      if (!jsonObj.get("algorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `algorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("algorithmUsed").toString()));
      }
      // ensure the json data is an array
      if (jsonObj.get("warnings") == null) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `linkedContent` to be an array in the JSON string but got `null`"));
      }
      if (!jsonObj.get("warnings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `warnings` to be an array in the JSON string but got `%s`", jsonObj.get("warnings").toString()));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!EncryptJweResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'EncryptJweResponse' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<EncryptJweResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(EncryptJweResponse.class));

       return (TypeAdapter<T>) new TypeAdapter<EncryptJweResponse>() {
           @Override
           public void write(JsonWriter out, EncryptJweResponse value) throws IOException {
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public EncryptJweResponse read(JsonReader in) throws IOException {
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of EncryptJweResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of EncryptJweResponse
  * @throws IOException if the JSON string is invalid with respect to EncryptJweResponse
  */
  public static EncryptJweResponse fromJson(String jsonString) throws IOException {
    return JSON.getGson().fromJson(jsonString, EncryptJweResponse.class);
  }

 /**
  * Convert an instance of EncryptJweResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
