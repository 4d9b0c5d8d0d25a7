/*
 * Turns a Serializable object into text and back. Java serialization produces bytes, each byte
 * becomes one character via ISO-8859-1, and the result is URL-encoded in the given charset.
 * deserialize reverses these steps, so both sides must use the same charset. Any failure yields
 * null instead of an exception.
 */
package com.syvarix.framework.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * <序列化反序列化类>
 * 
 */
public class SerializeHelper {

    /**
     * 反序列化字符串为对象，默认字符串编码为utf-8
     * 
     * @param str
     *            待反序列化字符串
     * @return 对应对象,反序列化失败返回null
     */
    public static Object deserialize(String str) {
        return deserialize(str, "utf-8");
    }

    /**
     * 反序列化字符串为对象
     * 
     * @param str
     *            待反序列化字符串
     * @param encode
     *            反序列化字符串编码
     * @return 对应对象,反序列化失败返回null
     */
    public static Object deserialize(String str, String encode) {
        Object obj = null;
        try {
            str = URLDecoder.decode(str, encode);
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    str.getBytes("ISO-8859-1"));
            ObjectInputStream ois = new ObjectInputStream(bis);
            obj = ois.readObject();
            ois.close();
            bis.close();
        } catch (Exception e) {
            // A stored null object also deserializes to null, so callers cannot tell the two cases
            // apart.
            obj = null;
        }

        return obj;
    }

    /**
     * 序列化对象，默认字符串编码为utf-8
     * 
     * @param obj
     *            待序列化对象
     * @return 序列化后的字符串,序列化失败返回null
     */
    public static String serialize(final Serializable obj) {
        return serialize(obj, "utf-8");
    }

    /**
     * 序列化对象
     * 
     * @param obj
     *            待序列化对象
     * @param encode
     *            序列化后字符串编码
     * @return 序列化后的字符串,序列化失败返回null
     */
    public static String serialize(final Serializable obj, String encode) {
        String str = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            str = bos.toString("ISO-8859-1");
            oos.close();
            bos.close();
            str = URLEncoder.encode(str, encode);
        } catch (Exception e) {
        }
        return str;
    }
}
