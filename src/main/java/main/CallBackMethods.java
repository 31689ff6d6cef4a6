/*
 * Receives the outcome of one server request: success, error, failure or bad link.
 */
package main;

public interface CallBackMethods {

    void onSuccess();

    void onError();

    void onFailed();

    void onBadLink();
}
