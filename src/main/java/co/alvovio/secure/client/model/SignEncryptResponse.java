/*
 * Holds the result of a sign-then-encrypt call: the final token plus, for each of signing and
 * encryption, the key requested, the key actually used, the algorithm and a list of warnings.
 * Fields are set through chainable methods that return this or through plain setters, read through
 * getters, and compared field by field in equals and hashCode. JSON reads through
 * CustomTypeAdapterFactory first parse into a tree, run validateJsonElement against the static
 * openapiFields and openapiRequiredFields sets, and only then let Gson's delegate adapter bind the
 * fields. Writes skip validation, and fromJson and toJson both use the Gson returned by
 * JSON.getGson().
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SignEncryptResponse {
  /**
   * Each SERIALIZED_NAME_ constant is the JSON key for the field annotated just below it. The same
   * literal strings are repeated in openapiFields and in validateJsonElement, so renaming a key
   * means changing all three places or valid JSON will be rejected.
   */
  public static final String SERIALIZED_NAME_JWE_TOKEN = "jweToken";
  /**
   * Typed as Object, so Gson binds whatever JSON value appears here, whether a string or a nested
   * object. validateJsonElement checks only that the key exists, never its type.
   */
  @SerializedName(SERIALIZED_NAME_JWE_TOKEN)
  private @Nullable Object jweToken = null;

  public static final String SERIALIZED_NAME_SIGN_KEY_REQUESTED = "signKeyRequested";
  @SerializedName(SERIALIZED_NAME_SIGN_KEY_REQUESTED)
  private @Nullable String signKeyRequested;

  public static final String SERIALIZED_NAME_ACTUAL_SIGN_KEY_USED = "actualSignKeyUsed";
  @SerializedName(SERIALIZED_NAME_ACTUAL_SIGN_KEY_USED)
  private @Nullable String actualSignKeyUsed;

  public static final String SERIALIZED_NAME_SIGN_ALGORITHM_USED = "signAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_SIGN_ALGORITHM_USED)
  private @Nullable String signAlgorithmUsed;

  /**
   * Starts as an empty list rather than null, so getSignWarnings on a new instance returns an
   * empty list. A setter or a JSON null can still make it null, which is why addSignWarningsItem
   * checks before appending.
   */
  public static final String SERIALIZED_NAME_SIGN_WARNINGS = "signWarnings";
  @SerializedName(SERIALIZED_NAME_SIGN_WARNINGS)
  private @Nullable List<String> signWarnings = new ArrayList<String>();

  public static final String SERIALIZED_NAME_ENCRYPTION_KEY_REQUESTED = "encryptionKeyRequested";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_KEY_REQUESTED)
  private @Nullable String encryptionKeyRequested;

  public static final String SERIALIZED_NAME_ACTUAL_ENCRYPTION_KEY_USED = "actualEncryptionKeyUsed";
  @SerializedName(SERIALIZED_NAME_ACTUAL_ENCRYPTION_KEY_USED)
  private @Nullable String actualEncryptionKeyUsed;

  public static final String SERIALIZED_NAME_ENCRYPTION_ALGORITHM_USED = "encryptionAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_ALGORITHM_USED)
  private @Nullable String encryptionAlgorithmUsed;

  public static final String SERIALIZED_NAME_ENCRYPTION_WARNINGS = "encryptionWarnings";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_WARNINGS)
  private @Nullable List<String> encryptionWarnings = new ArrayList<String>();

  public SignEncryptResponse jweToken(@Nullable Object jweToken) {
    
    this.jweToken = jweToken;
    return this;
  }

   /**
   * Final sign + encrypt JWE token
   * @return jweToken
  **/
  @jakarta.annotation.Nullable
  
  public Object getJweToken() {
    return jweToken;
  }


  public void setJweToken(@Nullable Object jweToken) {
    this.jweToken = jweToken;
  }


  public SignEncryptResponse signKeyRequested(@Nullable String signKeyRequested) {
    
    this.signKeyRequested = signKeyRequested;
    return this;
  }

   /**
   * Sign key that was requested
   * @return signKeyRequested
  **/
  @jakarta.annotation.Nullable
  
  public String getSignKeyRequested() {
    return signKeyRequested;
  }


  public void setSignKeyRequested(@Nullable String signKeyRequested) {
    this.signKeyRequested = signKeyRequested;
  }


  public SignEncryptResponse actualSignKeyUsed(@Nullable String actualSignKeyUsed) {
    
    this.actualSignKeyUsed = actualSignKeyUsed;
    return this;
  }

   /**
   * Sign key actually used for signing
   * @return actualSignKeyUsed
  **/
  @jakarta.annotation.Nullable
  
  public String getActualSignKeyUsed() {
    return actualSignKeyUsed;
  }


  public void setActualSignKeyUsed(@Nullable String actualSignKeyUsed) {
    this.actualSignKeyUsed = actualSignKeyUsed;
  }


  public SignEncryptResponse signAlgorithmUsed(@Nullable String signAlgorithmUsed) {
    
    this.signAlgorithmUsed = signAlgorithmUsed;
    return this;
  }

   /**
   * Algorithm used for signing
   * @return signAlgorithmUsed
  **/
  @jakarta.annotation.Nullable
  
  public String getSignAlgorithmUsed() {
    return signAlgorithmUsed;
  }


  public void setSignAlgorithmUsed(@Nullable String signAlgorithmUsed) {
    this.signAlgorithmUsed = signAlgorithmUsed;
  }


  /**
   * Stores the caller's list reference as is, so later changes the caller makes to that list show
   * through this object, and passing null clears the field.
   */
  public SignEncryptResponse signWarnings(@Nullable List<String> signWarnings) {
    
    this.signWarnings = signWarnings;
    return this;
  }

  /**
   * Creates the list lazily when it is null, then appends. Duplicates and null items are kept as
   * given. For example, signWarnings(null) followed by addSignWarningsItem("a") leaves ["a"].
   */
  public SignEncryptResponse addSignWarningsItem(String signWarningsItem) {
    if (this.signWarnings == null) {
      this.signWarnings = new ArrayList<String>();
    }
    this.signWarnings.add(signWarningsItem);
    return this;
  }

   /**
   * Warnings from signing
   * @return signWarnings
  **/
  @jakarta.annotation.Nullable
  
  public List<String> getSignWarnings() {
    // Returns the stored list itself, so adding to the result changes this object and its equals
    // and hashCode.
    return signWarnings;
  }


  public void setSignWarnings(@Nullable List<String> signWarnings) {
    this.signWarnings = signWarnings;
  }


  public SignEncryptResponse encryptionKeyRequested(@Nullable String encryptionKeyRequested) {
    
    this.encryptionKeyRequested = encryptionKeyRequested;
    return this;
  }

   /**
   * Encryption key that was requested
   * @return encryptionKeyRequested
  **/
  @jakarta.annotation.Nullable
  
  public String getEncryptionKeyRequested() {
    return encryptionKeyRequested;
  }


  public void setEncryptionKeyRequested(@Nullable String encryptionKeyRequested) {
    this.encryptionKeyRequested = encryptionKeyRequested;
  }


  public SignEncryptResponse actualEncryptionKeyUsed(@Nullable String actualEncryptionKeyUsed) {
    
    this.actualEncryptionKeyUsed = actualEncryptionKeyUsed;
    return this;
  }

   /**
   * Encryption key actually used
   * @return actualEncryptionKeyUsed
  **/
  @jakarta.annotation.Nullable
  
  public String getActualEncryptionKeyUsed() {
    return actualEncryptionKeyUsed;
  }


  public void setActualEncryptionKeyUsed(@Nullable String actualEncryptionKeyUsed) {
    this.actualEncryptionKeyUsed = actualEncryptionKeyUsed;
  }


  public SignEncryptResponse encryptionAlgorithmUsed(@Nullable String encryptionAlgorithmUsed) {
    
    this.encryptionAlgorithmUsed = encryptionAlgorithmUsed;
    return this;
  }

   /**
   * Algorithm used for encryption
   * @return encryptionAlgorithmUsed
  **/
  @jakarta.annotation.Nullable
  
  public String getEncryptionAlgorithmUsed() {
    return encryptionAlgorithmUsed;
  }


  public void setEncryptionAlgorithmUsed(@Nullable String encryptionAlgorithmUsed) {
    this.encryptionAlgorithmUsed = encryptionAlgorithmUsed;
  }


  public SignEncryptResponse encryptionWarnings(@Nullable List<String> encryptionWarnings) {
    
    this.encryptionWarnings = encryptionWarnings;
    return this;
  }

  /**
   * Same lazy-create-then-append rule as addSignWarningsItem, applied to the encryption warnings
   * list.
   */
  public SignEncryptResponse addEncryptionWarningsItem(String encryptionWarningsItem) {
    if (this.encryptionWarnings == null) {
      this.encryptionWarnings = new ArrayList<String>();
    }
    this.encryptionWarnings.add(encryptionWarningsItem);
    return this;
  }

   /**
   * Warnings from encryption
   * @return encryptionWarnings
  **/
  @jakarta.annotation.Nullable
  
  public List<String> getEncryptionWarnings() {
    return encryptionWarnings;
  }


  public void setEncryptionWarnings(@Nullable List<String> encryptionWarnings) {
    this.encryptionWarnings = encryptionWarnings;
  }


  /**
   * Requires the exact same runtime class, so a subclass instance never equals a base instance.
   * Lists compare element by element in order, and an empty list is not equal to null. A new
   * instance therefore differs from one whose warnings were set to null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignEncryptResponse signEncryptResponse = (SignEncryptResponse) o;
    return Objects.equals(this.jweToken, signEncryptResponse.jweToken) &&
        Objects.equals(this.signKeyRequested, signEncryptResponse.signKeyRequested) &&
        Objects.equals(this.actualSignKeyUsed, signEncryptResponse.actualSignKeyUsed) &&
        Objects.equals(this.signAlgorithmUsed, signEncryptResponse.signAlgorithmUsed) &&
        Objects.equals(this.signWarnings, signEncryptResponse.signWarnings) &&
        Objects.equals(this.encryptionKeyRequested, signEncryptResponse.encryptionKeyRequested) &&
        Objects.equals(this.actualEncryptionKeyUsed, signEncryptResponse.actualEncryptionKeyUsed) &&
        Objects.equals(this.encryptionAlgorithmUsed, signEncryptResponse.encryptionAlgorithmUsed) &&
        Objects.equals(this.encryptionWarnings, signEncryptResponse.encryptionWarnings);
  }

  /**
   * Hashes the same nine fields that equals compares, keeping the two consistent. Changing any
   * field changes the hash, so an instance should not be mutated while it sits in a hash-based
   * collection.
   */
  @Override
  public int hashCode() {
    return Objects.hash(jweToken, signKeyRequested, actualSignKeyUsed, signAlgorithmUsed, signWarnings, encryptionKeyRequested, actualEncryptionKeyUsed, encryptionAlgorithmUsed, encryptionWarnings);
  }


  /**
   * Writes one line per field inside a class block. Multi-line field values are passed through
   * toIndentedString so that their continuation lines stay indented under the field name.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SignEncryptResponse {\n");
    sb.append("    jweToken: ").append(toIndentedString(jweToken)).append("\n");
    sb.append("    signKeyRequested: ").append(toIndentedString(signKeyRequested)).append("\n");
    sb.append("    actualSignKeyUsed: ").append(toIndentedString(actualSignKeyUsed)).append("\n");
    sb.append("    signAlgorithmUsed: ").append(toIndentedString(signAlgorithmUsed)).append("\n");
    sb.append("    signWarnings: ").append(toIndentedString(signWarnings)).append("\n");
    sb.append("    encryptionKeyRequested: ").append(toIndentedString(encryptionKeyRequested)).append("\n");
    sb.append("    actualEncryptionKeyUsed: ").append(toIndentedString(actualEncryptionKeyUsed)).append("\n");
    sb.append("    encryptionAlgorithmUsed: ").append(toIndentedString(encryptionAlgorithmUsed)).append("\n");
    sb.append("    encryptionWarnings: ").append(toIndentedString(encryptionWarnings)).append("\n");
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
    // Only line breaks after the first get the extra indent. For example, "a\nb" becomes "a\n
    // b", while a null field prints as the text null.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * validateJsonElement rejects any JSON key missing from openapiFields and requires every key in
   * openapiRequiredFields. Both sets are filled once in the static block below.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jweToken");
    openapiFields.add("signKeyRequested");
    openapiFields.add("actualSignKeyUsed");
    openapiFields.add("signAlgorithmUsed");
    openapiFields.add("signWarnings");
    openapiFields.add("encryptionKeyRequested");
    openapiFields.add("actualEncryptionKeyUsed");
    openapiFields.add("encryptionAlgorithmUsed");
    openapiFields.add("encryptionWarnings");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // jweToken is the only required key. The check only tests that the key is present, so
    // {"jweToken": null} passes the required-field check.
    openapiRequiredFields.add("jweToken");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to SignEncryptResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because the required set is never empty, a null element always throws here, so the code
      // below never receives null. All failures in this method are unchecked
      // IllegalArgumentException, not the declared IOException.
      if (jsonElement == null) {
        if (!SignEncryptResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignEncryptResponse is not found in the empty JSON string", SignEncryptResponse.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, for
      // example a top-level array or string. That happens before any field checks run.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Extra keys are rejected, not ignored. For example, {"jweToken":"x","extra":1} fails on
        // "extra", and the message includes the whole JSON text.
        if (!SignEncryptResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignEncryptResponse` properties. JSON: %s", entry.getKey(),  jsonElement.toString()));
        }
      }

      // check to see if the JSON string contains the required fields
      for (String requiredField : SignEncryptResponse.openapiRequiredFields) {
        // get returns Java null only when the key is absent. An explicit JSON null comes back as
        // JsonNull and satisfies this check.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // String fields must be JSON primitives when present and not null. A number or boolean still
      // passes, while an object or array throws, for example {"signKeyRequested":{}}. For the two
      // warning arrays below, the element types are not checked; the delegate binding handles
      // them.
      if ((jsonObj.get("signKeyRequested") != null && !jsonObj.get("signKeyRequested").isJsonNull()) && !jsonObj.get("signKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signKeyRequested").toString()));
      }
      if ((jsonObj.get("actualSignKeyUsed") != null && !jsonObj.get("actualSignKeyUsed").isJsonNull()) && !jsonObj.get("actualSignKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `actualSignKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("actualSignKeyUsed").toString()));
      }
      if ((jsonObj.get("signAlgorithmUsed") != null && !jsonObj.get("signAlgorithmUsed").isJsonNull()) && !jsonObj.get("signAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("signWarnings") != null && !jsonObj.get("signWarnings").isJsonNull() && !jsonObj.get("signWarnings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("signWarnings").toString()));
      }
      if ((jsonObj.get("encryptionKeyRequested") != null && !jsonObj.get("encryptionKeyRequested").isJsonNull()) && !jsonObj.get("encryptionKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptionKeyRequested").toString()));
      }
      if ((jsonObj.get("actualEncryptionKeyUsed") != null && !jsonObj.get("actualEncryptionKeyUsed").isJsonNull()) && !jsonObj.get("actualEncryptionKeyUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `actualEncryptionKeyUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("actualEncryptionKeyUsed").toString()));
      }
      if ((jsonObj.get("encryptionAlgorithmUsed") != null && !jsonObj.get("encryptionAlgorithmUsed").isJsonNull()) && !jsonObj.get("encryptionAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptionAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("encryptionWarnings") != null && !jsonObj.get("encryptionWarnings").isJsonNull() && !jsonObj.get("encryptionWarnings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("encryptionWarnings").toString()));
      }
  }

  /**
   * Plugged into Gson as a TypeAdapterFactory. Returning null for unrelated types lets Gson try
   * its other factories for them.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!SignEncryptResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'SignEncryptResponse' and its subtypes
       }
       // elementAdapter converts between streams and JsonElement trees. getDelegateAdapter skips
       // this factory and returns the next adapter able to bind SignEncryptResponse, which avoids
       // this adapter calling itself recursively.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<SignEncryptResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignEncryptResponse.class));

       // The nullSafe wrapper reads JSON null as a Java null and writes a null value as JSON null.
       // In both cases the inner read and write are never called, so validateJsonElement does not
       // run for a null.
       return (TypeAdapter<T>) new TypeAdapter<SignEncryptResponse>() {
           @Override
           public void write(JsonWriter out, SignEncryptResponse value) throws IOException {
             // Serializes through the delegate into a tree and then writes that tree. No
             // validation runs on this path.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignEncryptResponse read(JsonReader in) throws IOException {
             // Reading into a tree first lets validateJsonElement inspect the keys and types
             // before anything is bound. Only a tree that passes is handed to the delegate, so an
             // invalid payload never produces an instance.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of SignEncryptResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of SignEncryptResponse
  * @throws IOException if the JSON string is invalid with respect to SignEncryptResponse
  */
  public static SignEncryptResponse fromJson(String jsonString) throws IOException {
    // When the Gson from JSON.getGson() applies CustomTypeAdapterFactory, validation failures here
    // surface as unchecked IllegalArgumentException rather than IOException.
    return JSON.getGson().fromJson(jsonString, SignEncryptResponse.class);
  }

 /**
  * Convert an instance of SignEncryptResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson as fromJson. Output keys come from the
    // @SerializedName values on the fields.
    return JSON.getGson().toJson(this);
  }
}
