/*
 * Rebuilds each workspace data folder whose version.txt starts with the old marker: the global,
 * realtime and supplement archive folders, plus every directory under data/views. Each such folder
 * is moved to a sibling ending in _tmp, recreated holding only its METADATA file and a new
 * version.txt, and the temp copy is then deleted. update reports whether any folder was rebuilt,
 * and an interrupted run is resumed from the temp copy.
 */
package de.selnenia.ewms.server.update;

import com.google.common.io.Files;

import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.IUpdateHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class U_05_0_0_UpgradeLMDB_0_8_1_to_MDBX_0_10_4_UpdateHandler implements IUpdateHandler
{
	public static final String VERSION_TEST = "0|com.castortech.mdbxjni_0.10.4";
	
	@Override
	public String getSerialNumber()
	{
		return "1.0.0";
	}

	@Override
	public String getDescription()
	{
		return "Convert LMDB Database to MDBX";
	}

	@Override
	public String getUpdateFromVersion()
	{
		return null;
	}

	@Override
	public String getUpdateToVersion()
	{
		return null;
	}

	private boolean checkVersionFileForUpdate(final File folder) throws IOException
	{
		File versionFile = new File(folder, "version.txt");

		if (versionFile.exists())
		{
			String text = null;
			try (InputStream is = new FileInputStream(versionFile))
			{
				// Only the first line is read; an empty file leaves text null, which does not
				// match, so the method returns false.
				for (String s : IOUtils.readLines(is, Charset.defaultCharset()))
				{
					text = s;
					
					break;
				}
			}
			
			return "prev_ver_id".equals(text);
		}
	    
		return false;
	}

	@Override
	public boolean update() throws Exception
	{
		boolean upgrade = false;
		
		File global = Activator.getWorkspaceLocation().append("data/archive/global").toFile();
	    // The non-short-circuit |= makes every folder get processed, even after an earlier one has
	    // returned true.
	    upgrade |= upgrade(global);

	    File realtime = Activator.getWorkspaceLocation().append("data/archive/realtime").toFile();
	    upgrade |= upgrade(realtime);

	    File supplement = Activator.getWorkspaceLocation().append("data/supplement").toFile();
	    upgrade |= upgrade(supplement);
	    
	    File views = Activator.getWorkspaceLocation().append("data/views").toFile();
	    if (views.exists())
	    {	    	
	    	for (final File view : views.listFiles(f -> f.isDirectory()))
	    	{
	    		upgrade |= upgrade(view);
	    	}
	    }
	    
	    return upgrade;
	}

	private boolean upgrade(File folder) throws IOException
	{
		File tempFolder = new File(folder.getAbsolutePath() + "_tmp");
		
		// A marker in the temp folder means an earlier run moved the folder aside but did not
		// finish, so the folder still counts as needing the rebuild.
		if (!checkVersionFileForUpdate(folder) && !checkVersionFileForUpdate(tempFolder))
		{
			return false;
		}
		
		if (!folder.exists() && !tempFolder.exists())
		{
			return false;
		}
		
		// When resuming, the partly rebuilt folder is deleted and rebuilt from the temp copy;
		// otherwise the original folder is renamed to the temp name.
		if (tempFolder.exists())
		{
			FileUtils.deleteDirectory(folder);
		}
		else
		{
			Files.move(folder, tempFolder);
		}
		
		folder.mkdir();
		
		File metaData = new File(tempFolder, "METADATA");
		if (metaData.exists())
		{
			Files.copy(metaData, new File(folder, "METADATA"));
		}
		
		// The new marker differs from the text checkVersionFileForUpdate looks for, so a later run
		// skips this folder once the temp copy is gone. Everything in the old folder except
		// METADATA is dropped.
		File versionFile = new File(folder, "version.txt");
	    try (BufferedWriter completeFile = new BufferedWriter(new FileWriter(versionFile)))
	    {
	    	completeFile.write(VERSION_TEST);
	    }
	    
	    FileUtils.deleteDirectory(tempFolder);
	    
	    return true;
	}
}
