// Stand-in for the platform's serialization helpers: Java serialization carried as Base64 text.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class SerializationUtils {
    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String toJsonString(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return com.alibaba.fastjson.JSON.parseObject(text, type);
    }

    public static <T> java.util.List<T> fromJsonStringToList(String text, Class<T> type) {
        return com.alibaba.fastjson.JSON.parseArray(text, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
