/*
 * Lets the user pick an MS Access file and works out which variable instances its "Config" rows
 * refer to. Each match is paired with the row's import key and measuring unit. Matching runs in
 * one transaction: it tries each listed role together with the object key first, then falls back
 * to the row's EOS_ID. The matches go to ImportMSAccessVariableValuesDialog, and a success message
 * appears only when that dialog is closed with OK.
 */
package de.selnenia.ewms.gui.menu.handler;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.gui.menu.part.ImportMSAccessVariableValuesDialog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.prefs.BackingStoreException;

public class ImportMSAccessVariableValuesHandler {

	private static final IEclipsePreferences prefNode = InstanceScope.INSTANCE.getNode("gui-prefs");

	@Inject
	@Log
	private Logger logger;

	@Execute
	public void execute(Scene scene, ThreadSynchronize sync) {
		FileChooser fileChooser = new FileChooser();
		ExtensionFilter accessExtFilter = new ExtensionFilter("MS Access", "*.accdb", "*.mdb");
		fileChooser.getExtensionFilters().add(accessExtFilter);
		String exportPath = prefNode.get("VariablesConfigImportPath", System.getProperty("user.home"));
		File exportPathFile = new File(exportPath);
		// Fall back to the user home when neither the stored path nor its parent exists.
		if (!exportPathFile.exists() && (exportPathFile.getParentFile() == null || !exportPathFile.getParentFile().exists())) {
			exportPathFile = new File(System.getProperty("user.home"));
		}
		fileChooser.setInitialDirectory(exportPathFile.isDirectory() ? exportPathFile : exportPathFile.getParentFile());
		fileChooser.setInitialFileName(exportPathFile.isDirectory() ? "Values.mdb" : exportPathFile.getName());
		File file = fileChooser.showOpenDialog(scene.getWindow());
		if (file == null) {
			return;
		}
		// store export path
		prefNode.put("VariablesConfigImportPath", file.getAbsolutePath());
		try {
			// A failed flush is only printed and does not stop the import.
			prefNode.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

		// Only IOException is caught here and shown in an exception dialog; other exceptions
		// propagate to the caller.
		try {
			// find matching instances
				Map<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> instanceCandidates = findMatchingInstances(file);
			// prompt user for confirmation and measuring unit selection
			ImportMSAccessVariableValuesDialog importDialog = new ImportMSAccessVariableValuesDialog(scene, sync, file, instanceCandidates);
			// Closing the dialog without a button counts as cancel, so no success message is
			// shown.
			ButtonType btn = importDialog.showAndWait().orElse(ButtonType.CANCEL);
			if (btn == ButtonType.OK) {
				Alert info = new Alert(AlertType.INFORMATION);
				info.initOwner(scene.getWindow());
				info.setContentText(String.format("Success import of %s", file.getName()));
				info.show();
			}
		} catch (IOException e) {
			ExceptionDialog excDialog = new ExceptionDialog(e);
			excDialog.initOwner(scene.getWindow());
			excDialog.showAndWait();
		}
	}

	/**
	 * Rows with no matching instance are left out; the LinkedHashMap keeps the order of the
	 * "Config" rows.
	 */
	private Map<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> findMatchingInstances(File dbFile)
			throws IOException {
		Map<VariableInstance, ImportMSAccessVariableInstanceValuesConfig> result = new LinkedHashMap<>();
		Database db = DatabaseBuilder.open(dbFile);
		// The transaction and the database are both closed in the finally block, even when a
		// lookup throws.
		Transaction trx = Transactions.begin();
		try {
			Table configTable = db.getTable("Config");
			for (Row row : configTable) {
				int instanceId = row.getInt("EOS_ID");
				String key = row.getString("Key");
				String varName = row.getString("Variable");
				String varRoles = row.getString("Variable Roles");
				String objectKey = row.getString("Object Key");
				String physicalUnitKey = row.getString("Physical Unit");
				String measuringUnitKey = row.getString("Measuring Unit");
				String[] roles;
				if (varRoles != null && !varRoles.isBlank()) {
					// Drops the first and last character and splits on commas, e.g. "[a,b]" gives
					// "a" and "b"; spaces after commas are not trimmed.
					roles = varRoles.substring(1, varRoles.length() - 1).split(",");
				} else {
					roles = new String[0];
				}

				VariableInstance instance = null;
				// Role-based lookup needs at least one role and a non-blank object key.
				if (roles.length > 0 && objectKey != null && !objectKey.isBlank()) {
					// use role based identification
					for (String roleId : roles) {
						try {
							// A role with no instance for this object throws
							// IllegalConfigException, which is skipped so the next role is tried.
							VariableInstance instanceCandidate = VariableRoleDAO.getVariableInstance(trx, roleId, objectKey);
							Variable variable = VariableDAO.get(trx, instanceCandidate.getVariable().getId());
							instanceCandidate.setVariable(variable);
							// The first role whose variable has the row's physical unit key wins.
							if (variable.getPhysicalUnit().getKey().equals(physicalUnitKey)) {
								// variable instance value needs to be imported.
								instance = instanceCandidate;
								break;
							}
						} catch (IllegalConfigException exc) {
							// no instance found, continue...
						}
					}
				}
				// Id-based fallback; unlike the role path it also requires the variable's toString
				// to equal the row's "Variable" cell.
				if (instance == null) {
					// use id based identification
					VariableInstance instanceCandidate = VariableInstanceDAO.get(trx, instanceId);
					if (instanceCandidate != null) {
						Variable variable = VariableDAO.get(trx, instanceCandidate.getVariable().getId());
						instanceCandidate.setVariable(variable);
						// A null "Variable" cell matches no instance here.
						if (variable.getPhysicalUnit().getKey().equals(physicalUnitKey) && variable.toString().equals(varName)) {
							// variable instance value needs to be imported.
							instance = instanceCandidate;
						}
					}
				}
				if (instance != null) {
					// Replaces the structure object with the one loaded in this transaction before
					// the instance is handed to the dialog.
					instance.setStructureObject(StructureObjectDAO.get(trx, instance.getStructureObject().getId()));
					// The measuring unit id is built from both the physical and measuring unit
					// keys of the row.
					String muKey = MeasuringUnit.createId(physicalUnitKey, measuringUnitKey);
					result.put(instance, new ImportMSAccessVariableInstanceValuesConfig(key, MeasuringUnit.getMeasuringUnit(muKey)));
				}
			}
			return result;
		} finally {
			Transactions.close(trx);
			db.close();
		}
	}

	/**
	 * Import key and measuring unit of a matched variable instance.
	 */
	public static class ImportMSAccessVariableInstanceValuesConfig {
		public final String key;
		public final MeasuringUnit measuringUnit;

		public ImportMSAccessVariableInstanceValuesConfig(String key, MeasuringUnit measuringUnit) {
			this.key = key;
			this.measuringUnit = measuringUnit;
		}
	}

}
