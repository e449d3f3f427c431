/*
 * Keeps typed key-value settings in Android SharedPreferences named Lorvelia_SP and mirrors them
 * into a static map that is also written to a file on external storage. SettingPreferences must
 * run first: it stores the activity and file name, prepares the directory and starts a read. Until
 * an activity is set, the key-based getters return their defaults and the setters do nothing.
 * Setters write SharedPreferences, then update the map and rewrite the whole file; getters look in
 * SharedPreferences first and fall back to the map. File access goes through a storage-permission
 * request whose result the host activity must pass to onRequestPermissionsResult, and the map
 * stays null until a read is granted.
 */
package com.lorvelia.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.lorvelia.sdk.SdkInvoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FileSharedPreferences {
    /**
     * Directory of the data file, set only when external storage is mounted; while it is empty,
     * ReadFromFile and SaveToFile return early.
     */
    private static String sdcardPath = "";
    private static String strFileName = "";
    /**
     * True only when the storage state was MEDIA_MOUNTED at the last SettingPreferences call that
     * got a state.
     */
    private static boolean sdCardExist = false;
    /**
     * In-memory copy of the file contents, assigned only by a granted read; while it is null the
     * setters skip the file entirely.
     */
    private static Map<String,Object> mapping;

    private static String PreferencesDatabase = "Lorvelia_SP";
    /**
     * Used for SharedPreferences, permission checks and permission requests; null means
     * SettingPreferences has not run.
     */
    private static Activity unityActivity = null;

    /**
     * Calling this again replaces the file name and activity and starts another read, which may
     * replace the whole map.
     */
    public static void SettingPreferences(Activity activity, String strFileName)
    {
        FileSharedPreferences.strFileName = strFileName;
        FileSharedPreferences.unityActivity = activity;

        String sdStatus = Environment.getExternalStorageState();


        // An empty state string skips all setup and leaves sdCardExist as an earlier call set it.
        if(!isEmpty(sdStatus))
        {
            sdCardExist = sdStatus.equals(Environment.MEDIA_MOUNTED);

            if(sdCardExist)
            {
                // Directory under the external storage root; with no root directory the prefix is
                // empty.
                sdcardPath = GetExternalStorageDirectory() + "/Android/app/lorvelia.sdk/";
                // The result of mkdirs and any exception are ignored, so a missing directory is
                // not reported here.
                try {
                    File path = new File(sdcardPath);
                    if(!path.exists())
                    {
                        path.mkdirs();
                    }
                }
                catch (Exception e)
                {
                }
                // The read may finish here or later, once the user answers a permission prompt.
                ReadFromFile();
            }
        }

    }
    /**
     * Returns an empty string rather than null when the platform has no external storage
     * directory.
     */
    private static String GetExternalStorageDirectory()
    {
        File sdDir = Environment.getExternalStorageDirectory();
        if (sdDir == null)
        {
            return "";
        }
        return sdDir.getAbsolutePath();
    }
    private static boolean isEmpty(String strVal) {
        if (strVal == null || strVal.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Request codes passed to requestPermissions and checked again in OnPermissionSuccess and
     * OnPermissionFailed to tell a read from a write.
     */
    private static int REQUEST_READ_PERMISSION_STORAGE = 100;
    private static int REQUEST_WRITE_PERMISSION_STORAGE = 101;
    private static void ReadFromFile()
    {
        // With no mounted storage, path or file name there is nothing to read, so the map keeps
        // its current value.
        if(!sdCardExist || isEmpty(sdcardPath) || isEmpty(strFileName))
        {
            return;
        }
        // A recorded flag of false means a refusal was stored, and then no request is made again;
        // with no flag, or a true flag, the permission flow runs.
        if(contains("READ_PERMISSION_STORAGE")) {
            if(getBoolean("READ_PERMISSION_STORAGE"))
            RequestReadWriteToFile(permissions, REQUEST_READ_PERMISSION_STORAGE);
        }
        else {
            RequestReadWriteToFile(permissions, REQUEST_READ_PERMISSION_STORAGE);
        }
    }

    /**
     * Flattens the map into an ArgsList string: "size" holds the entry count, and entry i is
     * stored under "key"+i, "type"+i and "value"+i, using the same type codes as the file.
     * Example: a map {"a"=5} gives size 1, key0 "a", type0 2, value0 5. Entries follow the map's
     * iteration order, and a null map gives an ArgsList with no entries.
     */
    public static String WriteMappingToArgsList()
    {
        ArgsList argsList = new ArgsList();
        if (mapping != null)
        {
            argsList.put("size",mapping.size());
            int i = 0;
            for (Map.Entry<String, Object> entry : mapping.entrySet())
            {
                String key = entry.getKey();
                Object val = entry.getValue();

                // Type codes are 1 Boolean, 2 Integer, 3 Long, 4 Float, 5 String and 0 for
                // anything else, such as a Set taken from SharedPreferences; bytesToObject reads 0
                // and 5 back as text.
                int cType = 0;
                if (val instanceof Boolean)
                {
                    cType = 1;
                }
                else if (val instanceof Integer)
                {
                    cType = 2;
                }
                else if (val instanceof Long)
                {
                    cType = 3;
                }
                else if (val instanceof Float)
                {
                    cType = 4;
                }
                else if (val instanceof String)
                {
                    cType = 5;
                }
                argsList.put("key" + i,key);
                argsList.put("type" + i,cType);
                argsList.put("value" + i,val);
                i++;
            }
        }
        return argsList.toString();
    }
    /**
     * Each setter calls this after changing the map, so the whole file is rewritten on every
     * change. As in ReadFromFile, a recorded false WRITE_PERMISSION_STORAGE flag stops it for
     * good; otherwise the write runs at once if permission is held, or after the user answers.
     */
    private static void SaveToFile()
    {
        if(!sdCardExist)
        {
            return;
        }

        if(isEmpty(sdcardPath) || isEmpty(strFileName))
        {
            return;
        }
        if(contains("WRITE_PERMISSION_STORAGE")) {
            if(getBoolean("WRITE_PERMISSION_STORAGE"))
            RequestReadWriteToFile(permissions, REQUEST_WRITE_PERMISSION_STORAGE);
        }
        else {
            RequestReadWriteToFile(permissions, REQUEST_WRITE_PERMISSION_STORAGE);
        }

    }
    /**
     * Each entry is [key length][Base64 key][type][value length][Base64 value], with the type one
     * byte and each length as WriteLength writes it. Example: "a" -> true encodes as 5, "YQ==\n",
     * 1, 9, "dHJ1ZQ==\n", 17 bytes in all, since Base64.DEFAULT appends a newline. Returns null if
     * an IOException occurs.
     */
    private static byte[] WriteMappingToBytes(Map<String,Object> _mapping)
    {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for (Map.Entry<String, Object> entry : _mapping.entrySet())
            {
                String key = entry.getKey();
                Object val = entry.getValue();

                int cType = 0;
                if (val instanceof Boolean)
                {
                    cType = 1;
                }
                else if (val instanceof Integer)
                {
                    cType = 2;
                }
                else if (val instanceof Long)
                {
                    cType = 3;
                }
                else if (val instanceof Float)
                {
                    cType = 4;
                }
                else if (val instanceof String)
                {
                    cType = 5;
                }
                //工具类写入key
                byte[] keyBytes = objectToBytes(key);
                // The length goes before the key so ReadMappingFromBytes knows how many bytes to
                // take.
                WriteLength(outputStream, keyBytes.length);
                outputStream.write(keyBytes, 0, keyBytes.length);
                //工具类写入type 和 value
                outputStream.write(cType);

                // Values go through String.valueOf first, so 1.5f is stored as the text "1.5", and
                // the type byte decides how it is parsed back.
                byte[] bytesValue = objectToBytes(val);
                WriteLength(outputStream, bytesValue.length);
                outputStream.write(bytesValue, 0, bytesValue.length);
            }
            outputStream.flush();
            bytes = outputStream.toByteArray();
            outputStream.close();

        }
        catch (IOException ex)
        {
            SdkInvoker.LogError("WriteMappingToBytes" + ex.toString());
        }
        return bytes;
    }

    /**
     * A length under 255 takes one byte. A longer one is the byte 255 and then four bytes, high
     * byte first. Base64.DEFAULT output is never 255 bytes long, so files written with one-byte
     * lengths read the same.
     */
    private static void WriteLength(ByteArrayOutputStream outputStream, int length)
    {
        if (length < 255)
        {
            outputStream.write(length);
            return;
        }
        outputStream.write(255);
        // write(int) keeps only the low eight bits, so each of these four calls emits one byte;
        // 300 becomes 255, 0, 0, 1, 44.
        outputStream.write(length >>> 24);
        outputStream.write(length >>> 16);
        outputStream.write(length >>> 8);
        outputStream.write(length);
    }

    /**
     * Reverses WriteLength: a first byte under 255 is the length itself, and 255 means four
     * high-first bytes follow, so 255, 0, 0, 1, 44 reads as 300. At the end of the stream read()
     * gives -1, which comes back as the length; ReadMappingFromBytes then fails creating the array
     * and stops.
     */
    private static int ReadLength(ByteArrayInputStream inputStream)
    {
        int length = inputStream.read();
        if (length != 255)
        {
            return length;
        }
        return (inputStream.read() << 24) | (inputStream.read() << 16) | (inputStream.read() << 8) | inputStream.read();
    }

    /**
     * Encodes the String.valueOf text of any value, so null becomes the text "null".
     * Base64.DEFAULT ends the output with a newline and breaks long output into lines, which
     * decoding ignores. Example: 42 gives "NDI=\n".
     */
    public static byte[] objectToBytes(Object obj) {
        String content = String.valueOf(obj);
        byte[] bytes = Base64.encode(content.getBytes(),Base64.DEFAULT);
        return bytes;
    }

    /**
     * Parses decoded text by the type code stored next to it: 1 gives a Boolean, where any text
     * but "true" (ignoring case) is false; 2 an Integer, 3 a Long, 4 a Float; every other code
     * keeps the text. Bad number text throws NumberFormatException, which ReadMappingFromBytes
     * catches.
     */
    public static Object bytesToObject(int type, String str) {
        Object obj = "";
        switch (type) {
            case 1:
                obj = Boolean.parseBoolean(str);
                break;
            case 2:
                obj = Integer.parseInt(str);
                break;
            case 3:
                obj = Long.parseLong(str);
                break;
            case 4:
                obj = Float.parseFloat(str);
                break;
            default:
                obj = str;
                break;
        }
        return obj;
    }

    /**
     * A null input yields an empty map. When an entry can't be read or parsed, the entries parsed
     * before it are returned. A later duplicate of a key overwrites the earlier one.
     */
    private static Map<String,Object> ReadMappingFromBytes(byte[] bytes)
    {
        if (bytes == null)
        {
            return new HashMap<>();
        }
        Map<String,Object> mapping = new HashMap<>();
        try {

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            while (inputStream.available() > 0)
            {
                int keyLength = ReadLength(inputStream);

                byte[] keyBytes = new byte[keyLength];
                // On cut-off data this read fills fewer bytes than asked, and the rest of the
                // array stays zero.
                inputStream.read(keyBytes, 0, keyLength);
                //工具类读取key
                String key = new String(Base64.decode(keyBytes,Base64.DEFAULT));

                // The type byte sits between the key and the value length, as WriteMappingToBytes
                // writes it.
                int type = inputStream.read();

                int  valueLength = ReadLength(inputStream);
                byte[] valueBytes = new byte[valueLength];

                inputStream.read(valueBytes, 0, valueLength);
                //工具类读取value
                Object val = bytesToObject(type,new String(Base64.decode(valueBytes,Base64.DEFAULT)));

                mapping.put(key,val);
            }
            inputStream.close();

        }
        catch (IOException | RuntimeException ex)
        {
            SdkInvoker.LogError("ReadMappingFromBytes" + ex.toString());
        }
        return mapping;
    }
    /**
     * Writes SharedPreferences only; unlike putBoolean, it leaves the map alone and starts no file
     * write or permission request, which is why the permission flags use it.
     */
    public static void SetBoolean(String key, boolean value)
    {
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            // commit writes synchronously; its success result is ignored.
            editor.commit();
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("SetBoolean" + e.toString());
        }

    }
    /**
     * Before the map is loaded, only SharedPreferences changes; such a value reaches the file only
     * if a later read finds an empty file and copies SharedPreferences into the map.
     */
    public static void putBoolean(String key, boolean value) {
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.commit();

            if(mapping != null)
            {
                mapping.put(key,value);
                SaveToFile();
            }

        }
        catch (Exception e)
        {
            SdkInvoker.LogError("putBoolean" + e.toString());
        }
    }
    /**
     * Same order as putBoolean: SharedPreferences first, then the map and a full rewrite of the
     * file.
     */
    public static void putInt(String key, int value)  {
        if(unityActivity == null)
        {
            return;

        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();

            if(mapping != null)
            {
                mapping.put(key,value);
                SaveToFile();
            }
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("putInt" + e.toString());
        }
    }
    public static void putLong(String key, long value) {
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putLong(key, value);
            editor.commit();

            if(mapping != null)
            {
                mapping.put(key,value);
                SaveToFile();
            }
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("putLong" + e.toString());
        }
    }
    public static void putFloat(String key, float value){
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putFloat(key, value);
            editor.commit();

            if(mapping != null)
            {
                mapping.put(key,value);
                SaveToFile();
            }
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("putFloat" + e.toString());
        }
    }

    /**
     * A null value clears the key in SharedPreferences while the map keeps a null entry, which the
     * file stores as the text "null".
     */
    public static void putString(String key, String value) {
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();

            if(mapping != null)
            {
                mapping.put(key,value);
                SaveToFile();
            }
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("putString" + e.toString());
        }
    }

    /**
     * Removes the key from both stores; the file is rewritten without it only when the map is
     * loaded.
     */
    public static void remove(String key) {
        if(unityActivity == null)
        {
            return;
        }
        try {
            SharedPreferences.Editor editor =  unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).edit();
            editor.remove(key);
            editor.commit();

            if(mapping != null)
            {
                mapping.remove(key);
                SaveToFile();
            }

        }
        catch (Exception e)
        {
            SdkInvoker.LogError("remove:\t" + e.toString());
        }
    }
    /**
     * True if either store has the key, with SharedPreferences checked first; false when no
     * activity is set or on an exception. ReadFromFile and SaveToFile use it to tell a permission
     * never asked for from one recorded as refused.
     */
    public static boolean contains(String key) {
        if(unityActivity == null)
        {
            return false;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(key))
            {
                return true;
            }
            if(mapping != null)
            {
                return mapping.containsKey(key);
            }
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("contains:\t" + e.toString());
        }
        return false;
    }

    /**
     * Both storage permissions are checked and requested together for reads and for writes, so one
     * grant covers both request codes.
     */
    private static String[] permissions ={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Below API 23 permissions are granted at install, so the check passes; otherwise one
     * permission not granted fails it.
     */
    private static boolean checkPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            if (unityActivity.getApplication().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
    /**
     * When permission is already held, the file operation runs at once inside this call; otherwise
     * the system prompt is shown and the work waits for onRequestPermissionsResult.
     */
    private static void RequestReadWriteToFile(String[] permissions, int permissionCode ) {
        if (checkPermissions(permissions)) {
            OnPermissionSuccess(permissionCode);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            OnPermissionSuccess(permissionCode);
        } else {
            if (unityActivity == null)
            {
                OnPermissionFailed(permissionCode);
                return;
            }

            unityActivity.requestPermissions(permissions, permissionCode);
        }
    }
    /**
     * An empty results array counts as granted, since no entry fails the check.
     */
    private static boolean verifyPermissions(int[] grantResults) {

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * The host activity must forward its permission results here, or a read or write that needed a
     * prompt never runs. Every call goes on to OnPermissionSuccess or OnPermissionFailed, which
     * act only on codes 100 and 101.
     */
    public static void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == requestCode)
        {
            if (verifyPermissions(grantResults)) {
                OnPermissionSuccess(requestCode);
            } else {
                OnPermissionFailed(requestCode);
            }
        }
    }
    private static void OnPermissionSuccess(int permissionCode)
    {
        if (permissionCode == REQUEST_WRITE_PERMISSION_STORAGE)
        {
            SetBoolean("WRITE_PERMISSION_STORAGE",true);

            // The whole map is serialized each time, so the file gets every entry, not just the
            // changed one.
            byte[] bytes = WriteMappingToBytes(mapping);
            FileService.WriteFile(sdcardPath,strFileName,bytes);


        }
        else if (permissionCode == REQUEST_READ_PERMISSION_STORAGE)
        {
            SetBoolean("READ_PERMISSION_STORAGE",true);

            // The parsed file replaces the whole map; a missing or unreadable file gives an empty
            // map, not null.
            byte[] bytes = FileService.ReadFile(sdcardPath,strFileName);
            mapping = ReadMappingFromBytes(bytes);

            // An empty map is seeded from every SharedPreferences entry, including the
            // READ_PERMISSION_STORAGE flag just set, and saved back, which starts the write
            // permission flow.
            if(mapping.size() == 0)
            {
                if(unityActivity != null)
                {
                    Map<String, ?> all =   unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE).getAll();

                    Set<String> set=all.keySet();
                    for(Iterator iter=set.iterator();iter.hasNext();){
                        String key = (String)iter.next();
                        Object value = all.get(key);
                        mapping.put(key,value);
                    }
                    SaveToFile();
                }
            }
        }
    }
    /**
     * Recording false makes contains true and getBoolean false for that flag, so ReadFromFile or
     * SaveToFile never ask for that permission again.
     */
    private static void OnPermissionFailed(int permissionCode)
    {
        if (permissionCode == REQUEST_WRITE_PERMISSION_STORAGE)
        {
            SetBoolean("WRITE_PERMISSION_STORAGE",false);
        }
        else if (permissionCode == REQUEST_READ_PERMISSION_STORAGE)
        {
            SetBoolean("READ_PERMISSION_STORAGE",false);

        }
    }
    //以下为默认接口
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        if(unityActivity == null)
        {
            return defaultValue;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            // SharedPreferences wins when it holds the key; a value stored there under another
            // type makes its getter throw ClassCastException, which ends in the default. Otherwise
            // the map is parsed, and a null map gives the default.
            if(sharedPreferences.contains(key))
            {
                return sharedPreferences.getBoolean(key,defaultValue);
            }
            return getBoolean(mapping,key,defaultValue);
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("getBoolean:\t" + e.toString());
        }
        return defaultValue;
    }

    public static int getInt(String key,  int defaultValue) {
        if(unityActivity == null)
        {
            return defaultValue;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(key))
            {
                return sharedPreferences.getInt(key,defaultValue);
            }
            // A map value whose text is not an integer, such as "1.5", throws
            // NumberFormatException here, and the default is returned.
            return getInt(mapping,key,defaultValue);
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("getInt:\t" + e.toString());
        }
        return defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        if(unityActivity == null)
        {
            return defaultValue;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(key))
            {
                return sharedPreferences.getLong(key,defaultValue);
            }
            return getLong(mapping,key,defaultValue);
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("getLong:\t" + e.toString());
        }
        return defaultValue;
    }

    public static float getFloat(String key, float defaultValue) {
        if(unityActivity == null)
        {
            return defaultValue;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(key))
            {
                return sharedPreferences.getFloat(key,defaultValue);
            }
            // The float default is boxed for the map getter, and its Float result is unboxed
            // again.
            return getFloat(mapping,key,defaultValue);
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("getFloat:\t" + e.toString());
        }
        return defaultValue;
    }

    public static String getString(String key, String defaultValue) {
        if(unityActivity == null)
        {
            return defaultValue;
        }
        try {
            SharedPreferences sharedPreferences = unityActivity.getSharedPreferences(PreferencesDatabase, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(key))
            {
                return sharedPreferences.getString(key,defaultValue);
            }
            // A map entry of any type comes back as its toString text, so an Integer 5 returns
            // "5".
            return getString(mapping,key,defaultValue);
        }
        catch (Exception e)
        {
            SdkInvoker.LogError("getString:\t" + e.toString());
        }
        return defaultValue;
    }
    /**
     * The one-argument getters default to false, 0, 0f or an empty string.
     */
    public static boolean getBoolean(String key)
    {
        return getBoolean(key,false);
    }
    public static int getInt(String key){return getInt(key,0);}
    public static long getLong(String key) {
        return getLong(key,0);
    }
    public static float getFloat(String key) {
        return getFloat(key,0);
    }
    public static String getString(String key) {
        return getString(key,"");
    }
    //从mapping中取值
    public static boolean getBoolean(Map<String,Object> mapping, String key, boolean defaultValue)
    {
        if(mapping == null)
        {
            return defaultValue;
        }

        // Any stored type is read through its text, so a String "true" and a Boolean true both
        // give true, and any other text gives false.
        if(mapping.containsKey(key))
        {
            return Boolean.parseBoolean(mapping.get(key).toString());
        }

        return defaultValue;
    }
    /**
     * Integer.parseInt throws NumberFormatException for text like "3.0" or for a value beyond the
     * int range, such as a Long 3000000000; the key-based getInt turns that into its default.
     */
    public static int getInt(Map<String,Object> mapping, String key,  int defaultValue) {
        if(mapping == null)
        {
            return defaultValue;
        }

        if(mapping.containsKey(key))
        {
            return Integer.parseInt(mapping.get(key).toString());
        }

        return defaultValue;
    }
    /**
     * Text from a Float, such as "2.0", does not parse as a long and throws NumberFormatException.
     */
    public static long getLong(Map<String,Object> mapping,String key, long defaultValue){
        if(mapping == null)
        {
            return defaultValue;
        }

        if(mapping.containsKey(key))
        {
            return Long.parseLong(mapping.get(key).toString());
        }

        return defaultValue;

    }
    /**
     * Any text that parses as a number works, so an Integer 7 reads as 7.0.
     */
    public static Float getFloat(Map<String,Object> mapping,String key, Float defaultValue){
        if(mapping == null)
        {
            return defaultValue;
        }

        if(mapping.containsKey(key))
        {
            return Float.parseFloat(mapping.get(key).toString());
        }

        return defaultValue;
    }
    /**
     * No parsing is done, so a value of any type converts through its toString.
     */
    public static String getString(Map<String,Object> mapping, String key, String defaultValue){
        if(mapping == null)
        {
            return defaultValue;
        }

        if(mapping.containsKey(key))
        {
            return mapping.get(key).toString();
        }

        return defaultValue;
    }
}
