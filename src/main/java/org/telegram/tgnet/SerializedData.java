/*
 * Writes values into a growing in-memory buffer, with a one-byte tag before each value, and
 * recurses into lists and objects. TLObject.getObjectSize uses it in three steps: it serializes
 * into a fresh instance, reads length, then calls cleanup.
 */
package org.telegram.tgnet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Bytes written in order. The TL types here are plain classes, so an object is written as its type
// name followed by its instance fields (superclass fields first), lists and nested objects in turn.
public class SerializedData {

    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public SerializedData(int size) {
        // The buffer starts at no less than 32 bytes, so the size 0 passed by getObjectSize still
        // gets a 32-byte buffer, which grows as needed.
        bytes = new ByteArrayOutputStream(Math.max(32, size));
        out = new DataOutputStream(bytes);
    }

    public void writeObject(Object value) {
        try {
            write(value);
        } catch (IOException | IllegalAccessException e) {
            // Reflection and stream failures become unchecked, so callers such as
            // serializeToStream need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private void write(Object value) throws IOException, IllegalAccessException {
        if (value == null) {
            // Tag 0 marks null, and nothing follows it.
            out.writeByte(0);
        } else if (value instanceof String) {
            out.writeByte(1);
            byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            out.writeByte(2);
            // Boxed primitives become text. For example, an int of 400 gives tag 2 plus
            // writeUTF("Integer:400"), which is 1 + 2 + 11 = 14 bytes.
            out.writeUTF(value.getClass().getSimpleName() + ":" + value);
        } else if (value instanceof byte[]) {
            out.writeByte(3);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof List) {
            out.writeByte(4);
            // The count comes first, so a reader knows how many items follow.
            out.writeInt(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                write(item);
            }
        } else {
            out.writeByte(5);
            // Writes the binary name, so nested classes appear as Outer$Inner, and a subclass
            // without fields of its own still differs from its parent.
            out.writeUTF(value.getClass().getName());
            ArrayList<Class<?>> chain = new ArrayList<>();
            // Puts the topmost class below Object first, so inherited fields are written before
            // the subclass's own.
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    // Static constants and compiler-added fields are not part of the value.
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    // Needed for non-public fields. Field values come back boxed, which sends
                    // primitives to tag 2.
                    field.setAccessible(true);
                    write(field.get(value));
                }
            }
        }
    }

    public int length() {
        // Number of bytes written so far.
        return bytes.size();
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void cleanup() {
        // Drops the written bytes by swapping in a new buffer and stream, so later writes start
        // from empty.
        bytes = new ByteArrayOutputStream(32);
        out = new DataOutputStream(bytes);
    }
}
