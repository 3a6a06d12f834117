/*
 * Reads settings from a file in the working directory, falling back to defaults loaded once from a
 * classpath resource; a missing resource leaves the defaults empty. Every method is synchronized
 * on the instance, so a reload, a read and a write never interleave. Errors are printed and not
 * thrown, and callers go on with what was loaded.
 */
package cfm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a file of the working directory, over defaults shipped as a resource.
 */
public class FileProperties {

    private final File file;
    private final Properties defaults = new Properties();
    private Properties properties;

    public FileProperties(String fileName, String defaultsResource) {
        file = new File(fileName);
        InputStream in = FileProperties.class.getClassLoader().getResourceAsStream(defaultsResource);
        if (in != null) {
            try {
                defaults.load(in);
                in.close();
            } catch (IOException ex) {
                System.out.println("Unable to read default settings " + defaultsResource + ": " + ex);
            }
        }
        reload();
    }

    public final synchronized void reload() {
        // A fresh set on each reload drops keys removed from the file; with no file only the
        // defaults remain.
        properties = new Properties(defaults);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                System.out.println("Unable to read settings " + file + ": " + ex);
            }
        }
    }

    public synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    public synchronized String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets the value and writes it to the file, keeping what others wrote there meanwhile.
     */
    public synchronized void setProperty(String key, String value) {
        reload();
        properties.setProperty(key, value);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // store writes only this object's own entries and not the defaults, so the file
                // holds just the keys read from it or set here.
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            System.out.println("Unable to save settings " + file + ": " + ex);
        }
    }
}
