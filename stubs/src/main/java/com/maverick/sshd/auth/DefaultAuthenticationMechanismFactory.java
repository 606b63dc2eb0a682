/*
 * Stand-in for Maverick Legacy SSHD (DefaultAuthenticationMechanismFactory), which no registry serves: written from
 * the project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.auth;

import com.maverick.sshd.AuthenticationMechanismFactory;
import com.maverick.sshd.Authenticator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultAuthenticationMechanismFactory implements AuthenticationMechanismFactory {

    private final List<Authenticator> providers = new CopyOnWriteArrayList<>();

    @Override
    public void addProvider(Authenticator provider) {
        if (provider != null) {
            providers.add(provider);
        }
    }

    @Override
    public Authenticator[] getProviders() {
        return providers.toArray(new Authenticator[0]);
    }
}
