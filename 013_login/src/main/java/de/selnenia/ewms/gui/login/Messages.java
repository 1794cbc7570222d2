/*
 * Holds the localized texts of the login UI as public static String fields. When the class is
 * first used, the static block asks Eclipse NLS to fill each field from the entry with the same
 * key in the properties bundle named by BUNDLE_NAME, picking the variant for the current locale.
 * Callers such as UntrustedCertDialog then read the fields directly. A field's name is its lookup
 * key, so renaming a field without renaming its key breaks the lookup. None of the fields has an
 * initializer, so it does not matter that many are declared below the static block. An initializer
 * added to one of those later fields would run after the load and overwrite the loaded text.
 */
package de.selnenia.ewms.gui.login;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * This is a resource bundle base name, resolved by the class loader to messages.properties in
	 * this package, plus its locale-suffixed variants.
	 */
	public static final String BUNDLE_NAME = "de.selnenia.ewms.gui.login.messages"; //$NON-NLS-1$

	/**
	 * These are error texts shown for failed logins.
	 */
	public static String login_LoginDataPanelController_WrongPassword;
	public static String login_LoginDataPanelController_UserNotFound;
	public static String login_LoginDataPanelController_WrongLoginFormat;
	public static String login_LoginDataPanelController_InactiveUser;
	public static String login_LoginDataPanelController_CertificateError;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Not instantiable, because only the static fields are used.
	 */
	private Messages() {
	}

	/**
	 * These are labels and messages for the login dialog.
	 */
	public static String login_LoginDialog_Login_cannot_be_empty;
	public static String login_LoginDialog_Login_details;
	public static String login_LoginDialog_login;
	public static String login_LoginDialog_ClearPersistedState;
	public static String login_LoginDialog_LoginSettings;
	public static String login_LoginDialog_Server;
	public static String login_LoginDialog_Instance_name;
	public static String login_LoginDialog_Username;
	public static String login_LoginDialog_Password;
	public static String login_LoginDialog_ServerSettings;
	public static String login_LoginDialog_Save_Password;
	public static String login_LoginDialog_I_am_new;
	public static String login_LoginDialog_Cannot_connect_server;
	public static String login_LoginDialog_save;
	/**
	 * These are texts for the registration dialog, including the validation errors below.
	 */
	public static String login_RegistrationDialog_Register;
	public static String login_RegistrationDialog_Cancel;
	public static String login_RegistrationDialog_Login;
	public static String login_RegistrationDialog_First_Name;
	public static String login_RegistrationDialog_Last_Name;
	public static String login_RegistrationDialog_E_Mail;
	public static String login_RegistrationDialog_Domain;
	public static String login_RegistrationDialog_Password;
	public static String login_RegistrationDialog_Registration;

	public static String login_RegistrationDialog_Password_conf;

	public static String login_RegistrationDialog_Invalid_E_Mail;

	public static String login_RegistrationDialog_SSL_Certificat_error;

	public static String login_RegistrationDialog_Enter_login;

	public static String login_RegistrationDialog_Empy_E_Mail;

	public static String login_RegistrationDialog_User_exists;

	public static String login_RegistrationDialog_Password_to_short;

	public static String login_RegistrationDialog_Password_and_Confirmation;

	public static String login_RegistrationDialog_Cannot_connect_to_server;
	/**
	 * These are the button and row labels that UntrustedCertDialog reads when it is constructed.
	 */
	public static String login_UntrustedCertDialog_AcceptAndSave;
	public static String login_UntrustedCertDialog_Accept;
	public static String login_UntrustedCertDialog_Reject;
	public static String login_UntrustedCertDialog_UntrustedCertificate;
	public static String login_UntrustedCertDialog_Subject;
	public static String login_UntrustedCertDialog_Issuer;
	public static String login_UntrustedCertDialog_ValidFrom;
	public static String login_UntrustedCertDialog_ValidUntil;
	public static String login_UntrustedCertDialog_SerialNumber;
	public static String login_UntrustedCertDialog_ThumbprintSHA1;
	/**
	 * UntrustedCertDialog passes this value as the algorithm name to MessageDigest.getInstance, so
	 * its bundle entry must name a digest the runtime provides. Otherwise the thumbprint row is
	 * left out of the dialog.
	 */
	public static String login_UntrustedCertDialog_SHA1;

	/**
	 * These are texts of the login pane: the tab labels, server settings, login data and account
	 * creation fields, with their prompt and empty-field messages.
	 */
	public static String loginpane_settings_tab_lbl;
	public static String loginpane_login_tab_lbl;
	public static String loginpane_server_settings_server_url;
	public static String loginpane_server_settings_portno;
	public static String loginpane_server_settings_portno_msg;
	public static String loginpane_server_settings_serverinfo_empty_msg;
	public static String loginpane_server_settings_portinfo_empty_msg;
	public static String loginpane_userInterfaceSettings_lbl;
	public static String loginpane_userInterface_reset_lbl;
	public static String loginpane_server_settings_apply;
	public static String loginpane_logindata_username;
	public static String loginpane_logindata_username_msg;
	public static String loginpane_logindata_pwd;
	public static String loginpane_logindata_create_account;
	public static String loginpane_createuser_domain;
	public static String loginpane_createuser_domain_msg;
	public static String loginpane_createuser_username;
	public static String loginpane_createuser_username_msg;
	public static String loginpane_createuser_firstname;
	public static String loginpane_createuser_firstname_msg;
	public static String loginpane_createuser_lastname;
	public static String loginpane_createuser_lastname_msg;
	public static String loginpane_createuser_email;
	public static String loginpane_createuser_email_msg;
	public static String loginpane_createuser_pwd;
	public static String loginpane_createuser_pwd_msg;
	public static String loginpane_createuser_pwdconf;
	public static String loginpane_createuser_pwdconf_msg;
	public static String loginpane_createuser_submit;
	public static String loginpane_createuser_username_empty;
	public static String loginpane_createuser_pwd_empty;
	public static String loginpane_createuser_pwdconf_empty;
	public static String loginpane_createuser_cancel;
	public static String loginpane_register_tab_lbl;

	/**
	 * These are error texts for creating a user.
	 */
	public static String login_createuser_user_exists;
	public static String login_createuser_pwd_and_confirmation;
	public static String login_createuser_pwd_too_short;
	public static String login_createuser_cannot_connect_server;
	public static String login_createuser_invalid_email;
	public static String login_createuser_empty_email;

	/**
	 * These are the title and text of the warning about version mismatches.
	 */
	public static String LoginController_missmatchVersionsWarning;
	public static String LoginController_missmatchVersionWarningTitle;
	public static String loginpane_register_contact_eos_admin_info;
	public static String loginpane_connectionsettings_lbl;
}
