/*
 * Declares the two-step verification state and the request for it; getPassword's answer type is
 * Password, and getPassword itself has no fields.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;

public class TL_account {

    // The account's two-step verification state.
    public static class Password extends TLObject {
        public boolean has_password;
        public String hint;
    }

    public static class getPassword extends TLMethod<Password> {
    }
}
