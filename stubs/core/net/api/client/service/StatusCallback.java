// Stand-in for the callback of the licence/status client (ApiClient stand-in): the answer of a status
// check. The refusing stand-in only ever calls onError.
package core.net.api.client.service;

public interface StatusCallback {

    void onStart(int statusCode);

    void onProgress(int progress);

    void onError(int statusCode);

    void onSuccess(int statusCode, String message, String detail);
}
