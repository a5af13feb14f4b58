/*
 * Reads or updates one key in a Java properties file at a given path, swallowing every failure.
 */
package com.networkbench.agent.compile.utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class Util {

    /**
     * Returns the key's value, or null when the key is absent or the file cannot be opened or
     * parsed.
     */
    public static String getFileProperty(String filePath, String propertyName) {
        String result = null;
        Reader propsReader = null;

        try {
            propsReader = new BufferedReader(new FileReader(filePath));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            result = tingyunProp.getProperty(propertyName, null);
            tingyunProp.clear();
            propsReader.close();
        } catch (Throwable e) {

        }finally {
            if(propsReader != null){
                try{
                    propsReader.close();
                }catch (Exception e){}
            }
        }

        return result;
    }


    /**
     * Loads the whole file, sets one key, then rewrites the file with store. store puts a date
     * comment at the top and keeps neither the file's earlier comments nor its key order. If the
     * file cannot be read, nothing is written.
     */
    public static void setFileProperty(String filePath, String key, String property) {
        Reader propsReader = null;
        FileOutputStream fos = null;

        try {
            propsReader = new BufferedReader(new FileReader(filePath));
            Properties tingyunProp = new Properties();
            tingyunProp.load(propsReader);
            tingyunProp.setProperty(key, property);
            // Opening the output stream truncates the file, so it must come after the load above.
            fos = new FileOutputStream(filePath);
            tingyunProp.store(fos,null);
            tingyunProp.clear();
        } catch (Throwable e) {

        }finally {
            if(propsReader != null){
                try{
                    propsReader.close();
                }catch (Exception e){}
            }
            if(fos != null){
                try{
                    fos.close();
                }catch (Exception e){}
            }
        }
    }
}
