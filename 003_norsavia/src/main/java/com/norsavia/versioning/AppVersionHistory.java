package com.norsavia.versioning;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the saved copies of one application under the app directory's .history/<appName> folder,
 * with an "index" file listing the saved versions.
 */
public class AppVersionHistory 
{
   private static final String HISTORY_DIRECTORY_NAME = ".history";
   VersionHistory  historyTable;
   
   File appHistDir;
   String appName;
   
   public AppVersionHistory(String appName) throws IOException
   {
	   this.appName = appName;
	   File histDir = new File(PlatformSettings.GetAppDirectory(), HISTORY_DIRECTORY_NAME);
	   
	   if (!histDir.exists())
	   {
	      Files.createDirectories(histDir.toPath());
	   }
	   
	   this.appHistDir = new File(histDir, appName);

	   if (!this.appHistDir.exists())
	   {
	      Files.createDirectories(this.appHistDir.toPath());
	   }
	   
	   File histIndexFile = new File(this.appHistDir, "index");

	   this.historyTable = new VersionHistory(histIndexFile);
   }

   /**
    * save the current .gapp file, its json file and the runtime data into this appVersionHistory
    * @param description
    * @param user
    * @throws IOException
    */
   public void saveVersion(String description, String user) throws IOException 
   {
	  File	appFile = PlatformSettings.GetApplicationFileFromName(this.appName);
	  File  appJsonFile = PlatformSettings.GetJsonAppFile(appFile);
	  Date  saveTime = new Date();
	   
	  // The save time in milliseconds names every saved entry, so restoreVersion and
	  // getAppVersionFile can find them from the same Date. For example, time 1000 gives
	  // 1000.gapp, 1000.gappj and 1000_runtime. Two saves in the same millisecond overwrite each
	  // other.
	  File histFile = new File(this.appHistDir, "" + saveTime.getTime() + "." + "gapp");
	  File histJsonFile = new File(this.appHistDir, "" + saveTime.getTime() + "." + "gappj");
	  
	  if (appFile.exists())
	  {
		  Files.copy(appFile.toPath(), histFile.toPath(),  
           StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); 
	  }
	   
	  if (appJsonFile.exists())
	  {
	      Files.copy(appJsonFile.toPath(), histJsonFile.toPath(),  
	           StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); 
	  }

	  // Versioning also to save runtime
	  File runtimeFolder = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName));
		
	  File saveRuntimeFolder = new File(this.appHistDir, "" + saveTime.getTime() + "_runtime");
		
	  FileUtils.copyFolder(runtimeFolder, saveRuntimeFolder);
	  

       // The index entry is added only after every copy has returned, so a failed copy leaves no
       // entry for that time.
       this.historyTable.AddVersion(saveTime, description, user);             
   }

   /**
    * restore the given .gapp File into the application folder.
    *
    * @param saveTime
    * @param restoreRuntime
    * @throws IOException
    */
   public void restoreVersion(Date saveTime, boolean restoreRuntime) throws IOException
   {
	   // Each file goes back to its own kind (a JSON-only version has no .gapp to restore) with its
	   // saved time, so the app loads the same one of the two as when the version was saved.
	   File histFile = new File(this.appHistDir, "" + saveTime.getTime() + "."  + "gapp");
	   File histJsonFile = new File(this.appHistDir, "" + saveTime.getTime() + "."  + "gappj");
	   File appFile = PlatformSettings.GetApplicationFileFromName(this.appName);
	   File appJsonFile = PlatformSettings.GetJsonAppFile(appFile);
	   
	   if (histFile.exists())
	   {
		   Files.copy(histFile.toPath(), appFile.toPath(),  
				      StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);   
	   }
	   else
	   {
		  // Delete the file, since version is not available
		  if (appFile.exists())
		  {
		     appFile.delete();
		  }	   
       }

	   if (histJsonFile.exists())
	   {
	      Files.copy(histJsonFile.toPath(), appJsonFile.toPath(),  
              StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	   }
	   else
	  {
		  // Delete the file, since the derived json will not be available
		  if (appJsonFile.exists())
		  {
			  appJsonFile.delete();
		  }	   	   
       }

	   // Runtime data is copied back only when requested. The app and json files above are always
	   // replaced or deleted.
	   if (restoreRuntime)
	   {
		   // Copy the runtime data saved with this version back into the runtime folder.
	       File runtimeFolder = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName));

		   File histRuntimeFolder = new File(this.appHistDir, "" + saveTime.getTime() + "_runtime");

		   FileUtils.copyFolder(histRuntimeFolder, runtimeFolder);
       }
   }

   /**
    * get the list of available versions in the history table.
    *
    * @return the versions
    */
   public ArrayList<VersionInfo> getVersions()
   {
      return this.historyTable.getVersions();
   }

   /**
    * Uses the same name scheme as saveVersion.
    */
   public File getAppVersionFile(Date saveTime) 
   {
	   String versionFile = "" + saveTime.getTime() + "." + "gapp";
	   return PlatformSettings.ResolveAppFileToLoad(new File(this.appHistDir, versionFile));
   }
}
