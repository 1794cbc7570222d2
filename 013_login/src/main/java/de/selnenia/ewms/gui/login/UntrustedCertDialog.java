/*
 * Shows an X.509 certificate and lets the user accept it, accept and save it, or reject it. The
 * constructor does all the work. It lays out read-only rows for subject, issuer, the validity
 * window in local time, the serial in hex and a colon-separated thumbprint, then adds three
 * buttons. The result converter maps the pressed button to the enum by identity, comparing it
 * against the three ButtonType fields, and treats anything else as Reject.
 */
package de.selnenia.ewms.gui.login;

import de.selnenia.ui.formats.TimeFormatType;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * A simple dialog the check the trust of a certificate
 * 
 */
public class UntrustedCertDialog extends Dialog<UntrustedCertDialog.UntrustedCertDialogResult> {

	/**
	 * The dialog result.
	 * 
	 */
	public enum UntrustedCertDialogResult {
		/**
		 * Accept the certificate
		 */
		Accept,
		/**
		 * Accept the certificate and save it
		 */
		AcceptAndSave,
		/**
		 * Reject the certificate
		 */
		Reject
	}

	/**
	 * ButtonData decides where ButtonBar places each button. CANCEL_CLOSE makes reject the cancel
	 * button, which lets the window be closed directly.
	 */
	private final ButtonType acceptBT = new ButtonType(Messages.login_UntrustedCertDialog_Accept,
			ButtonBar.ButtonData.OK_DONE);
	private final ButtonType acceptAndSaveBT = new ButtonType(Messages.login_UntrustedCertDialog_AcceptAndSave,
			ButtonBar.ButtonData.BACK_PREVIOUS);
	private final ButtonType rejectBT = new ButtonType(Messages.login_UntrustedCertDialog_Reject, ButtonBar.ButtonData.CANCEL_CLOSE);

	public UntrustedCertDialog(Scene owner, X509Certificate cert) {
		initOwner(owner.getWindow());
		setTitle(Messages.login_UntrustedCertDialog_UntrustedCertificate);
		GridPane pane = new GridPane();
		pane.setHgap(5.0);
		pane.setVgap(10.0);
		pane.setPadding(new Insets(10));
		pane.setPrefWidth(500.0);

		// The first column keeps at least 100 pixels for the labels, and the second column takes
		// all the extra width.
		pane.getColumnConstraints().add(new ColumnConstraints() {
			{
				setMinWidth(100);
			}
		});

		pane.getColumnConstraints().add(new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});

		// Converts the certificate's Date bounds to wall-clock time in the system default zone
		// before formatting.
		LocalDateTime notBefore = LocalDateTime.ofInstant(cert.getNotBefore().toInstant(), ZoneOffset.systemDefault());
		LocalDateTime notAfter = LocalDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneOffset.systemDefault());

		int row = 0;
		pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_Subject), certValFielt(cert.getSubjectDN().toString()));
		pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_Issuer), certValFielt(cert.getIssuerDN().toString()));
		pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_ValidFrom), certValFielt(TimeFormatType.DateTimeHMs.format(notBefore)));
		pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_ValidUntil), certValFielt(TimeFormatType.DateTimeHMs.format(notAfter)));

		StringBuilder stringBuilder = new StringBuilder();
		// toByteArray is big-endian two's complement and can start with a 0x00 sign byte. Masking
		// with 0xff keeps each byte positive, so -1 prints as "ff". For example, serial 255
		// becomes bytes 00 FF and prints as "0x00FF".
		for (byte b : cert.getSerialNumber().toByteArray()) {
			stringBuilder.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		}

		String serial = "0x" + stringBuilder.toString().toUpperCase(); //$NON-NLS-1$
		pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_SerialNumber), certValFielt(serial));

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance(Messages.login_UntrustedCertDialog_SHA1);

			messageDigest.update(cert.getEncoded());

			stringBuilder = new StringBuilder();
			for (byte b : messageDigest.digest()) {
				// Each digest byte becomes two hex digits followed by ':', and the line after the
				// loop cuts the last colon, so "AB:CD:" becomes "AB:CD".
				stringBuilder.append(String.format("%02x", b & 0xff)).append(':'); //$NON-NLS-1$
			}
			String sigText = stringBuilder.toString().toUpperCase(Locale.getDefault());
			sigText = sigText.substring(0, sigText.length() - 1);

			pane.addRow(row++, new Label(Messages.login_UntrustedCertDialog_ThumbprintSHA1), certValFielt(sigText));
		} catch (Exception e) {
			e.printStackTrace();
		}

		getDialogPane().setContent(pane);

		getDialogPane().getButtonTypes().addAll(acceptAndSaveBT, acceptBT, rejectBT);

		setOnCloseRequest(event -> {
			if (getResult() == null) {
				return;
			}
		});

		// Identity comparison works because the button types added to the dialog pane are these
		// same field instances.
		setResultConverter(bt -> {
			if (bt == rejectBT) {
				return UntrustedCertDialogResult.Reject;
			} else if (bt == acceptBT) {
				return UntrustedCertDialogResult.Accept;
			} else if (bt == acceptAndSaveBT) {
				return UntrustedCertDialogResult.AcceptAndSave;
			}
			// Any other value, including a null button type, counts as rejection.
			return UntrustedCertDialogResult.Reject;
		});
	}

	/**
	 * The text field is not editable, but the user can still select and copy the value.
	 */
	private static TextField certValFielt(String text) {
		TextField tf = new TextField(text);
		tf.setEditable(false);
		return tf;
	}
}
