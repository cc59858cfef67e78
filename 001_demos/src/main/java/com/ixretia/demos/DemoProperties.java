/*
 * Loads demo.properties from the classpath root once, in a static initializer, and serves its
 * entries by key; an IOException during loading is only printed, leaving whatever entries were
 * read.
 */
package com.ixretia.demos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DemoProperties {

    private static Properties props;
    static {
        try
        {
            props=new Properties();
            InputStream in = DemoProperties.class.getResourceAsStream("/demo.properties");
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    public static String getProperty(String name) {
        // Returns null when the key is absent.
        return (String)props.get(name);
    }

}
