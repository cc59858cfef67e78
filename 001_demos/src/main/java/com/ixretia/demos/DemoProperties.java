package com.ixretia.demos;

import java.io.IOException;
import java.util.Properties;

public class DemoProperties {

    private static Properties props;
    static {
        try
        {
            props=new Properties();
            props.load(DemoProperties.class.getResourceAsStream("/demo.properties"));
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    public static String getProperty(String name) {
        return (String)props.get(name);
    }

}
