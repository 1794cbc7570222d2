/*
 * Reads the HTTP server settings once, in the constructor, from the preference node that the base
 * class sets up for "http-server.cfg" and the bundled resource, then serves them through read-only
 * getters. The flags default to enabled and secure. The port stays null unless a valid number is
 * given. The keystore path falls back to a file under the workspace. Each "http.file." property
 * becomes an entry that maps a handler to a document root.
 */
package de.selnenia.ewms.server.http;

import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.model.AbstractConfiguration;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Configuration extends AbstractConfiguration {

    private boolean enable = true;
    private boolean secure = true;

    /**
     * Null when the port is not configured or cannot be parsed; the caller then picks a port from
     * the secure flag.
     */
    private Integer port;

    private String keystoreFile;
    private String keystorePassword;

    private Map<String, String> files = new LinkedHashMap<>();

    Configuration() throws PreferenceDefinitionException {
        super("http-server.cfg", Configuration.class.getResource("/config/http-server.cfg"));

        String enableStr = prefNode.getProperty("http.enable", "true");
        // Only the text "false", in any letter case, turns the flag off; values such as "no" or
        // "0" leave it enabled.
        if (enableStr != null && enableStr.toLowerCase().equals("false")) {
            this.enable = false;
        }

        String secureStr = prefNode.getProperty("http.secure", "true");
        if (secureStr != null && secureStr.toLowerCase().equals("false")) {
            this.secure = false;
        }

        String restPortStr = prefNode.getProperty("http.port", null);
        try {
            if (restPortStr != null && !restPortStr.trim().isEmpty()) {
                // The value is not trimmed before parsing, so " 8080" throws, the exception is
                // swallowed and port stays null.
                this.port = Integer.parseInt(restPortStr);
            }
        } catch (Exception e) {
            //invalid port number
        }

        this.keystoreFile = prefNode.getProperty("http.keystore_file");
        if (keystoreFile == null || keystoreFile.trim().isEmpty()) {
            // An empty setting resolves to the absolute path of keystore/http-server.jks under the
            // workspace location.
            keystoreFile = Server.getWorkspaceLocation()
                    .append("keystore")
                    .append("http-server.jks")
                    .makeAbsolute()
                    .toString();
        }
        this.keystorePassword = prefNode.getProperty("http.keystore_password", "<keystore-password>");


        //Document Root
        Enumeration<?> names = prefNode.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();

            if (name.startsWith("http.file.")) {
                // For example, http.file.docs=/srv/www maps handler "docs" to "/srv/www"; blank
                // values are skipped.
                String handlerPath = name.substring("http.file.".length());
                String filePath = prefNode.getProperty(name);
                if (filePath != null && !filePath.isBlank()) {
                    files.put(handlerPath, filePath.trim());
                }
            }
        }
    }

    public boolean isEnabled() {
        return enable;
    }

    public boolean isSecure() { return secure; }

    public Integer getPort() {
        return port;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public Set<String> getFileHandlers() {
        // Returns the map's live key view, not a copy.
        return files.keySet();
    }

    public String getDocRoot(String fileHandler) {
        return files.get(fileHandler);
    }
}
