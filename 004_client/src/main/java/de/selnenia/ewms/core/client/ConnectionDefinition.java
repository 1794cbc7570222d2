/*
 * Keeps the connection settings as JavaFX properties in one shared instance. They are loaded once
 * from the Eclipse instance-scope preference node at construction and written back by persist or
 * persistServerCredentials. getConnectionUrl assembles the REST base URL from protocol, host, port
 * and instance. When saving is enabled, the password is stored encrypted with jasypt PBE after a
 * salt made of the local host name and the OS user is prefixed to it, so it decrypts back only on
 * the same machine and account.
 */
package de.selnenia.ewms.core.client;

import de.selnenia.java.common.utils.JavaSystemUtils;

import java.net.InetAddress;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class ConnectionDefinition {

    /**
     * Built during class initialization, so loading this class already reads the preference node.
     */
    public static final ConnectionDefinition INSTANCE = new ConnectionDefinition();

    /**
     * Has no initializer, so the value cached while INSTANCE's constructor runs is not overwritten
     * by the later static initialization.
     */
    private static String PWD_SALT;

    private static final String NODE = "eos-client";

    private final IEclipsePreferences node;

    public static final int DEFAULT_PORT = 443;

    /**
     * protocol includes the "://" separator, because getConnectionUrl appends the host directly
     * after it.
     */
    private StringProperty protocol = new SimpleStringProperty("https://");
    private StringProperty hostName = new SimpleStringProperty();
    private IntegerProperty port = new SimpleIntegerProperty();
    private StringProperty instance = new SimpleStringProperty();
    private StringProperty login = new SimpleStringProperty();
    private BooleanProperty savePassword = new SimpleBooleanProperty();
    private StringProperty password = new SimpleStringProperty();

    private ConnectionDefinition() {
        node = InstanceScope.INSTANCE.getNode(NODE);

        load();
    }

    public String getProtocol() {
        return protocol.get();
    }

    public Property<String> protocolProperty() {
        return protocol;
    }

    public String getHostName() {
        return hostName.get();
    }

    public Property<String> hostNameProperty() {
        return hostName;
    }

    public int getPort() {
        return port.get();
    }

    public Property<Number> portProperty() {
        return port;
    }

    public String getInstance() {
        return instance.get();
    }

    public Property<String> instanceProperty() {
        return instance;
    }

    public String getLogin() {
        return login.get();
    }

    public void setLogin(String _login) {
        login.set(_login);
    }

    public Property<String> loginProperty() {
        return login;
    }

    public boolean getSavePassword() {
        return savePassword.get();
    }

    public Property<Boolean> savePasswordProperty() {
        return savePassword;
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String _password) {
        password.set(_password);
    }

    public Property<String> passwordProperty() {
        return password;
    }

    public String getConnectionUrl() {
        String url = String.format("%s%s:%d/%s", protocol.get(), hostName.get(), port.get(), instance.get());
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "rest/";
        return url;
    }

    /**
     * Computed once and cached as host name, colon, OS user name, slash, e.g. pc1:user1/. If the
     * host name lookup fails, the host part is left empty.
     */
    private static String getPWD_SALT() {
        if (PWD_SALT == null) {
            String hostName = "";
            String login = System.getProperty("user.name");
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception _ignore) {
            }

            PWD_SALT = hostName + ":" + login + "/";
        }
        return PWD_SALT;
    }

    private static String encryptPassword(String decryptedPassword) {
        if (decryptedPassword == null) {
            return null;
        }

        try {
            // The PBE key is derived from a fixed string by raising every odd-indexed character by
            // one. decryptPassword repeats the same derivation, so both must stay identical or
            // stored passwords no longer decrypt.
            char[] passwd = "mdibkl349cklZ02aXSx2_".toCharArray();
            for (int i = 0; i < passwd.length; i++) {
                passwd[i] = (char) (passwd[i] + (i % 2));
            }
            String PWD = String.copyValueOf(passwd);

            StandardPBEStringEncryptor textEncryptor = new StandardPBEStringEncryptor();
            textEncryptor.setPassword(PWD);
            // The salt is prefixed to the plaintext, not used as the PBE salt. Any error yields
            // null, and persist then removes the stored entry.
            String encryptedResult = textEncryptor.encrypt(getPWD_SALT() + decryptedPassword);
            return encryptedResult;
        }
        catch (Exception _ignore) {
            return null;
        }

    }

    private static String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null) {
            return null;
        }
        try {
            char[] passwd = "mdibkl349cklZ02aXSx2_".toCharArray();
            for (int i = 0; i < passwd.length; i++) {
                passwd[i] = (char) (passwd[i] + (i % 2));
            }
            String PWD = String.copyValueOf(passwd);

            StandardPBEStringEncryptor textEncryptor = new StandardPBEStringEncryptor();
            textEncryptor.setPassword(PWD);
            String decryptedResult = textEncryptor.decrypt(encryptedPassword);

            // A value encrypted on another host or by another OS user decrypts to a different
            // prefix and is rejected. Example: pc1:user1/secret with salt pc1:user1/ gives secret.
            if (decryptedResult.startsWith(getPWD_SALT())) {
                return decryptedResult.substring(getPWD_SALT().length(), decryptedResult.length());
            }

            return null;
        }
        catch (Exception _ignore) {
            return null;
        }

    }

    /**
     * The system properties eos.login.host, eos.login.port and eos.login.user only supply defaults
     * for keys the node does not hold yet.
     */
    private void load() {
        String defaultHost = System.getProperty("eos.login.host", "localhost");
        String defaultPort = System.getProperty("eos.login.port", String.valueOf(DEFAULT_PORT));
        String defaultUser = System.getProperty("eos.login.user");

        int defaultPortNr = DEFAULT_PORT;

        try {
            // A non-numeric value keeps 443 through the empty catch, and a negative one is
            // replaced by 443; 0 is kept.
            defaultPortNr = Integer.parseInt(defaultPort);

            if (defaultPortNr < 0) {
                defaultPortNr = DEFAULT_PORT;
            }
        }
        catch (Exception exc) {

        }

        // Replaces each {$user} placeholder with the name from JavaSystemUtils, so x_{$user}
        // becomes x_user1. A null or blank name leaves the placeholder in place.
        if (defaultUser != null && !defaultUser.isBlank() && defaultUser.contains("{$user}")) {
            String userName = JavaSystemUtils.getUserName();

            if (userName != null && !userName.isBlank()) {
                defaultUser = defaultUser.replace("{$user}", userName);
            }
        }

        protocol.set(node.get("protocol", "https://"));
        hostName.set(node.get("host-name", defaultHost));
        port.set(node.getInt("port", defaultPortNr));
        instance.set(node.get("instance", ""));
        login.set(node.get("login", defaultUser));
        savePassword.set(node.getBoolean("save-password", false));
        // Null when no password is stored or it fails to decrypt, regardless of the save-password
        // flag.
        password.set(decryptPassword(node.get("password", null)));
    }

    /*
     * Persist protocol/host/port of the current server login
     */
    public void persistServerCredentials() {
        // Only protocol, host and port are written; instance, login, save-password and password
        // stay as they are in the node.
        this.node.put("protocol", protocol.get());
        this.node.put("host-name", hostName.get());
        this.node.putInt("port", port.get());

        try {
            this.node.flush();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Writes all settings. Flush errors are only printed, so the in-memory values stay even if the
     * store fails.
     */
    public void persist() {
        this.node.put("protocol", protocol.get());
        this.node.put("host-name", hostName.get());
        this.node.putInt("port", port.get());
        this.node.put("instance", instance.get());
        this.node.put("login", login.get());
        this.node.putBoolean("save-password", savePassword.get());

        // Without the save flag, or when encryption fails, any previously stored password is
        // removed so the next load does not restore it.
        if (savePassword.get()) {
            String encryptedPassword = encryptPassword(this.password.get());

            if (encryptedPassword != null) {
                this.node.put("password", encryptPassword(this.password.get()));
            }
            else {
                this.node.remove("password");
            }
        }
        else {
            this.node.remove("password");
        }

        try {
            this.node.flush();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }

    }
}
