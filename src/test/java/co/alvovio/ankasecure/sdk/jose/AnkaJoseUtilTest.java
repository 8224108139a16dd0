/*
 * Converts JWE and JWS tokens between the compact dot-separated form and the general JSON form
 * with AnkaJoseUtil. It checks how fields map and that converting back gives the original string.
 * Wrong part counts, several recipients or signatures, missing members and non-JSON text must each
 * raise IllegalArgumentException.
 */
package co.alvovio.ankasecure.sdk.jose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class AnkaJoseUtilTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Unpadded base64url of the UTF-8 bytes, the encoding used for compact JOSE parts.
     */
    private static String b64u(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void jweCompactToGeneralAndBack() throws Exception {
        String prot = b64u("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\",\"kid\":\"k1\"}");
        // The five parts are protected header, encrypted key, IV, ciphertext and tag.
        String compact = prot + ".ZWs.aXY.Y3Q.dGFn";

        String general = AnkaJoseUtil.compactJweToGeneral(compact);

        JsonNode json = MAPPER.readTree(general);
        assertEquals(prot, json.get("protected").asText());
        // The recipient header holds alg and kid but not enc, which stays only in the protected
        // header.
        assertEquals(MAPPER.readTree("{\"alg\":\"RSA-OAEP-256\",\"kid\":\"k1\"}"),
                json.get("recipients").get(0).get("header"));
        assertEquals("ZWs", json.get("recipients").get(0).get("encrypted_key").asText());
        assertEquals("aXY", json.get("iv").asText());
        assertEquals("Y3Q", json.get("ciphertext").asText());
        assertEquals("dGFn", json.get("tag").asText());
        assertEquals(compact, AnkaJoseUtil.generalJweToCompact(general));
    }

    @Test
    void jweFormsThatCannotBeConvertedAreRejected() {
        // Four parts instead of five.
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.compactJweToGeneral("a.b.c.d"));
        // Two recipients cannot be written in compact form, which holds a single encrypted key.
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.generalJweToCompact(
                "{\"protected\":\"p\",\"iv\":\"i\",\"ciphertext\":\"c\",\"tag\":\"t\","
                        + "\"recipients\":[{\"encrypted_key\":\"a\"},{\"encrypted_key\":\"b\"}]}"));
        // This JSON has no iv member.
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.generalJweToCompact(
                "{\"protected\":\"p\",\"ciphertext\":\"c\",\"tag\":\"t\",\"recipients\":[{\"encrypted_key\":\"a\"}]}"));
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.generalJweToCompact("not json"));
    }

    @Test
    void jwsCompactToGeneralAndBack() throws Exception {
        String compact = b64u("{\"alg\":\"ML-DSA-87\",\"kid\":\"s1\"}") + ".cGF5bG9hZA.c2ln";

        String general = AnkaJoseUtil.compactJwsToGeneral(compact);

        JsonNode json = MAPPER.readTree(general);
        assertEquals("cGF5bG9hZA", json.get("payload").asText());
        // The signature's protected member is the compact text up to the first dot.
        assertEquals(compact.substring(0, compact.indexOf('.')),
                json.get("signatures").get(0).get("protected").asText());
        assertEquals("c2ln", json.get("signatures").get(0).get("signature").asText());
        assertEquals(compact, AnkaJoseUtil.generalJwsToCompact(general));
    }

    @Test
    void jwsFormsThatCannotBeConvertedAreRejected() {
        // Five parts instead of three.
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.compactJwsToGeneral("a.b.c.d.e"));
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.generalJwsToCompact(
                "{\"payload\":\"p\",\"signatures\":[{\"protected\":\"a\",\"signature\":\"s\"},"
                        + "{\"protected\":\"b\",\"signature\":\"t\"}]}"));
        // No payload member.
        assertThrows(IllegalArgumentException.class, () -> AnkaJoseUtil.generalJwsToCompact(
                "{\"signatures\":[{\"protected\":\"a\",\"signature\":\"s\"}]}"));
    }
}
