package org.telegram.tgnet;

public class TLObject {

    // The object's bytes: its type and its fields, in the order the classes declare them.
    public void serializeToStream(SerializedData stream) {
        stream.writeObject(this);
    }

    public int getObjectSize() {
        SerializedData data = new SerializedData(0);
        serializeToStream(data);
        int size = data.length();
        data.cleanup();
        return size;
    }
}
