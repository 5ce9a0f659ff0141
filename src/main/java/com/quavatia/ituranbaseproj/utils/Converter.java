/*
 * Converts between text, streams, numbers and objects. Stream readers join every line into one
 * shared StringBuilder under the INPUT_TO_STRING lock, then either return the text or hand it to
 * jsonToClass. jsonToClass parses it with a lazily built Gson. The number parsers map any failure
 * to 0, and the JSON parser maps malformed input to null, so callers get fallback values instead
 * of exceptions.
 */
package com.quavatia.ituranbaseproj.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class Converter {

    /**
     * Case-insensitive match on four names, returning ARGB ints with full alpha. Any other name
     * falls back to opaque white, the same as "white". A null argument throws NullPointerException
     * from equalsIgnoreCase.
     */
    public static int getColorFromString(String colorString) {
        if (colorString.equalsIgnoreCase("red")) {
            return 0xFFFF250F;
        } else if (colorString.equalsIgnoreCase("green")) {
            return 0xFF75E600;
        } else if (colorString.equalsIgnoreCase("yellow")) {
            return 0xFFF1F300;
        } else if (colorString.equalsIgnoreCase("white")) {
            return 0xFFFFFFFF;
        } else {
            return 0xFFFFFFFF;
        }
    }

    /**
     * Null, empty or non-numeric input all yield 0, so a real "0" can't be told apart from
     * failure. " 12" with a space also gives 0 because parseInt does not trim.
     */
    public static int StringToInt(String value){
        if (value == null){
            return 0;
        }
        if (value.length() == 0){
            return 0;
        }
        int retInt;
        try {
            retInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            retInt = 0;
        }
        return retInt;
    }

    /**
     * Encodes the text as UTF-8 bytes and wraps them in an in-memory stream.
     */
    public static InputStream textToInput(String xmlAsString) throws UnsupportedEncodingException {
        InputStream input = new ByteArrayInputStream(xmlAsString.getBytes("UTF-8"));
        return input;
    }

    /**
     * Copies the stream to /sdcard/<name> in 1024-byte chunks. Errors are only logged, so the
     * caller cannot tell whether the file was written. The input stream is left open.
     */
    public static void inputToFile(InputStream input, String name) {
        byte[] bytes = new byte[ 1024 ];
        String directoryName = "/sdcard/" + name;
        File file = new File(directoryName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            while (true) {
                int read = input.read(bytes);
                // read returns -1 at end of stream, so the loop stops there; it would also stop on
                // a zero-byte read.
                if (read > 0) {
                    fos.write(bytes, 0, read);
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            Log.d("inputToFile", "FileNotFoundException + " + e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("inputToFile", "IOException + " + e);
            e.printStackTrace();
        }
        // The close sits outside the try, so the output file is closed even after a write failure.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.d("inputToFile", "IOException + " + e);
                e.printStackTrace();
            }
        }
    }


    /**
     * Created on first use by gson() and shared by every call afterwards; its creation is not
     * synchronized.
     */
    private static Gson gson;
    /**
     * Lock object guarding inputStringBuilder for both stream readers.
     */
    private static final Object INPUT_TO_STRING = new Object();

    private static Gson gson(){
        if (gson == null){
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Malformed JSON returns null instead of throwing. Gson also returns null for empty input, so
     * "" gives null too.
     */
    public static <T> T jsonToClass(String json, Type classToReturn){
        try {
            return gson().fromJson(json, classToReturn);
        } catch (JsonSyntaxException jsonException) {
            return null;
        }
    }

    /**
     * Uses the XmlToJson library to convert XML text into a JSON string.
     */
    public static String xmlToJson(String xml){
        XmlToJson xmlToJson = new XmlToJson.Builder(xml).build();
        return xmlToJson.toString();
    }

    /**
     * Unlike StringToInt, null is not special-cased; parseInt(null) throws NumberFormatException,
     * which is caught here, so null also yields 0.
     */
    public static int StirngToInt(String source){
        try {
            return  Integer.parseInt(source);
        }catch(NumberFormatException nfe){
            return 0;
        }

    }

    /**
     * One buffer reused by inputToClass and inputToString; it may only be touched while holding
     * INPUT_TO_STRING.
     */
    private static StringBuilder inputStringBuilder = new StringBuilder();

    public static <T> T inputToClass(InputStream inputStream, Type classOfT){
        if (inputStream == null){
            return null;
        }
        // The lock serializes callers, because concurrent reads would interleave text in the
        // shared builder.
        synchronized (INPUT_TO_STRING) {
            // try-with-resources closes the reader, which also closes the caller's stream.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                // Clears text left from the previous call before reading; either delete or
                // setLength alone would empty it.
                if (inputStringBuilder.length() > 0){
                    inputStringBuilder.delete(0, inputStringBuilder.length());
                    inputStringBuilder.setLength(0);
                }
                String line;
                // readLine strips line terminators and nothing is re-added, so "a\nb" becomes
                // "ab". JSON still parses, but multi-line string values lose their breaks.
                while ((line = br.readLine()) != null) {
                    inputStringBuilder.append(line);
                }
                return jsonToClass(inputStringBuilder.toString(), classOfT);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
   }

    /**
     * Same read as inputToClass, but returns the joined text without parsing; returns null on I/O
     * error.
     */
    public static String inputToString(InputStream inputStream) {
        if (inputStream == null){
            return null;
        }
        synchronized (INPUT_TO_STRING) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                if (inputStringBuilder.length() > 0){
                    inputStringBuilder.delete(0, inputStringBuilder.length());
                    inputStringBuilder.setLength(0);
                }
                String line;
                while ((line = br.readLine()) != null) {
                    inputStringBuilder.append(line);
                }
                return inputStringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
