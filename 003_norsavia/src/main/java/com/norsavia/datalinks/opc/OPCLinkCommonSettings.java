/*
 * Keeps shared OPC link options (an alternate connection config, its use flag and a tag-name
 * format) in one lazily created instance, stored by Java serialization in the platform config
 * directory. getInstance loads that file once and caches it, or uses defaults if loading throws,
 * and save writes it back. magTagName splits the format into tokens on first use, then fills in
 * the alternate host and the original tag.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class OPCLinkCommonSettings implements Serializable {

    private static final long serialVersionUID = 1L;
    private static OPCLinkCommonSettings singleton = null;

    public static OPCLinkCommonSettings getInstance() {
        if (singleton != null) return singleton;
        
        try {
            // Any failure here, such as a missing file or an incompatible class, drops to the
            // defaults below, and nothing is written until save is called.
            singleton = OPCLinkCommonSettings.load(getSaveFile());
            return singleton;
        } catch (Exception ex) {
            // No usable saved settings; fall back to defaults
        }
        
        singleton = new OPCLinkCommonSettings();
        return singleton;
    }
    
    private OPCLinkCommonSettings() {
        alternateConfig = new OPCLinkConfig();
    }
    
    private static String getSaveFile() {
        File cfgFile = new File(PlatformSettings.GetCfgDirectory(), "opcsettings.bin");
        return cfgFile.getAbsolutePath();
    }

    public void save() throws Exception {
        try (ObjectOutputStream outs = new ObjectOutputStream(new FileOutputStream(getSaveFile()))) {
            outs.writeObject(this);
        }
    }

    public static OPCLinkCommonSettings load(String filename) throws Exception {
        try (ObjectInputStream ins = new ObjectInputStream(new FileInputStream(filename))) {

            return (OPCLinkCommonSettings) ins.readObject();
        }
    }

    private boolean useAlternateConfigForReplicatedSystem = false;
    private final OPCLinkConfig alternateConfig;

    public boolean isUseAlternateConfigForReplicatedSystem() {
        return useAlternateConfigForReplicatedSystem;
    }

    public void setUseAlternateConfigForReplicatedSystem(boolean useAlternateConfig) {
        this.useAlternateConfigForReplicatedSystem = useAlternateConfig;
    }

    public OPCLinkConfig getAlternateConfig() {
        return this.alternateConfig;
    }
    
    private String tagNameFormat = "";

    public String getTagNameFormat() {
        return tagNameFormat;
    }

    public void setTagNameFormat(String tagNameFormat) {
        this.tagNameFormat = tagNameFormat;
        // Force re-tokenizing with the new format
        this.tokens = null;
    }
    
    /**
     * Transient, so a deserialized instance starts with null tokens and magTagName re-tokenizes on
     * first use.
     */
    transient ArrayList<String> tokens;
    
    /**
     * Walks the tokens: "%H" becomes the alternate config's host name, "%T" becomes the original
     * tag, and anything else is copied as is, so an unknown code like "%X" stays literal. For
     * example, format "%H_%T" with host "srv" and tag "T1" gives "srv_T1".
     */
    public String magTagName(String origTagName) {
        if (tagNameFormat.equals("")) return origTagName;
        if (tokens == null) tokenize();
        StringBuilder retval = new StringBuilder();
        for (String token : tokens) {
            switch (token) {
                case "%H":
                    retval.append(alternateConfig.getServerHostName());
                    break;
                case "%T":
                    retval.append(origTagName);
                    break;
                default:
                    retval.append(token);
                    break;
            }
        }
        return retval.toString();
    }

    private void tokenize() {
        String pattern = tagNameFormat;
        tokens = new ArrayList<>();
        
        int idx;
        // Each pass emits the text before the next '%', then the two-character code, so "%H_%T%%x"
        // yields "%H", "_", "%T", "%" and "x".
        while ((idx = pattern.indexOf('%')) >= 0) {
            if (idx > 0) {
                tokens.add(pattern.substring(0, idx));
                pattern = pattern.substring(idx);
            }
            // A lone trailing '%' is literal text, added below.
            if (pattern.length() < 2) break;
            if (pattern.charAt(1) == '%') {
                tokens.add("%");
            } else {
                String tok = "%" + pattern.charAt(1);
                tokens.add(tok);
            }
            // A code that ends the pattern leaves no text over, so pattern is set to null to keep
            // an empty trailing token out.
            if (pattern.length() <= 2) {
                pattern = null;
                break;
            } else {
                pattern = pattern.substring(2);
            }
        }
        if (pattern != null) tokens.add(pattern);
    }
}
