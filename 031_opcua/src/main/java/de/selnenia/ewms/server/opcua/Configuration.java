/*
 * Holds the OPC UA server settings. The constructor reads them once from the opcua-server.cfg
 * preferences, passing the file name and the bundled /config/opcua-server.cfg resource to the
 * superclass. Each field keeps its built-in default unless the matching property overrides it, and
 * the getters only return the stored values.
 */
package de.selnenia.ewms.server.opcua;

import de.selnenia.ewms.server.model.AbstractConfiguration;

public class Configuration extends AbstractConfiguration {

    private boolean enable = false;
    private String serverName = "eos";
    private int tcpPort = 12686;
    private int httpsPort = 8443;
    private boolean disableNoneSecurityPolicy = false;
    private boolean allowAnonymousAuth = true;
    private String authUser = null;
    private String authPassword = null;

    /**
     * The superclass must be built first so the get*Property calls can read its properties. Each
     * call passes the field's current initializer as its fallback, so enable stays false unless
     * opcua.server.enable sets it.
     */
    public Configuration() throws AbstractConfiguration.PreferenceDefinitionException {
        super("opcua-server.cfg", Configuration.class.getResource("/config/opcua-server.cfg"));

        enable = getBoolProperty("opcua.server.enable", enable);
        serverName = getStringProperty("opcua.server.name", serverName);
        tcpPort = getIntProperty("opcua.server.tcp_port", tcpPort);
        httpsPort = getIntProperty("opcua.server.https_port", httpsPort);
        disableNoneSecurityPolicy = getBoolProperty("opcua.server.security_disable_none", disableNoneSecurityPolicy);
        allowAnonymousAuth = getBoolProperty("opcua.server.auth_allow_anonymous", allowAnonymousAuth);
        // auth_user is read with no fallback, while the password falls back to the empty string
        // instead of keeping its null initializer.
        authUser = getStringProperty("opcua.server.auth_user");
        authPassword = getStringProperty("opcua.server.auth_password", "");
    }

    public boolean isEnabled() {
        return enable;
    }

    public String getServerName() {
        return serverName;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean isDisableNoneSecurityPolicy() {
        return disableNoneSecurityPolicy;
    }

    public boolean isAllowAnonymousAuth() {
        return allowAnonymousAuth;
    }

    public String getAuthUser() {
        return authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }
}
