/*
 * Backs up three databases: the global archive, the realtime archive and the supplement store. It
 * locks all raw value views, compresses and closes each database, copies their folders into a
 * timestamp-named folder under the backup path, then reopens the databases and unlocks. It then
 * zips that folder into a sibling .zip file with the same timestamp name and deletes the folder.
 * Finally it deletes the oldest timestamped zips beyond the configured backup count. run drives
 * the whole sequence, and compressZipfile with its recursive helper builds the archive with entry
 * names relative to the copied folder.
 */
package de.selnenia.ewms.server.schedules;

import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;
import de.selnenia.ewms.server.storage.ArchiveStorages;
import de.selnenia.ewms.server.supplement.SupplementStorage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;

public class ValuesDBBackupJob extends ScheduleJobDefinition
{
	private static final Logger logger = Activator.getLoggerFactory().createLogger(ValuesDBBackupJob.class.getName());
	
	/**
	 * Used both to name the folder and zip and to parse zip names back when pruning. Because it
	 * has minute precision, two runs within the same minute produce the same name.
	 */
	private static final DateTimeFormatter tsFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm");
	
	public ValuesDBBackupJob()
	{
		super("de.selnenia.ewms.server.schedules.valuesdbbackupjob", "Backup Values Databases", null, null);
	}

	@Override
	public void run(Schedule schedule, Instant executionTimestamp)
	{
		//Lokalen Zielordner mit Timestamp bestimmen
		LocalDateTime ldt = LocalDateTime.ofInstant(executionTimestamp, ZoneOffset.systemDefault());
		// The instant is converted with the system default zone, so folder and zip names show
		// local wall-clock time.
		IPath destination = Server.getConfig().getBackupPath().append(tsFormatter.format(ldt));
		
		// These flags record which close() calls returned true, so the finally block reopens only
		// the databases that were actually closed.
		boolean lowResDbClosed = false;
		boolean highResDbClosed = false;
		boolean supplementDbCloed = false;
		// Writes to the views stay blocked for the whole compress, close and copy span. The
		// finally block releases them even after an exception or the early return.
		Server.getRawValuesViews().writeLockAllViews();
		try
		{
			ArchiveStorages.getGlobalViewInstance().compressDb();
			ArchiveStorages.getRealtimeViewInstance().compressDb();
			SupplementStorage.getInstance().compressDb();
			lowResDbClosed = ArchiveStorages.getGlobalViewInstance().close();
			highResDbClosed = ArchiveStorages.getRealtimeViewInstance().close();
			supplementDbCloed = SupplementStorage.getInstance().close();
			File lowResArchive = new File(ArchiveStorages.getGlobalViewInstance().getDbPath());
			File highResArchive = new File(ArchiveStorages.getRealtimeViewInstance().getDbPath());
			File supplementArchive = new File(SupplementStorage.getInstance().getDbPath());
			FileUtils.copyDirectory(lowResArchive, destination.append("data/archive/global").toFile());
			FileUtils.copyDirectory(highResArchive, destination.append("data/archive/realtime").toFile());
			FileUtils.copyDirectory(supplementArchive, destination.append("data/supplement").toFile());
		}
		catch (IOException e)
		{
			logger.error("Error creating DB backup", e);
			// On a copy failure the finally block first reopens and unlocks, and then the method
			// returns, so neither zipping nor pruning runs.
			return;
		}
		finally
		{
			try
			{
				if (lowResDbClosed)
				{
					ArchiveStorages.getGlobalViewInstance().open();
				}
				if (highResDbClosed)
				{
					ArchiveStorages.getRealtimeViewInstance().open();
				}
				if (supplementDbCloed)
				{
					SupplementStorage.getInstance().open();
				}
			}
			catch (Exception exc)
			{
				logger.error("Error opening databases after backup", exc);
			}
			Server.getRawValuesViews().writeUnlockAllViews();
		}
		
		
		IPath backupPath = Server.getConfig().getBackupPath();
		ZipOutputStream zipFile = null;
		try
		{
			File zipFilePath = backupPath.append(tsFormatter.format(ldt) + ".zip").toFile();
			if (!zipFilePath.exists())
			{
				zipFilePath.createNewFile();
			}
			// A separator is appended so that the helper can build child paths by plain string
			// concatenation, and so that entry names come out relative to this folder.
			zipFile = compressZipfile(destination.toString() + File.separator, zipFilePath.toString());
			zipFile.close();
			// The uncompressed copy is deleted only after the zip was written and closed without
			// an exception.
			FileUtils.deleteDirectory(destination.toFile());
		}
		catch (IOException e)
		{
			logger.error("Error zipping folder", e);
		}
		finally
		{
			IOUtils.closeQuietly(zipFile);
		}
		
		// alte Backup-Dateien löschen
		TreeMap<LocalDateTime, File> files = new TreeMap<>();
		File backupFile = backupPath.toFile().getAbsoluteFile();
		// Only files ending in .zip are considered as backups to prune.
		for (File file : backupFile.listFiles((FileFilter) FileFilterUtils.suffixFileFilter(".zip")))
		{
			try
			{
				// The name without .zip is parsed with the same pattern used to create it. The
				// TreeMap keyed by that time returns files in ascending order, oldest first.
				LocalDateTime fileTs = LocalDateTime.from(tsFormatter.parse(file.getName().replace(".zip", "")));
				files.put(fileTs, file);
			}
			catch (Exception exc)
			{
				// Dateien ohne gültigen Zeitstempel im Namen werden ignoriert
			}
		}
		File[] sortedFiles = files.values().toArray(new File[0]);
		// Example: with 7 zips and a backup size of 5, i runs over 0 and 1, deleting the two
		// oldest. A size of 0 or less is treated as 1, so the newest zip always stays.
		for (int i = 0; i < sortedFiles.length - Math.max(1, Server.getConfig().getBackupSize()); i++) // i muss immer kleiner sein als die Anzahl an maximalen Backups
		{
			sortedFiles[i].delete();
		}
	}
	
	/**
	 * Returns the stream still open; the caller must close it, because ZipOutputStream only
	 * finishes the archive when it is closed.
	 */
	public static ZipOutputStream compressZipfile(String sourceDir, String outputFile) throws IOException, FileNotFoundException
	{
		ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(outputFile));
		compressDirectoryToZipfile(sourceDir, sourceDir, zipFile);
		return zipFile;
	}
	
	/**
	 * Recurses depth-first. rootDir stays fixed while sourceDir grows by each folder name plus a
	 * separator. Each entry name is sourceDir with rootDir removed, plus the file name. For
	 * example, root "B/" and file "B/data/supplement/x" give the entry "data/supplement/x". Only
	 * files get entries, so empty folders are not stored.
	 */
	private static void compressDirectoryToZipfile(String rootDir, String sourceDir, ZipOutputStream out) throws IOException, FileNotFoundException
	{
		for (File file : new File(sourceDir).listFiles())
			{
				if (file.isDirectory())
			{
				compressDirectoryToZipfile(rootDir, sourceDir + file.getName() + File.separator, out);
			}
			else
			{
				ZipEntry entry = new ZipEntry(sourceDir.replace(rootDir, "") + file.getName());
				out.putNextEntry(entry);

				FileInputStream in = new FileInputStream(sourceDir + file.getName());
				IOUtils.copy(in, out);
				IOUtils.closeQuietly(in);
			}
		}
	}
}
