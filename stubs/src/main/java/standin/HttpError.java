// Stand-in for the remote key-management/crypto service, written for local runs and tests:
// an error that the server turns into an application/problem+json response.
package standin;

final class HttpError extends RuntimeException {
    final int status;

    HttpError(int status, String detail) {
        super(detail);
        this.status = status;
    }
}
