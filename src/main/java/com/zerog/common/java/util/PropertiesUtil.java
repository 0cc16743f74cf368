/*
 * Loads a properties file, copies one Properties into another, and prints all properties sorted by
 * name.
 */
package com.zerog.common.java.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class PropertiesUtil {
    public static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            // The close is in finally, so the file is released even when load throws, and the
            // IOException still reaches the caller.
            in.close();
        }
        return props;
    }

    /**
     * Copies every property of source into target, replacing values already there.
     */
    public static void mergeIntoProps(Properties target, Properties source) {
        target.putAll(source);
    }

    public static void listProperties(PrintStream out, Properties props) {
        // A TreeSet sorts the output by name. stringPropertyNames includes defaults and leaves out
        // keys or values that are not strings.
        Iterator names = new TreeSet(props.stringPropertyNames()).iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            out.println(name + "=" + props.getProperty(name));
        }
    }
}
