/*
 * Builds an animated login screen as a stack of layers: two background images, status and version
 * labels, a close button and a bottom-docked tab pane holding server settings, login and an
 * on-demand registration form. Form fields are bound two-way to the controller's connection
 * definition, to the userName/password properties and to the User being registered, so
 * LoginController reads the input straight from that shared state. Login and registration are
 * handed to LoginController, and registration results are applied later on the FX thread. Closing
 * the screen releases anything blocked on loginBlock with a shutdown result before running the
 * close callback.
 */
package de.selnenia.ewms.gui.login;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.ConnectionDefinition;
import de.selnenia.ewms.core.component.ClientInfo;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.gui.login.controllers.LoginController;
import de.selnenia.ewms.gui.model.ILifeCycleHook;
import de.selnenia.java.common.utils.JavaSystemUtils;
import de.selnenia.ui.fx.controls.NumericField;
import de.selnenia.ui.fx.controls.UIControlUtils;
import de.selnenia.ui.fx.dialog.utils.AlertDialogUtils;
import de.selnenia.ui.fx.utils.ColorUtils;
import de.selnenia.ui.fx.utils.TransitionUtils;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.net.InetUtils;

import java.text.DecimalFormat;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationGroup;
import jidefx.scene.control.validation.ValidationMode;
import jidefx.scene.control.validation.ValidationUtils;
import jidefx.scene.control.validation.Validator;

import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.ui.services.restart.LifecycleRV;
import org.kordamp.ikonli.dashicons.Dashicons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.osgi.framework.FrameworkUtil;

/**
 * StackPane root whose children paint in the order createContent adds them, so the tab pane and
 * close button lie above the images. The injected fields are filled only after construction, so
 * they are null inside the constructor and are read only from event handlers.
 */
public class LoginUI extends StackPane {

	private static final String				COPY_RIGHTS_MSG			= "© 2023 Example Corp. All rights reserved.";

	private static final String				EOS_SPLASH_PATH			= "css/images/eos_background.svg";
	private static final String				EOS_SPLASH_LINES_PATH	= "css/images/eos_lines.png";

	/**
	 * Field initializers run before the constructor body, so these tabs already exist when
	 * initLoginUI fills them; createTab(false) makes each one non-closable.
	 */
	private final Tab						settingsTab				= createTab(Messages.loginpane_settings_tab_lbl, false);
	private final Tab						loginTab				= createTab(Messages.loginpane_login_tab_lbl, false);
	private final Tab						registrationTab			= createTab(Messages.loginpane_register_tab_lbl, false);
	/**
	 * The pane starts with only the settings and login tabs, and showRegsTab adds the registration
	 * tab on demand.
	 */
	private final TabPane					tabPane					= new TabPane(this.settingsTab, this.loginTab);
	/**
	 * Assigned in createLoginContents; cancelRegOrServerSet re-enables it, so login contents must
	 * be built before any cancel can run.
	 */
	private Hyperlink						createAccHyperlink;
	/**
	 * Extra disable flag ORed with the validation state of the apply button; this class never sets
	 * it, so here only the validation group disables that button.
	 */
	private final BooleanProperty			applyBtnDisabled		= new SimpleBooleanProperty();
	/**
	 * Passed to handleUserLogin on each login attempt and released with a SHUTDOWN result by
	 * shutdownApplication.
	 */
	private final ThreadSynchronize.BlockCondition<ILifeCycleHook.HookResult>	loginBlock				= new ThreadSynchronize.BlockCondition<>();

	@Inject
	private ThreadSynchronize				uiSync;

	@Inject
	private ClientInfo						clientInfo;

	/**
	 * Run as the last step of shutdownApplication.
	 */
	private Runnable						onCloseRequest;

	/**
	 * Exposed through clearPersisedStateProperty; it follows the reset checkbox only after that
	 * box is first clicked, and until then it stays false.
	 */
	private final BooleanProperty			clearPersistedState		= new SimpleBooleanProperty();

	/**
	 * True while a registration request is pending; it disables the submit and cancel buttons
	 * until the result arrives.
	 */
	private final BooleanProperty			submitBooleanProp		= new SimpleBooleanProperty(false);
	/**
	 * Bound two-way to the login field and read by handleLogin; a successful registration also
	 * writes the new login here.
	 */
	private final StringProperty			userName				= new SimpleStringProperty();
	private final StringProperty			password				= new SimpleStringProperty();
	/**
	 * Holds the registration form's values; it is prefilled in initLoginUI with the network domain
	 * and the OS user name, and the password is kept apart from it.
	 */
	private final User						registrationUser		= new User();

	private final LoginController			loginControl			= new LoginController();

	/**
	 * userName and password are seeded before any control is built, because bindBidirectional
	 * copies the bound property's current value into the field, so the login fields open showing
	 * the stored credentials. initLoginUI then builds the tabs, and createContent layers
	 * everything and starts the intro animation.
	 */
	public LoginUI(final StringProperty statusBarText, final Runnable onCloseRequest) {
		this.onCloseRequest = onCloseRequest;
		this.userName.set(this.loginControl.getConnDef().getLogin());
		this.password.set(this.loginControl.getConnDef().getPassword());
		initLoginUI();
		createContent(statusBarText);
		// Resolved relative to this class's package; if default.css is absent, getResource returns
		// null and the constructor throws a NullPointerException.
		getStylesheets().add(LoginUI.class.getResource("default.css").toExternalForm());
	}

	/**
	 * The registration defaults are set before the registration form exists, so its bound fields
	 * show them when it is first built. setTabSelection runs last because it reads the host and
	 * port that the settings fields now share.
	 */
	private void initLoginUI() {
		this.settingsTab.setContent(createSettingContents());
		this.loginTab.setContent(createLoginContents());
		this.tabPane.setPrefWidth(350D);
		this.tabPane.setSide(Side.BOTTOM);
		// A 60% opaque white backdrop keeps the form readable over the background images.
		this.tabPane.setBackground(ColorUtils.getBackGround(ColorUtils.getWhiteTranspColor(0.6D)));
		this.registrationUser.setDomain(InetUtils.getDomainName());
		this.registrationUser.setLogin(JavaSystemUtils.getUserName());
		setTabSelection();
	}

	private void createContent(final StringProperty statusBarText) {

		// The image starts shifted by (180, 100) and scaled 1.5, and the translate and scale
		// transitions below use -180/-100 and 1D, the counterparts of these offsets, so it glides
		// into place.
		final ImageView eosSplash = UIControlUtils.getImageView(getClass(), EOS_SPLASH_PATH);
		eosSplash.setTranslateX(180D);
		eosSplash.setTranslateY(100D);
		eosSplash.setScaleX(1.5D);
		eosSplash.setScaleY(1.5D);

		final ImageView eosSplashLines = UIControlUtils.getImageView(getClass(), EOS_SPLASH_LINES_PATH);

		final Button closeBtn = new Button(null, FontIcon.of(Dashicons.NO_ALT, 16, new Color(0.9411764705882353D, 0.9411764705882353D, 0.9411764705882353D, 0.9D)));
		closeBtn.getStyleClass().add("close-btn");
		closeBtn.setBackground(ColorUtils.getBackGround(ColorUtils.getWhiteTranspColor(0D)));
		closeBtn.setOnAction(event -> shutdownApplication());
		closeBtn.setDefaultButton(false);
		StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);

		final Label statusBarTextLabel = new Label();
		// Bound, so the label follows every change the caller makes; calling setText on it would
		// throw, because its text property is bound.
		statusBarTextLabel.textProperty().bind(statusBarText);
		statusBarTextLabel.setStyle(getWhiteColorStyle(12));
		HBox.setHgrow(statusBarTextLabel, Priority.ALWAYS);
		statusBarTextLabel.setMaxWidth(Double.MAX_VALUE);

		final Label copyRightsLbl = new Label();
		copyRightsLbl.setStyle(getWhiteColorStyle(10));
		copyRightsLbl.setText(COPY_RIGHTS_MSG);

		final VBox infoPane = new VBox(5D, statusBarTextLabel, copyRightsLbl);
		infoPane.setAlignment(Pos.BOTTOM_LEFT);
		infoPane.setPadding(new Insets(0D, 0D, 5D, 5D));
		StackPane.setAlignment(infoPane, Pos.BOTTOM_LEFT);

		final Label versionLabel = new Label();
		versionLabel.setStyle(getWhiteColorStyle(10));
		// Shows the running Java version and the OSGi version of the bundle that loaded this
		// class.
		versionLabel.setText(String.format("Runtime Version: %s, Build Version: %s", System.getProperty("java.version"), FrameworkUtil.getBundle(getClass()).getVersion()));

		final VBox versionPane = new VBox(5D, versionLabel);
		versionPane.setAlignment(Pos.BOTTOM_RIGHT);
		versionPane.setPadding(new Insets(0D, 5D, 5D, 0D));
		StackPane.setAlignment(versionPane, Pos.BOTTOM_RIGHT);

		final HBox inputPane = new HBox();
		inputPane.setAlignment(Pos.BOTTOM_RIGHT);
		// The input pane starts hidden and is passed to TransitionUtils.playTimeline and to a fade
		// before it appears.
		inputPane.setVisible(false);
		inputPane.getChildren().addAll(this.tabPane);
		StackPane.setAlignment(inputPane, Pos.BOTTOM_RIGHT);

		TransitionUtils.playTimeline(inputPane, 1, 1);
		final TranslateTransition translate = TransitionUtils.getSetByXTranslateTransition(eosSplash, 1, 1, -180, -100);
		final ScaleTransition wavesTrans = TransitionUtils.getScaleTransition(eosSplash, 1, 1, 1D, 1D);
		final FadeTransition fadeSplashLinesPaneTrans = TransitionUtils.getFadeTransition(eosSplashLines, 0D, 1D, 2, 1);
		final FadeTransition fadeInputPaneTrans = TransitionUtils.getFadeTransition(inputPane, 0D, 1D, 2, 1);
		// The version pane's fade gets the pair 1D, 0D, the reverse of the splash-line and
		// input-pane fades, so the version text behaves opposite to the form.
		final FadeTransition fadeVersionPaneTrans = TransitionUtils.getFadeTransition(versionPane, 1D, 0D, 2, 1);
		// All five transitions start together and run in parallel.
		final ParallelTransition paraTran = new ParallelTransition(translate, wavesTrans, fadeSplashLinesPaneTrans, fadeInputPaneTrans, fadeVersionPaneTrans);
		paraTran.play();

		// Order sets the z-order: the images are at the bottom and the close button is on top, so
		// overlapping layers never cover it.
		this.getChildren().addAll(eosSplash, eosSplashLines, infoPane, versionPane, inputPane, closeBtn);
	}

	/**
	 * Builds the settings tab. Edits to host and port write through to the connection definition
	 * at once, so Apply only has to move to the login tab.
	 */
	private GridPane createSettingContents() {

		final Label serverSetLbl = new Label(Messages.loginpane_connectionsettings_lbl);
		serverSetLbl.setStyle(getFontStyle(12));
		final Separator hSepServerSet = new Separator(Orientation.HORIZONTAL);

		final Label serverURLLbl = new Label(Messages.loginpane_server_settings_server_url);
		serverURLLbl.setStyle(getFontStyle(10));
		final TextField serverInfoTxt = new TextField();
		serverInfoTxt.setPromptText(Messages.login_LoginDialog_Server);
		GridPane.setHgrow(serverInfoTxt, Priority.ALWAYS);
		final String hostName = this.loginControl.getConnDef().getHostName();
		serverInfoTxt.setText(hostName == null ? null : hostName);
		// After this binding, typing a host updates the connection definition immediately, not
		// when Apply is pressed.
		serverInfoTxt.textProperty().bindBidirectional(this.loginControl.getConnDef().hostNameProperty());
		ValidationUtils.install(serverInfoTxt, Validators.createNotEmptyValidator(Messages.loginpane_server_settings_serverinfo_empty_msg));

		final Label portNoLbl = new Label(Messages.loginpane_server_settings_portno);
		portNoLbl.setStyle(getFontStyle(10));
		final NumericField portNoTxt = new NumericField(Integer.class, new DecimalFormat("#####0"));
		portNoTxt.setPositiveOnly(true);
		portNoTxt.setPromptText(Messages.loginpane_server_settings_portno_msg);
		portNoTxt.setText(Integer.toString(this.loginControl.getConnDef().getPort()));
		GridPane.setHgrow(portNoTxt, Priority.ALWAYS);
		// A null value, such as a cleared or unparsable field, stores DEFAULT_PORT instead. For
		// example, clearing the field stores DEFAULT_PORT, which setTabSelection treats as an
		// unconfigured server.
		portNoTxt.valueProperty().addListener((observable, oldValue, newValue) -> this.loginControl.getConnDef().portProperty().setValue(newValue != null ? newValue : ConnectionDefinition.DEFAULT_PORT));
		ValidationUtils.install(portNoTxt, Validators.createNotEmptyValidator(Messages.loginpane_server_settings_portinfo_empty_msg));

		final ValidationGroup applyValidGrp = new ValidationGroup(serverInfoTxt, portNoTxt);
		final Button applyBtn = new Button(Messages.loginpane_server_settings_apply);
		HBox.setHgrow(applyBtn, Priority.ALWAYS);
		// Disabled while either the host or the port field fails its not-empty check.
		applyBtn.disableProperty().bind(Bindings.or(applyValidGrp.invalidProperty(), this.applyBtnDisabled));
		// Default only while its tab is selected, so Enter fires the button of the visible tab;
		// the login and submit buttons use the same pattern.
		applyBtn.defaultButtonProperty().bind(this.settingsTab.selectedProperty());
		applyBtn.setOnAction(event -> applyServerInfo());

		final HBox buttonsPane = new HBox();
		buttonsPane.setAlignment(Pos.BOTTOM_RIGHT);
		buttonsPane.getChildren().add(applyBtn);

		final Label userIntSetLbl = new Label(Messages.loginpane_userInterfaceSettings_lbl);
		userIntSetLbl.setStyle(getFontStyle(12));
		final Separator hSepUserIntSet = new Separator(Orientation.HORIZONTAL);

		final Label resetLbl = new Label(Messages.loginpane_userInterface_reset_lbl);
		resetLbl.setStyle(getFontStyle(10));
		final CheckBox resetUIBtn = new CheckBox("");

		resetUIBtn.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		// Each click binds clearPersistedState to this box's selected state; rebinding replaces
		// the earlier binding, so repeated clicks are harmless.
		resetUIBtn.setOnAction(event -> resetUISettings(resetUIBtn.selectedProperty()));
		resetUIBtn.setStyle(getWhiteColorStyle(12));

		// Headings and separators span three columns from column 0, while labels sit in column 1
		// and fields in column 2, which leaves column 0 as an indent.
		final GridPane grid = createGridPane(Pos.BOTTOM_CENTER, Color.TRANSPARENT);
		grid.setPadding(new Insets(10D));

		grid.add(serverSetLbl, 0, 0, 3, 1);
		grid.add(hSepServerSet, 0, 1, 3, 1);
		grid.add(serverURLLbl, 1, 2);
		grid.add(serverInfoTxt, 2, 2);
		grid.add(portNoLbl, 1, 3);
		grid.add(portNoTxt, 2, 3);
		grid.add(userIntSetLbl, 0, 4, 3, 1);
		grid.add(hSepUserIntSet, 0, 5, 3, 1);
		grid.add(resetLbl, 1, 6);
		grid.add(resetUIBtn, 2, 6);
		grid.add(buttonsPane, 0, 7, 3, 1);

		return grid;
	}

	/**
	 * Builds the login tab; the save-password checkbox is disabled whenever the user name parses
	 * to a user with a non-blank domain.
	 */
	private GridPane createLoginContents() {

		final Label userNameLbl = new Label(Messages.loginpane_logindata_username);
		userNameLbl.setStyle(getFontStyle(10));
		final TextField userNameTxt = new TextField();
		userNameTxt.requestFocus();
		userNameTxt.textProperty().bindBidirectional(this.userName);
		userNameTxt.setPromptText(Messages.loginpane_logindata_username_msg);
		GridPane.setHgrow(userNameTxt, Priority.ALWAYS);

		final Label pwdLbl = new Label(Messages.loginpane_logindata_pwd);
		pwdLbl.setStyle(getFontStyle(10));
		final PasswordField pwdTxt = new PasswordField();
		pwdTxt.setText("");
		// The binding first copies the password property into the field; the setText that follows
		// writes the stored password back through the binding, so both end up holding the same
		// value.
		pwdTxt.textProperty().bindBidirectional(this.password);
		pwdTxt.setPromptText(Messages.login_LoginDialog_Password);
		pwdTxt.setText(this.loginControl.getConnDef().getPassword());
		GridPane.setHgrow(pwdTxt, Priority.ALWAYS);

		final CheckBox saveChkBtn = new CheckBox(Messages.login_LoginDialog_save);
		final Tooltip saveTooltip = new Tooltip();
		saveTooltip.setText(Messages.login_LoginDialog_save);
		saveChkBtn.setTooltip(saveTooltip);
		// Edits here write straight to the connection definition's savePassword flag.
		saveChkBtn.selectedProperty().bindBidirectional(this.loginControl.getConnDef().savePasswordProperty());

		this.createAccHyperlink = new Hyperlink(Messages.loginpane_logindata_create_account);
		this.createAccHyperlink.setTextFill(Color.DARKBLUE);
		this.createAccHyperlink.setStyle("-fx-font-weight: bold;");
		this.createAccHyperlink.getStyleClass().add("link-create-account");
		this.createAccHyperlink.setOnAction(event -> showRegsTab());

		final Button loginBtn = new Button(Messages.login_LoginDialog_login);
		loginBtn.defaultButtonProperty().bind(this.loginTab.selectedProperty());
		HBox.setHgrow(loginBtn, Priority.ALWAYS);
		// Bindings.isEmpty treats null as empty, so the button is disabled both before any name is
		// set and while the field is blank.
		loginBtn.disableProperty().bind(Bindings.isEmpty(this.userName));
		loginBtn.setOnAction(event -> handleLogin());

		final HBox hb = new HBox();
		hb.setAlignment(Pos.BOTTOM_RIGHT);
		hb.setSpacing(10D);

		hb.getChildren().addAll(this.createAccHyperlink, loginBtn);

		final GridPane grid = createGridPane(Pos.BOTTOM_CENTER, Color.TRANSPARENT);
		grid.setPadding(new Insets(10D));

		// Rows: 0 user name, 1 password, 2 save checkbox under the fields, 3 link and login
		// button.
		int row = 0;
		grid.addRow(row++, userNameLbl, userNameTxt);
		grid.addRow(row++, pwdLbl, pwdTxt);
		grid.add(saveChkBtn, 1, row++);
		grid.add(hb, 1, row++, 1, 1);

		// A domain login cannot have its password saved
		userNameTxt.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			// Any edit of the user name clears the field and, through the binding, the password
			// property, so a stored password never stays paired with a different name.
			pwdTxt.setText(null);
			boolean domainNotEmpty = false;
			if (newValue != null) {
				// A user with a non-blank domain turns off and locks the save checkbox; any other
				// result, including a null parse, unlocks it again.
				final User user = LoginController.parseUserCredentials(newValue);
				domainNotEmpty = user != null && user.getDomain() != null && !user.getDomain().isBlank();
			}
			if (domainNotEmpty) {
				saveChkBtn.setSelected(false);
				saveChkBtn.setDisable(true);
			} else {
				saveChkBtn.setDisable(false);
			}

		});

		// The listener fires only on later changes, so the same check runs once here for the
		// initial name seeded in the constructor.
		boolean domainNotEmpty = false;
		if (this.userName.get() != null) {
			final User user = LoginController.parseUserCredentials(this.userName.get());
			domainNotEmpty = user != null && user.getDomain() != null && !user.getDomain().isBlank();
		}
		if (domainNotEmpty) {
			saveChkBtn.setSelected(false);
			saveChkBtn.setDisable(true);
		}

		return grid;
	}

	/**
	 * Rebuilt on every showRegsTab call. The fields bind to the same registrationUser, so typed
	 * values survive a rebuild, while the password fields always start empty.
	 */
	private GridPane createRegistrationContents() {

		final Label domainLbl = new Label(Messages.loginpane_createuser_domain);
		domainLbl.setStyle(getFontStyle(10));
		final TextField domainTxt = new TextField();
		domainTxt.setPromptText(Messages.loginpane_createuser_domain_msg);
		domainTxt.textProperty().bindBidirectional(this.registrationUser.domainProperty());

		final Label userNameLbl = new Label(Messages.loginpane_createuser_username);
		userNameLbl.setStyle(getFontStyle(10));
		final TextField userNameTxt = new TextField();
		userNameTxt.setPromptText(Messages.loginpane_createuser_username_msg);
		userNameTxt.textProperty().bindBidirectional(this.registrationUser.loginProperty());
		GridPane.setHgrow(userNameTxt, Priority.ALWAYS);
		ValidationUtils.install(userNameTxt, Validators.createNotEmptyValidator(Messages.login_RegistrationDialog_Enter_login));

		final Label firstNameLbl = new Label(Messages.loginpane_createuser_firstname);
		firstNameLbl.setStyle(getFontStyle(10));
		final TextField firstNameTxt = new TextField();
		firstNameTxt.setPromptText(Messages.loginpane_createuser_firstname_msg);
		firstNameTxt.textProperty().bindBidirectional(this.registrationUser.firstNameProperty());
		GridPane.setHgrow(firstNameTxt, Priority.ALWAYS);

		final Label lastNameLbl = new Label(Messages.loginpane_createuser_lastname);
		lastNameLbl.setStyle(getFontStyle(10));
		final TextField lastNameTxt = new TextField();
		lastNameTxt.setPromptText(Messages.loginpane_createuser_lastname_msg);
		lastNameTxt.textProperty().bindBidirectional(this.registrationUser.lastNameProperty());
		GridPane.setHgrow(lastNameTxt, Priority.ALWAYS);

		final Label eMailLbl = new Label(Messages.loginpane_createuser_email);
		eMailLbl.setStyle(getFontStyle(10));
		final TextField eMailTxt = new TextField();
		eMailTxt.setPromptText(Messages.loginpane_createuser_email_msg);
		eMailTxt.textProperty().bindBidirectional(this.registrationUser.emailProperty());
		GridPane.setHgrow(eMailTxt, Priority.ALWAYS);
		// An invalid address raises an error, and an empty one only a warning.
		ValidationUtils.install(eMailTxt, Validators.combine(Validators.createEmailValidator(Messages.login_createuser_invalid_email),
				Validators.createNotEmptyValidator(Messages.login_createuser_empty_email, ValidationEvent.VALIDATION_WARNING)));

		final Label pwdLbl = new Label(Messages.loginpane_createuser_pwd);
		pwdLbl.setStyle(getFontStyle(10));
		final PasswordField pwdTxt = new PasswordField();
		pwdTxt.setText("");
		pwdTxt.setPromptText(Messages.loginpane_createuser_pwd_msg);
		GridPane.setHgrow(pwdTxt, Priority.ALWAYS);

		final Label pwdConfLbl = new Label(Messages.loginpane_createuser_pwdconf);
		pwdConfLbl.setStyle(getFontStyle(10));
		final PasswordField pwdConfTxt = new PasswordField();
		pwdConfTxt.setText("");
		pwdConfTxt.setPromptText(Messages.loginpane_createuser_pwdconf_msg);
		GridPane.setHgrow(pwdConfTxt, Priority.ALWAYS);
		// Both password fields get the equality check and the minimum-length warning.
		validatePwdEquals(pwdTxt, pwdConfTxt);

		// Each field re-validates the other, so fixing either side clears the mismatch shown on
		// both.
		pwdTxt.textProperty().addListener((InvalidationListener) observable -> ValidationUtils.forceValidate(pwdConfTxt, ValidationMode.ON_FLY));
		pwdConfTxt.textProperty().addListener((InvalidationListener) observable -> ValidationUtils.forceValidate(pwdTxt, ValidationMode.ON_FLY));

		final Button submitBtn = new Button(Messages.loginpane_createuser_submit);
		submitBtn.defaultButtonProperty().bind(this.registrationTab.selectedProperty());
		HBox.setHgrow(submitBtn, Priority.ALWAYS);

		final Button cancelBtn = new Button(Messages.loginpane_createuser_cancel);
		// The button passes its own label, which cancelRegOrServerSet compares with the cancel
		// message before removing the tab.
		cancelBtn.setOnAction(event -> cancelRegOrServerSet(cancelBtn.getText()));
		HBox.setHgrow(cancelBtn, Priority.ALWAYS);

		final HBox hb = new HBox();
		hb.setSpacing(10D);
		hb.setAlignment(Pos.BOTTOM_RIGHT);
		hb.getChildren().addAll(submitBtn, cancelBtn);

		final GridPane grid = createGridPane(Pos.BOTTOM_CENTER, Color.TRANSPARENT);
		grid.setPadding(new Insets(10D));

		// The password is read when the button is clicked and passed separately, since
		// registrationUser has no binding for it.
		submitBtn.setOnAction(event -> submitRegistrationInfo(pwdTxt.getText()));

		int row = 0;
		grid.addRow(row++, domainLbl, domainTxt);
		grid.addRow(row++, userNameLbl, userNameTxt);
		grid.addRow(row++, firstNameLbl, firstNameTxt);
		grid.addRow(row++, lastNameLbl, lastNameTxt);
		grid.addRow(row++, eMailLbl, eMailTxt);
		grid.addRow(row++, pwdLbl, pwdTxt);
		grid.addRow(row++, pwdConfLbl, pwdConfTxt);
		grid.add(hb, 0, row++, 2, 1);

		final ValidationGroup submitValidGrp = new ValidationGroup(userNameTxt, eMailTxt, pwdTxt, pwdConfTxt);
		// Submit stays disabled while any grouped field is invalid or a request is pending; cancel
		// is disabled only while a request is pending.
		submitBtn.disableProperty().bind(Bindings.or(submitValidGrp.invalidProperty(), this.submitBooleanProp));
		cancelBtn.disableProperty().bind(this.submitBooleanProp);

		// Validating at once marks errors on a fresh form instead of waiting for the first edit.
		ValidationUtils.forceValidate(userNameTxt, ValidationMode.ON_FLY);
		ValidationUtils.forceValidate(eMailTxt, ValidationMode.ON_FLY);
		ValidationUtils.forceValidate(pwdTxt, ValidationMode.ON_FLY);
		ValidationUtils.forceValidate(pwdConfTxt, ValidationMode.ON_FLY);

		// Domain users need no password of their own
		domainTxt.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			// A non-blank domain disables and nulls both password fields. With both fields null
			// the equality check passes, and the length check yields only its warning.
			final boolean domainNotEmpty = newValue != null && !newValue.isBlank();
			pwdTxt.setDisable(domainNotEmpty);
			pwdConfTxt.setDisable(domainNotEmpty);
			if (domainNotEmpty) {
				pwdTxt.setText(null);
				pwdConfTxt.setText(null);
			}
			// Re-validated in every case, so the marks match the fields' new enabled state and
			// contents.
			ValidationUtils.forceValidate(pwdTxt, ValidationMode.ON_FLY);
			ValidationUtils.forceValidate(pwdConfTxt, ValidationMode.ON_FLY);
		});

		return grid;
	}

	/**
	 * The form is rebuilt each time, but the tab is added only once, so repeated clicks on the
	 * link never duplicate it.
	 */
	private void showRegsTab() {
		this.registrationTab.setContent(createRegistrationContents());
		if (!this.tabPane.getTabs().contains(this.registrationTab)) {
			this.tabPane.getTabs().add(this.registrationTab);
		}
		this.tabPane.getSelectionModel().select(this.registrationTab);
	}

	/**
	 * Static because the tab fields call it from their initializers, before the instance is fully
	 * built.
	 */
	private static Tab createTab(final String tabName, final boolean isCloseable) {
		final Tab tab = new Tab(tabName);
		tab.getStyleClass().add("tab-style-class");
		tab.setClosable(isCloseable);
		return tab;
	}

	/**
	 * Binding rather than copying makes clearPersistedState follow every later toggle of the
	 * checkbox.
	 */
	private void resetUISettings(final BooleanProperty bProperty) {
		this.clearPersistedState.bind(bProperty);
	}

	private void applyServerInfo() {
		this.tabPane.getSelectionModel().select(this.loginTab);
		this.requestFocus();
	}

	/**
	 * Always returns to the login tab. The registration tab is removed only when three tabs are
	 * present and the label matches the cancel message, as it does when the registration cancel
	 * button calls this method.
	 */
	private void cancelRegOrServerSet(final String cancelBtnLbl) {
		this.tabPane.getSelectionModel().select(this.loginTab);
		if (3 == this.tabPane.getTabs().size() && Messages.loginpane_createuser_cancel.equals(cancelBtnLbl)) {
			this.tabPane.getTabs().remove(this.registrationTab);
			this.createAccHyperlink.setDisable(false);
		}
		this.requestFocus();
	}

	/**
	 * Marks a request as pending and then starts the registration. The result is applied inside
	 * Platform.runLater, so the UI changes run on the FX thread whichever thread delivers the
	 * callback.
	 */
	private void submitRegistrationInfo(final String registrationUserPassword) {
		this.submitBooleanProp.set(true);
		this.loginControl.invokeNewUserRegn(getScene(), this.registrationUser, registrationUserPassword).consumeResult((state, result) -> Platform.runLater(() -> {
			final OperationResult operationResult = (OperationResult) result;
			if (ResultType.Success == operationResult.getType()) {
				final Label infoLbl = new Label(Messages.loginpane_register_contact_eos_admin_info);
				infoLbl.setWrapText(true);
				infoLbl.setPadding(new Insets(10D));
				// On success the form is replaced by an information label, so the entered
				// passwords leave the UI.
				this.registrationTab.setContent(new BorderPane(infoLbl));
				if (this.registrationUser.getDomain() != null && !this.registrationUser.getDomain().isBlank()) {
					// A registration with domain "LAB" and login "jdoe" sets "LAB\jdoe". Through
					// the binding this also fires the login-field listener, which clears the
					// password and re-checks the save checkbox.
					this.userName.set(String.format("%s\\%s", this.registrationUser.getDomain(), this.registrationUser.getLogin()));
				} else {
					this.userName.set(this.registrationUser.getLogin());
				}
			} else {
				// On failure the form stays as it is so the user can correct it and submit again.
				AlertDialogUtils.showAlert(Alert.AlertType.ERROR, getScene().getWindow(), null, operationResult.getMessage());
			}
			// Reset in both branches, so submit and cancel become usable again after any result.
			this.submitBooleanProp.set(false);
		}));
	}

	private GridPane createGridPane(final Pos alignment, final Color color) {
		final GridPane grid = new GridPane();
		grid.setAlignment(alignment);
		grid.setHgap(10D);
		grid.setVgap(12D);
		grid.setBackground(ColorUtils.getBackGround(color));
		return grid;
	}

	/**
	 * For example, 10 gives bold white text with a black stroke at "-fx-font-size: 10px".
	 */
	private String getFontStyle(final int fontSize) {
		return new StringBuilder("-fx-text-fill: WHITE; -fx-stroke: BLACK; -fx-font-size: ").append(fontSize).append("px; -fx-font-weight: bold;").toString();
	}

	public ThreadSynchronize.BlockCondition<ILifeCycleHook.HookResult> getLoginBlock() {
		return this.loginBlock;
	}

	/**
	 * The tab pane is locked during the call. Afterwards it stays disabled if handleUserLogin
	 * returned true and is re-enabled for another attempt if it returned false.
	 */
	private void handleLogin() {
		this.tabPane.setDisable(true);
		final boolean loginSuccessfull = this.loginControl.handleUserLogin(this.userName.get(), this.password.get(), getScene(), this.uiSync, this.clientInfo, this.loginBlock);
		this.tabPane.setDisable(loginSuccessfull);
	}

	public BooleanProperty clearPersisedStateProperty() {
		return this.clearPersistedState;
	}

	private void validatePwdEquals(final PasswordField tField1, final PasswordField tField2) {
		// Reads both fields directly and ignores newValue, so one instance serves both fields. One
		// null and one non-null fails; two non-null texts must be equal; both null passes. Note
		// that "" and null count as different.
		final Validator passwdEqValidator = Validators.createValidator((observable, oldValue, newValue) -> {
			if (tField1.getText() != null && tField2.getText() == null) {
				return false;
			} else if (tField1.getText() == null && tField2.getText() != null) {
				return false;
			} else if (tField1.getText() != null && tField2.getText() != null) {
				return tField1.getText().equals(tField2.getText());
			}
			return true;
		}, Messages.login_createuser_pwd_and_confirmation);
		final Validator shortPasswdValidator = Validators.createValidator((observable, oldValue, newValue) -> {
			// A warning rather than an error: "abc" (3 characters) or null triggers it, while
			// "abcd" passes.
			if (newValue == null || ((String) newValue).length() < 4) {
				return false;
			}
			return true;
		}, ValidationEvent.VALIDATION_WARNING, Messages.login_createuser_pwd_too_short);
		ValidationUtils.install(tField1, Validators.combine(passwdEqValidator, shortPasswdValidator));
		ValidationUtils.install(tField2, Validators.combine(passwdEqValidator, shortPasswdValidator));
	}

	/**
	 * If a caller is blocked on loginBlock, it is first released with a SHUTDOWN result through
	 * uiSync.syncExec; only then does the close callback run.
	 */
	private void shutdownApplication() {
		if (this.loginBlock.isBlocked()) {
			this.uiSync.syncExec(() -> {
				this.loginBlock.release(new ILifeCycleHook.HookResult(LifecycleRV.SHUTDOWN));
			});
		}
		this.onCloseRequest.run();
	}

	/**
	 * For example, 12 gives white text and stroke in 12px Calibri.
	 */
	private String getWhiteColorStyle(final int fontSize) {
		return new StringBuilder("-fx-text-fill: WHITE; -fx-stroke: WHITE; -fx-font:").append(fontSize).append("px \"Calibri\"").toString();
	}

	@Override
	public void requestFocus() {
		super.requestFocus();
		// Focus ends on the tab pane, so keyboard input goes to the form after Apply or Cancel.
		this.tabPane.requestFocus();
	}

	/**
	 * Any one condition selects the settings tab: a null host, "localhost", port 0 or
	 * DEFAULT_PORT. For example, host "db01" on DEFAULT_PORT still opens the settings tab, and
	 * only a named non-local host with a different non-zero port opens the login tab.
	 */
	private void setTabSelection() {
		final String hostName = this.loginControl.getConnDef().getHostName();
		final int port = this.loginControl.getConnDef().getPort();

		// Open the settings first while no usable server is configured
		if (hostName == null || "localhost".equals(hostName) || port == 0 || ConnectionDefinition.DEFAULT_PORT == port) {
			this.tabPane.getSelectionModel().select(this.settingsTab);
		} else {
			this.tabPane.getSelectionModel().select(this.loginTab);
		}
	}
}
