package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.secure.client.invoker.ApiException;

import java.util.Map;

/**
 * Runs one API call and turns an {@link ApiException} into an {@link AnkaSecureSdkException}, the
 * same way the hand-written try/catch blocks in the services do.
 */
public final class SdkCall {

    /**
     * An API call that may fail with the generated client's checked exception.
     */
    @FunctionalInterface
    public interface ApiCall<T> {
        T call() throws ApiException;
    }

    private SdkCall() {
    }

    /**
     * @param i18nKey message key in messages-sdk.properties
     * @param ctx     error context for the exception
     * @param call    the API call
     * @param args    arguments for the message pattern's placeholders
     * @return the call's result
     * @throws AnkaSecureSdkException if the call throws ApiException
     */
    public static <T> T of(String i18nKey, Map<String, String> ctx, ApiCall<T> call, Object... args)
            throws AnkaSecureSdkException {
        try {
            return call.call();
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(i18nKey, ex, ctx, args);
        }
    }
}
