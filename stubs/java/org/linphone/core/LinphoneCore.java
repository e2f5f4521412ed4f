// Stands in for the Linphone SDK's SIP core (org.linphone.core). The SIP stack and a SIP server are
// not here: the core records the account registered at a domain and the calls placed, nothing goes
// on the wire.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
    public enum RegistrationState { None, Ok, Cleared }

    private RegistrationState registrationState = RegistrationState.None;
    private String username, domain;
    private int expires;
    private final List<String> calls = new ArrayList<>();

    public void register(String username, String password, String domain, int expires) {
        this.username = username;
        this.domain = domain;
        this.expires = expires;
        registrationState = RegistrationState.Ok;
    }

    public void unregister() {
        if (registrationState == RegistrationState.Ok) {
            registrationState = RegistrationState.Cleared;
        }
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    /** Places a call from the registered account; returns the callee's SIP address. */
    public String invite(String number) {
        String address = "sip:" + number + "@" + domain;
        calls.add(address);
        return address;
    }
}
