/*
 * Resolves the install root once, when the class loads, and builds every fixed directory path from
 * it; that shared static root is the only state, and no getter re-reads it. Display names map to
 * file names by turning spaces into underscores, and file names map back by stripping the
 * extension and turning underscores into spaces. Apps and data links can exist as a binary file, a
 * JSON file or both, and the resolve methods pick which one to load by comparing modification
 * times. App files may also carry a trailing suffix such as ".autosave", which the app variant
 * helpers keep when they switch between the binary and JSON forms.
 */
package com.norsavia.common;

import java.io.File;
import java.io.FilenameFilter;

public class PlatformSettings {
	/**
	 * Set only by the static initializer, always to a non-null File, and read by every directory
	 * getter.
	 */
	private static File TOOLKIT_INSTALL_PATH;
	
	private static final String APP_HOME_ENV_NAME="GRIFFIN_HOME";
	private static final String APPS_DIRECTORY_NAME = "apps";
	private static final String MODELS_DIRECTORY_NAME = "models";
	private static final String LIB_DIRECTORY_NAME = "lib";
	private static final String LINKS_DIRECTORY_NAME = "links";
	private static final String APPS_RUNTIME_DIRECTORY_NAME = "runtime";
	private static final String APPS_LOG_DIRECTORY_NAME= "logs";
	private final static String BIN_DIRECTORY_NAME= "bin";
	private final static String MODEL_CLUSTER_DIRECTORY_NAME = "modelclusters";
	private final static String GENETIC_TRAINER_DIRECTORY_NAME = "genetictrainers";
	private final static String DOCS_DIRECTORY_NAME = "docs";
    private final static String CFG_DIRECTORY_NAME = "cfg";
    private final static String DATA_DIRECTORY_NAME="datafiles";
    private final static String DB_DIRECTORY_NAME="db";
    private final static String WEB_DIRECTORY_NAME="web";
    
    private final static String INFLUXDB_DIRECTORY_NAME="influxdb";
    
    public final static String APP_FILE_EXTENSION = "gapp";
    public final static String APP_FILE_EXTENSION_JSON = "gappj";
    public final static String MODEL_FILE_EXT = "gmdl";
    public final static String LINK_FILE_EXT = "link";
    public final static String LINK_FILE_EXT_JSON = "linkj";
    public final static String GENETIC_TRAINER_FILE_EXT = "gtrn";

    /**
     * Despite its name, this tolerance also applies to link files: a JSON variant wins only if it
     * is more than 5000 ms newer than its binary twin.
     */
    public final static long APP_FILE_NEWER_TOLERANCE_MS = 5000;
    /**
     * A suffix here counts only when the text before it ends in an app extension, so
     * "notes.autosave" has no recognised suffix.
     */
    private final static String[] APP_FILE_TRAILING_SUFFIXES = new String[] { ".autosave" };
    /**
     * Appended to a full path by GetTempWriteFile and stripped again by GetCanonicalLinkFileName.
     */
    private final static String TEMP_WRITE_SUFFIX = "_tmp";
        
	static {
		//determine the path to the GRIFFIN_HOME directory
		String path=null;
		// The environment variable takes precedence over the jar location.
		if(System.getenv().containsKey(APP_HOME_ENV_NAME))
		{
			//retrieve from env variable if given
			path=System.getenv(APP_HOME_ENV_NAME);
		}
		//if not in env var look for the path of the jar containing this class
		if(path==null) {
			try {
				// The code source is the jar or classes directory this class was loaded from;
				// going through toURI decodes escaped characters such as %20. Any exception, for
				// example a null code source, is swallowed and leaves path null.
				String jarFile=new File(PlatformSettings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
				
				//test if this is right
				if (new File(jarFile).exists())
				{
					//go up two directories to get path				
					path=new File(jarFile).getParentFile().getParent();
				}
				
			}
			catch(Exception ex) {}
			
		}
		// Reached with null only when the environment variable is absent and the code-source
		// lookup failed, in which case a fixed Windows path is used.
		if(path!=null)
		{
			//resolved path
			TOOLKIT_INSTALL_PATH=new File(path);
		}
		else{
			//open in default location
			TOOLKIT_INSTALL_PATH= new File("c:\\griffin");
		}
	}
	
    /**
     * Neither this nor most getters below check that the directory exists; only the cfg and web
     * getters create theirs.
     */
    public static File GetHomeDirectory() {
        return TOOLKIT_INSTALL_PATH;
    }
    
    public static File GetLibDirectory()
    {
    	return new File(TOOLKIT_INSTALL_PATH,LIB_DIRECTORY_NAME);
    }
    
    public static File GetModelDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,MODELS_DIRECTORY_NAME);
	}
    
    public static File GetDataDirectory()
   	{
   		return new File(TOOLKIT_INSTALL_PATH,DATA_DIRECTORY_NAME);
   	}
    
    public static File GetDbDirectory()
   	{
   		return new File(TOOLKIT_INSTALL_PATH,DB_DIRECTORY_NAME);
   	}
	
	public static File GetAppDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,APPS_DIRECTORY_NAME);
	}
	
	public static File GetRuntimeDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,APPS_RUNTIME_DIRECTORY_NAME);
	}
	
	public static File GetLogDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,APPS_LOG_DIRECTORY_NAME);
	}
	
	public static File GetDataLinkDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,LINKS_DIRECTORY_NAME);
	}
	
	public static File GetBinDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,BIN_DIRECTORY_NAME);
	}
	
	public static File GetCfgDirectory()
	{
		File cfgPath = new File(TOOLKIT_INSTALL_PATH,CFG_DIRECTORY_NAME);
		// The result of mkdirs is ignored, so the path is returned even if it could not be
		// created.
		if(!cfgPath.exists())
			cfgPath.mkdirs();
		return cfgPath;
	}
	
	public static File GetWebDirectory()
	{
		File cfgPath = new File(TOOLKIT_INSTALL_PATH,WEB_DIRECTORY_NAME);
		if(!cfgPath.exists())
			cfgPath.mkdirs();
		return cfgPath;
	}
	
	public static File GetInfluxDBDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,INFLUXDB_DIRECTORY_NAME);
	}
	
	public static File GetGeneticTrainerDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,GENETIC_TRAINER_DIRECTORY_NAME);
	}
	
	/** Returns the directory for the given modelcluster or for general modelclusters if "modelName"
	 * is null.
	 * @param modelName the name of the code model or null for general modelclusters
	 * @return the modelcluster directory
	 */
	public static File GetModelClusterDirectory(String modelName)
	{
		// For example "Pump A" gives models/modelclusters/Pump_A, while null gives
		// models/modelclusters.
		if(modelName==null)
		{
			return new File(GetModelDirectory(),MODEL_CLUSTER_DIRECTORY_NAME);
		}
		else
		{
			File modelDir = new File(GetModelDirectory(),MODEL_CLUSTER_DIRECTORY_NAME);
			return new File(modelDir,modelName.replace(' ', '_'));
		}
	}
	
	/** Directory where the docs are contained
	 * @return the docs directory
	 */
	public static File GetDocsDirectory()
	{
		return new File(TOOLKIT_INSTALL_PATH,DOCS_DIRECTORY_NAME);
	}
	
	public static File[] GetFilesFromDir(File dir, final String fileExt)
	{
		// Matching is case-insensitive and needs the dot, so "gmdl" matches "X.GMDL" but not
		// "Xgmdl". listFiles returns null when dir is missing or not a directory, which callers
		// must handle.
		final String ext="."+fileExt.toLowerCase();
		return dir.listFiles(new FilenameFilter() { 
         public boolean accept(File dir, String filename)
              { return filename.toLowerCase().endsWith(ext); }
		});
	}
	
	
	public static String GetApplicationNameFromFile(File file)
	{
		String fName=file.getName();
		//handle both old and new extension
		String rawName = fName;
		if(fName.toLowerCase().endsWith("." + APP_FILE_EXTENSION_JSON))
			rawName = fName.substring(0, fName.toLowerCase().lastIndexOf("." + APP_FILE_EXTENSION_JSON));
		else if(fName.toLowerCase().endsWith("." + APP_FILE_EXTENSION))
			rawName = fName.substring(0, fName.toLowerCase().lastIndexOf("." + APP_FILE_EXTENSION));
		// For example "My_App.gappj" gives "My App". A trailing suffix is not stripped here, so
		// "My_App.gapp.autosave" gives "My App.gapp.autosave".
		return rawName.replace('_', ' ');
	}
	
	public static File GetApplicationFileFromName(String name)
	{
		// This always produces the binary extension, even when only a JSON file exists.
		return new File(GetAppDirectory(),name.replace(' ', '_') + "." + APP_FILE_EXTENSION);
	}

	public static boolean IsApplicationFileName(String fileName) {
		if (fileName == null || fileName.isEmpty())
			return false;
		// A recognised trailing suffix is removed before the extension test, so "a.gapp.autosave"
		// passes and "a.autosave" does not.
		String suffix = GetAppFileSuffix(fileName);
		String base = suffix == null || suffix.isEmpty() ? fileName : fileName.substring(0, fileName.length() - suffix.length());
		String lowerBase = base.toLowerCase();
		return lowerBase.endsWith("." + APP_FILE_EXTENSION)
				|| lowerBase.endsWith("." + APP_FILE_EXTENSION_JSON);
	}

	/**
	 * Returns the suffix in the case it has in fileName, and "" rather than null when there is
	 * none; fileName must not be null.
	 */
	public static String GetAppFileSuffix(String fileName) {
		String lowerName = fileName.toLowerCase();
		for (String suffix : APP_FILE_TRAILING_SUFFIXES) {
			if (lowerName.endsWith(suffix)) {
				String lowerBase = lowerName.substring(0, lowerName.length() - suffix.length());
				if (lowerBase.endsWith("." + APP_FILE_EXTENSION)
						|| lowerBase.endsWith("." + APP_FILE_EXTENSION_JSON))
					return fileName.substring(fileName.length() - suffix.length());
			}
		}
		return "";
	}

	/**
	 * The suffix is removed with a case-sensitive match and the extension with a case-insensitive
	 * one. For example "Plant.GAPPJ.autosave" gives "Plant".
	 */
	private static String GetAppBaseName(String fileName, String suffix) {
		if (suffix == null || suffix.isEmpty())
			suffix = GetAppFileSuffix(fileName);
		if (suffix != null && !suffix.isEmpty() && fileName.endsWith(suffix))
			fileName = fileName.substring(0, fileName.length() - suffix.length());
		String lowerBase = fileName.toLowerCase();
		if (lowerBase.endsWith("." + APP_FILE_EXTENSION_JSON))
			return fileName.substring(0, fileName.length() - APP_FILE_EXTENSION_JSON.length() - 1);
		if (lowerBase.endsWith("." + APP_FILE_EXTENSION))
			return fileName.substring(0, fileName.length() - APP_FILE_EXTENSION.length() - 1);
		return fileName;
	}

	/**
	 * A null suffix means "detect it" and keeps it on the result. An empty suffix makes
	 * GetAppBaseName strip any detected suffix while nothing is re-appended, so
	 * ("A.gapp.autosave", true, "") gives "A.gappj".
	 */
	public static File GetAppVariant(File appFile, boolean json, String suffix) {
		if (suffix == null)
			suffix = GetAppFileSuffix(appFile.getName());
		String base = GetAppBaseName(appFile.getName(), suffix);
		String ext = json ? APP_FILE_EXTENSION_JSON : APP_FILE_EXTENSION;
		return new File(appFile.getParentFile(), base + "." + ext + (suffix == null ? "" : suffix));
	}

	public static File GetCanonicalAppFile(File appFile) {
		// The suffix is always dropped: "A.gappj.autosave" gives "A.gapp".
		String base = GetAppBaseName(appFile.getName(), GetAppFileSuffix(appFile.getName()));
		return new File(appFile.getParentFile(), base + "." + APP_FILE_EXTENSION);
	}

	public static File GetJsonAppFile(File appFile) {
		String base = GetAppBaseName(appFile.getName(), GetAppFileSuffix(appFile.getName()));
		return new File(appFile.getParentFile(), base + "." + APP_FILE_EXTENSION_JSON);
	}

	/**
	 * Both variants share the caller's suffix. If binary was modified at 10000 ms and JSON at
	 * 14000, the difference of 4000 is within tolerance and binary wins; with JSON at 16000 the
	 * difference is 6000 and JSON wins. If neither exists, the nonexistent binary path is
	 * returned.
	 */
	public static File ResolveAppFileToLoad(File appFile, String suffix) {
		if (suffix == null)
			suffix = GetAppFileSuffix(appFile.getName());
		File binaryFile = GetAppVariant(appFile, false, suffix);
		File jsonFile = GetAppVariant(appFile, true, suffix);
		boolean hasBinary = binaryFile.exists();
		boolean hasJson = jsonFile.exists();

		if (hasBinary && hasJson) {
			long jsonNewerByMs = jsonFile.lastModified() - binaryFile.lastModified();
			return jsonNewerByMs > APP_FILE_NEWER_TOLERANCE_MS ? jsonFile : binaryFile;
		}

		if (hasJson)
			return jsonFile;

		return binaryFile;
	}

	/**
	 * Because the suffix is detected, "A.gapp.autosave" is resolved against the autosave variants
	 * and not the plain files.
	 */
	public static File ResolveAppFileToLoad(File appFile) {
		return ResolveAppFileToLoad(appFile, GetAppFileSuffix(appFile.getName()));
	}

	public static boolean ApplicationFileExists(File appFile) {
		// Only the suffix-free variants are checked, so an autosave copy alone does not count.
		return GetCanonicalAppFile(appFile).exists() || GetJsonAppFile(appFile).exists();
	}

	public static boolean IsJsonApplicationFile(File appFile) {
		File resolvedFile = ResolveAppFileToLoad(appFile);
		// The second test catches a resolved JSON file that still carries a suffix, such as
		// "A.gappj.autosave".
		return resolvedFile.getName().toLowerCase().endsWith("." + APP_FILE_EXTENSION_JSON)
				|| resolvedFile.getName().toLowerCase().contains("." + APP_FILE_EXTENSION_JSON + ".");
	}
	
	public static String[] GetModelNames() {
		File[] fileList=GetModelFiles();
		// GetFilesFromDir returns null when the models directory is missing; an empty array keeps
		// the result non-null.
		if(fileList==null)
			fileList=new File[0]; // no models folder yet
		
		String[] names=new String[fileList.length];

		for(int i=0;i<names.length;i++)
		{
			names[i]=GetModelNameFromFile(fileList[i]);
		}
				
        return names;
    }
	
	public static File[] GetModelFiles() {
		return GetFilesFromDir(GetModelDirectory(),MODEL_FILE_EXT);
        
    }
	
	public static String GetModelNameFromFile(File file)
	{
		String fName=file.getName();
		String rawName = fName;
		// For example "Pump_A.GMDL" gives "Pump A"; a name without the extension only has its
		// underscores converted.
		if(fName.toLowerCase().endsWith("." + MODEL_FILE_EXT))
			rawName = fName.substring(0, fName.toLowerCase().lastIndexOf("." + MODEL_FILE_EXT));
		return rawName.replace('_', ' ');
	}
	
	public static File GetModelFileFromName(String name)
	{
		return new File(GetModelDirectory(),name.replace(' ', '_') + "." + MODEL_FILE_EXT);
	}
	
	/**
	 * Handles both link extensions, so "Feed_1.linkj" and "Feed_1.link" both give "Feed 1".
	 */
	public static String GetDataLinkNameFromFile(File file) {
		return GetLinkBaseName(file.getName()).replace('_', ' ');
	}
	
	public static boolean IsDataLinkFileName(String fileName) {
		if (fileName == null || fileName.isEmpty())
			return false;
		String lowerName = fileName.toLowerCase();
		return lowerName.endsWith("." + LINK_FILE_EXT)
				|| lowerName.endsWith("." + LINK_FILE_EXT_JSON);
	}

	private static String GetLinkBaseName(String fileName) {
		String lowerName = fileName.toLowerCase();
		if (lowerName.endsWith("." + LINK_FILE_EXT_JSON))
			return fileName.substring(0, fileName.length() - LINK_FILE_EXT_JSON.length() - 1);
		if (lowerName.endsWith("." + LINK_FILE_EXT))
			return fileName.substring(0, fileName.length() - LINK_FILE_EXT.length() - 1);
		return fileName;
	}

	public static File GetLinkVariant(File linkFile, boolean json) {
		String base = GetLinkBaseName(linkFile.getName());
		String ext = json ? LINK_FILE_EXT_JSON : LINK_FILE_EXT;
		return new File(linkFile.getParentFile(), base + "." + ext);
	}

	public static File GetCanonicalLinkFile(File linkFile) {
		return GetLinkVariant(linkFile, false);
	}

	public static File GetJsonLinkFile(File linkFile) {
		return GetLinkVariant(linkFile, true);
	}

	/**
	 * This uses the same rule as apps (JSON must be more than 5000 ms newer), but with no suffix
	 * handling; if neither exists, the nonexistent binary path is returned.
	 */
	public static File ResolveLinkFileToLoad(File linkFile) {
		File binaryFile = GetLinkVariant(linkFile, false);
		File jsonFile = GetLinkVariant(linkFile, true);
		boolean hasBinary = binaryFile.exists();
		boolean hasJson = jsonFile.exists();

		if (hasBinary && hasJson) {
			long jsonNewerByMs = jsonFile.lastModified() - binaryFile.lastModified();
			return jsonNewerByMs > APP_FILE_NEWER_TOLERANCE_MS ? jsonFile : binaryFile;
		}

		if (hasJson)
			return jsonFile;

		return binaryFile;
	}

	public static boolean DataLinkFileExists(File linkFile) {
		return GetCanonicalLinkFile(linkFile).exists() || GetJsonLinkFile(linkFile).exists();
	}

	public static boolean IsJsonDataLinkFile(File linkFile) {
		// Unlike IsJsonApplicationFile, this looks only at the given name and does not resolve
		// which variant would be loaded.
		return linkFile.getName().toLowerCase().endsWith("." + LINK_FILE_EXT_JSON);
	}

	public static String GetCanonicalLinkFileName(File linkFile) {
		String name = linkFile.getName();
		// The temp suffix is matched case-sensitively, and then either link extension is replaced:
		// "Feed.linkj_tmp" gives "Feed.link".
		if (name.endsWith(TEMP_WRITE_SUFFIX))
			name = name.substring(0, name.length() - TEMP_WRITE_SUFFIX.length());
		return GetLinkBaseName(name) + "." + LINK_FILE_EXT;
	}

	public static File GetTempWriteFile(File targetFile) {
		// The temp file sits beside the target, for example "/d/links/Feed.link_tmp".
		return new File(targetFile.getAbsolutePath() + TEMP_WRITE_SUFFIX);
	}

	public static File GetDataLinkFileFromName(String name)
	{
		// Always the binary link extension.
		return new File(GetDataLinkDirectory(),name.replace(' ', '_') + "." + LINK_FILE_EXT);
	}
	
	public static File GetGeneticTrainerFileFromName(String genTrainName) {
		// Spaces become underscores, so "Run 2" gives genetictrainers/Run_2.gtrn.
		return new File(GetGeneticTrainerDirectory(),genTrainName.replace(' ', '_') +"." + GENETIC_TRAINER_FILE_EXT);
	}

	public static String getGeneticTrainerNameFromFile(File trainerConfigPath) {
		String name = trainerConfigPath.getName();
		// The extension test is case-insensitive; the result converts underscores back to spaces.
		if(name.toLowerCase().endsWith("." + GENETIC_TRAINER_FILE_EXT))
			name=name.substring(0, name.toLowerCase().lastIndexOf("." + GENETIC_TRAINER_FILE_EXT));
		
		return name.replace('_', ' ');
	}
	
	public static String GetApplicationRuntimeDataDirectory(String appName) {
		String lowerAppName = appName.toLowerCase();
		if (lowerAppName.endsWith("." + APP_FILE_EXTENSION_JSON))
			appName = appName.substring(0, appName.length() - APP_FILE_EXTENSION_JSON.length() - 1);
		else if (lowerAppName.endsWith("." + APP_FILE_EXTENSION))
			appName = appName.substring(0, appName.length() - APP_FILE_EXTENSION.length() - 1);
		appName = appName.replace(' ', '_');
		
        return new File(GetRuntimeDirectory(), appName).getAbsolutePath();
    }
	
	// Returns a per-user data directory for the given app below the user's home, creating it if missing.
    public static File GetUserSpecificDataDirectory(String appName) {
        File userGriffinDir = new File(System.getProperty("user.home"), "GriffinData");
        // Unlike the other name mappings, appName is used as given, with no space replacement.
        File appDataDir = new File(userGriffinDir, appName);
        if (!appDataDir.exists()) {
            // The result of mkdirs is not checked, so the returned directory may not exist.
            appDataDir.mkdirs();
        }
        return appDataDir;
    }
	
}
