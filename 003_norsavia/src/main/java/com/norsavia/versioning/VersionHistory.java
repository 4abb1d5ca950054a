/*
 * Keeps the list of saved versions for one application's history folder, stored as a single
 * serialized list in an index file. The constructor reads that index, then checks it against the
 * timestamp-named files actually in the folder, adding entries for unknown files and dropping
 * entries with no file. AddVersion appends an entry and rewrites the whole index through Save.
 */
package com.norsavia.versioning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * All the versions of the application file are stored in this VersionHistory .
 *
 */
public class VersionHistory 
{
    File indexFile;

    /**
     * Create a new VersionHistory , If the indexFile exists previously.
     *
     * It will be loaded with existing data.
     *
     * @param indexFile
     */
   public VersionHistory(File indexFile)
   {
       this.indexFile = indexFile;
       
       if (indexFile.exists())
       {
          // Any read or cast failure is swallowed, leaving the list empty, so the folder scan
          // below rebuilds entries with blank description and user.
          try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(indexFile))) 
          {
             // The field initializer for versions runs before this constructor body, so the list
             // is already non-null here.
             versions = (ArrayList<VersionInfo>) ois.readObject();
          } catch (Exception ex) 
          {        
          }
       }
    
       // only those that have existing version Files are to be valid to show.
       File histFolder = indexFile.getParentFile();
       File[] verFiles = histFolder.listFiles();

       for (int i = 0; i < verFiles.length; i++) 
       {
           String filenameWithoutExt = verFiles[i].getName();

           // Only the text after the last dot is cut, so "42.gapp" and "42.gappj" both give "42"
           // and map to the same entry. A name starting with its only dot is kept whole.
           int dotIdx = filenameWithoutExt.lastIndexOf(".");
           if (dotIdx > 0) 
           {
              filenameWithoutExt = filenameWithoutExt.substring(0, dotIdx);
           }

           Date saveTime = null;
           try
           {
               // Names such as "index" or "42_runtime" fail to parse and are skipped.
               long timeMs = Long.parseUnsignedLong(filenameWithoutExt);
               saveTime = new Date(timeMs);
           } catch (NumberFormatException ex)
           {
               // not a file that we should consider.
               continue;
           }

           try 
           {
              boolean foundMatch = false;
              for (VersionInfo ver : versions) 
              {
                  if (ver.getSaveTime().equals(saveTime)) 
                  {
                     // match. set indicator to true
                     foundMatch = true;
                     ver.fileExists = true;
                     break;
                  }
              }

              // A file with no index entry still counts as a version, shown with empty description
              // and user.
              if (!foundMatch) 
              {
                 VersionInfo ver = new VersionInfo();
                 ver.setDescription("");
                 ver.setSaveTime(saveTime);
                 ver.setUserName("");
                 ver.fileExists = true;

                 versions.add(ver);
              }
           } catch (Exception ex) 
           {
               ex.printStackTrace(System.err);
           }
       }

       // remove all invalid versions.
       ArrayList<VersionInfo> toDelete = new ArrayList<>();
       for (VersionInfo info : versions) 
       {
           if (!info.fileExists) 
           {
               toDelete.add(info);
           }
       }

       toDelete.stream().forEach((staleInfo) -> {
           versions.remove(staleInfo);
       });

       // Sorting uses VersionInfo's own comparison, so its order depends on that class.
       Collections.sort(versions);
   }

   private ArrayList<VersionInfo> versions = new ArrayList<>();

   public ArrayList<VersionInfo> getVersions() 
   {
      // The live list is returned, so changes made by callers are what Save later writes.
      return this.versions;
   }
    
   public void AddVersion(Date saveTime, String description, String user)
   {
        VersionInfo ver = new VersionInfo();
        ver.setSaveTime(saveTime);
        ver.setDescription(description);
        ver.setUserName(user);

        this.versions.add(ver);

        Collections.sort(versions);
        
        this.Save();
   }

   public void Save()
   {
      // The whole list is rewritten on each call, and write errors are ignored.
      try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(indexFile))) 
      {
          oos.writeObject(versions);
      } catch (Exception ex)
      {
      }
   }
}
