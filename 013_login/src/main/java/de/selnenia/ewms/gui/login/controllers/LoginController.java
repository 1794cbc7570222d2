/*
 * Drives the client login: it derives a default login, opens the server connection (asking the
 * user about unknown certificates), looks for and installs a client update, checks version
 * compatibility, then authenticates with an RSA-encrypted request built around a server-issued
 * token. handleUserLogin is the entry point; it posts connect and authenticate to the UI
 * synchronizer and waits on BlockConditions for their responses, then releases the caller's
 * loginBlock with CONTINUE or RESTART_WITH_RESET. The state shared by all methods is the singleton
 * ConnectionDefinition, which receives the login, password and server credentials and is persisted
 * after success. invokeNewUserRegn repeats the connect sequence in a background task, registers a
 * user and disconnects.
 */
package de.selnenia.ewms.gui.login.controllers;

import static de.selnenia.ewms.gui.model.ILifeCycleHook.CONTINUE;
import static de.selnenia.ewms.gui.model.ILifeCycleHook.RESTART_WITH_RESET;

import de.selnenia.ewms.core.auth.LoginRequest;
import de.selnenia.ewms.core.auth.LoginResponse;
import de.selnenia.ewms.core.auth.LoginResponse.LoginResponseType;
import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Client;
import de.selnenia.ewms.core.client.ConnectionDefinition;
import de.selnenia.ewms.core.client.KeyStoreManager;
import de.selnenia.ewms.core.client.UntrustedCertException;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.client.config.ClientConfigDAO;
import de.selnenia.ewms.core.component.ClientInfo;
import de.selnenia.ewms.core.component.CompatibilityException;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.gui.lifecycle.Manager;
import de.selnenia.ewms.gui.login.LoginUI;
import de.selnenia.ewms.gui.login.Messages;
import de.selnenia.ewms.gui.login.UntrustedCertDialog;
import de.selnenia.ewms.gui.login.UntrustedCertDialog.UntrustedCertDialogResult;
import de.selnenia.ewms.gui.login.bundle.Activator;
import de.selnenia.ewms.gui.model.ILifeCycleHook.HookResult;
import de.selnenia.java.common.utils.JavaSystemUtils;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.dialog.utils.AlertDialogUtils;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.fx.utils.TaskUtils.ConsumableFuture;
import de.selnenia.ui.net.InetUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.ThreadSynchronize.BlockCondition;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.ui.services.restart.LifecycleRV;

/**
 * Controller model object for the Login Dialog
 */
public class LoginController {
    /**
     * Standard logger
     */
    private static final Logger logger = de.selnenia.ewms.gui.login.bundle.Activator
            .getLoggerFactory().createLogger(LoginUI.class.getName());
    /**
     * RSA cipher for login request encryption
     */
    private static final Cipher AUTH_ENCRYPTOR;
    /**
     * Whether the login request is encrypted before it is sent
     */
    private static final boolean ENCODE_PASSPHRASE = true;
    static {
        // Holds the generated key only long enough to initialise the cipher; it stays null if key
        // parsing fails.
        PublicKey publicKey = null;
        // X.509-encoded RSA public key for login request encryption; 029_rest's UserRestService
        // holds its private key
        byte[] publicKeyBytes = {
                48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                48, -126, 1, 10, 2, -126, 1, 1, 0, -45, -108, 6, -18, -59, -118, -85, -45, -102, 104, -114, -18, -43, -71, -95,
                26, 84, -33, 47, 115, 118, -124, -123, -41, 95, 92, -43, 42, -58, -122, 80, -35, -76, 16, 15, -105, 18, -123, -41,
                44, 120, -27, -82, -25, 52, -121, 101, -45, 73, 94, 102, -62, -88, 35, 8, 98, -7, -116, -82, -120, -112, 7, -51,
                46, -57, 83, 28, -1, -5, 5, -114, -11, -34, 85, -125, 6, 65, 15, -92, 21, -75, -76, 26, -106, -76, -94, -83,
                -34, -122, 11, -73, 72, 55, -90, 33, 54, 95, -97, 62, 7, 89, 2, 31, -75, -6, 58, -6, 91, -43, 83, -41,
                4, 67, -48, 108, -28, 68, 72, 56, -18, -57, -79, 83, 64, -53, -38, -39, 69, -38, 2, 109, -58, -90, -119, -45,
                -84, 90, 69, 22, 0, 54, 51, 49, -76, -87, 104, -58, -20, 36, -94, -85, 107, -85, -42, -24, -13, 72, 51, -76,
                -104, 39, -22, 80, 126, 70, -6, 22, -26, 27, -72, 117, -15, -41, 52, -38, 39, 86, -22, 15, -42, 111, 77, 68,
                -23, 125, -20, -27, 28, 19, -92, -20, -83, -100, 57, 57, -2, 94, 78, 41, -54, 31, -21, 84, 34, 79, 8, -78,
                -107, -69, -31, 86, 92, 69, -96, 114, -103, 112, 39, -113, -73, 62, 91, -15, 32, -80, -68, -100, -3, -75, 112, 48,
                -18, 99, 33, 67, 44, -114, -98, -11, -25, -48, 41, -11, 65, 67, 122, 47, -101, -88, -86, 97, 43, -54, 106, -71,
                119, 2, 3, 1, 0, 1
        };

        // KeyFactory needs the raw bytes wrapped in a key spec that names their encoding before it
        // can rebuild the key object.
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                publicKeyBytes);
        // A static final field must be assigned exactly once on every path, so the cipher is built
        // in a local and copied to AUTH_ENCRYPTOR after the try block.
        Cipher encriptor = null;
        try {
            KeyFactory keyFactory;
            // RSA encrypts one block per doFinal, so the serialized login request has to be
            // shorter than the key modulus, or doFinal throws IllegalBlockSizeException.
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(publicKeySpec);
            encriptor = Cipher.getInstance("RSA");
            encriptor.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException
                | NoSuchPaddingException | InvalidKeyException exc) {
            // Failures are only printed, so class loading goes on and the cipher local keeps its
            // null value.
            exc.printStackTrace();
        }

        // Every login shares this single cipher, which is set up once in encrypt mode.
        AUTH_ENCRYPTOR = encriptor;
    }
    /**
     * Client side connection definition object
     */
    private final ConnectionDefinition connDef = ConnectionDefinition.INSTANCE;

    /**
     * Plain Java constructor
     */
    public LoginController() {
        // Prefills the shared ConnectionDefinition at construction time so the dialog can show a
        // suggested login.
        initLogInfo();
    }

    /**
     * Init a default login from the current system user
     */
    private void initLogInfo() {
        // Only fills a default when no login is stored, so a login persisted by an earlier
        // successful authenticate wins.
        if (connDef.getLogin() == null) {
            String defaultDomain = InetUtils.getDomainName();
            String defaultUserName = JavaSystemUtils.getUserName();
            if (defaultDomain != null && defaultUserName != null) {
                // The Java literal yields a dot, a backslash and the name: for system user worker1
                // the login becomes .\worker1, which parseUserCredentials later splits into domain
                // "." and login "worker1".
                connDef.setLogin(String.format(".\\%s", defaultUserName));
            } else {
                // With no domain this stores the bare system user name, or null when that is
                // unknown too.
                connDef.setLogin(defaultUserName);
            }
        }
    }

    /**
     * Invoke user registration
     * 
     * @param scene
     *            Current scene
     * @param user
     *            The new user data to be registered
     * @param password
     *            The password for local database users roles
     * @return The waitable operation result
     */
    public ConsumableFuture<OperationResult> invokeNewUserRegn(Scene scene, User user, String password) {
        // This alert is shown on the calling thread before the task starts; the task itself still
        // runs and returns an ExpectedError result for a null user.
        if (user == null) {
            AlertDialogUtils.showWaitAlert(AlertType.ERROR,
                    scene.getWindow(), null,
                    Messages.login_LoginDataPanelController_WrongLoginFormat);
        }
        // The task runs off the UI thread via TaskUtils.executeTask, so any UI work inside it,
        // such as the certificate dialog, is passed back with FXUtils.runAndWait.
        CallableTask<OperationResult> submitTask = new CallableTask<OperationResult>() {

            @Override
            public OperationResult call() throws Exception {
                if (user == null) {
                    return new OperationResult(ResultType.ExpectedError,
                            Messages.login_LoginDataPanelController_WrongLoginFormat);
                }
                // The URL is read when the task runs, not when invokeNewUserRegn is called.
                String targetUrl = ConnectionDefinition.INSTANCE
                        .getConnectionUrl();
                KeyStoreManager ksManager = Activator.getKeyStoreManager();
                try {
                    Client.connect(targetUrl, ksManager.getOwnCertKeyStore(),
                            ksManager.getTrustedKeyStore());
                } catch (UntrustedCertException trustCertExc) {
                    // Only the first certificate of the chain, the server's own, is shown and
                    // added to the trust store; the rest of the chain is ignored.
                    X509Certificate[] chain = trustCertExc.getCertChain();
                    X509Certificate cert = chain[0];
                    // runAndWait blocks the task thread until the dialog closes; an empty dialog
                    // result is treated as Reject.
                    UntrustedCertDialogResult certDialogResult = FXUtils
                            .runAndWait(() -> {
                                UntrustedCertDialog certDialog = new UntrustedCertDialog(
                                        scene, cert);
                                return certDialog.showAndWait();
                            }).orElse(UntrustedCertDialogResult.Reject);
                    switch (certDialogResult) {
                        case Accept:
                            // Accept and AcceptAndSave differ only in the boolean passed here;
                            // both then reconnect with the updated trust store.
                            ksManager.addToTrustedKeyStore(cert, false);
                            // The retry now sees the added certificate. Exceptions thrown inside
                            // this handler are not caught by the sibling catch below, because a
                            // catch clause does not cover its siblings; they leave call() instead.
                            Client.connect(targetUrl,
                                    ksManager.getOwnCertKeyStore(),
                                    ksManager.getTrustedKeyStore());
                            break;
                        case AcceptAndSave:
                            ksManager.addToTrustedKeyStore(cert, true);
                            Client.connect(targetUrl,
                                    ksManager.getOwnCertKeyStore(),
                                    ksManager.getTrustedKeyStore());
                            break;
                        case Reject:
                            return new OperationResult(ResultType.ExpectedError, "Certificate Rejected"); //$NON-NLS-1$
                        default:
                            break;
                    }
                    // Here server credentials are persisted only on the path through the
                    // certificate dialog; a connect that succeeds at once skips this call.
                    getConnDef().persistServerCredentials();
                } catch (Exception exc) {
                    String errorMessage;
                    // A JAX-RS ProcessingException that wraps an SSLHandshakeException gets a
                    // message carrying the handshake detail; every other failure gets the generic
                    // cannot-connect text.
                    if (exc instanceof ProcessingException
                            && ((ProcessingException) exc)
                                    .getCause() instanceof SSLHandshakeException) {
                        SSLHandshakeException sslExc = (SSLHandshakeException) ((ProcessingException) exc)
                                .getCause();
                        errorMessage = String
                                .format("SSL Certificat error: %s", //$NON-NLS-1$
                                        sslExc.getMessage());
                    } else {
                        errorMessage = Messages.login_LoginDialog_Cannot_connect_server;
                    }
                    // UnexprectedError is used as the result type exists, for connection problems,
                    // unlike ExpectedError for rejected input.
                    return new OperationResult(
                            ResultType.UnexprectedError, errorMessage);
                }
                try {
                    // Only local users (null domain) send a password, encrypted with
                    // KeyStoreManager.PASSWORD_ENCRYPTOR; domain users register with null.
                    String registrationPwd = user.getDomain() == null ? KeyStoreManager.PASSWORD_ENCRYPTOR.encryptPassword(password) : null;
                    UserDAO.register(user, registrationPwd);
                    return OperationResult.SUCCESS;
                } catch (DAOOperationException e) {
                    return new OperationResult(ResultType.ExpectedError,
                            Messages.login_createuser_user_exists);
                } finally {
                    // Disconnects after every registration outcome, success included, so no
                    // connection is left open for a later login.
                    Client.disconnect();
                }
            }
        };
        // Returns at once; callers wait on or consume the future for the OperationResult.
        return TaskUtils.executeTask(submitTask);
    }


    /**
     * Sync connection invocation
     * @param targetUrl
     *            Target URL
     * @param scene
     *            Current scene
     * @param uiSync UI synchronizer
     * @return The response of SSL challenge
     */
    public LoginResponse connect(String targetUrl, Scene scene, ThreadSynchronize uiSync) {
        // Shares the same key stores as invokeNewUserRegn, so a certificate trusted in one flow is
        // trusted in the other.
        KeyStoreManager ksManager = Activator.getKeyStoreManager();
        try {
            // The inner try handles only the untrusted-certificate case; any other failure,
            // including one from the reconnects below, reaches the outer catch and becomes
            // InternalError.
            try {
                Client.connect(targetUrl, ksManager.getOwnCertKeyStore(),
                        ksManager.getTrustedKeyStore());
            } catch (UntrustedCertException trustCertExc) {
                X509Certificate[] chain = trustCertExc.getCertChain();
                X509Certificate cert = chain[0];
                // syncExec runs the dialog on the UI thread and blocks this thread for its answer;
                // Reject is given as the fallback value.
                UntrustedCertDialogResult certDialogResult = uiSync
                        .syncExec(
                                () -> {
                                    UntrustedCertDialog certDialog = new UntrustedCertDialog(
                                            scene, cert);
                                    return certDialog.showAndWait().get();
                                }, UntrustedCertDialogResult.Reject);
                switch (certDialogResult) {
                    case Accept:
                        ksManager.addToTrustedKeyStore(cert, false);
                        Client.connect(targetUrl,
                                ksManager.getOwnCertKeyStore(),
                                ksManager.getTrustedKeyStore());
                        break;
                    case AcceptAndSave:
                        ksManager.addToTrustedKeyStore(cert, true);
                        Client.connect(targetUrl,
                                ksManager.getOwnCertKeyStore(),
                                ksManager.getTrustedKeyStore());
                        break;
                    case Reject:
                        // Reject becomes CertificateError, which handleUserLogin maps to its own
                        // certificate message.
                        return new LoginResponse(
                                LoginResponseType.CertificateError);
                    default:
                        break;
                }
            }
            // Reached after a direct success or after an accepted certificate, so server
            // credentials are persisted on every successful connect.
            getConnDef().persistServerCredentials();
            return new LoginResponse(LoginResponseType.Success);
        } catch (Exception exc) {
            logger.error("Error creating connection to EOS Server", exc); //$NON-NLS-1$
            String errorMessage;
            if (exc instanceof ProcessingException
                    && ((ProcessingException) exc)
                            .getCause() instanceof SSLHandshakeException) {
                SSLHandshakeException sslExc = (SSLHandshakeException) ((ProcessingException) exc)
                        .getCause();
                errorMessage = String
                        .format("SSL Certificat error: %s", //$NON-NLS-1$
                                sslExc.getMessage());
            } else {
                errorMessage = Messages.login_LoginDialog_Cannot_connect_server;
            }
            // The message is carried in the response because handleUserLogin shows an
            // InternalError's message as it is.
            return new LoginResponse(LoginResponseType.InternalError,
                    errorMessage);
        }
    }

    /**
     * Check available update on given synchronized UI thread and try to install it
     * 
     * @param uiSync
     *            UI thread synchronizer
     * @return Whether client was updated and relaunch requested
     */
    public boolean tryUpdate(ThreadSynchronize uiSync) {
        try {
            // Without a provisioning profile there is nothing to look up an update for, so login
            // goes on without updating.
            IProfile selfProfile = Manager.getInstance().getSelfProfile();
            if (selfProfile == null) {
                return false;
            }
            String updateUrl = ClientConfigDAO
                    .getProductUpdateURL(selfProfile.getProfileId());
            // A missing or blank URL means no update source is configured for this profile id.
            if (updateUrl == null || updateUrl.isBlank()) {
                return false;
            }
            logger.infof("Use update server URI %s for %s", //$NON-NLS-1$
                    updateUrl, selfProfile.getProfileId());
            // executeUpdate gets the UI synchronizer so the update can interact with the UI
            // thread.
            LifecycleRV rv = Manager.getInstance().executeUpdate(uiSync,
                    updateUrl);
            // Only RESTART_CLEAR_STATE counts as an installed update; every other return value
            // reports false and login continues.
            if (rv != LifecycleRV.RESTART_CLEAR_STATE) {
                return false;
            } else {
                logger.info("Update finisched. Need to reastart now\\!"); //$NON-NLS-1$
                return true;
            }
        } catch (Exception e) {
            // Update errors are logged and swallowed, so a failing update never blocks the login.
            logger.error("Error updating client", e); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Authenticate user on server
     * 
     * @param targetUrl The server URL the authentication is saved for
     * @param loginPhrase Raw user login phrase
     * @param domain The user domain
     * @param login The user login
     * @param password The user password
     * @return Authentication response 
     */
    public LoginResponse authenticate(String targetUrl, String loginPhrase, String domain, String login, String password) {
        // First round trip: the server issues a login token. Any non-success response, such as
        // UserNotFound, is returned unchanged and no password is sent.
        LoginResponse response = UserDAO.requestLoginToken(domain, login);
        if (LoginResponseType.Success != response.getType()) {
            return response;
        }
        // The token, carried in the response message, is bound to the password in one request, so
        // the encrypted payload is tied to this login attempt.
        LoginRequest loginRequest = new LoginRequest(response.getMessage(),
                password);
        String hexString = loginRequest.serialize();
        byte[] passphraseData = hexString.getBytes(StandardCharsets.UTF_8);
        // ENCODE_PASSPHRASE is a constant true, so the plain UTF-8 bytes set above are always
        // replaced by the RSA ciphertext.
        if (ENCODE_PASSPHRASE) {
            try {
                passphraseData = AUTH_ENCRYPTOR.doFinal(hexString
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                passphraseData = null;
            }
        }
        // The ciphertext is binary, so it is Base64-encoded to travel as text in the login call.
        response = UserDAO
                .login(domain, login, true,
                        Base64.getEncoder().encodeToString(passphraseData));
        if (response.getType() == LoginResponseType.Success) {
            // The principal and session key are stored for this URL before initClient runs, so the
            // client is set up with the new session.
            Client.saveAuthentication(targetUrl, response.getUserPrincipal(), response.getSessionKey());
            Client.initClient();
            // The raw phrase is stored, not the parsed parts, so the next start shows exactly what
            // the user typed.
            getConnDef().setLogin(loginPhrase);
            // The password is kept only for local users; for domain users any stored password is
            // cleared.
            if (domain == null) {
                getConnDef().setPassword(password);
            } else {
                getConnDef().setPassword(null);
            }
            // Persisted only after all fields are set and only on success, so a failed login
            // leaves the stored data untouched.
            getConnDef().persist();
        }
        return response;
    }

    /**
     * Parse user name to domain and login parts
     * 
     * @param userName
     *            Raw user name
     * @return Parsed model user object
     */
    public static User parseUserCredentials(String userName) {
        String domain;
        String login;
        // The backslash form is checked first: "DOM\worker1" gives domain "DOM" and login
        // "worker1", "worker1@dom" gives login "worker1" and domain "dom", and "worker1" gives a
        // null domain.
        if (userName.contains("\\")) { //$NON-NLS-1$
            // split takes a regex, so the literal "\\\\" matches one backslash.
            String[] parts = userName.split("\\\\"); //$NON-NLS-1$
            // Requires exactly one separator: "a\b\c" splits into 3 parts and returns null; "DOM\"
            // loses its trailing empty part, leaves 1 part and returns null; "\worker1" gives 2
            // parts with domain "".
            if (2 != parts.length) {
                return null;
            }
            domain = parts[0].trim();
            login = parts[1].trim();
        } else if (userName.contains("@")) { //$NON-NLS-1$
            String[] parts = userName.split("@"); //$NON-NLS-1$
            if (2 != parts.length) {
                return null;
            }
            login = parts[0].trim();
            domain = parts[1].trim();
        } else {
            // A null domain marks a local user; authenticate and invokeNewUserRegn rely on it to
            // decide whether a password is stored or sent.
            domain = null;
            login = userName.trim();
        }
        User user = new User();
        user.setDomain(domain);
        user.setLogin(login);
        return user;
    }

    /**
     * Execute user log in request
     * 
     * @param loginPhrase
     *            The raw login phrase
     * @param password
     *            The user password
     * @param scene
     *            The current scene
     * @param uiSync
     *            UI Synch
     * @param clientInfo
     *            Client info checked for compatibility with the server
     * @param loginBlock
     *            Blocking condition for outer logic
     * @return has client  user been successfully login
     */
    public boolean handleUserLogin(String loginPhrase, String password, Scene scene, ThreadSynchronize uiSync, ClientInfo clientInfo,
            BlockCondition<HookResult> loginBlock) {
        // A malformed phrase returns false before any network call and leaves loginBlock
        // unreleased.
        User user = parseUserCredentials(loginPhrase);
        if (user == null) {
            AlertDialogUtils.showWaitAlert(AlertType.ERROR,
                    scene.getWindow(), null,
                    Messages.login_LoginDataPanelController_WrongLoginFormat);
            return false;
        }
        try {
            String targetUrl = getConnDef().getConnectionUrl();
            // connect is posted to the UI thread so its certificate dialog can run there, and
            // block waits until the posted code releases connectBlock with the response.
            BlockCondition<LoginResponse> connectBlock = new BlockCondition<>();
            uiSync.asyncExec(
                    () -> connectBlock.release(connect(targetUrl, scene, uiSync)));
            LoginResponse response = uiSync.block(connectBlock);
            // When connecting fails, the update and authentication are skipped and the connect
            // response goes straight to the error mapping below.
            if (LoginResponseType.Success == response.getType()) {
                // When an update was installed, loginBlock gets RESTART_WITH_RESET and
                // authentication is skipped. The method then returns false at once, so loginBlock
                // is released only once.
                if (tryUpdate(uiSync)) {
                    loginBlock.release(RESTART_WITH_RESET);
                    return false;
                } else {
                    // Server info is read only after connect has succeeded, on the live
                    // connection.
                    ServerInfo serverInfo = Client.getServerInfo();
                    try {
                        clientInfo.checkCompatibility(serverInfo);
                    } catch (CompatibilityException e) {
                        String versionWarning = Messages.LoginController_missmatchVersionsWarning;
                        AlertDialogUtils.showWaitAlert(AlertType.WARNING,
                                scene.getWindow(), Messages.LoginController_missmatchVersionWarningTitle,
                                versionWarning);
                    }
                    // Let the client to authenticate
                    BlockCondition<LoginResponse> authBlock = new BlockCondition<>();
                    // Exceptions are turned into an InternalError response so authBlock is
                    // released on every path and the block call below returns.
                    uiSync.asyncExec(() -> {
                        try {
                            authBlock.release(authenticate(targetUrl, loginPhrase, user.getDomain(), user.getLogin(), password));
                        } catch (Exception exc) {
                            authBlock.release(new LoginResponse(LoginResponse.LoginResponseType.InternalError, exc.getMessage()));
                        }
                    });
                    response = uiSync.block(authBlock);
                }
            }
            // CONTINUE is released only here; on every failing path loginBlock is left unreleased.
            if (response.getType() == LoginResponseType.Success) {
                loginBlock.release(CONTINUE);
                return true;
            }
            String message = null;
            // Types not listed leave message null, so the alert then shows no text.
            switch (response.getType()) {
                case UserInactive:
                    message = Messages.login_LoginDataPanelController_InactiveUser;
                    break;
                case UserNotFound:
                    message = Messages.login_LoginDataPanelController_UserNotFound;
                    break;
                case WrongPassword:
                    message = Messages.login_LoginDataPanelController_WrongPassword;
                    break;
                case CertificateError:
                    message = Messages.login_LoginDataPanelController_CertificateError;
                    break;
                case InternalError:
                    message = response.getMessage();
                    break;
                default:
                    break;
            }
            // The non-waiting alert is used, so the method returns false without waiting for the
            // dialog to close.
            AlertDialogUtils.showAlert(AlertType.ERROR, scene.getWindow(),
                    null, message);
        } catch (Exception exc) {
            // Unexpected failures, for example from the block calls or the version check, are
            // shown with their stack trace and end in false.
            AlertDialogUtils.showExceptionAlert(scene.getWindow(), exc,
                    exc.getMessage(), null);
        }
        return false;
    }

    /**
     * Get the connDef
     * 
     * @return the connDef
     */
    public ConnectionDefinition getConnDef() {
        // Returns the process-wide ConnectionDefinition singleton, the same object every
        // controller instance writes to.
        return connDef;
    }

}
