/*
 * Holds a request body with four JSON properties (oldJws, newKid, and optional sourceKidOverride
 * and validityDays) and converts it to and from JSON with Gson. Values are set through chained
 * builder-style methods or plain setters, and equals, hashCode and toString all cover the same
 * four fields. On reading, the nested CustomTypeAdapterFactory parses input into a JsonElement
 * tree and runs validateJsonElement against the static openapiFields and openapiRequiredFields
 * sets. Only after that does Gson's next adapter bind the tree to fields. Writing goes the other
 * way, from object to tree to output.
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

public class ResignDetachedJwsStreamRequest {
  public static final String SERIALIZED_NAME_OLD_JWS = "oldJws";
  /**
   * Required on the wire: validateJsonElement rejects input that lacks the oldJws key. The static
   * block and validateJsonElement repeat these key names as string literals instead of using the
   * SERIALIZED_NAME constants, so renaming a key means changing every copy.
   */
  @SerializedName(SERIALIZED_NAME_OLD_JWS)
  @jakarta.annotation.Nonnull
  private String oldJws;

  public static final String SERIALIZED_NAME_NEW_KID = "newKid";
  @SerializedName(SERIALIZED_NAME_NEW_KID)
  @jakarta.annotation.Nonnull
  private String newKid;

  public static final String SERIALIZED_NAME_SOURCE_KID_OVERRIDE = "sourceKidOverride";
  @SerializedName(SERIALIZED_NAME_SOURCE_KID_OVERRIDE)
  @jakarta.annotation.Nullable
  private String sourceKidOverride;

  public static final String SERIALIZED_NAME_VALIDITY_DAYS = "validityDays";
  /**
   * Boxed Long, so an unset value stays null instead of defaulting to 0; the shape of this key is
   * left to Gson's binding step.
   */
  @SerializedName(SERIALIZED_NAME_VALIDITY_DAYS)
  @jakarta.annotation.Nullable
  private Long validityDays;

  public ResignDetachedJwsStreamRequest() {
  }

  /**
   * Fluent form of setOldJws: it assigns and returns this so calls chain, e.g. new
   * ResignDetachedJwsStreamRequest().oldJws(a).newKid(b). The Nonnull annotation is not checked at
   * run time; passing null stores null.
   */
  public ResignDetachedJwsStreamRequest oldJws(@jakarta.annotation.Nonnull String oldJws) {
    
    this.oldJws = oldJws;
    return this;
  }

   /**
   * Get oldJws
   * @return oldJws
  **/
  @jakarta.annotation.Nonnull
  public String getOldJws() {
    return oldJws;
  }


  public void setOldJws(@jakarta.annotation.Nonnull String oldJws) {
    this.oldJws = oldJws;
  }


  public ResignDetachedJwsStreamRequest newKid(@jakarta.annotation.Nonnull String newKid) {
    
    this.newKid = newKid;
    return this;
  }

   /**
   * Get newKid
   * @return newKid
  **/
  @jakarta.annotation.Nonnull
  public String getNewKid() {
    return newKid;
  }


  public void setNewKid(@jakarta.annotation.Nonnull String newKid) {
    this.newKid = newKid;
  }


  public ResignDetachedJwsStreamRequest sourceKidOverride(@jakarta.annotation.Nullable String sourceKidOverride) {
    
    this.sourceKidOverride = sourceKidOverride;
    return this;
  }

   /**
   * Get sourceKidOverride
   * @return sourceKidOverride
  **/
  @jakarta.annotation.Nullable
  public String getSourceKidOverride() {
    return sourceKidOverride;
  }


  public void setSourceKidOverride(@jakarta.annotation.Nullable String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
  }


  public ResignDetachedJwsStreamRequest validityDays(@jakarta.annotation.Nullable Long validityDays) {
    
    this.validityDays = validityDays;
    return this;
  }

   /**
   * Get validityDays
   * @return validityDays
  **/
  @jakarta.annotation.Nullable
  public Long getValidityDays() {
    return validityDays;
  }


  public void setValidityDays(@jakarta.annotation.Nullable Long validityDays) {
    this.validityDays = validityDays;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, even with identical field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResignDetachedJwsStreamRequest resignDetachedJwsStreamRequest = (ResignDetachedJwsStreamRequest) o;
    return Objects.equals(this.oldJws, resignDetachedJwsStreamRequest.oldJws) &&
        Objects.equals(this.newKid, resignDetachedJwsStreamRequest.newKid) &&
        Objects.equals(this.sourceKidOverride, resignDetachedJwsStreamRequest.sourceKidOverride) &&
        Objects.equals(this.validityDays, resignDetachedJwsStreamRequest.validityDays);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the four fields that equals compares, so equal requests give equal hashes;
    // Objects.hash accepts null entries.
    return Objects.hash(oldJws, newKid, sourceKidOverride, validityDays);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ResignDetachedJwsStreamRequest {\n");
    sb.append("    oldJws: ").append(toIndentedString(oldJws)).append("\n");
    sb.append("    newKid: ").append(toIndentedString(newKid)).append("\n");
    sb.append("    sourceKidOverride: ").append(toIndentedString(sourceKidOverride)).append("\n");
    sb.append("    validityDays: ").append(toIndentedString(validityDays)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text "null" instead of throwing.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so a multi-line value lines up under its
    // label, e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Filled once by the static block when the class loads and read by validateJsonElement:
   * openapiFields lists every accepted key, openapiRequiredFields the keys that must be present.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("oldJws");
    openapiFields.add("newKid");
    openapiFields.add("sourceKidOverride");
    openapiFields.add("validityDays");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("oldJws");
    openapiRequiredFields.add("newKid");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to ResignDetachedJwsStreamRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because openapiRequiredFields is non-empty, a null element always throws here and never
      // reaches getAsJsonObject below.
      if (jsonElement == null) {
        if (!ResignDetachedJwsStreamRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ResignDetachedJwsStreamRequest is not found in the empty JSON string", ResignDetachedJwsStreamRequest.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws if the top-level value is an array or primitive, so input such as
      // ["x"] fails before any key is examined.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected before required keys are checked, so {"extra":1} reports
        // `extra` rather than the missing oldJws.
        if (!ResignDetachedJwsStreamRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ResignDetachedJwsStreamRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : ResignDetachedJwsStreamRequest.openapiRequiredFields) {
        // get returns Java null only when the key is absent. {"oldJws":null,"newKid":"k"} passes
        // this loop because the value is a JsonNull, and then fails the primitive check for oldJws
        // below.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // A string passes, and so do a number or boolean such as "oldJws": 5, since isJsonPrimitive
      // treats them alike.
      if (!jsonObj.get("oldJws").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldJws` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldJws").toString()));
      }
      if (!jsonObj.get("newKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKid").toString()));
      }
      // For this optional key an absent key or an explicit JSON null is accepted; only an object
      // or array value throws, e.g. "sourceKidOverride": {}.
      if ((jsonObj.get("sourceKidOverride") != null && !jsonObj.get("sourceKidOverride").isJsonNull()) && !jsonObj.get("sourceKidOverride").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `sourceKidOverride` to be a primitive type in the JSON string but got `%s`", jsonObj.get("sourceKidOverride").toString()));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings({ "unchecked" })
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson asks the next
       // registered factory.
       if (!ResignDetachedJwsStreamRequest.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'ResignDetachedJwsStreamRequest' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class, so the
       // wrapper below can bind fields without calling itself again.
       final TypeAdapter<ResignDetachedJwsStreamRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(ResignDetachedJwsStreamRequest.class));

       // Wrapped with nullSafe, so a Java null is written as JSON null and a JSON null reads back
       // as null without calling read or validateJsonElement.
       return (TypeAdapter<T>) new TypeAdapter<ResignDetachedJwsStreamRequest>() {
           @Override
           public void write(JsonWriter out, ResignDetachedJwsStreamRequest value) throws IOException {
             // Builds a JsonObject tree with the delegate first, then streams that tree through
             // the JsonElement adapter.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public ResignDetachedJwsStreamRequest read(JsonReader in) throws IOException {
             // The whole value is read into a tree so it can be validated before binding; a
             // validation failure leaves read as an IllegalArgumentException.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of ResignDetachedJwsStreamRequest given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of ResignDetachedJwsStreamRequest
  */
  public static ResignDetachedJwsStreamRequest fromJson(String jsonString) throws IOException {
    // Parses with the Gson instance from JSON.getGson(); validateJsonElement runs only if that
    // instance has CustomTypeAdapterFactory registered.
    return JSON.getGson().fromJson(jsonString, ResignDetachedJwsStreamRequest.class);
  }

 /**
  * Convert an instance of ResignDetachedJwsStreamRequest to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson instance, so the output follows the adapters that
    // instance has registered.
    return JSON.getGson().toJson(this);
  }
}
