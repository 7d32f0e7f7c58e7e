/*
 * Callback that takes a request's answer object and its TL_error together.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
