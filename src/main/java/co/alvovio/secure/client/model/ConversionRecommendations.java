/*
 * Holds a conversion recommendation as a JSON-mapped model: a migration path, a list of
 * RequiredKey entries, a complexity level and a phase availability, each optional. Each of the
 * three nested enums keeps its JSON string apart from its constant name and has its own Gson
 * adapter that writes that string and reads it back by exact match. validateJsonElement checks a
 * parsed JSON tree against the known field names and kinds, and delegates to the enum and
 * RequiredKey validators. CustomTypeAdapterFactory puts that check into reading: the whole element
 * is read, validated, and only then bound to an object. fromJson and toJson both go through the
 * Gson instance returned by JSON.getGson().
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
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

/**
 * Conversion recommendations and migration path
 */
public class ConversionRecommendations {
  /**
   * Recommended migration path
   */
  @JsonAdapter(MigrationPathEnum.Adapter.class)
  public enum MigrationPathEnum {
    /**
     * Each constant carries its JSON string as a separate argument, so renaming a constant leaves
     * the wire format unchanged as long as the string argument stays the same.
     */
    CONVERT_TO_JWS_COMPACT("CONVERT_TO_JWS_COMPACT"),
    
    CONVERT_TO_JWE_COMPACT("CONVERT_TO_JWE_COMPACT"),
    
    CONVERT_TO_JWE_JWS_COMPACT("CONVERT_TO_JWE_JWS_COMPACT"),
    
    CONVERT_TO_JWS_JSON("CONVERT_TO_JWS_JSON"),
    
    CONVERT_TO_JWE_JSON("CONVERT_TO_JWE_JSON"),
    
    CONVERT_TO_JWE_JWS_JSON("CONVERT_TO_JWE_JWS_JSON");

    /**
     * The JSON text for this constant, and the only thing fromValue compares against.
     */
    private String value;

    MigrationPathEnum(String value) {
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
     * Convert the given input into an enum
     * @param input The string corresponding to a enum
     * @return The enum
     * @throws IllegalArgumentException if the string has illegal value
     */
    public static MigrationPathEnum fromValue(String input) {
      // Linear, case-sensitive search over all constants: "CONVERT_TO_JWE_JSON" matches, but
      // "convert_to_jwe_json" does not. A null input equals no value, so it also reaches the
      // throw, giving "Unexpected value 'null'".
      for (MigrationPathEnum b : MigrationPathEnum.values()) {
        if (b.value.equals(input)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + input + "'");
    }

    public static class Adapter extends TypeAdapter<MigrationPathEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final MigrationPathEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public MigrationPathEnum read(final JsonReader jsonReader) throws IOException {
        // nextString also accepts a bare number token and returns it as text, so a numeric value
        // is read here and then rejected by fromValue.
        Object value = jsonReader.nextString();
        return MigrationPathEnum.fromValue((String) value);
      }
    }

    /**
     * Returns nothing and only signals failure: an unknown string makes fromValue throw
     * IllegalArgumentException, not the declared IOException. The caller has already ensured the
     * element is a non-null primitive.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      MigrationPathEnum.fromValue(value);
    }
  }

  /**
   * The JSON key constants match the strings in openapiFields and in validateJsonElement, so a key
   * must be changed in all three places together.
   */
  public static final String SERIALIZED_NAME_MIGRATION_PATH = "migrationPath";
  @SerializedName(SERIALIZED_NAME_MIGRATION_PATH)
  @Nullable
  private MigrationPathEnum migrationPath;

  public static final String SERIALIZED_NAME_REQUIRED_KEYS = "requiredKeys";
  /**
   * Starts as an empty list rather than null, so a new instance serializes this key as an empty
   * array, and equals treats it as different from an instance whose list was set to null.
   */
  @SerializedName(SERIALIZED_NAME_REQUIRED_KEYS)
  @Nullable
  private List<RequiredKey> requiredKeys = new ArrayList<>();

  /**
   * Estimated complexity level
   */
  @JsonAdapter(EstimatedComplexityEnum.Adapter.class)
  public enum EstimatedComplexityEnum {
    /**
     * Same string-backed pattern as MigrationPathEnum; each JSON string is the constant's own
     * name.
     */
    LOW("LOW"),
    
    MEDIUM("MEDIUM"),
    
    HIGH("HIGH");

    private String value;

    EstimatedComplexityEnum(String value) {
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
     * Convert the given input into an enum
     * @param input The string corresponding to a enum
     * @return The enum
     * @throws IllegalArgumentException if the string has illegal value
     */
    public static EstimatedComplexityEnum fromValue(String input) {
      // Exact-match lookup: "low" or "Low" throws IllegalArgumentException.
      for (EstimatedComplexityEnum b : EstimatedComplexityEnum.values()) {
        if (b.value.equals(input)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + input + "'");
    }

    public static class Adapter extends TypeAdapter<EstimatedComplexityEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final EstimatedComplexityEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public EstimatedComplexityEnum read(final JsonReader jsonReader) throws IOException {
        Object value = jsonReader.nextString();
        return EstimatedComplexityEnum.fromValue((String) value);
      }
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      EstimatedComplexityEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_ESTIMATED_COMPLEXITY = "estimatedComplexity";
  @SerializedName(SERIALIZED_NAME_ESTIMATED_COMPLEXITY)
  @Nullable
  private EstimatedComplexityEnum estimatedComplexity;

  /**
   * Phase availability status
   */
  @JsonAdapter(PhaseAvailabilityEnum.Adapter.class)
  public enum PhaseAvailabilityEnum {
    /**
     * Two-state status, encoded in the same string-backed way as the other enums.
     */
    AVAILABLE("AVAILABLE"),
    
    NOT_YET_AVAILABLE("NOT_YET_AVAILABLE");

    private String value;

    PhaseAvailabilityEnum(String value) {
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
     * Convert the given input into an enum
     * @param input The string corresponding to a enum
     * @return The enum
     * @throws IllegalArgumentException if the string has illegal value
     */
    public static PhaseAvailabilityEnum fromValue(String input) {
      // Unknown strings, including null, fall through to the IllegalArgumentException below.
      for (PhaseAvailabilityEnum b : PhaseAvailabilityEnum.values()) {
        if (b.value.equals(input)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + input + "'");
    }

    public static class Adapter extends TypeAdapter<PhaseAvailabilityEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final PhaseAvailabilityEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public PhaseAvailabilityEnum read(final JsonReader jsonReader) throws IOException {
        Object value = jsonReader.nextString();
        return PhaseAvailabilityEnum.fromValue((String) value);
      }
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      PhaseAvailabilityEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_PHASE_AVAILABILITY = "phaseAvailability";
  @SerializedName(SERIALIZED_NAME_PHASE_AVAILABILITY)
  @Nullable
  private PhaseAvailabilityEnum phaseAvailability;

  /**
   * No-arg constructor; all fields keep their initializers, so only requiredKeys is non-null.
   */
  public ConversionRecommendations() {
  }

  /**
   * Fluent setter that returns this, so calls can chain, for example new
   * ConversionRecommendations().migrationPath(...).estimatedComplexity(...).
   */
  public ConversionRecommendations migrationPath(@Nullable MigrationPathEnum migrationPath) {
    this.migrationPath = migrationPath;
    return this;
  }

  /**
   * Recommended migration path
   * @return migrationPath
   */
  @Nullable
  public MigrationPathEnum getMigrationPath() {
    return migrationPath;
  }

  public void setMigrationPath(@Nullable MigrationPathEnum migrationPath) {
    this.migrationPath = migrationPath;
  }


  /**
   * Stores the caller's list reference as given. Later addRequiredKeysItem calls add to that same
   * list, so passing a fixed-size list such as one from Arrays.asList makes those adds throw
   * UnsupportedOperationException.
   */
  public ConversionRecommendations requiredKeys(@Nullable List<RequiredKey> requiredKeys) {
    this.requiredKeys = requiredKeys;
    return this;
  }

  public ConversionRecommendations addRequiredKeysItem(RequiredKey requiredKeysItem) {
    // Recreates the list when it was set to null through requiredKeys(null) or
    // setRequiredKeys(null), so adding an item always succeeds after clearing.
    if (this.requiredKeys == null) {
      this.requiredKeys = new ArrayList<>();
    }
    this.requiredKeys.add(requiredKeysItem);
    return this;
  }

  /**
   * Keys required for migration
   * @return requiredKeys
   */
  @Nullable
  public List<RequiredKey> getRequiredKeys() {
    // Returns the stored list itself, so changes through it change this object and its hashCode.
    return requiredKeys;
  }

  public void setRequiredKeys(@Nullable List<RequiredKey> requiredKeys) {
    this.requiredKeys = requiredKeys;
  }


  public ConversionRecommendations estimatedComplexity(@Nullable EstimatedComplexityEnum estimatedComplexity) {
    this.estimatedComplexity = estimatedComplexity;
    return this;
  }

  /**
   * Estimated complexity level
   * @return estimatedComplexity
   */
  @Nullable
  public EstimatedComplexityEnum getEstimatedComplexity() {
    return estimatedComplexity;
  }

  public void setEstimatedComplexity(@Nullable EstimatedComplexityEnum estimatedComplexity) {
    this.estimatedComplexity = estimatedComplexity;
  }


  public ConversionRecommendations phaseAvailability(@Nullable PhaseAvailabilityEnum phaseAvailability) {
    this.phaseAvailability = phaseAvailability;
    return this;
  }

  /**
   * Phase availability status
   * @return phaseAvailability
   */
  @Nullable
  public PhaseAvailabilityEnum getPhaseAvailability() {
    return phaseAvailability;
  }

  public void setPhaseAvailability(@Nullable PhaseAvailabilityEnum phaseAvailability) {
    this.phaseAvailability = phaseAvailability;
  }


  @Override
  public boolean equals(Object o) {
    // The class check needs an exact runtime class match, so a subclass instance never equals a
    // base instance even with identical fields.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConversionRecommendations conversionRecommendations = (ConversionRecommendations) o;
    // requiredKeys is compared with List.equals, so order counts: [a, b] and [b, a] are unequal.
    return Objects.equals(this.migrationPath, conversionRecommendations.migrationPath) &&
        Objects.equals(this.requiredKeys, conversionRecommendations.requiredKeys) &&
        Objects.equals(this.estimatedComplexity, conversionRecommendations.estimatedComplexity) &&
        Objects.equals(this.phaseAvailability, conversionRecommendations.phaseAvailability);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields equals compares, which keeps equal objects on equal hash codes.
    return Objects.hash(migrationPath, requiredKeys, estimatedComplexity, phaseAvailability);
  }

  @Override
  public String toString() {
    // Builds a multi-line debug view with one field per line; nested multi-line values are
    // indented through toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class ConversionRecommendations {\n");
    sb.append("    migrationPath: ").append(toIndentedString(migrationPath)).append("\n");
    sb.append("    requiredKeys: ").append(toIndentedString(requiredKeys)).append("\n");
    sb.append("    estimatedComplexity: ").append(toIndentedString(estimatedComplexity)).append("\n");
    sb.append("    phaseAvailability: ").append(toIndentedString(phaseAvailability)).append("\n");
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
    // Indents every line after the first by four spaces: "a\nb" becomes "a\n    b", so a nested
    // model's fields line up under this one's.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Key sets used by validateJsonElement: openapiFields lists every accepted key, and
   * openapiRequiredFields is filled as empty in the static block.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>(Arrays.asList("migrationPath", "requiredKeys", "estimatedComplexity", "phaseAvailability"));

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>(0);
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to ConversionRecommendations
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!ConversionRecommendations.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ConversionRecommendations is not found in the empty JSON string", ConversionRecommendations.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException if the element is an array or primitive, so
      // only JSON objects get past this point.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields is rejected before any value is checked:
        // {"migrationPath":"CONVERT_TO_JWS_JSON","extra":1} fails on "extra".
        if (!ConversionRecommendations.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ConversionRecommendations` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // An absent key or an explicit JSON null is allowed; an object or array is rejected. A
      // primitive passes here even when it is a number or boolean, and is then checked against the
      // enum strings below.
      if ((jsonObj.get("migrationPath") != null && !jsonObj.get("migrationPath").isJsonNull()) && !jsonObj.get("migrationPath").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `migrationPath` to be a primitive type in the JSON string but got `%s`", jsonObj.get("migrationPath").toString()));
      }
      // For example "migrationPath": 5 passes the check above as a primitive, but "5" matches no
      // constant, so this call throws.
      if ((jsonObj.get("migrationPath") != null && !jsonObj.get("migrationPath").isJsonNull())) {
        MigrationPathEnum.validateJsonElement(jsonObj.get("migrationPath"));
      }
      if (jsonObj.get("requiredKeys") != null && !jsonObj.get("requiredKeys").isJsonNull()) {
        // Each non-null requiredKeys value is handled as an array whose elements are validated one
        // by one.
        JsonArray jsonArrayrequiredKeys = jsonObj.getAsJsonArray("requiredKeys");
        if (jsonArrayrequiredKeys != null) {
          // ensure the json data is an array
          if (!jsonObj.get("requiredKeys").isJsonArray()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `requiredKeys` to be an array in the JSON string but got `%s`", jsonObj.get("requiredKeys").toString()));
          }

          // validate the optional field `requiredKeys` (array)
          for (int i = 0; i < jsonArrayrequiredKeys.size(); i++) {
            // Each element is checked by RequiredKey's own validator; an empty array skips the
            // loop and passes.
            RequiredKey.validateJsonElement(jsonArrayrequiredKeys.get(i));
          };
        }
      }
      // Same absent-or-null-or-primitive rule as migrationPath, followed by the enum string check.
      if ((jsonObj.get("estimatedComplexity") != null && !jsonObj.get("estimatedComplexity").isJsonNull()) && !jsonObj.get("estimatedComplexity").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `estimatedComplexity` to be a primitive type in the JSON string but got `%s`", jsonObj.get("estimatedComplexity").toString()));
      }
      if ((jsonObj.get("estimatedComplexity") != null && !jsonObj.get("estimatedComplexity").isJsonNull())) {
        EstimatedComplexityEnum.validateJsonElement(jsonObj.get("estimatedComplexity"));
      }
      // Same rule again for phaseAvailability, whose only accepted strings are AVAILABLE and
      // NOT_YET_AVAILABLE.
      if ((jsonObj.get("phaseAvailability") != null && !jsonObj.get("phaseAvailability").isJsonNull()) && !jsonObj.get("phaseAvailability").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `phaseAvailability` to be a primitive type in the JSON string but got `%s`", jsonObj.get("phaseAvailability").toString()));
      }
      if ((jsonObj.get("phaseAvailability") != null && !jsonObj.get("phaseAvailability").isJsonNull())) {
        PhaseAvailabilityEnum.validateJsonElement(jsonObj.get("phaseAvailability"));
      }
  }

  /**
   * Returning null for other types tells Gson that this factory does not handle them, so Gson
   * keeps looking for another factory.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!ConversionRecommendations.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'ConversionRecommendations' and its subtypes
       }
       // getDelegateAdapter returns the adapter Gson would choose if this factory were absent, so
       // binding through thisAdapter does not loop back into this factory.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<ConversionRecommendations> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(ConversionRecommendations.class));

       // nullSafe wraps the adapter so a null value is written as JSON null, and a JSON null reads
       // back as null without calling validateJsonElement.
       return (TypeAdapter<T>) new TypeAdapter<ConversionRecommendations>() {
           @Override
           public void write(JsonWriter out, ConversionRecommendations value) throws IOException {
             // Writing goes through the delegate to a tree and then to the stream; no validation
             // runs on output.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public ConversionRecommendations read(JsonReader in) throws IOException {
             // The full element is read before binding so validateJsonElement can see every key.
             // An unknown key or a bad enum string then fails the whole read instead of being
             // skipped.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  /**
   * Create an instance of ConversionRecommendations given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ConversionRecommendations
   * @throws IOException if the JSON string is invalid with respect to ConversionRecommendations
   */
  public static ConversionRecommendations fromJson(String jsonString) throws IOException {
    // Parses with the Gson instance from JSON.getGson(). The checks in validateJsonElement run
    // here only when that instance has CustomTypeAdapterFactory registered; otherwise only the
    // enum adapters reject unknown values.
    return JSON.getGson().fromJson(jsonString, ConversionRecommendations.class);
  }

  /**
   * Convert an instance of ConversionRecommendations to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serializes with the same Gson instance as fromJson, so the enum strings written here are the
    // ones fromJson accepts.
    return JSON.getGson().toJson(this);
  }
}
